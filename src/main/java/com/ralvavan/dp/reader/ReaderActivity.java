/*
 * Opens the document named by the intent and shows it in a ReaderView with a Glasspane on top. The
 * page reader is the first reader that is not reflow-nextgen, and the reflow reader is the first
 * one that is. Toolbar clicks, page changes and centre taps come back here to update the
 * glasspane, bookmarks, table of contents and stats. goToReflow and goToPdf switch _currentReader
 * between the two readers and report each switch to the reader manager service. If parsing fails,
 * onCreate stops early, so _document stays null and onDestroy skips all release work.
 */
package com.ralvavan.dp.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ZaveDownloadManager;
import com.ralvavan.dp.reader.engine.navigation.OnGoToReflowListener;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.glasspane.ReflowNextGenBar;
import com.ralvavan.dp.reader.glasspane.ToolbarBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.parser.AVEDocumentParser;
import com.ralvavan.dp.reader.parser.AVEDocumentParserFactory;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetectEvent;
import com.ralvavan.dp.reader.reflownextgen.ReflowNextGenLayout;
import com.ralvavan.dp.reader.reflownextgen.ReflowNextGenServiceImpl;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.stats.StatsDispatcher;
import com.ralvavan.dp.reader.sdk.AnnotationService;
import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.dp.reader.sdk.LocationUtils;
import com.ralvavan.dp.reader.sdk.ReaderManagerService;
import com.ralvavan.dp.reader.sdk.TableOfContentsService;
import com.ralvavan.dp.reader.sdk.UserInterfaceService;
import com.ralvavan.dp.reader.sdk.UserInterfaceUtils;
import com.ralvavan.dp.reader.util.ReaderNextgenUtil;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DialogUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The reader screen: it parses the document named by its intent
 * ({@link ReaderConstants#EXTRA_DOCUMENT_PATH}, {@link ReaderConstants#EXTRA_DOCUMENT_TYPE}),
 * shows its pages in the engine's {@link ReaderView}, the {@link Glasspane} over them (toolbar and
 * reflow article bar), and the reflow article view when asked; it hands out the reader's services
 * by slot and releases them when it is destroyed.
 */
public class ReaderActivity extends AVEReaderContext implements ReaderView.Listener, OnGoToReflowListener, ReflowNextGenLayout.ReflowNextGenLayoutListener
{
    private static final String TAG = ReaderActivity.class.getSimpleName();

    /**
     * A folder: the reflow path is built as a child of it, and it stands in for the page reader id
     * when there is none.
     */
    private String _documentPath;
    /**
     * May be null; it is passed to the stats and the glasspane as is.
     */
    private String _issueKey;
    private AVEDocument _document;
    private List<Reader> _readers;
    private Reader _pageReader;
    private Reader _reflowReader;
    private Reader _currentReader;
    private ReaderView _readerView;
    private Glasspane _glasspane;
    private FrameLayout _root;
    private ReflowNextGenLayout _reflowLayout;
    private ReflowNextGenServiceImpl _reflowService;
    /**
     * Stays null when the document has no parts.
     */
    private ZaveDownloadManager _zaveDownloadManager;
    /**
     * Elapsed realtime is not moved by wall-clock changes, so the reading time sent at finishing
     * stays right.
     */
    private long _startTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        _startTime = SystemClock.elapsedRealtime();
        Intent intent = getIntent();
        _documentPath = intent.getStringExtra(ReaderConstants.EXTRA_DOCUMENT_PATH);
        _issueKey = intent.getStringExtra(ReaderConstants.EXTRA_INTEGRITY_ISSUE_KEY);

        try
        {
            // Parsing comes first; every later step needs _document.
            _document = parseDocument(intent);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Can't open the document in " + _documentPath, e);
            // The dialog shows the exception message in its text, and its runnable ends the
            // activity.
            DialogUtils.showSimpleDialog(this, -1, getString(com.ralvavan.stats.R.string.afdpreaderengine_dialog_title_error),
                    String.format(getString(com.ralvavan.stats.R.string.afdpreader_fatal_error_cant_open_document), e.getMessage()), new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finish();
                        }
                    });
            // Nothing else is created on this path. onDestroy relies on the null _document to skip
            // the release of views and services.
            return;
        }
        // Fresco is initialized once per process; this check avoids a second initialize when
        // another screen already did it.
        if (!Fresco.hasBeenInitialized())
        {
            Fresco.initialize(getApplicationContext());
        }

        _readers = _document.getReaders();
        // Readers after the first of each kind are ignored. For example, readers [Mag,
        // ReflowNextgen, Mag] give the first Mag as the page reader and the ReflowNextgen one as
        // the reflow reader.
        for (Reader reader : _readers)
        {
            if (reader.getType() == Constants.ReaderType.ReaderTypeReflowNextgen)
            {
                if (_reflowReader == null)
                {
                    _reflowReader = reader;
                }
            }
            else if (_pageReader == null)
            {
                _pageReader = reader;
            }
        }
        // Starts on the page reader, which is null when every reader is reflow-nextgen.
        _currentReader = _pageReader;
        if (_document.getParts() != null)
        {
            _zaveDownloadManager = new ZaveDownloadManager(this, _documentPath);
        }

        // The document path is the fallback id when there is no page reader.
        _readerView = new ReaderView(this, _document, _pageReader != null ? _pageReader.getId() : _documentPath);
        _readerView.setListener(this);
        // Fit-in-best-layout defaults to true when the extra is absent.
        _readerView.getLayoutContainer().setFitInBestLayout(intent.getBooleanExtra(ReaderConstants.EXTRA_OPTION_FIT_IN_BEST_LAYOUT, true));
        _root = new FrameLayout(this);
        // The reader view goes in first so that it lies under every view added to _root later.
        _root.addView(_readerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Services are created here, before the reflow service and the glasspane are built and
        // before any menu callback looks them up through getReaderService.
        createReaderServices();

        if (_reflowReader != null)
        {
            _reflowService = ReflowNextGenServiceImpl.getInstance(this, _reflowReader.getId());
            // The reader's path is taken relative to the document folder. A null path yields the
            // folder itself: with "/d" and "reflow" the result is "/d/reflow", and with null it is
            // "/d".
            _reflowService.addReflowPath(new File(_documentPath, _reflowReader.getPath() != null ? _reflowReader.getPath() : "").getPath());
            _reflowService.initReflowNextgenService();
            // Registers this activity to receive goToReflow dispatches; onDestroy removes it.
            DispatchListenersManager.getInstance().addListener(OnGoToReflowListener.class, this);
        }

        // the toolbar shows the window's title
        setTitle(_document.getDocTitle());
        _glasspane = new Glasspane(this, _document);
        // createToolbar can be overridden to supply another toolbar.
        _glasspane.addToolbarController(createToolbar(_glasspane));
        if (_reflowReader != null)
        {
            // The reflow bar exists only when there is a reflow reader, so the reflow menu item
            // finds no bar otherwise.
            _glasspane.addBar(new ReflowNextGenBar(_glasspane));
        }
        _root.addView(_glasspane, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(_root);
        // The views are set up only after the glasspane is attached to the window.
        _glasspane.initViews(_issueKey, _document, _readers, _readerView);

        StatsDispatcher.getInstance(this).send(new StatEvent("documentOpened", _issueKey));
        _readerView.showScreen(0);
        // The launch event carries the issue key, or the document path when there is no key.
        dispatchReaderEvent(EventBusService.ReaderEvent.TYPE_READER_LAUNCHED, _issueKey != null ? _issueKey : _documentPath);
    }

    /**
     * Parses the document of the intent; its type is worked out from its files when the intent
     * does not give it.
     */
    protected AVEDocument parseDocument(Intent intent) throws Exception
    {
        String typeName = intent.getStringExtra(ReaderConstants.EXTRA_DOCUMENT_TYPE);
        // An unknown type name makes valueOf throw; onCreate catches this and shows the error
        // dialog.
        Constants.AVEDocumentType type = typeName != null ? Constants.AVEDocumentType.valueOf(typeName) : ReaderFactory.determineDocumentType(_documentPath);
        AVEDocumentParser.Options options = new AVEDocumentParser.Options();
        AVEDocumentParser parser = AVEDocumentParserFactory.getFactory().getDocumentParser(this, type, _documentPath, options);
        // A missing parser is turned into an exception so that it follows the same error-dialog
        // path.
        if (parser == null)
        {
            throw new IllegalArgumentException("No parser for " + type);
        }
        return parser.parseDocument();
    }

    /**
     * @return the toolbar of the glasspane
     */
    protected Glasspane.ToolbarController createToolbar(Glasspane glasspane)
    {
        return new ToolbarBar(glasspane);
    }

    /**
     * @return the engine view that shows the document's pages
     */
    public ReaderView getReaderView()
    {
        return _readerView;
    }

    /**
     * @return the reader shown: the page reader, or the reflow reader while its view is shown
     */
    public Reader getCurrentReader()
    {
        return _currentReader;
    }

    /**
     * @return the follower of the document's download, or null for a document in one part
     */
    @Nullable
    public ZaveDownloadManager getZaveDownloadManager()
    {
        return _zaveDownloadManager;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // With a glasspane the menu is always shown and its items are set in onPrepareOptionsMenu;
        // super is asked only when there is no glasspane.
        return _glasspane != null || super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return _glasspane != null ? _glasspane.onPrepareOptionsMenu(menu) : super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // An item the glasspane does not handle falls through to the default handling.
        return (_glasspane != null && _glasspane.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    /**
     * Runs a menu item of the toolbar: 11 toggles the bookmark of the page, 20 shows the table of
     * contents, 30 slides the reflow article bar, -1337 turns the engine's debug mode; any other
     * item runs its AVE actions ("goto:article,page,subPage" or a URL to open).
     */
    public void onMenuAction(View source, int menuItemType, @Nullable List<String> actions)
    {
        // The user interface service is told of every click before the action itself runs.
        UserInterfaceService ui = (UserInterfaceService) getReaderService(SERVICE_USER_INTERFACE);
        if (ui != null)
        {
            ui.dispatchMenuItemClicked(menuItemType);
        }
        switch (menuItemType)
        {
            case UserInterfaceUtils.MENU_ITEM_BOOKMARK:
                toggleBookmark();
                break;
            case UserInterfaceUtils.MENU_ITEM_TABLE_OF_CONTENTS:
                showTableOfContents();
                break;
            case UserInterfaceUtils.MENU_ITEM_REFLOW_NEXTGEN:
                // The bar is absent when the document has no reflow reader, and the click then
                // does nothing.
                Glasspane.GlasspaneBar bar = _glasspane.getBar(UserInterfaceUtils.FEATURE_REFLOW_NEXTGEN_BAR);
                if (bar != null)
                {
                    // The bar's current state is read and its inverse is set.
                    bar.setFeatureState(!bar.getBarState(), true, null);
                }
                break;
            case UserInterfaceUtils.MENU_ITEM_DEBUG:
                // The flag is static, so the change affects the whole engine and outlasts this
                // activity.
                ReaderEngineConstants.DEBUG_MODE = !ReaderEngineConstants.DEBUG_MODE;
                break;
            default:
                // Actions may be null, in which case the click only reaches the dispatch above.
                runAveActions(actions);
                break;
        }
    }

    /**
     * Bookmarks the page shown, or removes its bookmarks when it has some.
     */
    protected void toggleBookmark()
    {
        AnnotationService annotations = (AnnotationService) getReaderService(SERVICE_ANNOTATION);
        Page page = _readerView.getCurrentPage();
        // With no annotation service or no current page, the click has no effect.
        if (annotations == null || page == null)
        {
            return;
        }
        Location location = LocationUtils.fromPage(_readerView.getReaderId(), page);
        // Removal deletes only the annotations at this location whose type is 4; any others there
        // are kept.
        if (annotations.isBookmarked(location))
        {
            for (AnnotationService.Annotation annotation : annotations.getAnnotationsByLocation(location))
            {
                if (annotation.getType() == 4)
                {
                    annotations.deleteAnnotation(annotation.getID());
                }
            }
        }
        else
        {
            annotations.bookmark(location);
        }
        // Rebuilds the menu so the bookmark item shows the new state.
        supportInvalidateOptionsMenu();
    }

    /**
     * Shows the table of contents; picking an entry shows its page.
     */
    protected void showTableOfContents()
    {
        final TableOfContentsService toc = (TableOfContentsService) getReaderService(SERVICE_TABLE_OF_CONTENTS);
        // An empty table of contents opens no dialog.
        if (toc == null || toc.getTableOfContents().isEmpty())
        {
            return;
        }
        final List<TableOfContentsService.TableOfContentItem> items = toc.getTableOfContents();
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++)
        {
            // Null titles are shown as empty rows, so the titles keep the same indexes as items.
            titles[i] = items.get(i).getTitle() != null ? items.get(i).getTitle() : "";
        }
        new AlertDialog.Builder(this)
                .setTitle(_document.getDocTitle())
                .setItems(titles, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // which indexes items directly, because the titles were built in the same
                        // order.
                        TableOfContentsService.TableOfContentItem item = items.get(which);
                        Location target = item.getLocation();
                        // The jump is reported only when the target exists and the reader view
                        // accepted it.
                        if (target != null && _readerView.goTo(LocationUtils.toReaderLocation(target)))
                        {
                            UserInterfaceService ui = (UserInterfaceService) getReaderService(SERVICE_USER_INTERFACE);
                            if (ui != null)
                            {
                                ui.dispatchTocJump(item, target);
                            }
                        }
                    }
                })
                .show();
    }

    private void runAveActions(@Nullable List<String> actions)
    {
        if (actions == null)
        {
            return;
        }
        for (String action : actions)
        {
            // The prefix is cut off and the rest is read as a page position. For example,
            // "goto:2,5,0" hands "2,5,0" to the location.
            if (action.startsWith("goto:"))
            {
                ReaderLocation location = ReaderLocation.createReaderLocation(ReaderLocation.LOCATION_TYPE_PAGE_POSITION);
                location.setLocation(action.substring("goto:".length()));
                _readerView.goTo(location);
            }
            else if (!TextUtils.isEmpty(action))
            {
                try
                {
                    // Any other action is opened as a VIEW intent. A failure, such as no app to
                    // open it, is logged and the remaining actions still run.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Can't run the action " + action, e);
                }
            }
        }
    }

    @Override
    public void onPageChanged(@NonNull Page page, int articleIndex, int pageIndex)
    {
        // The glasspane gets the article and page indexes, with 0 in the middle position.
        _glasspane.onNewDocumentPosition(articleIndex, 0, pageIndex);
        StatEvent pageView = new StatEvent("pageView", _issueKey);
        pageView.putValue("page", page.getName());
        StatsDispatcher.getInstance(this).send(pageView);
        // the bookmark item follows the page
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onCenterTap(@Nullable ReadingMotionDetectEvent readingMotion)
    {
        // The reading motion is logged only in debug mode.
        if (readingMotion != null && ReaderEngineConstants.DEBUG_MODE)
        {
            Log.d(TAG, "Reading motion " + readingMotion.getIndexRM() + ", zone " + readingMotion.getIndexRZ());
        }
        _glasspane.toggleVisibilityWithAnimation();
    }

    /**
     * Shows the reflow article view over the pages.
     */
    @Override
    public void goToReflow(Point clickPosition, boolean showAnimation)
    {
        // Does nothing without a reflow service or when the reflow view is already shown.
        if (_reflowService == null || _currentReader == _reflowReader)
        {
            return;
        }
        // The layout is built once and reused. Inserting it at the glasspane's index puts it just
        // under the glasspane, so the toolbar stays on top.
        if (_reflowLayout == null)
        {
            _reflowLayout = new ReflowNextGenLayout(this);
            _reflowLayout.addReflowNextGenLayoutListener(this);
            _root.addView(_reflowLayout, _root.indexOfChild(_glasspane));
        }
        _reflowLayout.setVisibility(View.VISIBLE);
        _reflowLayout.showContent(true, showAnimation);
        // The old location is read before _currentReader changes, so it still describes the page.
        Location old = LocationUtils.fromPage(_readerView.getReaderId(), _readerView.getCurrentPage());
        _currentReader = _reflowReader;
        // The new location names the reflow reader with a null article.
        dispatchReaderSwitch(old, new Location.ArticleLocation(_reflowReader.getId(), null));
    }

    /**
     * Leaves the reflow article view for the page the article is linked with.
     */
    @Override
    public void goToPdf(String articleNumber, Point point, boolean showAnimation)
    {
        // Ignored unless the reflow view is the one shown.
        if (_reflowLayout == null || _currentReader != _reflowReader)
        {
            return;
        }
        _reflowLayout.showContent(false, showAnimation);
        _reflowLayout.setVisibility(View.GONE);
        _currentReader = _pageReader;
        // When no linked page is found, the reader view stays on its current page.
        ReaderLocation page = findPageOfArticle(articleNumber);
        if (page != null)
        {
            _readerView.goTo(page);
        }
        // The new location is read after goTo, so it is the page actually shown.
        dispatchReaderSwitch(new Location.ArticleLocation(_reflowReader.getId(), articleNumber),
                LocationUtils.fromPage(_readerView.getReaderId(), _readerView.getCurrentPage()));
    }

    /**
     * @return the page the reflow article is linked with (a link of the reflow reader to the page
     * reader, or else a link of the page reader to the article), or null
     */
    @Nullable
    private ReaderLocation findPageOfArticle(String articleNumber)
    {
        // Links go from the reflow reader to the page reader's type, or to the Mag type when there
        // is no page reader.
        Map<ReaderLocation, List<ReaderLocation>> fromReflow = ReaderNextgenUtil.getLinks(_readers, _reflowReader, _pageReader != null ? _pageReader.getType() : Constants.ReaderType.ReaderTypeMag);
        for (Map.Entry<ReaderLocation, List<ReaderLocation>> link : fromReflow.entrySet())
        {
            // The first target of the first key matching the article is taken; a key with no
            // targets is passed over.
            if (articleNumber.equals(link.getKey().getLocation()) && !link.getValue().isEmpty())
            {
                return link.getValue().get(0);
            }
        }
        if (_pageReader != null)
        {
            // Fallback is the reverse direction: a page-reader link targeting the article, where
            // only page-position keys count.
            for (Map.Entry<ReaderLocation, List<ReaderLocation>> link : _pageReader.getLinks().entrySet())
            {
                for (ReaderLocation target : link.getValue())
                {
                    if (articleNumber.equals(target.getLocation()) && link.getKey() instanceof PagePositionLocation)
                    {
                        return link.getKey();
                    }
                }
            }
        }
        return null;
    }

    private void dispatchReaderSwitch(Location oldLocation, Location newLocation)
    {
        // Without a reader manager service the switch is not reported.
        ReaderManagerService manager = (ReaderManagerService) getReaderService(SERVICE_READER_MANAGER);
        if (manager != null)
        {
            manager.dispatchReaderSwitch(oldLocation, newLocation);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Skipped when parsing failed, since the glasspane, services and listener were then never
        // set up.
        if (_document != null)
        {
            // The finishing event carries the milliseconds since onCreate.
            dispatchReaderEvent(EventBusService.ReaderEvent.TYPE_READER_FINISHING, Long.valueOf(SystemClock.elapsedRealtime() - _startTime));
            DispatchListenersManager.getInstance().removeListener(OnGoToReflowListener.class, this);
            if (_reflowLayout != null)
            {
                _reflowLayout.release();
            }
            if (_reflowService != null)
            {
                _reflowService.release();
            }
            _glasspane.cleanUp();
            releaseReaderServices();
        }
        // The superclass is destroyed last, after this activity's own release work.
        super.onDestroy();
    }
}
