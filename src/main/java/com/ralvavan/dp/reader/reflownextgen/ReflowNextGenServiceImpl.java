/*
 * Hosts a reflow reader page in a WebView served by a local SimpleWebServer and answers the page's
 * HTTP calls back into the app. The first getInstance call with a reader context creates the
 * single instance, which builds and configures the WebView. Reflow paths must be added before
 * initReflowNextgenService starts the server on a background thread; once the server is up, the
 * page is loaded on the UI thread. Requests under the native URI prefix reach onNativeRequest and
 * are routed by their third path segment to the navigation, article-position or bookmark handler,
 * which posts the work to the UI thread for the registered OnNativeRequestListeners. release
 * undoes that registration, stops the server, destroys the WebView and clears the singleton.
 */
package com.ralvavan.dp.reader.reflownextgen;

import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.ArticleLocation;
import com.ralvavan.dp.reader.reflownextgen.dto.JsonBookmarkInfo;
import com.ralvavan.dp.reader.reflownextgen.listener.NativeRequestListener;
import com.ralvavan.dp.reader.reflownextgen.listener.OnNativeRequestListener;
import com.ralvavan.dp.reader.reflownextgen.listener.ServerListener;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.AnnotationService;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.framework.utils.view.AQViewUtils;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.SafeHandler;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

public class ReflowNextGenServiceImpl implements NativeRequestListener {
    /**
     * Shared singleton, set by the first getInstance(context, readerId) and cleared by release, so
     * a later call builds a fresh instance.
     */
    private static ReflowNextGenServiceImpl _reflowNextGenService;

    public static String MIME_JSON = "application/json";

    private static final String REFLOW_SCHEME = "http";
    private static final String REFLOW_DEFAULT_LANGUAGE = "ja";
    /**
     * The trailing # puts the language and article segments that follow into the URL fragment,
     * e.g. index.html#/ja/12, so only index.html is requested from the server.
     */
    private static final String REFLOW_INDEX_HTML_FILE = "index.html#";
    /**
     * Name under which _jsInterface is exposed to page scripts as a global object.
     */
    private static final String JAVASCRIPT_INTERFACE_NAME = "Android";
    private static final String JAVASCRIPT_INIT_METHOD_NAME = "aqfAppBridge.init";
    private static final String JAVASCRIPT_SET_CURRENT_ARTICLE_METHOD_NAME = "aqfAppBridge.goTo";

    /**
     * Request URIs whose first segment is this prefix are handed to onNativeRequest; the next
     * segment selects the handler, e.g. /api/bookmarks/42.
     */
    private static final String NATIVE_URI_PREFIX = "api";
    private static final String NATIVE_URI_NAVIGATION = "goToPdf";
    private static final String NATIVE_URI_NAVIGATION_ARTICLE_ID = "articleId";
    /**
     * Holds the same key value as NATIVE_URI_IS_AT_ARTICLE_ARTICLE_ID; both handlers read the id
     * through this constant.
     */
    private static final String NATIVE_URI_NAVIGATION_OLD_ARTICLE_ID = "id";
    private static final String NATIVE_URI_IS_AT_ARTICLE = "isArticle";
    private static final String NATIVE_URI_IS_AT_ARTICLE_ARTICLE_ID = "id";
    private static final String NATIVE_URI_BOOKMARK = "bookmarks";
    /**
     * JSON key in a bookmark POST body that carries the optional bookmark title.
     */
    private static final String NATIVE_URI_BOOKMARK_TITLE_DATA_PARAMETER = "title";

    private WebView _webView;
    private JsReflowInterface _jsInterface;
    /**
     * Set from the server thread once the server reports it has started; the add-path methods
     * refuse new paths while it is true, and release resets it.
     */
    private AtomicBoolean _reflowServerStarted = new AtomicBoolean(false);
    /**
     * Paths handed to SimpleWebServer for hosting, kept so release can unregister each one;
     * copy-on-write, so iteration in removeReflowPaths sees a snapshot while entries are removed.
     */
    private CopyOnWriteArrayList<String> _reflowPaths = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write, so the UI-thread jobs iterate a snapshot even if listeners are added or
     * removed at the same time.
     */
    private CopyOnWriteArrayList<OnNativeRequestListener> _nativeRequestListeners = new CopyOnWriteArrayList<>();
    /**
     * Server instance reported by the start callback; it is null until then, and release stops it
     * only if it is set.
     */
    private SimpleWebServer _server;

    /**
     * Reader id used to fetch annotations for the bookmark list and to build the ArticleLocation
     * of added or deleted bookmarks.
     */
    private String _reflowReaderId;
    private AnnotationService _annotationService;
    private AnnotationsManager _manager;

    private ReflowNextGenServiceImpl(AVEReaderContext context, String readerId){
        initialize(context, readerId);
    }

    /**
     * Creates the instance on the first call only; later calls return the existing one and ignore
     * their arguments. The context must be a ReaderActivity, since initialize casts it.
     */
    public static synchronized ReflowNextGenServiceImpl getInstance(AVEReaderContext context, String readerId){
        if (_reflowNextGenService == null){
            _reflowNextGenService = new ReflowNextGenServiceImpl(context, readerId);
        }

        return _reflowNextGenService;
    }

    /**
     * Returns the existing instance, or prints a stack trace and returns null when none has been
     * created or after release.
     */
    public static synchronized ReflowNextGenServiceImpl getInstance(){
        if (_reflowNextGenService == null) {
            new RuntimeException(ReflowNextGenServiceImpl.class
                    + " cannot be got, you need to initialize it before : getInstance(Context context).")
                    .printStackTrace();
        }

        return _reflowNextGenService;
    }

    /**
     * Creates the WebView, so it must run on the UI thread; it reads the annotation service and
     * the document's annotations manager, then enables JavaScript, DOM storage and file access on
     * the WebView and turns caching off.
     */
    private void initialize(final AVEReaderContext context, String readerId){
        _reflowReaderId = readerId;
        _annotationService = (AnnotationService) context.getReaderService(AVEReaderContext.SERVICE_ANNOTATION);
        _manager = ((ReaderActivity) context).getReaderView().getAveDocument().getAnnotationsManager();

        // From API 19 on, enables remote debugging of every WebView in the process.
        if (Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 on, makes WebViews draw the whole document rather than only its visible
            // part.
            WebView.enableSlowWholeDocumentDraw();
        }

        _webView = new WebView(context);
        WebSettings webSetting = _webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setDefaultTextEncodingName("UTF-8");
        webSetting.setAllowContentAccess(true);
        webSetting.setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= 16){
            webSetting.setAllowFileAccessFromFileURLs(true);
            webSetting.setAllowUniversalAccessFromFileURLs(true);
        }

        webSetting.setDomStorageEnabled(true);
        // Hardware layer from API 19 on, software layer below it.
        if (Build.VERSION.SDK_INT >= 19){
            _webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            _webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Setting a plain WebViewClient keeps page navigations inside this WebView instead of
        // handing them to another app.
        _webView.setWebViewClient(new WebViewClient(){
        });

        _jsInterface = new JsReflowInterface();
        JsReflowInterface.ReflowListener reflowListener = new JsReflowInterface.ReflowListener() {
            @Override
            public void onSetCurrentArticleOk() {
            }
        };

        _jsInterface.addReflowListener(reflowListener);
        // Page scripts reach _jsInterface through the global object named by
        // JAVASCRIPT_INTERFACE_NAME.
        _webView.addJavascriptInterface(_jsInterface, JAVASCRIPT_INTERFACE_NAME);

    }

    public synchronized void initReflowNextgenService() {
        initReflowNextgenService(null);
    }

    /**
     * Starts the local server on a new thread so the caller is not blocked, then loads the reader
     * page at the given article, or at the language root when reflowArticleNumber is null. Call
     * addReflowPath or addReflowPaths first, since both refuse paths once the server has started.
     */
    public synchronized void initReflowNextgenService(final String reflowArticleNumber) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Registers the prefix and this listener before start, so requests that arrive
                // right after startup are already routed here.
                SimpleWebServer.addNativeUri(NATIVE_URI_PREFIX);
                SimpleWebServer.addListener(ReflowNextGenServiceImpl.this);
                SimpleWebServer.start(null, new ServerListener() {
                    @Override
                    public void serverStarted(SimpleWebServer server) {
                        _server = server;
                        _reflowServerStarted.set(true);

                        Runnable runImplUI = new Runnable(){
                            @Override
                            public void run() {
                                _webView.loadUrl(REFLOW_SCHEME +
                                        "://" +
                                        "localhost:" + SimpleWebServer.DEFAULT_PORT + "/" +
                                        REFLOW_INDEX_HTML_FILE +
                                        "/" + REFLOW_DEFAULT_LANGUAGE + "/" + (reflowArticleNumber != null ? reflowArticleNumber : ""));

                            }
                        };

                        Handler handlerImplUI = SafeHandler.getInstance().createUIHandler();
                        // The start callback may run off the UI thread, and WebView methods must
                        // be called on the thread that created the WebView, so the load is posted
                        // to a UI handler.
                        handlerImplUI.post(runImplUI);
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the loaded page to show another article without reloading; the number is placed inside
     * single quotes, so 7 becomes aqfAppBridge.goTo('7').
     */
    public synchronized void goToReflowArticle(String reflowArticleNumber) {
        AQViewUtils
                .evaluateJavascript(_webView, JAVASCRIPT_SET_CURRENT_ARTICLE_METHOD_NAME + "('" + reflowArticleNumber + "')");
    }


    /**
     * Called by SimpleWebServer for requests under the api prefix; logs the request and returns
     * whatever the routing produces.
     */
    @Override
    public NanoHTTPD.Response onNativeRequest(NanoHTTPD.Method method, String uri,
                                              String dataType, String data) {
        Log.d("ReflowNextGenLayout", "Native Request ("
                                        + method.name() + ") got from server web with uri : " + uri + ", dataType : " + dataType + ", data : " + data);
        return notifyNativeRequest(method, uri, dataType, data);
    }

    private NanoHTTPD.Response notifyNativeRequest(NanoHTTPD.Method method, String uri, String dataType, String data){
        if (_nativeRequestListeners != null) {
            // The limit of 4 keeps any further slashes inside the last element. Example:
            // /api/bookmarks/42 splits into "", api, bookmarks and 42, so index 2 picks the
            // handler and index 3 becomes its params, or an empty string when absent.
            String[] paramsUri = uri.split("/", 4);
            if (NATIVE_URI_NAVIGATION.equals(paramsUri[2])) {
                return manageNavigationRequest(method, paramsUri.length >3 ? paramsUri[3] : "", dataType, data);
            }

            else if (NATIVE_URI_IS_AT_ARTICLE.equals(paramsUri[2])) {
                return manageIsAtArticleRequest(method, paramsUri.length >3 ? paramsUri[3] : "", dataType, data);
            }

            else if (NATIVE_URI_BOOKMARK.equals(paramsUri[2])) {
                return manageBookmarkRequest(method, paramsUri.length >3 ? paramsUri[3] : "", dataType, data);
            }
        }

        // Any other action gets an empty 200 text/plain reply.
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", null, 0l);
    }

    /**
     * Replies at once with an empty 200. The JSON body is parsed later on the UI thread, and when
     * it holds articleId, or failing that id, each listener's onGoToPdf receives that value as a
     * string. A null or empty body, or one with neither key, triggers nothing.
     */
    private NanoHTTPD.Response manageNavigationRequest(final NanoHTTPD.Method method, final String params, final String dataType, final String data) {
        if (_nativeRequestListeners != null) {
            if (data != null && !data.isEmpty()) {
                Runnable runImplUI = new Runnable(){
                    @Override
                    public void run() {
                        Map<String, Object> dicData =
                                JSONUtils.dictionaryWithJSONString(data);

                        if (dicData != null && dicData.containsKey(NATIVE_URI_NAVIGATION_ARTICLE_ID)) {
                            final String articleId = dicData.get(NATIVE_URI_NAVIGATION_ARTICLE_ID).toString();

                            for (OnNativeRequestListener listener : _nativeRequestListeners) {
                                listener.onGoToPdf(articleId);
                            }
                        }

                        else if (dicData != null && dicData.containsKey(NATIVE_URI_NAVIGATION_OLD_ARTICLE_ID)){
                            // Fall back to the old id parameter when articleId is absent.
                            final String articleId = dicData.get(NATIVE_URI_NAVIGATION_OLD_ARTICLE_ID).toString();
                            for (OnNativeRequestListener listener : _nativeRequestListeners) {
                                listener.onGoToPdf(articleId);
                            }
                        }
                    }
                };

                Handler handlerImplUI = SafeHandler.getInstance().createUIHandler();
                handlerImplUI.post(runImplUI);
            }
        }

        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", null, 0l);
    }

    /**
     * Same flow as navigation, but only the id key is read, and listeners receive isAtArticle.
     */
    private NanoHTTPD.Response manageIsAtArticleRequest(final NanoHTTPD.Method method, final String params, final String dataType, final String data) {
        if (_nativeRequestListeners != null) {
            if (data != null && !data.isEmpty()) {

                Runnable runImplUI = new Runnable(){
                    @Override
                    public void run() {
                        Map<String, Object> dicData =
                                JSONUtils.dictionaryWithJSONString(data);

                        if (dicData != null && dicData.containsKey(NATIVE_URI_NAVIGATION_OLD_ARTICLE_ID)) {
                            final String articleId = dicData.get(NATIVE_URI_NAVIGATION_OLD_ARTICLE_ID).toString();
                            for (OnNativeRequestListener listener : _nativeRequestListeners) {
                                listener.isAtArticle(articleId);
                            }
                        }
                    }
                };

                Handler handlerImplUI = SafeHandler.getInstance().createUIHandler();
                handlerImplUI.post(runImplUI);
            }
        }

        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", null, 0l);
    }

    /**
     * GET builds the bookmark list synchronously because it is the response body, then notifies
     * listeners. POST and DELETE reply at once with an empty 200 and make their change and
     * notification on the UI thread. params is the article id from the URI, e.g. 42 in
     * /api/bookmarks/42.
     */
    private NanoHTTPD.Response manageBookmarkRequest(final NanoHTTPD.Method method, final String params, final String dataType, final String data) {
        NanoHTTPD.Response response = null;
        if (_nativeRequestListeners != null) {
            Runnable job = null;
            if (method.equals(NanoHTTPD.Method.GET)) {
                // Keeps only annotations whose type is 4 and whose location is an article
                // location; all others are skipped.
                Collection<AnnotationService.Annotation> annotations = _annotationService.getAnnotationsByReader(_reflowReaderId);

                JsonBookmarkInfo jsonBookmarkInfo = new JsonBookmarkInfo();
                jsonBookmarkInfo.setContents(new ArrayList<JsonBookmarkInfo.JsonArticleInfo>());
                for (AnnotationService.Annotation annotation : annotations) {
                    if (annotation != null && annotation.getType() == 4) {
                        if (annotation.getLocation() != null) {
                            if (annotation.getLocation().getType() == Location.TYPE_ARTICLE) {
                                jsonBookmarkInfo.getContents().add(new JsonBookmarkInfo.JsonArticleInfo(((Location.ArticleLocation) annotation.getLocation()).getArticle()));
                            }
                        }
                    }
                }

                // The serialized list is returned as MIME_JSON whether or not any bookmark
                // matched.
                response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, MIME_JSON, JsonBookmarkInfo.toJson(jsonBookmarkInfo));

                /* For client get bookmarks. */
                job = new Runnable(){
                    @Override
                    public void run() {

                        for (OnNativeRequestListener listener : _nativeRequestListeners) {
                            listener.onGetBookmarks();
                        }
                    }
                };
            }

            else if (method.equals(NanoHTTPD.Method.POST)) {
                job = new Runnable(){
                    @Override
                    public void run() {
                        // With an empty article id no bookmark is created, but listeners are still
                        // told, with that empty value.
                        if (StringUtils.isNotEmpty(params)) {
                            ArticleLocation location = new ArticleLocation(_reflowReaderId, params);
                            String bookmarkTitle = null;

                            if (data != null){
                                Map<String, Object> dicData = JSONUtils.dictionaryWithJSONString(data);
                                // The title stays null when the body lacks a title key.
                                if (dicData != null && dicData.containsKey(NATIVE_URI_BOOKMARK_TITLE_DATA_PARAMETER)){
                                    bookmarkTitle = dicData.get(NATIVE_URI_BOOKMARK_TITLE_DATA_PARAMETER).toString();
                                }
                            }

                            // Creates and saves the bookmark before the listeners are called, so
                            // they run after the save.
                            IAnnotation bookmark = _manager.createBookmark(location, bookmarkTitle, null);
                            _manager.save(bookmark);
                        }

                        for (OnNativeRequestListener listener : _nativeRequestListeners) {
                            listener.onAddBookmark(params);
                        }
                    }
                };
            }
            else if (method.equals(NanoHTTPD.Method.DELETE)) {
                job = new Runnable(){
                    @Override
                    public void run() {
                        // Looks the bookmark up by the same reader id and article location used
                        // when adding it, then deletes it.
                        if (StringUtils.isNotEmpty(params)) {
                            ArticleLocation location = new ArticleLocation(_reflowReaderId, params);
                            IAnnotation bookmark = _manager.getBookmark(location);
                            _manager.delete(bookmark);
                        }

                        for (OnNativeRequestListener listener : _nativeRequestListeners) {
                            listener.onDeleteBookmark(params);
                        }
                    }
                };
            }

            // job stays null for methods other than GET, POST and DELETE, so those only get the
            // empty reply.
            if (job != null) {
                Handler handlerImplUI = SafeHandler.getInstance().createUIHandler();
                handlerImplUI.post(job);
            }
        }

        if (response == null) {
            response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", null, 0l);
        }

        return response;
    }

    public synchronized WebView getWebView() {
        return _webView;
    }

    /**
     * Accepted only before the server starts; afterwards it prints a stack trace and changes
     * nothing. A non-null path is tracked once, and the path is passed on to SimpleWebServer for
     * hosting.
     */
    public synchronized void addReflowPath(String reflowPath) {
        if (_reflowServerStarted.get()) {
            new RuntimeException(ReflowNextGenServiceImpl.class
                    + " cannot add reflow to manage, do it before call of initReflowNextgenService.")
                    .printStackTrace();
        }
        else {
            if (reflowPath != null && !_reflowPaths.contains(reflowPath)) {
                _reflowPaths.add(reflowPath);
            }

            SimpleWebServer.addPathToHost(reflowPath);
        }
    }

    /**
     * Same rule as addReflowPath, applied to a list; the whole list, including null or repeated
     * entries, is passed to SimpleWebServer.
     */
    public synchronized void addReflowPaths(List<String> reflowPaths) {
        if (_reflowServerStarted.get()) {
            new RuntimeException(ReflowNextGenServiceImpl.class
                    + " cannot add reflows to manage, do it before call of initReflowNextgenService.")
                    .printStackTrace();
        }
        else {
            for (String pathToHost : reflowPaths) {
                if (pathToHost != null && !_reflowPaths.contains(pathToHost)) {
                    _reflowPaths.add(pathToHost);
                }
            }

            SimpleWebServer.addPathsToHost(reflowPaths);
        }
    }

    /**
     * Works whether or not the server has started, and removes the path both from tracking and
     * from SimpleWebServer.
     */
    public synchronized void removeReflowPath(String pathToHost) {
        if (pathToHost != null && _reflowPaths.contains(pathToHost)) {
            _reflowPaths.remove(pathToHost);
        }

        SimpleWebServer.removePathToHost(pathToHost);
    }

    public synchronized void removeReflowPaths(List<String> pathsToHost) {
        for (String pathToHost : pathsToHost) {
            removeReflowPath(pathToHost);
        }
    }

    /**
     * Ignores null and listeners that are already registered, so each listener is notified once
     * per request.
     */
    public synchronized void addOnNativeRequestListener(OnNativeRequestListener onNativeRequestListener) {
        if (onNativeRequestListener != null && !_nativeRequestListeners.contains(onNativeRequestListener)) {
            _nativeRequestListeners.add(onNativeRequestListener);
        }
    }

    public synchronized void removeOnNativeRequestListener(OnNativeRequestListener onNativeRequestListener) {
        if (onNativeRequestListener != null && _nativeRequestListeners.contains(onNativeRequestListener)) {
            _nativeRequestListeners.remove(onNativeRequestListener);
        }
    }

    /**
     * Detaches the WebView from its parent, which is cast to ViewGroup, so that it can be
     * destroyed.
     */
    private synchronized void removeWebView() {
        if (_webView != null) {
            ViewParent parentLayer = _webView.getParent();
            if (parentLayer != null) {
                ((ViewGroup) parentLayer).removeView(_webView);
            }
        }
    }

    /**
     * Tears down in reverse of setup. It unregisters the listener and prefix so no more requests
     * reach this instance, unhosts every tracked path and clears the started flag. It then stops
     * the server, detaches and destroys the WebView and clears the singleton, so the instance must
     * not be used afterwards.
     */
    public synchronized void release() {
        SimpleWebServer.removeListener(this);
        SimpleWebServer.removeNativeUri(NATIVE_URI_PREFIX);
        // Passing the tracked list itself works because its copy-on-write iterator walks a
        // snapshot while removeReflowPath removes entries.
        removeReflowPaths(_reflowPaths);
        _reflowServerStarted.set(false);
        if (_server != null) {
            _server.stop();
        }

        removeWebView();
        _webView.destroy();
        _webView = null;

        _reflowNextGenService = null;
    }
}
