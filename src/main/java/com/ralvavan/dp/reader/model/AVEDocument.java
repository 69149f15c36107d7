package com.ralvavan.dp.reader.model;

import android.content.Context;

import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed document: its articles of pages and spreads, the scenes (spreads by id) with their
 * rectangles, anchors and layout elements, text styles, menu and browse bars, table of contents,
 * readers, downloadable parts and reading settings. Built by an AVEDocumentParser.
 */
public class AVEDocument
{
    /**
     * Whether the files of the document are on disk yet (a multipart document arrives part by
     * part).
     */
    public class DocumentStatus
    {
        /**
         * True when every page image of every article is on disk.
         */
        public boolean isResourcesAvailable()
        {
            for (Article article : _articles)
            {
                for (Page page : article.getPages())
                {
                    List<Page> pages = page instanceof Spread ? ((Spread) page).getPages() : Collections.singletonList(page);
                    for (Page p : pages)
                    {
                        if (p.getImagePath() != null && !new File(p.getImagePath()).exists())
                            return false;
                    }
                }
            }
            return true;
        }
    }

    private Context _context;
    private String _documentPath;
    private Constants.AVEDocumentType _documentType;
    private String _docTitle;
    private int _pagingMode;
    private boolean _rightToLeftMode;
    private int _indexForSummaryArticle;
    private List<Article> _articles = new ArrayList<Article>();
    private SectionList _sectionList = new SectionList();
    private Map<String, Anchor> _anchors = new HashMap<String, Anchor>();
    private Map<String, Spread> _scenes = new LinkedHashMap<String, Spread>();
    private Map<String, Constants.Rect> _sceneRects = new HashMap<String, Constants.Rect>();
    private Map<String, String> _layoutElementScenes = new HashMap<String, String>();
    private Map<String, TextStyle> _textStyles = new HashMap<String, TextStyle>();
    private Map<String, List<Page>> _parts;
    private List<Reader> _readers = new ArrayList<Reader>();
    private MenuBarDescription _menuBar = new MenuBarDescription();
    private MenuBarDescription _browseBar;
    private TocContent _tocContent;
    private AnnotationsManager _annotationsManager;
    private DocumentStatus _documentStatus = new DocumentStatus();
    private int _lastUniqueId = 0;

    public AVEDocument(Context context, String documentPath, Constants.AVEDocumentType documentType)
    {
        _context = context;
        _documentPath = documentPath;
        _documentType = documentType;
    }

    /**
     * The document folder (or, for a PDF, the folder of the file).
     */
    public String getDocumentPath()
    {
        return _documentPath;
    }

    public Constants.AVEDocumentType getDocumentType()
    {
        return _documentType;
    }

    public String getDocTitle()
    {
        return _docTitle;
    }

    public void setDocTitle(String docTitle)
    {
        _docTitle = docTitle;
    }

    /**
     * How the pages follow each other: 0 page by page, 1 one continuous (linear) strip.
     */
    public int getPagingMode()
    {
        return _pagingMode;
    }

    public void setPagingMode(int pagingMode)
    {
        _pagingMode = pagingMode;
    }

    public boolean isRightToLeftMode()
    {
        return _rightToLeftMode;
    }

    public void setRightToLeftMode(boolean rightToLeftMode)
    {
        _rightToLeftMode = rightToLeftMode;
    }

    public int getIndexForSummaryArticle()
    {
        return _indexForSummaryArticle;
    }

    public void setIndexForSummaryArticle(int indexForSummaryArticle)
    {
        _indexForSummaryArticle = indexForSummaryArticle;
    }

    public List<Article> getArticles()
    {
        return _articles;
    }

    /**
     * The article at the index, or null outside the document.
     */
    public Article getArticle(int index)
    {
        if (index < 0 || index >= _articles.size())
            return null;
        return _articles.get(index);
    }

    /**
     * Adds an article and sets the position of its pages.
     */
    public void addArticle(Article article)
    {
        int articleIndex = _articles.size();
        _articles.add(article);
        List<Page> pages = article.getPages();
        for (int i = 0; i < pages.size(); i++)
            pages.get(i).setPosition(articleIndex, i, 0);
    }

    public SectionList getSectionList()
    {
        return _sectionList;
    }

    public Anchor getAnchor(String name)
    {
        return name == null ? null : _anchors.get(name);
    }

    public void addAnchor(Anchor anchor)
    {
        _anchors.put(anchor.getName(), anchor);
    }

    /**
     * Scenes (spreads) by id.
     */
    public Map<String, Spread> getScenes()
    {
        return _scenes;
    }

    /**
     * The rectangle of each scene's content inside its spread, relative to the spread size.
     */
    public Map<String, Constants.Rect> getSceneRect()
    {
        return _sceneRects;
    }

    /**
     * Adds a scene with the rectangle of its content (the whole spread when null).
     */
    public void addScene(Spread spread, Constants.Rect rect)
    {
        _scenes.put(spread.getId(), spread);
        _sceneRects.put(spread.getId(), rect != null ? rect : new Constants.Rect(0, 0, 1, 1));
    }

    /**
     * The id of the scene that holds the layout element, or null.
     */
    public String getSceneIdOfLayoutElement(String layoutElementId)
    {
        return layoutElementId == null ? null : _layoutElementScenes.get(layoutElementId);
    }

    /**
     * Puts a layout element on a page, and records its scene when the page is a scene.
     */
    public void addLayoutElement(Page page, LayoutElementDescription element)
    {
        page.getLayoutElements().add(element);
        if (page instanceof Spread)
            _layoutElementScenes.put(element.getID(), ((Spread) page).getId());
    }

    /**
     * A new number, unique in this document, for a layout element.
     */
    public synchronized int createUniqueId()
    {
        return ++_lastUniqueId;
    }

    public Map<String, TextStyle> getTextStyles()
    {
        return _textStyles;
    }

    /**
     * Pages of each downloadable part, by resource name, in document order; null for a document
     * in one part.
     */
    public Map<String, List<Page>> getParts()
    {
        return _parts;
    }

    public void addPageToPart(String part, Page page)
    {
        if (_parts == null)
            _parts = new LinkedHashMap<String, List<Page>>();
        List<Page> pages = _parts.get(part);
        if (pages == null)
        {
            pages = new ArrayList<Page>();
            _parts.put(part, pages);
        }
        pages.add(page);
    }

    public DocumentStatus getDocumentStatus()
    {
        return _documentStatus;
    }

    /**
     * The readers of the document; the first reader flagged start opens it.
     */
    public List<Reader> getReaders()
    {
        return _readers;
    }

    public MenuBarDescription getMenuBar()
    {
        return _menuBar;
    }

    public void setMenuBar(MenuBarDescription menuBar)
    {
        _menuBar = menuBar;
    }

    /**
     * The browse bar (page strip) description, or null when the document gives none.
     */
    public MenuBarDescription getBrowseBar()
    {
        return _browseBar;
    }

    public void setBrowseBar(MenuBarDescription browseBar)
    {
        _browseBar = browseBar;
    }

    public TocContent getTocContent()
    {
        return _tocContent;
    }

    public void setTocContent(TocContent tocContent)
    {
        _tocContent = tocContent;
    }

    /**
     * The annotations of this document, loaded from disk on first use.
     */
    public synchronized AnnotationsManager getAnnotationsManager()
    {
        if (_annotationsManager == null)
        {
            _annotationsManager = new AnnotationsManager(_context, _documentPath);
            _annotationsManager.load();
        }
        return _annotationsManager;
    }

    /**
     * The page at a page position (the sub-page for a spread position past 0, the spread or page
     * itself otherwise) or the scene of an anchor; null for other locations or outside the
     * document.
     */
    public Page getPageForLocation(Context context, ReaderLocation location)
    {
        if (location instanceof PagePositionLocation)
        {
            PagePositionLocation ppl = (PagePositionLocation) location;
            Article article = getArticle(ppl.getArticleIndex());
            Page page = article == null ? null : article.getPage(context, ppl.getIndexInArticle());
            if (page instanceof Spread && ppl.getSubPageIndex() > 0)
            {
                List<Page> subPages = ((Spread) page).getPages();
                return ppl.getSubPageIndex() < subPages.size() ? subPages.get(ppl.getSubPageIndex()) : null;
            }
            return page;
        }
        if (location instanceof AnchorLocation)
        {
            Anchor anchor = getAnchor(((AnchorLocation) location).getAnchorName());
            if (anchor != null)
                return _scenes.get(getSceneIdOfLayoutElement(anchor.getLayoutElementID()));
        }
        return null;
    }

    /**
     * The thumbnail (or image) file of the page at the location, or null when there is none on
     * disk. For a spread, the thumbnail of its first page.
     */
    public File getThumbnailForLocation(Context context, ReaderLocation location)
    {
        Page page = getPageForLocation(context, location);
        if (page instanceof Spread && page.getThumbnailPath() == null && ((Spread) page).getNumberOfPages() > 0)
            page = ((Spread) page).getPages().get(0);
        if (page == null || page.getThumbnailPath() == null)
            return null;
        File file = new File(page.getThumbnailPath());
        return file.exists() ? file : null;
    }
}
