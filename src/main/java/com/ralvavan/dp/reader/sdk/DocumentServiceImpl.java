/*
 * Exposes the reader's currently loaded document to SDK callers and tracks the progress of its
 * multipart download. The constructor indexes each downloadable part by resource name and by every
 * page location it covers. It then subscribes to the download manager, so a progress update
 * refreshes the matching part and is passed on to the multipart listeners. getActiveDocument wraps
 * the current ReaderView's document in a DocumentImpl, rebuilt whenever the view instance changes,
 * and that wrapper builds locations and page iterators using the engine's reader id.
 * onReaderContextFinish drops the cached wrapper and unsubscribes from the download manager.
 */
package com.ralvavan.dp.reader.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ZaveDownloadManager;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.SectionList;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.sdk.Location.PagePositionLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The listener collections are plain ArrayLists. Duplicates are kept, dispatch runs in
 * registration order, and a listener that adds or removes listeners from inside a callback can
 * make the iterator throw ConcurrentModificationException.
 */
class DocumentServiceImpl implements DocumentService
{
    /********************************************************************/
    /**                     FIELDS                                     **/
    /********************************************************************/

    protected ReaderActivity _container;
    /**
     * Engine whose document _wrapped currently wraps. It is null until the first getActiveDocument
     * call and again after clearCache. DocumentImpl reads it to get the reader id stamped on every
     * location it creates.
     */
    protected ReaderView _engine;
    protected DocumentImpl _wrapped;
    protected Collection<FlowChangeListener> _flowListeners = new ArrayList<FlowChangeListener>();
    protected Collection<MultipartDownloadListener> _partListeners = new ArrayList<MultipartDownloadListener>();
    protected List<DocPart> _parts = new ArrayList<DocPart>();
    /**
     * Maps the location of each page in each part to that part, so getPartByLocation is a single
     * lookup. The lookup relies on PagePositionLocation's equals and hashCode, and if two parts
     * held an equal location, the part put later wins.
     */
    protected HashMap<PagePositionLocation, DocPart> _locationIndex = new HashMap<PagePositionLocation, DocPart>();
    /**
     * Maps a resource name to its part, so the download listener can find which part an update
     * refers to.
     */
    protected HashMap<String, DocPartImpl> _resourceIndex = new HashMap<String, DocPartImpl>();
    /**
     * Kept so onReaderContextFinish can unregister the same instance. It stays null when no
     * download manager existed at construction.
     */
    protected ZaveDownloadManager.UpdateListener _updateListener;

    /********************************************************************/
    /**                     INNER CLASSES                              **/
    /********************************************************************/

    class DocumentImpl implements Document
    {
        protected AVEDocument _target;
        /**
         * Locations built lazily and cached for the wrapper's lifetime. The reader id inside each
         * is the one current at first access.
         */
        protected PagePositionLocation _lazySummary = null;
        protected PagePositionLocation _lazyFirst = null;
        protected PagePositionLocation _lazyLast = null;

        DocumentImpl(AVEDocument target)
        {
            _target = target;
        }

        /********************************************************************/
        /**                     PUBLIC                                     **/
        /********************************************************************/

        @Override
        @Nullable
        public File getThumbnail(Location loc)
        {
            // The SDK location is converted to the engine's own location type before the document
            // resolves the thumbnail.
            ReaderLocation readerLoc = LocationUtils.toReaderLocation(loc);
            return _target.getThumbnailForLocation(_container, readerLoc);
        }

        /**
         * The id is used as an article index, and only when the document has no section list or an
         * empty one. Whenever sections exist the result is null, as it is when no article matches.
         */
        @Override
        @Nullable
        public String getSectionTitle(int sectionID)
        {
            SectionList sections = _target.getSectionList();
            if (sections == null || sections.getSectionList().isEmpty())
            {
                Article art = _target.getArticle(sectionID);
                return art != null ? art.getTitle() : null;
            }
            return null;
        }

        @Override
        @Nullable
        public String getPageTitle(PagePositionLocation loc)
        {
            ReaderLocation resLoc = LocationUtils.toReaderLocation(loc);
            Page page  = _target.getPageForLocation(_container, resLoc);
            return page == null ? null : page.getName();
        }

        /**
         * Each call returns a fresh iterator positioned at article 0, page 0, sub-page 0.
         */
        @Override
        @NonNull
        public PageIterator createPageIterator()
        {
            return new PageIteratorImpl(_target);
        }

        @Override
        @NonNull
        public PagePositionLocation getSummaryLocation()
        {
            PagePositionLocation result;
            // For PDF documents the summary is the first location. Other types use the index the
            // document reports for its summary article, at page 0 and sub-page 0.
            if (_target.getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf)
            {
                result = getFirstLocation();
            }
            else
            {
                // Built once, so later calls return the same instance even if the engine has
                // changed since.
                if (_lazySummary == null)
                {
                    int id = _target.getIndexForSummaryArticle();
                    String reader = ReaderUtils.getEngineReaderID(_engine);
                    _lazySummary = new PagePositionLocation(reader, id, 0, 0);
                }
                result = _lazySummary;
            }
            return result;
        }

        @Override
        @NonNull
        public PagePositionLocation getFirstLocation()
        {
            // Article 0, page 0, sub-page 0, created once per wrapper.
            if (_lazyFirst == null)
            {
                String reader = ReaderUtils.getEngineReaderID(_engine);
                _lazyFirst = new PagePositionLocation(reader, 0, 0, 0);
            }
            return _lazyFirst;
        }

        @Override
        @NonNull
        public PagePositionLocation getLastLocation()
        {
            // Points at the last sub-page of the last page of the last article. Example: 3
            // articles whose last has 5 pages, ending in a 2-page spread, gives (reader, 2, 4, 1).
            // It needs at least one article, because an empty list yields article index -1.
            if (_lazyLast == null)
            {
                String reader = ReaderUtils.getEngineReaderID(_engine);
                int articleIndex = _target.getArticles().size() - 1;
                Article article = _target.getArticle(articleIndex);
                int pageIndex = article.getNbrTotalPages() - 1;
                Page page = article.getPage(_container, pageIndex);
                int subIndex = 0;
                // A spread holds several pages in one, so the last position is its final sub-page.
                // An ordinary page stays at sub-index 0.
                if (page instanceof Spread)
                {
                    subIndex = ((Spread)page).getNumberOfPages() - 1;
                }
                _lazyLast = new PagePositionLocation(reader, articleIndex, pageIndex, subIndex);
            }
            return _lazyLast;
        }

        @Override
        public boolean isLinearized()
        {
            // True only when the paging mode equals 1 and the document holds at most two articles.
            return _target.getPagingMode() == 1 &&
                _target.getArticles().size() <= 2;
        }

        @Override
        public boolean isRTL()
        {
            return _target.isRightToLeftMode();
        }

        /********************************************************************/
        /**                     INNER CLASS                                **/
        /********************************************************************/

        class PageIteratorImpl implements PageIterator
        {
            /**
             * Current cursor: the article, the page within it, and the sub-page within a spread.
             */
            protected int _curArticleIndex, _curPageIndex, _curSubPageIndex;
            /**
             * Exclusive upper bounds for the three cursor parts. _maxArticleIndex is the article
             * count; the other two are refreshed whenever the cursor moves to a new article or
             * page.
             */
            protected int _maxArticleIndex, _maxPageIndex, _maxSubPageIndex;
            protected Article _currentArticle;
            protected Page _currentPage;

            /********************************************************************/
            /**                     CONSTRUCTORS                               **/
            /********************************************************************/

            PageIteratorImpl(AVEDocument target)
            {
                // PageIteratorImpl declares no _target, so this assigns the enclosing
                // DocumentImpl's field. createPageIterator passes that same object, so the value
                // does not change.
                _target = target;
                _maxArticleIndex = target.getArticles().size();
                // Places the cursor on the first page of the first article. With no articles the
                // cursor is already past the end, and next returns null at once.
                goToArticle(0);
            }

            /********************************************************************/
            /**                     PUBLIC                                     **/
            /********************************************************************/

            @Override
            @Nullable
            public PagePositionLocation next()
            {
                PagePositionLocation result = null;
                // The article index is the only end check; increment keeps page and sub-page in
                // range.
                if (_curArticleIndex < _maxArticleIndex)
                {
                    String reader = ReaderUtils.getEngineReaderID(_engine);
                    // The location is taken before advancing, so the first call returns the
                    // starting position.
                    result = new PagePositionLocation(reader, _curArticleIndex, _curPageIndex, _curSubPageIndex);
                    increment();
                }
                return result;
            }

            /********************************************************************/
            /**                     PACKAGE                                    **/
            /********************************************************************/

            void goToArticle(int index)
            {
                _curArticleIndex = index;
                // When index reaches the article count the cursor stays exhausted, and the
                // previous article and page fields are left as they were.
                if (_curArticleIndex < _maxArticleIndex)
                {
                    _currentArticle = _target.getArticle(index);
                    // Pages are bounded by the article's screen count. Because goToPage(0) runs
                    // without a check, an article reporting zero screens still yields one location
                    // at page 0.
                    _maxPageIndex = _currentArticle.getNbrTotalScreen();
                    goToPage(0);
                }
            }

            void goToPage(int index)
            {
                _curPageIndex = index;
                _currentPage = _currentArticle.getPage(_container, index);
                // A plain page has exactly one sub-position; a spread has one per page it
                // contains.
                _maxSubPageIndex = 1;
                if (_currentPage instanceof Spread)
                {
                    _maxSubPageIndex = ((Spread)_currentPage).getNumberOfPages();
                }
                _curSubPageIndex = 0;
            }

            /**
             * Advances sub-page first, then page, then article. Example: an article with 2 screens
             * whose first is a 2-page spread yields (a,0,0), (a,0,1), (a,1,0), then moves on to
             * article a+1, page 0.
             */
            void increment()
            {
                _curSubPageIndex ++;
                if (_curSubPageIndex >= _maxSubPageIndex)
                {
                    _curPageIndex ++;
                    if (_curPageIndex >= _maxPageIndex)
                    {
                        goToArticle(_curArticleIndex + 1);
                    }
                    else
                    {
                        // Reloads the page at the new index, which resets the sub-page bound and
                        // the sub-page cursor.
                        goToPage(_curPageIndex);
                    }
                }
            }
        }
    }

    /**
     * One downloadable resource of the document. The outer constructor fills its fields, and the
     * download listener updates _progress.
     */
    class DocPartImpl implements DocPart
    {
        String _resource;
        PagePositionLocation _first, _last;
        /**
         * Download progress in the 0..1 range, starting at 0.
         */
        float _progress;

        @Override
        public float getProgress()
        {
            return _progress;
        }

        @Override
        @NonNull
        public PagePositionLocation getFirstPage()
        {
            return _first;
        }

        @Override
        @NonNull
        public PagePositionLocation getLastPage()
        {
            return _last;
        }
    }

    /********************************************************************/
    /**                     CONSTRUCTORS                               **/
    /********************************************************************/

    DocumentServiceImpl(ReaderActivity container)
    {
        super();
        _container = container;
        ReaderView engine = _container.getReaderView();
        AVEDocument doc = engine.getAveDocument();
        // Maps each resource name to the pages it contains, in order. When it is null, no parts
        // are indexed and getParts can return an empty list.
        Map<String, List<Page>> resources = doc.getParts();
        if (resources != null)
        {
            Set<Map.Entry<String, List<Page>>> parts = resources.entrySet();
            for (Map.Entry<String, List<Page>> part : parts)
            {
                DocPartImpl docPart = new DocPartImpl();
                docPart._resource = part.getKey();
                // Each page list must be non-empty, because its first and last entries become the
                // part's bounds. A single-page part has equal first and last locations.
                docPart._first = LocationUtils.fromPage(engine.getReaderId(), part.getValue().get(0));
                docPart._last = LocationUtils.fromPage(engine.getReaderId(),
                    part.getValue().get(part.getValue().size() - 1));
                _parts.add(docPart);
                _resourceIndex.put(part.getKey(), docPart);
                int pageCount = part.getValue().size();
                // Every page of the part is indexed, not only the bounds, so any page location
                // resolves to its part.
                for (int i = 0; i < pageCount; i++)
                {
                    Page page = part.getValue().get(i);
                    PagePositionLocation loc = LocationUtils.fromPage(engine.getReaderId(), page);
                    _locationIndex.put(loc, docPart);
                }
            }
        }
        // Without a download manager no listener is registered, and every part's progress stays at
        // 0.
        ZaveDownloadManager manager = _container.getZaveDownloadManager();
        if (manager != null)
        {
            manager.addUpdateListener(_updateListener = new ZaveDownloadManager.UpdateListener()
            {
                @Override
                public void onUpdate(String resource, double progress, int globalProgress)
                {
                    // Updates for resources that are not indexed parts are ignored.
                    DocPartImpl part = _resourceIndex.get(resource);
                    if (part != null)
                    {
                        // stored progress is in the 0..1 range, incoming progress in 0..100
                        if (part.getProgress() != (float)progress / 100.f)
                        {
                            // Listeners are notified only when the scaled value differs from the
                            // stored one, so a repeated identical update dispatches nothing.
                            // Example: progress 42.5 and globalProgress 80 store 0.425 on the part
                            // and report 0.8 as the total. Dividing by 100.f keeps the integer
                            // from truncating; 80 / 100 would give 0.
                            float global = globalProgress / 100.f;
                            part._progress = (float)progress / 100.f;
                            dispatchMultipartProgress(global, part);
                        }
                    }
                }
            });
        }
    }

    /********************************************************************/
    /**                     PUBLIC                                     **/
    /********************************************************************/

    @Override
    @Nullable
    public Document getActiveDocument()
    {
        Document result = null;
        // While the reader is in reflow no document is exposed, and null is returned.
        if (!ReaderUtils.isInReflow(_container))
        {
            ReaderView engine = _container.getReaderView();
            if (engine != null)
            {
                // Compared by identity. A new ReaderView instance discards the old wrapper,
                // including its cached summary, first and last locations, and wraps the new view's
                // document.
                if (engine != _engine)
                {
                    clearCache();
                    _engine = engine;
                    _wrapped = new DocumentImpl(_engine.getAveDocument());
                }
                result = _wrapped;
            }
        }
        return result;
    }

    @Override
    @Nullable
    public Collection<DocPart> getParts()
    {
        ReaderView engine = _container.getReaderView();
        AVEDocument doc = engine.getAveDocument();
        // Null once the document reports its resources as available. Otherwise it returns the list
        // built at construction itself, not a copy, so a caller that modifies it changes this
        // service's list.
        return doc.getDocumentStatus().isResourcesAvailable() ? null : _parts;
    }

    @Override
    @Nullable
    public DocPart getPartByLocation(@NonNull PagePositionLocation location)
    {
        // Only page locations indexed at construction match. Any other location, or any location
        // when no parts exist, gives null.
        return _locationIndex.get(location);
    }

    @Override
    public void addMultipartDownloadListener(@NonNull MultipartDownloadListener listener)
    {
        _partListeners.add(listener);
    }

    @Override
    public void dispatchMultipartProgress(float totalProgress, @NonNull DocPart downloadingPart)
    {
        for (MultipartDownloadListener listener : _partListeners)
        {
            listener.onMultipartProgressChanged(totalProgress, downloadingPart);
        }
    }

    @Override
    public void removeMultipartDownloadListener(@NonNull MultipartDownloadListener listener)
    {
        // When a listener was added more than once, only its first registration is removed.
        _partListeners.remove(listener);
    }

    @Override
    public void addFlowChangeListener(@NonNull FlowChangeListener listener)
    {
        _flowListeners.add(listener);
    }

    @Override
    public void dispatchFlowChange(@NonNull PagePositionLocation loc,
        @Nullable PagePositionLocation nextPrevious,
        @Nullable PagePositionLocation nextNext)
    {
        for (FlowChangeListener listener : _flowListeners)
        {
            listener.onFlowChanged(loc, nextPrevious, nextNext);
        }
    }

    @Override
    public void removeFlowChangeListener(@NonNull FlowChangeListener listener)
    {
        _flowListeners.remove(listener);
    }

    /********************************************************************/
    /**                     PRIVATE                                    **/
    /********************************************************************/

    private void clearCache()
    {
        // Only the wrapper and engine are dropped. Part indexes and listener lists remain, so the
        // next getActiveDocument call rebuilds the wrapper from the current view.
        _wrapped = null;
        _engine = null;
    }

    @Override
    public void onReaderContextFinish()
    {
        clearCache();
        // Unregisters the same listener instance that the constructor added.
        ZaveDownloadManager manager = _container.getZaveDownloadManager();
        if (manager != null)
        {
            manager.removeUpdateListener(_updateListener);
        }
    }
}
