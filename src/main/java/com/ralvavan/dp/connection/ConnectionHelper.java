package com.ralvavan.dp.connection;

import static com.ralvavan.dp.connection.ConnectionGlobals.DPCONNECTION_VERSION;
import static com.ralvavan.dp.connection.ConnectionGlobals.MARKET_TYPE_ID;
import static com.ralvavan.dp.connection.ConnectionHelper.AFDPConnectionRequest.AFDPConnectionRequestAddUserData;
import static com.ralvavan.dp.connection.ConnectionHelper.AFDPConnectionRequest.AFDPConnectionRequestDeleteUserData;
import static com.ralvavan.dp.connection.ConnectionHelper.AFDPConnectionRequest.AFDPConnectionRequestGetAllUserData;
import static com.ralvavan.dp.connection.ConnectionHelper.AFDPConnectionRequest.AFDPConnectionRequestGetUserDatByKeys;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.ActionFailedError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.BadApplicationError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.BadParameterError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.MissingInitializationError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.NoConnectionError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.NoError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.NoServerConnectionError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.NoSessionError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.ServerError503;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.exception.CertificateNotFoundException;
import com.ralvavan.dp.connection.exception.ConnectionHelperNotInitializedException;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.NavigationMenuListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.OnRequestSentListener;
import com.ralvavan.dp.connection.listener.ResumeListener;
import com.ralvavan.dp.connection.listener.UpdateUserRightsListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.account.RemoteUserDataInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.CategoriesByIdsListener;
import com.ralvavan.dp.connection.listener.category.CategoryByIdListener;
import com.ralvavan.dp.connection.listener.category.CategorySearchListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.AllTitlesIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.IssueSearchListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.PurchasedIssuesListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.product.ProductsInfoListener;
import com.ralvavan.dp.connection.listener.storemodel.StoreModelInfoListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesPaginatedListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.listener.title.TitleListener;
import com.ralvavan.dp.connection.listener.title.TitleSearchListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.Entity;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.connection.model.product.WSProductKey;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.connection.model.search.SearchFieldTypeEnum;
import com.ralvavan.dp.connection.model.search.SearchTypeEnum;
import com.ralvavan.dp.connection.model.storemodel.StoreElementBannerInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementCardInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementContainerInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementGridInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementListInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementMediaInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementNativeInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementPagerInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementSubscriptionInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreElementVideoInfo;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;
import com.ralvavan.dp.connection.parser.CertificateParser;
import com.ralvavan.framework.utils.datetime.DateTimeUtils;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.ResourceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.WebUtils;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.web.AsyncHTTPRequest;
import com.ralvavan.utils.web.HTTPRequest;
import com.ralvavan.utils.zave.ZavePart;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class centralize all request regarding server communication
 */
public final class ConnectionHelper {

    // Native connection library, loaded before any other static initialization
    static {
        System.loadLibrary("dpconnect");
    }

    private static final String LOG_TAG = "DPConnection";

    private static final int LOWER_PING_DURATION = 5000;
    private static final int HIGHER_PING_DURATION = 10000;

    public static final String APPLICATION_GOOGLE_KEY = "googleURL";
    public static final String APPLICATION_ITUNES_KEY = "itunesURL";
    public static final String APPLICATION_AMAZON_KEY = "amazonURL";
    public static final String APPLICATION_WEB_KEY = "webURL";
    public static final String APPLICATION_LIBRARY_MODE_KEY = "libraryMode";

    private static final String TAG_INFO_MAP_SESSION_ID = "SessionId";

    private static final String NEWSSTAND_COMPATIBLE_PREF_KEY = "isNewsstandCompatible";

    /**
     * Specify if logs are enabled.
     */
    public static boolean LOG_ENABLE = false;

    public static final boolean DEBUG_ENABLE = false;

    public static String CERTIFICATE_DEFAULT_LOCATION = "com/ralvavan/dp/connection/resources/certificat.aveapp";
    public static String PACKAGE_DEBUG = "";

    private static final String SHARED_PREFERENCES_NAME = "DPConnectionSharedPreferences";

    private static final String AVEPUBLISHING_DEFAULT_SECURE_URL = "https://kiosk.publisher.example";
    private static final String AVEPUBLISHING_DEFAULT_URL = "http://kiosk.publisher.example";
    private static final String AVEPUBLISHING_PREPROD_CORE_DEFAULT_URL = "http://preprod.kiosk.publisher.example/applicationController.php";
    private static final String AVEPUBLISHING_CORE_DEFAULT_URL = AVEPUBLISHING_DEFAULT_SECURE_URL + "/applicationController.php";
    private static final String AVEPUBLISHING_MEDIA_DEFAULT_URL = "http://media.publisher.example/";
    private static final String AVEPUBLISHING_PREPROD_MEDIA_DEFAULT_URL = "http://preprod.media.publisher.example/";
    private static final String AVEPUBLISHING_QUARK_MEDIA_DEFAULT_URL = "http://alt.media.publisher.example/";
    private static final String AVEPUBLISHING_KYASHU_DEFAULT_URL = "http://kyashu.vendor.example/wsapi/KyashuDownload.php?service=KS-Publisher";

    public static final String AVEPUBLISHING_URL_DEBUG = "";
    private static final String AVEPUBLISHING_MEDIA_URL_DEBUG = "";

    private static final Handler sHandler = SafeHandler.getInstance().createHandler();
    private static boolean sThreadHandlerInitialized = false;
    private static Handler sThreadHandler;

    public static final String SERVER_AVAILABLE = "serverAvailable";

    /**
     * Starts one millisecond above five minutes so that the first run of the demo checker takes
     * the "greater than 5 min" branch and resets the interval to exactly five minutes before it
     * starts stepping down.
     */
    private static long sDemoCheckerDisplayTime = (1000 * 60 * 5) + 1; // 5min + 1ms

    private static boolean sIsServerAvailable = true;

    public static final String ISSUE_KIND_MULTIPART = "MULTI_PART";
    public static final String ISSUE_KIND_DEFAULT = "DEFAULT";

    // reference to singleton
    private static ConnectionHelper sInstance = null;

    // Context where this class is used
    private static Context _context;

    static String _deviceSizeType;

    static String _deviceDensity;

    /**
     * Holds the controller pattern and the service name of one request; the service is empty for
     * controllers that take no sub-call, such as getSetupData and search.
     */
    private class RequestType {
        public final String pattern;
        public final String service;

        public RequestType(final String pattern, final String service) {
            this.pattern = pattern;
            this.service = service;
        }
    }

    // The number of retry for a connection request
    private final static int CONNECTION_MAX_RETRY = 3;
    // the matching between the type of request, the controller name and the controller request
    private final Map<AFDPConnectionRequest, RequestType> mapRequest = new HashMap<AFDPConnectionRequest, RequestType>() {
        private static final long serialVersionUID = 2631930917429087926L;

        {
            // User Management
            this.put(AFDPConnectionRequest.AFDPConnectionRequestCreateAccount, new RequestType("account", "create"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestChangeInfo, new RequestType("account", "set"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestGetInfo, new RequestType("account", "get"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestForgotPassword, new RequestType("account", "forgotPassword"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestLookUp, new RequestType("account", "lookup"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestLink, new RequestType("account", "link"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestUnlink, new RequestType("account", "unlink"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestResetPurchases, new RequestType("account", "clean"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestAccountMetadatas, new RequestType("account", "getMetadata"));

            // User Data Management
            this.put(AFDPConnectionRequest.AFDPConnectionRequestSetupData, new RequestType("getSetupData", ""));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestGetAllUserData, new RequestType("dataUserCollection", "getAll"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestGetUserDatByKeys, new RequestType("dataUserCollection", "get"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestAddUserData, new RequestType("dataUserCollection", "add"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestDeleteUserData, new RequestType("dataUserCollection", "remove"));

            // Notify Management
            this.put(AFDPConnectionRequest.AFDPConnectionRequestNotificationSubscribe, new RequestType("notification", "subscribe"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationChannels, new RequestType("notification", "update_channel"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationLocation, new RequestType("notification", "update_location"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestNotificationUnsubscribe, new RequestType("notification", "unsubscribe"));

            // Category Summary
            this.put(AFDPConnectionRequest.AFDPConnectionRequestCategories, new RequestType("category", "getAll"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestItemsForCategory, new RequestType("category", "getContent"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestCategoryByID, new RequestType("category", "get"));

            // Issue Management
            this.put(AFDPConnectionRequest.AFDPConnectionRequestAddIssue, new RequestType("issue", "add"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestIssues, new RequestType("issue", "getAll"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestLatestIssues, new RequestType("issue", "getLatest"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestIssuesById, new RequestType("issue", "getByIds"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestIssueSource, new RequestType("issue", "getSource"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestAllAcquiredIssues, new RequestType("issue", "getAllAcquired"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestPurchasedIssues, new RequestType("issue", "getPurchased"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestUserLibraryIssues, new RequestType("issue", "getUserLibrary"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestAddInUserLibraryIssues, new RequestType("issue", "addInUserLibrary"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestRemoveFromUserLibraryIssues, new RequestType("issue", "removeFromUserLibrary"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestSelectIssueWithSubscription, new RequestType("issue", "selectIssue"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestIssueWithSimpleQuery, new RequestType("issue", "getWithSimpleQuery"));

            // Issue Search
            this.put(AFDPConnectionRequest.AFDPConnectionRequestSearch, new RequestType("search", ""));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSource, new RequestType("issue", "getIssueAndSource"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSourceForTitle, new RequestType("issue", "getIssueAndSourceForTitle"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestSourceByZaveId, new RequestType("issue", "getSourceByZaveId"));

            // Featured Items
            this.put(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems, new RequestType("featuredItems", "get"));

            this.put(AFDPConnectionRequest.AFDPConnectionRequestTitles, new RequestType("title", "getAll"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestTitle, new RequestType("title", "get"));

            this.put(AFDPConnectionRequest.AFDPConnectionRequestSubscriptions, new RequestType("title", "getAllCurrentSubscriptions"));
            this.put(AFDPConnectionRequest.AFDPConnectionRequestAddSubscription, new RequestType("title", "subscribe"));

            this.put(AFDPConnectionRequest.AFDPConnectionRequestGetProducts, new RequestType("applicationProduct", "get"));

            this.put(AFDPConnectionRequest.AFDPConnectionRequestIssueThumb, new RequestType("issue", "getMedia"));

            // The thumb, mini-thumb, preview and summary requests use the same service;
            // isImageRequest lists exactly these four.
            this.put(AFDPConnectionRequest.AFDPConnectionRequestIssueMiniThumb, new RequestType("issue", "getMedia"));

            this.put(AFDPConnectionRequest.AFDPConnectionRequestIssuePreview, new RequestType("issue", "getMedia"));

            this.put(AFDPConnectionRequest.AFDPConnectionRequestIssueSummary, new RequestType("issue", "getMedia"));

            this.put(AFDPConnectionRequest.AFDPConnectionRequestStats, new RequestType("addStats", "data"));

            this.put(AFDPConnectionRequest.AFDPConnectionRequestRestoreAccount, new RequestType("purchase", "restore"));

            this.put(AFDPConnectionRequest.AFDPConnectionRequestApplicationUserSubscriptions, new RequestType("purchase", "getUserSubscriptions"));

            this.put(AFDPConnectionRequest.AFDPConnectionRequestUseVouncher, new RequestType("voucher", "redeem"));

            this.put(AFDPConnectionRequest.AFDPConnectionRequestStoreModel, new RequestType("storeModel", "get"));

            this.put(AFDPConnectionRequest.AFDPConnectionRequestStoreModelLocalisation, new RequestType("storeModel", "getLocalizations"));

            // Rights
            this.put(AFDPConnectionRequest.AFDPConnectionRequestRightsUpdate, new RequestType("rights", "update"));

            // Navigation
            this.put(AFDPConnectionRequest.AFDPConnectionRequestNavigationMenu, new RequestType("navigationMenu", "get"));
        }
    };

    private long _dateOffset = 0;
    private long _serverTimeStamp = 0;

    // pings the server again while it answers with a 503, otherwise notifies it as available
    Runnable _pingServerRunnable = new Runnable() {
        @Override
        public void run() {
            ConnectionResponse responseResult = sendHTTPRequest(null);
            if (responseResult.getConnectionError().getType() == ConnectionError.ConnectionErrorType.ServerError503) {
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        postPingServerRunnable();
                    }
                });
            } else {
                notifyServerAvailable(true);
            }
        }
    };

    // is initialized
    private boolean _isInitialized;
    private boolean _isTester;
    // number of connection retry
    private int _connectionRetryCount;
    // lock for the _isConnectionInProgress variable
    private Object _connectionInProgressLock;
    // Is a connection to the server already in progress ?
    private boolean _isConnectionInProgress;
    // Request pending when the synchronisation is in progress.
    private CopyOnWriteArrayList<BaseAsyncTask<Void, Void, ConnectionResponse>> _pendingRequest;
    // Initialized listener
    private OnConnectionHelperInitializedListener _onConnectionHelperInitializedListener;
    // Established connection listener
    private OnConnectionEstablishedListener _connectionEstablishedListener;
    // Sent request listener
    private OnRequestSentListener _onRequestSentListener;
    // the base server adress
    private String _avePublishingCoreUrl;
    // alternate media server address
    private String _avePublishingMediaUrl;
    // Kyashu server address
    private String _avePublishingKyashuUrl;
    // the factory that holds all the errors
    private ConnectionErrorFactory _errorFactory;
    // Userdata if we need to log
    private UserData _userData;
    // information regarding Application Data
    private ApplicationData _applicationSettings;

    // shared data helper
    private DataHelper _sharedDataHelper;

    // demolistener
    private DemoListener _demoListener;

    /**
     * Private Constructor for a ConnectionHelper
     *
     * @param c the context where this class is used
     */
    private ConnectionHelper(Context c) {
        // The context is stored statically; getInstance always passes the application context.
        _context = c;
        _isInitialized = false;
        _isTester = false;
        _connectionRetryCount = 0;
        _connectionInProgressLock = new Object();
        _isConnectionInProgress = false;
        // Copy-on-write list, so pending requests can be iterated while other threads add to it.
        _pendingRequest = new CopyOnWriteArrayList<BaseAsyncTask<Void, Void, ConnectionResponse>>();

        _onConnectionHelperInitializedListener = null;
        _connectionEstablishedListener = null;
        _onRequestSentListener = null;

        _avePublishingCoreUrl = null;
        _avePublishingMediaUrl = null;
        _avePublishingKyashuUrl = null;

        _errorFactory = ConnectionErrorFactory.getInstance(c);
        _userData = new UserData(c);
        _applicationSettings = new ApplicationData(_context);
        _sharedDataHelper = new DataHelper();

        // Construction fails with an exception when the default certificate cannot be found, so
        // getInstance throws and sInstance stays null until a later call succeeds.
        if (!canFindCertificate(null)) {
            throw new ConnectionHelperNotInitializedException("Can't find certificate");
        }
        // Initialization runs asynchronously: _isInitialized remains false until the background
        // task reports back, so callers should wait for the initialized listener instead of
        // checking right after getInstance.
        initialize(null);
    }

    /**
     * Return true if the requests needs a session
     *
     * @param request the request type
     * @return true if session request
     */
    private static boolean isSessionRequest(final AFDPConnectionRequest request) {
        // Only the connect and create-account requests may be sent without a session token; every
        // other request type counts as a session request.
        return ((request != AFDPConnectionRequest.AFDPConnectionRequestConnect)
                && (request != AFDPConnectionRequest.AFDPConnectionRequestCreateAccount));
    }

    /**
     * Convert an integer to a AFDConnectionRequest
     *
     * @param connectionRequest the connection request int value
     * @return the ConnectionRequest enum
     */
    public static AFDPConnectionRequest getConnectionRequest(final int connectionRequest) {
        // Indices outside 0..values().length-1, including negatives, map to AFDPDefaultRequest
        // instead of throwing; for example, with 60 enum values, 60 and -1 both give the default
        // request.
        return (connectionRequest < AFDPConnectionRequest.values().length && connectionRequest >= 0) ? AFDPConnectionRequest.values()[connectionRequest] : AFDPConnectionRequest.AFDPDefaultRequest;
    }

    /**
     * Return true if the requests is an image request
     *
     * @param request the request type
     * @return true if image request
     */
    public boolean isImageRequest(final AFDPConnectionRequest request) {
        return request == AFDPConnectionRequest.AFDPConnectionRequestIssueMiniThumb ||
                request == AFDPConnectionRequest.AFDPConnectionRequestIssuePreview ||
                request == AFDPConnectionRequest.AFDPConnectionRequestIssueThumb ||
                request == AFDPConnectionRequest.AFDPConnectionRequestIssueSummary;
    }

    /**
     * Return a get ConnectionHelper instance
     *
     * @param c the calling context
     * @return the singleton instance
     */
    public static ConnectionHelper getInstance(Context c) {
        // Lazily creates the single instance from the application context, so the helper never
        // holds on to an activity. This check is not synchronized.
        if (sInstance == null) {
            sInstance = new ConnectionHelper(c.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Init the thread of connection helper
     */
    public static void initHandler() {
        // Handlers for the worker thread are created on a new thread that prepares and runs its
        // own Looper, so sThreadHandler is null until that thread has started.
        sHandler.getLooper();
        if (!sThreadHandlerInitialized) {
            sThreadHandlerInitialized = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();

                    sThreadHandler = new Handler();

                    Looper.loop();
                }
            }).start();
        }
    }

    private void initialize(OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
        initialize(null, onConnectionHelperInitializedListener);
    }

    private final static Object cccrypto_mutex = new Object();
    private static long cccrypto_ctx = 0;

    /**
     * Loads the shared data from certificatePath when it is given, and from the default location
     * otherwise. The readiness result becomes _isInitialized; the listener passed here takes
     * precedence over the one set with setOnConnectionHelperInitializedListener, and only one of
     * them is called.
     */
    public void initialize(final String certificatePath, final OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
        BaseAsyncTask<Void, Void, Boolean> initializeAsyncTask = new BaseAsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {

                if (certificatePath != null) {
                    _sharedDataHelper.initWithPath(_context, certificatePath);
                } else {
                    _sharedDataHelper.init(_context);
                }

                return _sharedDataHelper.isready();
            }

            @Override
            protected void onPostExecute(Boolean isInitialized) {
                super.onPostExecute(isInitialized);

                _isInitialized = isInitialized;

                // The demo checker starts only after the shared data is ready, since it reads the
                // application licences from it.
                if (_isInitialized) {
                    startDemoChecker();
                }

                if (onConnectionHelperInitializedListener != null) {
                    onConnectionHelperInitializedListener.onConnectionHelperInitialized(_isInitialized);
                } else if (_onConnectionHelperInitializedListener != null) {
                    _onConnectionHelperInitializedListener.onConnectionHelperInitialized(_isInitialized);
                }
            }
        };

        initializeAsyncTask.submit();
    }


    /**
     * The demo cycle starts only when ConnectionGlobals.APPLICATION_LICENCE_TYPE is not empty and
     * none of the licences from the shared data equal one of its entries; an empty authorized list
     * therefore never triggers demo mode.
     */
    private void startDemoChecker() {
        if (!ConnectionGlobals.APPLICATION_LICENCE_TYPE.isEmpty()) {

            List<String> applicationLicences = _sharedDataHelper.getApplicationLicences();

            // L'application contient une license demo
            boolean isValidLicenceFinded = false;
            // Every pair is compared even after a match is found; one match anywhere is enough to
            // skip the demo checker.
            for (String applicationLicence : applicationLicences) {
                for (String licenceAuthorized : ConnectionGlobals.APPLICATION_LICENCE_TYPE) {
                    if (applicationLicence.equals(licenceAuthorized)) {
                        isValidLicenceFinded = true;
                    }
                }
            }


            if (!isValidLicenceFinded) {
                triggerDemoChecker(true);
            }

        }
    }

    /**
     * Schedules a demo notice on the shared handler and reschedules itself after each run, so once
     * started the cycle never stops by itself. A delay of zero is used only for the first call,
     * the later calls wait sDemoCheckerDisplayTime.
     */
    private void triggerDemoChecker(final boolean now) {
        // Temps entre chaque check
        long delay = (now ? 0 : sDemoCheckerDisplayTime);

        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Si supérieur à 5m
                if (sDemoCheckerDisplayTime > 1000 * 60 * 5) {
                    sDemoCheckerDisplayTime = 1000 * 60 * 5;
                } else if (sDemoCheckerDisplayTime == 1000 * 60 * 5) {
                    sDemoCheckerDisplayTime = 1000 * 60 * 2;
                } else if (sDemoCheckerDisplayTime == 1000 * 60 * 2) {
                    sDemoCheckerDisplayTime = 1000 * 60 * 1;
                }

                if (_demoListener != null) {
                    _demoListener.onDemoEnabled();
                }

                triggerDemoChecker(false);
            }
        }, delay);
    }

    public boolean isInitialized() {
        return _isInitialized;
    }

    public final void setDemoListener(DemoListener demoListener) {
        _demoListener = demoListener;
    }

    /**
     * Set the connect listener for the ConnectionHelper
     *
     * @param onConnectionHelperInitializedListener
     */
    public void setOnConnectionHelperInitializedListener(final OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
        _onConnectionHelperInitializedListener = onConnectionHelperInitializedListener;
    }

    /**
     * @return the initialized listener
     */
    public OnConnectionHelperInitializedListener getConnectionHelperInitializedListener() {
        return _onConnectionHelperInitializedListener;
    }

    /**
     * Set the connection established listener for the ConnectionHelper
     *
     * @param connectionEstablishedListener
     */
    public void setOnConnectionEstablishedListener(final OnConnectionEstablishedListener connectionEstablishedListener) {
        this._connectionEstablishedListener = connectionEstablishedListener;
    }

    /**
     * Set the request sent listener for the ConnectionHelper. Currently ignored.
     *
     * @param onRequestSentListener
     */
    public void setOnRequestSentListener(final OnRequestSentListener onRequestSentListener) {
    }

    public final ConnectionGlobals.AFDPPortalType getPortalType() {
        // Checks integrity before reading the portal from the shared data.
        checkIntegrety();
        return _sharedDataHelper.getPortal();
    }

    /**
     * Return the branding power by configuration.
     *
     * @return
     */
    public boolean noBrandingPoweredBy() {
        // Checks integrity before reading the branding flag from the shared data.
        checkIntegrety();
        return _sharedDataHelper.noBrandingPoweredBy();
    }

    /**
     * Return the ConnectionError factory
     *
     * @return the error factory
     */
    public ConnectionErrorFactory getErrorFactory() {
        return _errorFactory;
    }

    /**
     * Return device informations in a hash map with various value as keys (Device Modele, OS, etc ...)
     *
     * @return a Hashmap of the information strings
     */
    private HashMap<String, String> getDeviceInformations() {
        Display display = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // Width comes first, in pixels of the default display, for example "1080x1920" on a
        // portrait full-HD screen.
        String screenSize = width + "x" + height;

        PackageInfo pInfo = null;
        try {
            pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        HashMap<String, String> deviceInfo = new HashMap<String, String>();
        deviceInfo.put("os", "Android");
        deviceInfo.put("version", Build.VERSION.RELEASE);
        deviceInfo.put("modele", Build.MODEL);
        deviceInfo.put("screenSize", screenSize);
        // Stored as a string preference and defaults to "false" when it was never saved.
        deviceInfo.put("newsstand_compatible", loadFromSharedPreferences(NEWSSTAND_COMPATIBLE_PREF_KEY, "false"));

        // When the package lookup fails, appVersion and appBuild are left out of the map rather
        // than sent empty.
        if (pInfo != null) {
            deviceInfo.put("appVersion", pInfo.versionName);
            // versionCode is an int, so it is turned into text here; for example 42 becomes "42".
            deviceInfo.put("appBuild", pInfo.versionCode + "");
        }

        return deviceInfo;
    }


    /**
     * Get the current session id used in requests
     *
     * @return the current Session ID
     */
    public String getSessionId() {
        return _userData.getUserSessionToken();
    }

    /**
     * Get the user data used in requests
     *
     * @return the current user data
     */
    public UserData getUserData() {
        return _userData;
    }

    /**
     * to store user informations
     *
     * @param userMail       userMail field
     * @param userPassword   userPassword field
     */
    public void saveUser(final String userMail, final String userPassword) {
        // Mail and password are only written to disk by the save call that follows them.
        _userData.setUserMail(userMail);
        _userData.setPassword(userPassword);
        _userData.save(_context);
    }

    /**
     * to store user informations
     *
     * @param userMail             userMail field
     * @param userPassword         userPassword field
     * @param accountConnectionType AccountConnectionType field
     */
    public void saveUser(final String userMail, final String userPassword, @NonNull final AccountConnectionType accountConnectionType) {
        // Same as the two-argument variant, but it also records how the account was connected
        // before saving.
        _userData.setUserMail(userMail);
        _userData.setPassword(userPassword);
        _userData.setAccountConnectionType(accountConnectionType);
        _userData.save(_context);
    }

    /**
     * to reset user informations
     */
    public void resetUserData() {
        // Clears the stored user credentials through UserData.
        _userData.reset(_context);
    }

    /**
     * Return if the user is already logged
     *
     * @return true if the user has something in his login view
     */
    public boolean isLinked() {
        // The answer comes from UserData alone; it does not contact the server.
        return _userData.isLinked();
    }

    /**
     * Returns the value that the user has entered in his/her login view.
     *
     * @return String
     */
    @Nullable
    public String getLinkedLogin() {
        return _userData.getUserMail();
    }

    /**
     * Returns the MD5 encoded value that the user has entered in his/her login view.
     *
     * @return String
     */
    @Nullable
    public String getMD5LinkedLogin() {
        // Gives back the encoded mail kept by UserData, not the plain login.
        return _userData.getCryptedMail();
    }

    /**
     * Returns the value that the user has entered in his/her login view.
     *
     * @return String
     */
    @Nullable
    public String getLinkedPassword() {
        return _userData.getPassword();
    }

    /**
     * Returns the value that the user account connection type.
     *
     * @return account connection type
     */
    @Nullable
    public AccountConnectionType getLinkedAccountConnectionType() {
        return _userData.getAccountConnectionType();
    }


    
    public boolean hasSessionOpen() {
        return (!TextUtils.isEmpty(_userData.getUserSessionToken()));
    }

    /**
     * Dropping the token makes the next session request reconnect before it runs.
     */
    public void closeSession() {
        _userData.setUserSessionToken(null);
    }

    
    public boolean isTester() {
        return _isTester;
    }

    public EducationData getEducationData() {
        return _applicationSettings.getEducationData();
    }

    public AnnotationData getAnnotationData() { return _applicationSettings.getAnnotationData(); }

    public ApplicationData.LibraryMode getLibraryMode() { return _applicationSettings.getLibraryMode(); }


    public Map<String, String> getApplicationSocialSharingUrls() {
        return _applicationSettings.getApplicationSocialSharingUrl();
    }

    /**
     * Returns an empty string, never null from here, when the key is not present.
     */
    public String getSocialSharingUrlByKey(String key) {
        String url = "";
        Map<String, String> urls = _applicationSettings.getApplicationSocialSharingUrl();
        if (!urls.isEmpty() && urls.containsKey(key)) {
            url = urls.get(key);
        }
        return url;
    }

    /**
     * issue social sharing base url.
     * @return the social sharing baseurl of the issue.
     */
    public String getIssueSocialSharingBaseUrl() {
        return  _applicationSettings.getIssueSocialSharingUrl();
    }
    
    /**
     * handles all public methods integrity. check if connection class is own in a ready state to start all connection request.
     * if this object is not initialized, it will throw an exception.
     */
    private void checkIntegrety() {
        // Requests need the initialized state; any call before that throws instead of queuing.
        if (!_isInitialized) {
            throw new ConnectionHelperNotInitializedException("ConnectionHelper is not initialized."); 
        }
    }
    
    /**
     * This methods is used by session requests to simplify every connection task.
     * Connection task is a connection with user or device id, depending on whether an account is linked.
     * If no session is open, the task is queued and a connect request is issued first.
     * @param requestDPTask task to continue after dp connection.
     */
    private void executeSessionTask(BaseAsyncTask<Void, Void, ConnectionResponse> requestDPTask) {
        // Queuing and the in-progress check share one lock with connect, so a task cannot be added
        // after the queue was flushed for the same connection.
        synchronized (_connectionInProgressLock) {
            if (_isConnectionInProgress) {
                _pendingRequest.add(requestDPTask);
            }
            else {
                // If no session, try to reconnect
                if ((!hasSessionOpen()) && (Internet.checkInternetConnection(_context))) {
                    _pendingRequest.add(requestDPTask);
                    if (isLinked()) {
                        // Reconnects with the saved credentials and connection type;
                        // forceReconnection is true, so up to three attempts are made.
                        connect(_userData.getUserMail(), _userData.getPassword(), _userData.getAccountConnectionType(), null, true);
                    } else {
                        connect(null, null, null, true);
                    }
                } else {
                    requestDPTask.submit();
                }
            }
        }
    }

    
    /**
     * This method initiate automatically a request that uses a saved user if present, a device id otherwise
     * @param connectionListener this callback is after a handshake request completes, either with an error or not.
     */
    public void connect(OnConnectionEstablishedListener connectionListener) {
        
        // Throws ConnectionHelperNotInitializedException until initialization succeeded; every
        // public request method starts with this check.
        checkIntegrety();
        
        // Offline, no request is made and NoConnectionError is reported synchronously, to the
        // given listener or else to the shared one.
        if (Internet.checkInternetConnection(_context)) {
            if (isLinked()) {
                connectSavedUser(connectionListener);
            } else {
                connectWithDeviceID(connectionListener);
            }
        } else if (connectionListener != null) {
            connectionListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.NoConnectionError));
        } else if (_connectionEstablishedListener != null) {
            _connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.NoConnectionError));
        }
    }
    
    /** 
     * This method tries to connect with given parameters. Informed notifies return code status as well as issue list available for this user.
     * if fail, then it will realize several attempt before reporting an error. Throws error if collection is not initialized.
     * @param user user mail
     * @param password user's password
     * @param listener connection callback
     */
    public void connectWithUser(final String user, String password, OnConnectionEstablishedListener listener) {
        this.connectWithUser(user, password, AccountConnectionType.AvePublishingType, listener);
    }
    
    /**
     * This method tries to connect with given parameters. Informed notifies return code status as well as issue list available for this user.
     * if fail, then it will realize several attempt before reporting an error. Throws error if collection is not initialized.
     * @param user user mail
     * @param password user's password, may be empty for OAuth connection types
     * @param accountConnectionType Connection way
     * @param listener connection callback
     */
    public void connectWithUser(final String user, String password, @NonNull AccountConnectionType accountConnectionType, OnConnectionEstablishedListener listener) {
        checkIntegrety();
        
        // The user must be non-empty; the password may be empty only for OAuth connection types.
        // Otherwise BadParameterError with code 400 is reported synchronously.
        if ((TextUtils.isEmpty(user) == false) && ((TextUtils.isEmpty(password) == false) || (AccountConnectionType.isOAuth(accountConnectionType)))) {
            connect(user, password, accountConnectionType, listener, true);
        } else if (listener != null) {
            listener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.BadParameterError, 400));
        } else if (_connectionEstablishedListener != null) {
            _connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.BadParameterError, 400));
        }
    }
    
    /**
     * This entry point initiates a dp connect with linked account or device id only ID as parameters.
     * @param listener feedback listener
     */
    private void connectSavedUser(OnConnectionEstablishedListener listener) {
        
        checkIntegrety();
        
        // A linked account without a session reconnects through connectWithUser, so its parameter
        // check applies to the saved credentials.
        if (isLinked()) {
            // if no session, ask for one, connect with the saved parameters
            if (!hasSessionOpen()) {
                connectWithUser(_userData.getUserMail(), _userData.getPassword(), _userData.getAccountConnectionType(),listener);

            } else { // send back setup data to listener
                requestSetupMetadata(listener);
            }

        } else if (hasSessionOpen()) {
            // This is normal, the app could ask for user with device ID.
            requestSetupMetadata(listener);
        }else if (listener != null) {
            listener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.UserNotFoundError));
        } else if (_connectionEstablishedListener != null) {
            _connectionEstablishedListener.onConnectionEtablished(_errorFactory.getError(ConnectionErrorType.UserNotFoundError));
        }
    }
    
    /**
     * handshake with user device id. This communication does not involve user credentials as mail or password. Therefore, the user is
     * still considered as unique. Can be called as many times as needed. can be used as follow : In case of shared collection which implements
     * 2 donwload channel, per example Playstore and website, no dpconnect will be necessary if a user get the collection from website and in
     * the meantime use the app from playstore : hash are the same.
     * if already set, during all connection process, session token will need to be sent to the server while requiring a request. If not, the device id will be used and
     * hash collided issue might occur (a device id is global to the app, meaning that every account will work with the application with the same issue list if none dpconnect is realized on that app).
     * If that happens, then support update needs to be done on portal side (restoring the purchased issue from a active dpconnect request to the original or to another one).
     * @param listener result listener since this request is asynchronous
     */
    private void connectWithDeviceID(OnConnectionEstablishedListener listener) {
        
        checkIntegrety();
        // An existing session is reused: setup metadata is requested instead of opening a new one.
        if (!hasSessionOpen()) {
            connect(null, null, listener, true);
        } else {
            requestSetupMetadata(listener);
        }
    }
    
    public void connect(String user, String password, OnConnectionEstablishedListener onConnectionEstablishedListener, boolean forceReconnection) {
        this.connect(user, password, AccountConnectionType.AvePublishingType, onConnectionEstablishedListener, forceReconnection);
    }

    /**
     * When an old UDID is still stored it stays the "uid" and the open UDID goes in "app_uuid";
     * otherwise the open UDID alone is the "uid".
     */
    void fillUDID(HashMap<String, Object> params) {
        String openUDID = DeviceUtils.getOpenUDID(_context);
        String deprecatedUDID = DeviceUtils.getDeprecatedUDID(_context);

        if (deprecatedUDID != null) {
            params.put("uid", deprecatedUDID);
            params.put("app_uuid", openUDID);
        } else {
            params.put("uid", openUDID);
        }
    }
    
    /**
     * Generates a token for further part of identification
     * @param email user mail, if any
     * @param password user password, if any
     * @param onConnectionEstablishedListener the listener who will be notified at the end of the request
     * @param forceReconnection retry the connection when it fails
     */
    public void connect(final String email, final String password, @NonNull final AccountConnectionType accountConnectionType, final OnConnectionEstablishedListener onConnectionEstablishedListener, final boolean forceReconnection) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<>();
        postDataDict.put("pattern", "hello");
        fillUDID(postDataDict);

        postDataDict.put("deviceInformation", getDeviceInformations());
        postDataDict.put("connectionType", accountConnectionType.getConnectionTypeKey());

        if (email != null) {
            postDataDict.put("email", email);
        }
        if (password != null) {
            postDataDict.put("password", password);
        }

        // Create the request object
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestConnect, postDataDict, null, new RequestCallback() {
            @Override
            public void processResponse(final HashMap<String, Object> userInfo, final ConnectionResponse response) {

                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {

                    // Erase deprecated udid cookie
                    ConnectionErrorType errortype = ConnectionErrorType.NoError;
                    // After the first successful connect the deprecated UDID is gone, so fillUDID
                    // sends the open UDID as "uid" from then on.
                    DeviceUtils.clearDeprecatedUDID(_context);

                    HashMap<String, Object> dataMap = response.getDataMap();

                    // Check package in body data
                    String realApplicationBundleId = _context.getPackageName();
                    if (!TextUtils.isEmpty(ConnectionHelper.PACKAGE_DEBUG)) {
                        realApplicationBundleId = ConnectionHelper.PACKAGE_DEBUG;
                    }

                    // The response must carry applicationBundleId. A mismatch with the package
                    // name (or PACKAGE_DEBUG when set) does not stop the session: the token,
                    // metadata and tester flag are still stored, but the listener receives
                    // BadApplicationError instead of NoError.
                    if (!dataMap.get("applicationBundleId").equals(realApplicationBundleId)) {
                        errortype = ConnectionErrorType.BadApplicationError;
                    }

                    // if there is a key dataMap, then get information and save it
                    if (dataMap.containsKey("metadata")) {
                        String metadatas = dataMap.get("metadata").toString();
                        _userData.setMetadatas(metadatas);
                    }

                    // if there is a key dataMap, then get information and save it
                    if (dataMap.containsKey("applicationSettings")) {
                        if (dataMap.get("applicationSettings") instanceof Map){
                            _applicationSettings.setMetaData((String) ((Map<String, Object>) dataMap.get("applicationSettings")).get("metadata"));
                            _applicationSettings.save(_context);
                        }
                    }

                    if (dataMap.containsKey("time")) {
                        // The server time must arrive as a BigInteger, otherwise this cast throws.
                        // Both the raw server timestamp and the client/server offset derived from
                        // it are only refreshed when the key is present.
                        final BigInteger raw = (BigInteger)dataMap.get("time");
                        _serverTimeStamp = raw.longValue();
                        _dateOffset = DateTimeUtils.computeTimeOffset(raw.longValue());
                    }
                    
                    // Check if user is tester or not
                    _isTester = (boolean)dataMap.get("tester");
                    _userData.setUserSessionToken((String) dataMap.get("token"));

                    saveUser(email, password, accountConnectionType);

                    if (ConnectionHelper.LOG_ENABLE) {
                        Log.i("DPConnect", "Connected to the publishing portal : " + _sharedDataHelper._portalType + " (testDevice=" + _isTester +")");
                    }
                    // set up error to send to user
                    response.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(errortype));
                }

                // The flag is cleared before any retry below, so the recursive connect call passes
                // the guard at the end of connect and actually submits.
                synchronized (_connectionInProgressLock) {
                    _isConnectionInProgress = false;
                }

                boolean isReconnecting = false;

                // A user-limit error is final: the counter resets and no retry or account reset
                // happens, so the queue is flushed and the listener is told.
                if (response.getConnectionError().getType() == ConnectionErrorType.UserLimitReachedError) {
                    _connectionRetryCount = 0;
                } else if (forceReconnection && (response.getConnectionError().getType() != ConnectionErrorType.NoError) && (_connectionRetryCount < 3)) {
                    isReconnecting = true;
                    connect(email, password, accountConnectionType, onConnectionEstablishedListener, true);
                } else if ((response.getConnectionError().getType() == ConnectionErrorType.BadLoginError) &&(_userData.isLinked())) {
                    isReconnecting = true;
                    // if we have this kind of error, then we need to clear all the saved informations, like a fresh app start
                    _userData.reset(_context);
                    // and retry to connect
                    connect(onConnectionEstablishedListener);
                }
                else {
                    _connectionRetryCount = 0;
                }

                // Queued session tasks and the listener wait for the final outcome of the retry
                // chain. The queued tasks are submitted even when that outcome is an error.
                if (!isReconnecting) {
                    for (BaseAsyncTask<Void, Void, ConnectionResponse> pendingRequest : _pendingRequest) {
                        pendingRequest.submit();
                    }
                    _pendingRequest.clear();
                    
                    // The caller's listener takes precedence; the shared listener is only used
                    // when none was given.
                    if (onConnectionEstablishedListener != null) {
                        onConnectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
                    } else if (_connectionEstablishedListener != null) {
                        _connectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
                    }
                }
            }
        });
        
        // Nothing is sent if a connection is already running or a session token already exists. In
        // both cases this callback never runs, so the listener passed to this call is not
        // notified.
        synchronized (_connectionInProgressLock) {
            if (!_isConnectionInProgress) {
                // Verify session state
                // Connection can be in progress or session already open
                if (!hasSessionOpen()) {
                    _isConnectionInProgress = true;
                    // Counts consecutive attempts for the retry rule in the callback; it is reset only there.
                    ++_connectionRetryCount;
                    requestTask.submit();
                }
            }
        }
    }
    
    
    /**
     * This method build a DP-Requests URL containing encoded post parameters
     * @param request DP-Request type. ex: AFDPConnectionRequestAddIssue
     * @param postDataDict root URL parameters needed by the request to execute well
     * @return URL formed URL formed with POST parameters for DPConnectionRequest requests verification. This method is synchronous. setOnlyBuildURL
     */
    public String buildURLRequest(AFDPConnectionRequest request, HashMap<String, Object> postDataDict) {
        checkIntegrety();
        // With setOnlyBuildURL the task only builds the URL; get() blocks the calling thread until
        // it is done. Returns null if interrupted or if the task failed.
        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(request, postDataDict, null, null);
        requestTask.setOnlyBuildURL(true);
        requestTask.submit();

        String urlRequest = null;
        try {
            ConnectionResponse response = requestTask.get();
            urlRequest = response.getURLRequest();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return urlRequest;
    }
    
    /**
     * register a user to the portal
     * @param user user mail as id 
     * @param password user's password
     * @param checkMailFormat if true, the mail will be checked for valid format
     * @param accountCreationListener mail result callback
     */
    public void createAccountWithUser(String user, String password, boolean checkMailFormat, OnAccountCreationListener accountCreationListener) {
        createAccountWithUser(user, password, null, checkMailFormat, accountCreationListener);
    }

    /**
     * register a user to the portal
     * @param user user mail as id
     * @param password user's password
     * @param connectionType Connection type
     * @param checkMailFormat if true, the mail will be checked for valid format
     * @param accountCreationListener mail result callback
     */
    public void createAccountWithUser(final String user, final String password, final AccountConnectionType connectionType, boolean checkMailFormat, final OnAccountCreationListener accountCreationListener) {
        createAccountWithUser(user, password, connectionType, null, checkMailFormat, accountCreationListener);
    }

    /**
     * register a user to the portal
     * @param user user mail as id
     * @param password user's password
     * @param connectionType Connection type
     * @param metaDatas Additonnal information for user creation
     * @param checkMailFormat if true, the mail will be checked for valid format
     * @param accountCreationListener mail result callback
     */
    public void createAccountWithUser(final String user, final String password, final AccountConnectionType connectionType, final Map<String, Object> metaDatas, boolean checkMailFormat, final OnAccountCreationListener accountCreationListener) {
        checkIntegrety();
        
        boolean isMailValid;
        
        if (checkMailFormat) {
            isMailValid = WebUtils.validateEmail(user);
        } else {
            isMailValid = TextUtils.isEmpty(user) == false;
        }
        
        // Invalid input is reported through the handler, so the callback always arrives
        // asynchronously, as it does for a real request.
        if ((!isMailValid) || ((TextUtils.isEmpty(password)) && !AccountConnectionType.isOAuth(connectionType))) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (accountCreationListener != null) {
                        accountCreationListener.onAccountCreationFinished(_errorFactory.getError(ConnectionErrorType.BadParameterError, 400));
                    }
                }
            });
            return;
        }
        
        HashMap<String, Object> postDataMap = new HashMap<>();
        
        postDataMap.put("email", user);
        // A null connection type is sent as AvePublishingType.
        postDataMap.put("connectionType", connectionType != null ? connectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());
        if (metaDatas != null) {
            postDataMap.put("metadatas", metaDatas);
        }
        // An empty password is left out entirely, which is what OAuth account creation relies on.
        if (!TextUtils.isEmpty(password)) {
            postDataMap.put("password", password);
        }
        
        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCreateAccount, postDataMap, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> userInfo, ConnectionResponse response) {
                if (accountCreationListener != null) {

                    accountCreationListener.onAccountCreationFinished(response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }
    
    /**
     * Look up if an account exists for an user email.
     * @param user User email
     * @param lookUpAccountListener mail result callback
     */
    public void lookupUser(String user, LookUpAccountListener lookUpAccountListener) {
        lookupUser(user, null, lookUpAccountListener);
    }

    /**
     * Look up if an account exists for an user email.
     * @param user User email
     * @param connectionType Connection type 
     * @param lookUpAccountListener mail result callback
     */
    public void lookupUser(final String user, final AccountConnectionType connectionType, final LookUpAccountListener lookUpAccountListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<>();
        postDataMap.put("email", user);
        // A null connection type is sent as AvePublishingType.
        postDataMap.put("connectionType", connectionType != null ? connectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLookUp, postDataMap, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> userInfo, ConnectionResponse response) {
                if (lookUpAccountListener != null) {
                    lookUpAccountListener.onLookUpAccountFinished(response.getConnectionError());
                }
            }
        });
        executeSessionTask(requestTask);
    }
    
    /**
     * add a free issue to the current account
     * @param issueId issue identifier
     * @param onIssueAddedListener get the feedback of the added issue operation.
     */
    public void addFreeIssueToCurrentAccount(String issueId, OnIssueAddedListener onIssueAddedListener) {
        addIssueToCurrentAccount(issueId, null, null, null, false, onIssueAddedListener);
    }
    
    /**
     * Add a paid issue to current user account. If the user is not connected, then a new connection request is sent behind the doors
     * @param issueId updated issueId, not anymore on the simple format "xxx" but <b>applicationId_xxx_null</b>
     * @param receipt Amazon or Google Play receipt fo the issue
     * @param signature Amazon or Google Play signature of the receipt
     * @param apiVersion Amazon apiVersion
     * @param isSandboxMode SandboxMode in Amazon
     * @param onIssueAddedListener purchase callback containing issueId and dpConnectRequest
     */
    public void addIssueToCurrentAccount(String issueId, String receipt, String signature, String apiVersion, boolean isSandboxMode, OnIssueAddedListener onIssueAddedListener) {
        checkIntegrety();

        if (LOG_ENABLE) {
            Log.e("DPConnection","issueId:"+issueId);
            Log.e("DPConnection","receipt:"+receipt);
            Log.e("DPConnection","signature:"+signature);
            Log.e("DPConnection","MARKET_TYPE_ID:"+ConnectionGlobals.MARKET_TYPE_ID);
        }
        // The store receipt, signature, API version and sandbox flag are combined into the single
        // receipt value the portal expects.
        String receiptToSend = _sharedDataHelper.buildFinalReceipt(receipt, signature, apiVersion, isSandboxMode);

        HashMap<String, Object> postDataMap = new HashMap<>();		
        postDataMap.put("issueId", issueId);
        postDataMap.put("receipt", receiptToSend);
        
        HashMap<String, Object> tagInfoMap = new HashMap<>();
        // The issue id travels in the tag map so the callback can report which issue the response
        // belongs to.
        tagInfoMap.put("issueId", issueId);
        
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddIssue, postDataMap, tagInfoMap, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (onIssueAddedListener != null) {
                    onIssueAddedListener.onIssueAdded((String)tagInfoMap.get("issueId"), response.getConnectionError(), null);
                }
            }
        });
        
        executeSessionTask(requestTask);
    }
    
    /**
     * add a paid issue to the current account user. Behind the doors, this method will call dpconnect if no session exists. If the given
     * issueId is not on the portal or a payment with the same issueId already exists, the requesttype will return an error type.
     * This method can be used for either free or paid issue.
     * @param issueId updated issueId, not anymore on the simple format "xxx" but <b>applicationId_xxx_null</b>
     * @param issueFields issue custom fields from Portal Desk like: isTop("isTop", "true/false"), isFeatured("isFeatured", "true/false") or any other custom field. Can be null
     * @param onIssueAddedListener callback
     */
    public void addSelectedIssueToCurrentAccount(String issueId, @Nullable Map<String, Object> issueFields, OnIssueAddedListener onIssueAddedListener) {
        
        checkIntegrety();

        if (LOG_ENABLE) {
            Log.e("DPConnection", "issueId:" + issueId);
            Log.e("DPConnection","MARKET_TYPE_ID:"+ConnectionGlobals.MARKET_TYPE_ID);
        }
        HashMap<String, Object> postDataMap = new HashMap<>();		
        postDataMap.put("issueId", issueId);
        // The receipt key is sent explicitly as null; this request relies on the subscription, not
        // on a purchase.
        postDataMap.put("receipt", null);

        if (issueFields != null) {
            postDataMap.put("issueFields", issueFields);
        }

        HashMap<String, Object> tagInfoMap = new HashMap<>();
        tagInfoMap.put("issueId", issueId);
        
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSelectIssueWithSubscription, postDataMap, tagInfoMap, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (onIssueAddedListener != null) {
                    onIssueAddedListener.onIssueAdded((String)tagInfoMap.get("issueId"), response.getConnectionError(), null);
                }
            }
        });
        
        executeSessionTask(requestTask);
    }
    
    /**
     * get the issue source pamaters
     * @param issueId unique ID identifying the issue.
     * @param kind issue kind (can be null).
     * @param alternativeMedia HashMap containing a key which value is DEFAULT, a platform based folio/moderePress will open it and a key/value set hashmap like this: <b>{"hashType": "DEFAULT"}</b>
     * @param sourceIssueListener callback implementing the result of the request and the status of the result as well as the url the folio can be downloaded from
     */
    @Deprecated
    public void getSourceForIssue(@NonNull String issueId, @Nullable String kind, @Nullable HashMap<String, Object> alternativeMedia, @Nullable SourceIssueListener sourceIssueListener) {
        checkIntegrety();
        
        String screenSizeField = getDeviceSizeType(_context);
        String screenDensityField = getDeviceDensity(_context);
        
        HashMap<String, Object> postDataMap = new HashMap<>();
        
        //Issue ID
        postDataMap.put("issueId", issueId);
        //Screen Size
        postDataMap.put("screenSize", screenSizeField);
        //Screen Density
        postDataMap.put("screenDensity", screenDensityField);
        //Issue kind
        postDataMap.put("kind", kind == null ? "DEFAULT" : kind);

        if(alternativeMedia != null) {
            postDataMap.put("alternativeMedia", alternativeMedia);
        }

        // The post map doubles as the tag map, so the callback reads issueId back from what was
        // sent.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueSource, postDataMap, postDataMap, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                // On any error or an empty body, the listener receives empty strings, kind
                // "DEFAULT" and null parts.
                String issueSource = "";
                String issueID = "";
                String hashUserBundle = "";
                String kind = "DEFAULT";
                List<ZavePart> parts = null;

                HashMap<String, Object> responseDataMap = response.getDataMap();
                
                if (response.getConnectionError().getType() == ConnectionErrorType.NoError) {
                    if (responseDataMap != null) {
                        issueID = (String) tagInfoMap.get("issueId");
                        String issueHash = (String) responseDataMap.get("hash");
                        String applicationID = (String) responseDataMap.get("applicationId");
                        issueSource = (String) responseDataMap.get("source");
                        kind = CollectionsUtils.optStringFromMap(responseDataMap, "kind", "DEFAULT");
                        parts = ZavePart.createZaveParts(CollectionsUtils.optHashMapListFromMap(responseDataMap, "resources", null));
                        if (parts != null) {
                            // The first part is built from the top-level response fields and
                            // placed at index 0; it is added only when a resource list was parsed.
                            parts.add(0, ZavePart.createFirstZavePart(responseDataMap));
                        }

                        if (LOG_ENABLE) {
                            Log.v("DPConnection", "getSourceForIssue() => applicationId : " + applicationID + ", issueId : " + issueID + ", hash : " + issueHash);
                        }
                        
                        // The bundle hash is the MD5 of the plain concatenation: applicationId
                        // "12", issueId "34" and hash "ab" give the MD5 of "1234ab".
                        hashUserBundle = MD5.getHashString(applicationID + issueID + issueHash);
                    }
                }
                    
                if (sourceIssueListener != null) {
                    sourceIssueListener.onIssueSourceFinished(issueID, issueSource, hashUserBundle, kind, response.getConnectionError(), parts);
                }
            }
        });
        
        executeSessionTask(requestTask);
    }




    /**
     * These values select which result kind getItemsForCategoryWithId may report. DEFAULT allows
     * any of them, checked in the order issues, titles, subcategories.
     */
    public enum CategoryItemsType {
        DEFAULT,
        ISSUE,
        TITLE,
        SUBCATEGORY
    }

    // ************************************//
    // * ACCOUNT / NOTIFICATIONS METHODS *//
    // ************************************//

    /**
     * Link device with user
     *
     * @param user                    the user name
     * @param password                the password
     * @param onAccountLinkedListener the callback
     */
    public void linkDeviceWithUser(@NonNull String user, @Nullable String password,
                                   @Nullable final OnAccountLinkedListener onAccountLinkedListener) {
        linkDeviceWithUser(user, password, AccountConnectionType.AvePublishingType, onAccountLinkedListener);
    }

    /**
     * Link device with user
     *
     * @param user                    the user name
     * @param password                the password
     * @param connectionType          the type of connection you want to proceed
     * @param onAccountLinkedListener the callback
     */
    public void linkDeviceWithUser(@NonNull String user, @Nullable String password,
                                   @NonNull AccountConnectionType connectionType,
                                   @Nullable final OnAccountLinkedListener onAccountLinkedListener) {

        // Every public request method starts with this check before touching the request data or
        // _context.
        checkIntegrety();

        // Adding specific parameters to the post data
        HashMap<String, Object> postDataMap = new HashMap<>();
        postDataMap.put("email", user);
        postDataMap.put("connectionType", connectionType.getConnectionTypeKey());

        // An empty or null password is left out of the request entirely rather than sent as an
        // empty value.
        if (!TextUtils.isEmpty(password)) {
            postDataMap.put("password", password);
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLink, postDataMap, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                HashMap<String, Object> dataMap = response.getDataMap();

                // The metadata is stored from any response that carries it, including failed ones,
                // while the user is saved only on NoError. The instanceof test already rules out
                // null.
                if (dataMap != null && dataMap.get("metadata") != null && dataMap.get("metadata") instanceof String) {
                    getUserData().setMetadatas((String) dataMap.get("metadata"));
                }

                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    // The credentials passed in are saved, together with the connection type
                    // actually used, and only after the server confirms the link.
                    saveUser(user, password, connectionType);
                }

                if (onAccountLinkedListener != null) {
                    onAccountLinkedListener.onAccountLinked(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Unlink device with user
     *
     * @param user                      the user name
     * @param password                  the password
     * @param onAccountUnlinkedListener the callback
     */
    public void unlinkDeviceWithUser(@NonNull String user, @Nullable String password,
                                     @Nullable final OnAccountUnlinkedListener onAccountUnlinkedListener) {
        unlinkDeviceWithUser(user, password, null, onAccountUnlinkedListener);
    }

    /**
     * Unlink device with user
     *
     * @param user                      the user name
     * @param password                  the password
     * @param connectionType            the type of connection you want to proceed
     * @param onAccountUnlinkedListener the callback
     */
    public void unlinkDeviceWithUser(@NonNull String user, @Nullable String password,
                                     @Nullable AccountConnectionType connectionType,
                                     @Nullable final OnAccountUnlinkedListener onAccountUnlinkedListener) {
        checkIntegrety();

        // Adding specific parameters to the post data
        HashMap<String, Object> postDataMap = new HashMap<>();
        postDataMap.put("email", user);
        // A null connection type falls back to the same default that linkDeviceWithUser(user,
        // password, listener) uses.
        postDataMap.put("connectionType", (connectionType != null) ?
                connectionType.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());

        if (!TextUtils.isEmpty(password)) {
            postDataMap.put("password", password);
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUnlink, postDataMap, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (response.getConnectionError().getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
                    // The user data is reset before the token is read, so a token returned by the
                    // unlink response survives in the new user data. The save that follows writes
                    // back whatever mail and password remain after the reset, not the arguments of
                    // this call.
                    resetUserData();
                    String token = CollectionsUtils.optStringFromMap(response.getDataMap(), "token", null);
                    if (token != null) {
                        _userData.setUserSessionToken(token);
                    }

                    saveUser(_userData.getUserMail(), _userData.getPassword());
                }

                if (onAccountUnlinkedListener != null) {
                    onAccountUnlinkedListener.onAccountUnlinked(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Subscribe to notifications
     *
     * @param token                              the token for notification
     * @param titles                             the title array
     * @param onNotificationSubscribedListener   the callback
     */
    public void subscribeToNotifications(@NonNull String token, @Nullable List<String> titles,
                                         @Nullable final OnNotificationSubscribedListener onNotificationSubscribedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<>();

        String titlesToSend;

        // A null or empty list subscribes with a single sentinel filter instead of an empty array.
        // The newsstand flag is stored before the request is sent, so it changes even if the
        // request then fails.
        if (titles == null || titles.isEmpty()) {
            titlesToSend = "[\"_title_filter_!NONE!\"]";
            saveToSharedPreference("isNewsstandCompatible", "false");
        } else {
            // The JSON-like array is built by hand, for example ["x","y"] gives "[\"x\", \"y\"]".
            // Title strings are not escaped, so a quote inside a title ends up in the payload
            // as-is.
            titlesToSend = "[";
            for (int i = 0; i < titles.size(); i++) {
                titlesToSend += "\"" + titles.get(i) + "\"";

                if (i < titles.size() - 1) {
                    titlesToSend += ", ";
                }
            }

            titlesToSend += "]";
            saveToSharedPreference("isNewsstandCompatible", "true");
        }

        postDataMap.put("titles", titlesToSend);
        postDataMap.put("notificationToken", token);

        postDataMap.put("deviceInformation", getDeviceInformations());

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestNotificationSubscribe, postDataMap, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (onNotificationSubscribedListener != null) {
                    onNotificationSubscribedListener.onNotificationSubscribed(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Update geolocation for notifications
     *
     * @param location                           the location used for the geolocation use case
     * @param onNotificationUpdateListener       the callback
     */
    public void updateNotificationsLocation(@Nullable Location location,
                                            @Nullable final OnNotificationUpdateListener onNotificationUpdateListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<>();

        // A null location still sends both keys, as empty strings, rather than omitting them.
        if (location != null) {
            postDataMap.put("long", location.getLongitude());
            postDataMap.put("lat", location.getLatitude());
        } else {
            postDataMap.put("long", "");
            postDataMap.put("lat", "");
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationLocation, postDataMap, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (onNotificationUpdateListener != null) {
                    onNotificationUpdateListener.onNotificationUpdate(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Update the subscribed channels for notifications
     *
     * @param channels                           the channel array
     * @param onNotificationSubscribedListener   the callback
     */
    public void updateNotificationsChannels(@NonNull List<String> channels,
                                            @Nullable final OnNotificationSubscribedListener onNotificationSubscribedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<>();
        postDataMap.put("channels", channels);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUpdateNotificationChannels, postDataMap, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                if (onNotificationSubscribedListener != null) {
                    onNotificationSubscribedListener.onNotificationSubscribed(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Unsubscribe to notifications
     *
     * @param onNotificationUnsubscribedListener the callback
     */
    public void unsubscribeToNotifications(@Nullable final OnNotificationUnsubscribedListener onNotificationUnsubscribedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<>();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestNotificationUnsubscribe,
                postDataMap, null, new RequestCallback() {
                    @Override
                    public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                        if (onNotificationUnsubscribedListener != null) {
                            onNotificationUnsubscribedListener.onNotificationUnsubscribed(response.getConnectionError());
                        }
                    }
                });

        executeSessionTask(requestTask);
    }

    // ************************************//
    // * CATEGORIES / TITLES METHODS *//
    // ************************************//

    /**
     * Get all categories
     *
     * @param allCategoriesListener the callback
     */
    public void getAllCategories(@Nullable final AllCategoriesListener allCategoriesListener) {
        checkIntegrety();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCategories, null, null,
                new RequestCallback() {
                    @Override
                    public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                        // Adding every category into an array
                        List<CategoryInfo> allCategories = new ArrayList<>();

                        if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                            HashMap<String, Object> dataMap = response.getDataMap();

                            // A missing "categories" key yields an empty list, so the loop simply
                            // adds nothing. On error the listener receives an empty list, never
                            // null.
                            List<HashMap<String, Object>> categoriesData = CollectionsUtils.optHashMapListFromMap(dataMap, "categories", new ArrayList<HashMap<String, Object>>());

                            for (HashMap<String, Object> categoryData : categoriesData) {
                                // Each entry is unwrapped from its "category" wrapper. A missing
                                // wrapper passes null to CategoryInfo instead of skipping the
                                // entry.
                                CategoryInfo category = new CategoryInfo(CollectionsUtils.optHashMapFromMap(categoryData, "category", null));
                                allCategories.add(category);
                            }
                        }

                        if (allCategoriesListener != null) {
                            allCategoriesListener.onAllCategoriesFinished(allCategories, response.getConnectionError());
                        }
                    }
                });

        executeSessionTask(requestTask);
    }

    /**
     * Get a category given its ID
     *
     * @param categoryId       the category ID
     * @param categoryByIdListener the callback
     */
    public void getCategoryById(@NonNull String categoryId, @Nullable final CategoryByIdListener categoryByIdListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("categoryId", categoryId);

        // The post data is also passed as the tag map, so callbacks that receive tagInfoMap see
        // the request parameters.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCategoryByID, postDataDict,
                postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                // Fetching category info from response
                CategoryInfo categoryInfo = null;

                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    HashMap<String, Object> categoryHM = CollectionsUtils.optHashMapFromMap(response.getDataMap(), "category", null);
                    // An absent or empty "category" object leaves the result null, so the listener
                    // can get null alongside NoError.
                    if (categoryHM != null && !categoryHM.isEmpty()) {
                        categoryInfo = new CategoryInfo(categoryHM);
                    }
                }

                if (categoryByIdListener != null) {
                    categoryByIdListener.onCategoryByIdFinished(categoryInfo, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }


    /**
     * Get categories given their IDs
     *
     * @param categoryIds                      the category IDs
     * @param categoriesByIdsListener          the callback
     */
    public void getCategoriesByIds(@NonNull List<String> categoryIds, @Nullable final CategoriesByIdsListener categoriesByIdsListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<>();
        postDataDict.put("categoriesIds", categoryIds);

        // This uses the same request type as getCategoryById and differs only in sending
        // "categoriesIds" as a list.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestCategoryByID, postDataDict,
                postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                // Fetching category info from response
                List<CategoryInfo> categoriesInfo = new ArrayList<>();

                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    List<HashMap<String, Object>> categoriesList = CollectionsUtils.optHashMapListFromMap(response.getDataMap(), "categories", null);
                    if (categoriesList != null) {
                        for (HashMap<String, Object> categoryData : categoriesList) {
                            CategoryInfo categoryInfo = new CategoryInfo(CollectionsUtils.optHashMapFromMap(categoryData, "category", null));
                            categoriesInfo.add(categoryInfo);
                        }
                    }
                }

                if (categoriesByIdsListener != null) {
                    categoriesByIdsListener.onCategoriesByIdsFinished(categoriesInfo, response.getConnectionError());
                }

            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Get all items for given category ID
     *
     * @param categoryId               the category ID
     * @param issueFields              the issue fields we will request
     * @param offset                   the offset
     * @param limit                    the limit of items we will get
     * @param getCategories            if the categories are requested too
     * @param availability             the filter match
     * @param specificFieldToRetrieve  the specific field you want
     * @param itemsForCategoryListener the callback
     */
    public void getItemsForCategoryWithId(@NonNull String categoryId, @Nullable Map<String, Object> issueFields,
                                          int offset, int limit, boolean getCategories, @NonNull ConnectionGlobals.IssueAvailability availability,
                                          CategoryItemsType specificFieldToRetrieve,
                                          @Nullable final ItemsForCategoryListener itemsForCategoryListener) {
        checkIntegrety();

        // Filling a dictionary with every parameter for the request
        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("categoryId", categoryId);
        postDataDict.put("getCategories", getCategories);
        postDataDict.put("filter", availability.getFilterCode());

        // A limit of 0 or below means no limit, and the key is left out, so getAllTitles' default
        // of -1 adds no paging parameters.
        if (limit > 0) {
            postDataDict.put("limit", limit);
        }

        if (offset > 0) {
            postDataDict.put("offset", offset);
        }

        // default offset will be 0 if we are using a limit and no specific offset
        if (limit > 0 && offset <= 0) {
            postDataDict.put("offset", 0);
        }

        // Adding issue fields
        if (issueFields != null) {
            postDataDict.put("issueFields", issueFields);
        }

        // The parameters double as the tag map, which is handed back to the listener with every
        // non-error result.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestItemsForCategory,
                postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<IssueInfo> allIssues = new ArrayList<>();
                List<TitleInfo> allTitles = new ArrayList<>();
                List<CategoryInfo> allCategories = new ArrayList<>();

                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = response.getDataMap();

                    // Getting the content of the response
                    HashMap<String, Object> content = CollectionsUtils.optHashMapFromMap(dataMap, "content", null);

                    // Fetching categories array
                    if (content != null) {
                        List<HashMap<String, Object>> categoriesList = CollectionsUtils.optHashMapListFromMap(content, "categories", null);
                        if (categoriesList != null) {
                            for (HashMap<String, Object> categoryData : categoriesList) {
                                CategoryInfo category = new CategoryInfo(CollectionsUtils.optHashMapFromMap(categoryData, "category", null));
                                allCategories.add(category);
                            }
                        }

                        // Fetching issues array
                        List<HashMap<String, Object>> issuesList = CollectionsUtils.optHashMapListFromMap(content, "issues", null);
                        if (issuesList != null) {
                            for (HashMap<String, Object> issueData : issuesList) {
                                // Issues and titles are built with this app's package name. This
                                // relies on the static _context having been set, so checkIntegrety
                                // must run first.
                                IssueInfo issue = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueData, "issue", null), _context.getPackageName());
                                allIssues.add(issue);
                            }
                        }

                        // Fetching titles array
                        List<HashMap<String, Object>> titlesList = CollectionsUtils.optHashMapListFromMap(content, "titles", null);
                        if (titlesList != null) {
                            for (HashMap<String, Object> titleData : titlesList) {
                                TitleInfo title = new TitleInfo(CollectionsUtils.optHashMapFromMap(titleData, "title", null), _context.getPackageName());
                                allTitles.add(title);
                            }
                        }
                    }

                    if (itemsForCategoryListener != null) {
                        // Only one callback fires, chosen in a fixed order: issues, then titles,
                        // then subcategories, and onNoItems if none apply. Under DEFAULT a
                        // response holding both issues and titles reports only the issues, and the
                        // categories travel along as the second argument. With SUBCATEGORY, issues
                        // and titles are never reported even when present.
                        if (!allIssues.isEmpty() && (specificFieldToRetrieve == CategoryItemsType.DEFAULT || specificFieldToRetrieve == CategoryItemsType.ISSUE)) {
                            itemsForCategoryListener.onIssuesForCategoryFinished(allIssues, allCategories, tagInfoMap, response.getConnectionError());
                        } else if (!allTitles.isEmpty() && (specificFieldToRetrieve == CategoryItemsType.DEFAULT || specificFieldToRetrieve == CategoryItemsType.TITLE)) {
                            itemsForCategoryListener.onTitlesForCategoryFinished(allTitles, allCategories, tagInfoMap, response.getConnectionError());
                        } else if (!allCategories.isEmpty() && (specificFieldToRetrieve == CategoryItemsType.DEFAULT || specificFieldToRetrieve == CategoryItemsType.SUBCATEGORY)) {
                            itemsForCategoryListener.onSubcategoriesForCategoryFinished(allCategories, tagInfoMap, response.getConnectionError());
                        } else {
                            itemsForCategoryListener.onNoItems(tagInfoMap, response.getConnectionError());
                        }
                    }
                } else if (itemsForCategoryListener != null) {
                    itemsForCategoryListener.onError(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Get all issues given their IDs
     *
     * @param ids                     the issues IDs
     * @param issueFields             the issue fields requested
     * @param issuesByIdListener      the callback
     */
    public void getIssuesById(@NonNull List<String> ids, @Nullable Map<String, Object> issueFields,
                              @Nullable final IssuesByIdListener issuesByIdListener) {
        checkIntegrety();

        // Filling a dictionary with every parameter for the request
        HashMap<String, Object> postDataDict = new HashMap<>();

        // Ids are joined with a trailing separator, for example ["a","b"] gives "a;b;". An empty
        // list gives "", which the check below relies on to skip the request.
        String issueList = "";
        for (String id : ids) {
            issueList += id + ";";
        }

        postDataDict.put("issueIds", issueList);

        // Adding issue fields
        if (issueFields != null) {
            postDataDict.put("issueFields", issueFields);
        }

        // An empty id list never reaches the network. The listener is called right away, on the
        // caller's thread, with an empty list and a NoError error, whereas the request path calls
        // it from the task callback.
        if (TextUtils.isEmpty(issueList)) {
            if (issuesByIdListener != null) {
                issuesByIdListener.onIssuesByIdFinished(new ArrayList<IssueInfo>(),
                        ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError));
            }
        } else {
            AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssuesById, postDataDict,
                    postDataDict, new RequestCallback() {
                @Override
                public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                    List<IssueInfo> issuesInfos = new ArrayList<IssueInfo>();

                    if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                        List<HashMap<String, Object>> issuesList = CollectionsUtils.optHashMapListFromMap(response.getDataMap(), "issues", null);
                        if (issuesList != null) {
                            for (HashMap<String, Object> issueData : issuesList) {
                                IssueInfo issue = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueData, "issue", null), _context.getPackageName());
                                issuesInfos.add(issue);
                            }
                        }
                    }

                    if (issuesByIdListener != null) {
                        issuesByIdListener.onIssuesByIdFinished(issuesInfos, response.getConnectionError());
                    }
                }
            });

            executeSessionTask(requestTask);
        }
    }

    /**
     * Get all titles
     *
     * @param allTitlesListener the callback
     */
    public void getAllTitles(@Nullable AllTitlesListener allTitlesListener) {
        // A limit and offset of -1 both mean no paging, since only positive values are sent.
        getAllTitles(false, -1, -1, allTitlesListener);
    }

    /**
     * Get all titles
     *
     * @param titlesWithPurchasesOnly     if we only want the purchases
     * @param limit                       the limit of titles retrieved (default : -1)
     * @param offset                      the offset (default below 0)
     * @param allTitlesListener           the callback
     */
    public void getAllTitles(@Nullable boolean titlesWithPurchasesOnly, int limit, int offset,
                             @Nullable AllTitlesListener allTitlesListener) {
        // A null bundle list means no bundle filter, which is why this returns all titles.
        getTitlesByBundleIDs(null, titlesWithPurchasesOnly, limit, offset, allTitlesListener);
    }



    

    /**
     * Gets all Ralvavan Informations for all Titles 
     *
     */
    public void getTitlesByBundleIDs(List<String> titleIDs, final @Nullable boolean titlesWithPurchasesOnly, int limit, int offset, final @Nullable AllTitlesListener allTitlesListener) {

        //Ensures that the integrety of the library has not be compromised 
        this.checkIntegrety();

        // Build the POST datas to send
        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        HashMap<String, Object> postFilter = new HashMap<String, Object>();

        // The filter is sent only when true; false is expressed by leaving the key out, not by
        // sending false.
        if (titlesWithPurchasesOnly)
            postFilter.put("titlesWithPurchases", titlesWithPurchasesOnly);

        if (titleIDs != null && !titleIDs.isEmpty())
             postFilter.put("titleIdentifiers", titleIDs);

        // An empty filter map is never sent, so a call with no IDs and no purchase restriction
        // asks for every title.
        if (!postFilter.isEmpty())
            postDataDict.put("filters", postFilter);
        if (limit > 0)
            postDataDict.put("limit", limit);
        if (offset > 0)
            postDataDict.put("offset", offset);
        // With a positive limit and no positive offset, an explicit offset of 0 is still sent, so
        // a limited request always carries both keys. A non-positive limit leaves both out unless
        // the offset is positive on its own.
        if (limit > 0 && offset <= 0)
            postDataDict.put("offset", 0);

        // Create the connection to the server with all parameters
        AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestTitles, postDataDict, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                ArrayList<TitleInfo> allTitles = new ArrayList<TitleInfo>();
                boolean moreToLoad = false;

                // Only parse the data if the request succeeded
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = response.getDataMap();

                    // Ensures that the titles are a list of maps
                    List<HashMap<String, Object>> list = CollectionsUtils.optHashMapListFromMap(dataMap, "titles", new ArrayList<HashMap<String, Object>>());
                    for (HashMap<String, Object> titleData : list) {

                        TitleInfo title = new TitleInfo(CollectionsUtils.optHashMapFromMap(titleData, "title", new HashMap<String, Object>()), _context.getPackageName());
                        allTitles.add(title);
                    }
                    // moreToLoad is read only for paginated listeners and only when the key is
                    // present; plain listeners always see false. The cast assumes the server sends
                    // a Boolean under this key.
                    if (allTitlesListener instanceof AllTitlesPaginatedListener && dataMap.containsKey("moreToLoad"))
                        moreToLoad = (Boolean) dataMap.get("moreToLoad");

                }
                if (allTitlesListener != null) {
                    // Paginated listeners get the three-argument callback instead of
                    // onAllTitlesFinished, never both. On error the list is empty, not null.
                    if (allTitlesListener instanceof AllTitlesPaginatedListener)
                        ((AllTitlesPaginatedListener) allTitlesListener).onPaginatedTitlesGot(allTitles, response.getConnectionError(), moreToLoad);
                    else
                        allTitlesListener.onAllTitlesFinished(allTitles, response.getConnectionError());
                }
            }
        });
        //Launch the Request
        this.executeSessionTask(requestTask);
    }

    // Gets all Ralvavan Informations for a specific Title
    public void getTitleById(@NonNull String titleBundleId, final @Nullable TitleListener titleListener) {

        //Ensures that the integrety of the library has not be compromised 
        this.checkIntegrety();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("titleId", titleBundleId);

        // Create the connection to the server with all parameters
        AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestTitle, params, params, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                TitleInfo titleInfo = null;
                // Only parse the data if the request succeeded
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = response.getDataMap();

                    // Build the found title

                    titleInfo = new TitleInfo(CollectionsUtils.optHashMapFromMap(dataMap, "title", new HashMap<String, Object>()), _context.getPackageName());
                }

                if (titleListener != null)
                    titleListener.onTitleFinished(titleInfo, response.getConnectionError());
            }
        });
        //Launch the Request
        this.executeSessionTask(requestTask);
    }

    /**
     * Gets all Issues of an Ralvavan Title based on its ID
     * @param titleId 					A String containing the ID of the title 
     * @param sinceDate                 (optional) A Date containing the starting date of issues 
     * @param issueAvailability			Used to determine the filter to send
     * @param issueFields               (optional) Limits "issueFields" to a list of fields for each result. Provide null if not needed
     * @param allIssuesListener         (optional) A Listener to get the issues. Provide null if result not needed
     *
     */
    public void getIssuesForTitle(@NonNull String titleId, @Nullable Date sinceDate, @NonNull ConnectionGlobals.IssueAvailability issueAvailability, @Nullable Map<String, Object> issueFields, final @Nullable AllIssuesListener allIssuesListener) {
        // Zero limit and offset mean neither key is sent, so no pagination is requested.
        getIssuesForTitle(titleId, sinceDate, issueAvailability, issueFields, allIssuesListener, 0, 0);
    }

    /**
     * Gets all Issues of an Ralvavan Title based on its ID
     * @param titleId 					A String containing the ID of the title 
     * @param sinceDate                 (optional) A Date containing the starting date of issues
     * @param issueAvailability			Used to determine the filter to send
     * @param issueFields               (optional) Limits "issueFields" to a list of fields for each result. Provide null if not needed
     * @param allIssuesListener         (optional) A Listener to get the issues. Provide null if result not needed
     * @param limit						Limit application of offset and number of issues.
     * @param offset					The view starts with position offset index in the result set.
     */
    public void getIssuesForTitle(@NonNull String titleId, @Nullable Date sinceDate, @NonNull ConnectionGlobals.IssueAvailability issueAvailability, @Nullable Map<String, Object> issueFields, final @Nullable AllIssuesListener allIssuesListener, int limit, int offset) {
        long startTime = SystemClock.uptimeMillis();
        //Ensures that the integrety of the library has not be compromised
        this.checkIntegrety();
        // A null date becomes the epoch, so the timestamp sent is 0 and no issues are excluded by
        // date.
        if(sinceDate == null) {
            sinceDate = new Date(0);
        }
        // Build the POST datas to send
        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("titleId", titleId);
        // The server expects seconds, so milliseconds are divided by 1000 and truncated; for
        // example 1500 ms becomes 1.
        postDataMap.put("timestamp", sinceDate.getTime() / 1000);
        postDataMap.put("filter", issueAvailability.getFilterCode());
        if (issueFields != null)
            postDataMap.put("issueFields", issueFields);
        if (limit > 0)
            postDataMap.put("limit", limit);
        if (offset > 0)
            postDataMap.put("offset", offset);
        // With a positive limit and no positive offset, an explicit offset of 0 is still sent, so
        // every limited request carries both keys; a non-positive limit sends neither unless the
        // offset is positive.
        if (limit > 0 && offset <= 0)
            postDataMap.put("offset", 0);

        // Create the connection to the server with all parameters
        AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssues, postDataMap, postDataMap, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> postDataMap, ConnectionResponse response) {

                // The title ID is read back from the tag map, which here is the same map that was
                // posted, so the callback reports the ID that was requested.
                String titleID = CollectionsUtils.optStringFromMap(postDataMap, "titleId", null);
                List<IssueInfo> allIssues = new ArrayList<IssueInfo>();
                boolean moreToLoad = false;
                // Only parse the data if the request succeeded
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    long parsingStart = SystemClock.uptimeMillis();
                    HashMap<String, Object> dataMap = response.getDataMap();

                    // Build all the issues
                    List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());
                    // moreToLoad defaults to false when the key is absent, and stays false on
                    // error.
                    moreToLoad = CollectionsUtils.optBooleanFromMap(dataMap, "moreToLoad", false);
                    long creationStart = SystemClock.uptimeMillis();
                    for (HashMap<String, Object> issueData : issues) {

                        // A null default is passed for a missing "issue" entry, so IssueInfo may
                        // receive null here, unlike the title parsing which passes an empty map.
                        IssueInfo issue = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueData, "issue", null), _context.getPackageName());
                        allIssues.add(issue);
                    }
                    // Total time is measured from before the request was built, so it includes
                    // network time as well as parsing and creation.
                    Log.d("DPConnection", "getIssuesForTitle " + titleID + " took " + (SystemClock.uptimeMillis() - startTime) + "ms (parsing: " + (creationStart - parsingStart) + ", creation: " + (SystemClock.uptimeMillis() - creationStart));
                }

                if (allIssuesListener != null) {
                    // Paginated listeners receive moreToLoad through their own overload; others
                    // get the three-argument form only.
                    if (allIssuesListener instanceof AllIssuesPaginatedListener)
                        ((AllIssuesPaginatedListener) allIssuesListener).onAllIssuesFinished(titleID, allIssues, moreToLoad, response.getConnectionError());
                    else
                        allIssuesListener.onAllIssuesFinished(titleID, allIssues, response.getConnectionError());
                }
            }
        });
        //Launch the Request
        this.executeSessionTask(requestTask);
    }

    /**
     * Gets the latest Issue of an Ralvavan Title based on its ID
     * @param titleId 					A String containing the ID of the title 
     * @param fromDate 					(optional) A Date containing the ending date of issues 
     * @param issueAvailability			Used to determine the filter to send
     * @param allIssuesListener         (optional) A Listener to get the issues. Provide null if result not needed
     *
     */
    public void getLatestIssueForTitle(@NonNull String titleId, @Nullable Date fromDate, @NonNull ConnectionGlobals.IssueAvailability issueAvailability, final @Nullable AllIssuesListener allIssuesListener) {
        long startTime = SystemClock.uptimeMillis();
        //Ensures that the integrety of the library has not be compromised 
        this.checkIntegrety();
        // A null date means now, so the latest issues up to the current moment are requested.
        if(fromDate == null) {
            fromDate = new Date();
        }
        
        // Build the POST datas to send
        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("titleId", titleId);
        // fromDate is sent in seconds, truncated from milliseconds.
        postDataMap.put("fromDate", fromDate.getTime() / 1000);
        postDataMap.put("filter", issueAvailability.getFilterCode());

        // Create the connection to the server with all parameters
        AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLatestIssues, postDataMap, postDataMap, new RequestCallback() {
            
            @Override
            public void processResponse(HashMap<String, Object> postDataMap, ConnectionResponse response) {

                String titleID = CollectionsUtils.optStringFromMap(postDataMap, "titleId", null);
                List<IssueInfo> allIssues = new ArrayList<IssueInfo>();
                // Only parse the data if the request succeeded
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    long parsingStart = SystemClock.uptimeMillis();
                    HashMap<String, Object> dataMap = response.getDataMap();
                    
                    // Build all the issues
                    List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());
                    long creationStart = SystemClock.uptimeMillis();
                    for (HashMap<String, Object> issueData : issues) {

                        IssueInfo issue = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueData, "issue", null), _context.getPackageName());
                        allIssues.add(issue);
                    }
                    Log.d("DPConnection", "getIssuesForTitle took " + (SystemClock.uptimeMillis() - startTime) + "ms (parsing: " + (creationStart - parsingStart) + ", creation: " + (SystemClock.uptimeMillis() - creationStart));
                }
                
                // No moreToLoad is reported here; this request carries no limit or offset.
                if (allIssuesListener != null)
                    allIssuesListener.onAllIssuesFinished(titleID, allIssues, response.getConnectionError());
            }
        });
        //Launch the Request
        this.executeSessionTask(requestTask);
    }

    /**
     * Gets issues for multiple titles based on their IDs
     * @param titleIDs 							A String list containing the IDs of the titles 
     * @param limit								Limit application of offset and number of issues.
     * @param offset							The view starts with position offset index in the result set.
     * @param fromDate 							(optional) A Date containing the ending date of issues
     * @param groupByTitle 							If true, group the results by titles. If false, the sort and limit are applied to all the issues of all titles
     * @param numberOfIssuesByTitle 				If groupByTitle is to true this number applied to each title queried. Otherwise this number applied for all titles
     * @param titlesIssuesPaginatedListener 		(optional) A Listener to get the issues. Provide null if result not needed
     *
     */
    public void getLatestIssuesForTitles(@NonNull List<String> titleIDs, int limit, int offset, @Nullable Date fromDate, boolean groupByTitle, int numberOfIssuesByTitle, final @Nullable AllTitlesIssuesPaginatedListener titlesIssuesPaginatedListener) {
        long startTime = SystemClock.uptimeMillis();
        //Ensures that the integrety of the library has not be compromised 
        this.checkIntegrety();
        if(fromDate == null){
            fromDate =new Date();
        }
        
        // Negative counts are clamped to 0 before being sent.
        if(numberOfIssuesByTitle < 0){
            numberOfIssuesByTitle = 0;
        }
         
        //Set the date to get the latest issues from.
        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("fromDate", fromDate.getTime() / 1000);
        // Unlike the other paginated calls, no offset of 0 is added when only a limit is given.
        if (limit > 0)
            postDataMap.put("limit", limit);
        if (offset > 0)
            postDataMap.put("offset", offset);
        postDataMap.put("groupByTitle", groupByTitle);
        postDataMap.put("numberOfIssuesByTitle", numberOfIssuesByTitle);
        // The list object is placed in the map as is; the callback also reports this same titleIDs
        // reference back to the listener.
        postDataMap.put("titleIdentifiers", titleIDs);
        
        AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestLatestIssues, postDataMap, postDataMap, new RequestCallback() {
            
            @Override
            public void processResponse(HashMap<String, Object> postDataMap, ConnectionResponse response) {
                
                IssueInfo issueInfo = null;
                List<IssueInfo> titlesLatestIssues = new ArrayList<IssueInfo>();
                // Only parse the data if the request succeeded
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    SystemClock.uptimeMillis();
                    HashMap<String, Object> dataMap = response.getDataMap();
                    
                    // Build all the issues
                    List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());
                    SystemClock.uptimeMillis();
                    for (int i = 0; i < issues.size(); i++) {
                        issueInfo = new IssueInfo(CollectionsUtils.optHashMapFromMap(issues.get(i), "issue", null), _context.getPackageName());
                        titlesLatestIssues.add(issueInfo);
                    }
                }
                
                if (titlesIssuesPaginatedListener != null)
                    titlesIssuesPaginatedListener.onAllIssuesFinished(titleIDs, titlesLatestIssues, false, response.getConnectionError());
            }
        });
        this.executeSessionTask(requestTask);
    }

    public void getIssuesWithSimpleQuery(@NonNull List<TitleQuery> queries, @Nullable Map<String, Object> issueFields, final @Nullable AllIssuesWithSimpleQueryListener allIssuesWithSimpleQueryListener) {

        //Ensures that the integrety of the library has not be compromised
        this.checkIntegrety();

        // Build the POST datas to send
        HashMap<String, Object> postDataMap = new HashMap<String, Object>();

        JSONArray queryArray = new JSONArray();
        for (TitleQuery query:queries){

            // Queries that produce a null map are skipped, so the array may be shorter than the
            // input list.
            HashMap<String,Object> queryDict = query.toHashMap();
            if (queryDict != null){
                JSONObject json = new JSONObject(queryDict);
                queryArray.put(json);
            }
        }
        String jsonQuery = queryArray.toString();

        // If no query produced JSON, the listener gets a MalformedDataError with code 400 and a
        // null result, synchronously, and no request is sent.
        if (TextUtils.isEmpty(jsonQuery) || queries.size() == 0 || queryArray.length() == 0){
            // Query is empty, return error
            if (allIssuesWithSimpleQueryListener != null){
                ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.MalformedDataError, 400);
                allIssuesWithSimpleQueryListener.onAllIssuesWithSimpleQueryFinished(null, error);
            }
            return;
        }

        postDataMap.put("query", jsonQuery);
        if (issueFields != null)
            postDataMap.put("issueFields", issueFields);

        // Create the connection to the server with all parameters
        AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueWithSimpleQuery, postDataMap, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> postDataMap, ConnectionResponse response) {

                // On error the listener gets an empty map, not null.
                HashMap<String, ArrayList<IssueInfo>> result = new HashMap<String, ArrayList<IssueInfo>>();

                // Only parse the data if the request succeeded
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {

                    HashMap<String, Object> dataMap = response.getDataMap();

                    // Build all the issues
                    List<HashMap<String, Object>> contentMapList = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());

                    for (HashMap<String, Object> contentMap:contentMapList){

                        // A missing title identifier maps to the empty-string key, so several such
                        // entries would share it.
                        String titleId = CollectionsUtils.optStringFromMap(contentMap,"titleIdentifier", "");

                        // A new list is put for each entry, so a repeated title identifier
                        // replaces the earlier issues instead of merging with them.
                        result.put(titleId, new ArrayList<IssueInfo>());

                        List<HashMap<String, Object>> issuesMap = CollectionsUtils.optHashMapListFromMap(contentMap, "issues", new ArrayList<HashMap<String, Object>>());

                        for (HashMap<String, Object> issueMap: issuesMap) {

                            IssueInfo issueInfo = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueMap, "issue", new HashMap<String, Object>()), _context.getPackageName());
                            result.get(titleId).add(issueInfo);
                        }
                    }
                }

                if (allIssuesWithSimpleQueryListener != null) {

                    allIssuesWithSimpleQueryListener.onAllIssuesWithSimpleQueryFinished(result, response.getConnectionError());
                }
            }
        });
        //Launch the Request
        this.executeSessionTask(requestTask);
    }

    /**
     * Gets informations on an Ralvavan Issue and its source via the Issue ID
     * @param issueId					A String containing the ID of the issue 
     * @param user						(optional) A String for the user
     * @param password					(optional) A String containing the user password
     * @param type						Connection type. See {@link ConnectionHelper.AccountConnectionType}
     * @param issueFields               (optional) Limits "issueFields" to a list of fields for each result. Provide null if not needed
     * @param issueAndSourceListener    (optional) A Listener to get the issue and his source. Provide null if result not needed
     *
     */
    public void getIssueAndSource(@NonNull String issueId, @Nullable String user, @Nullable String password, @Nullable ConnectionHelper.AccountConnectionType type, @Nullable Map<String, Object> issueFields, final @Nullable IssueAndSourceListener issueAndSourceListener) {

        //Ensures that the integrety of the library has not be compromised 
        this.checkIntegrety();
        
        // Build the POST datas to send

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("issueId", issueId);
        // An empty or null user or password falls back to the stored user data, so a credential is
        // always sent.
        postDataMap.put("email", TextUtils.isEmpty(user) ? this._userData.getUserMail() : user);
        postDataMap.put("password", TextUtils.isEmpty(password) ? this._userData.getPassword() : password);
        // A null type falls back to AvePublishingType.
        postDataMap.put("connectionType", type != null ? type.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());
        if (issueFields != null)
            postDataMap.put("issueFields", issueFields);
        // The map is built before this check, but with an empty ID only the 400 MalformedDataError
        // is delivered, synchronously, and nothing is sent.
        if(TextUtils.isEmpty(issueId)){
            if (issueAndSourceListener != null) {
                ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.MalformedDataError, 400);
                issueAndSourceListener.onIssueAndSourceFinished(null, null, error);
            }
        }
        else{

            // Create the connection to the server with all parameters
            AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSource, postDataMap, null, new RequestCallback() {

                @Override
                public void processResponse(HashMap<String, Object> postDataMap, ConnectionResponse response) {

                    IssueInfo issueInfo = null;

                    SourceInfo mainSourceInfo = null;

                    // Only parse the data if the request succeeded
                    if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {

                        HashMap<String, Object> dataMap = response.getDataMap();


                        // If the response has no issue, both issue and source stay null while the
                        // error may still be NoError.
                        HashMap<String, Object> issueDataMap = CollectionsUtils.optHashMapFromMap(dataMap, "issue", null);

                        // Build the found source and corresponding issue
                        if (issueDataMap != null){
                            issueInfo = new IssueInfo(issueDataMap, _context.getPackageName());

                            HashMap<String, Object> mainSourceDataMap = CollectionsUtils.optHashMapFromMap(issueDataMap, "source", new HashMap<String, Object>());

                            // The application ID defaults to this package name when the source
                            // omits it.
                            String applicationId = CollectionsUtils.optStringFromMap(mainSourceDataMap, "applicationId", _context.getPackageName());
                            mainSourceInfo = new SourceInfo(mainSourceDataMap, applicationId, issueId);

                            // Replace any source having the main source's id by the main source
                            Iterator<SourceInfo> iterator = issueInfo.getSourceInfos().iterator();
                            while (iterator.hasNext()) {
                                final SourceInfo info = iterator.next();
                                if (info.getId().contentEquals(mainSourceInfo.getId())) {
                                    iterator.remove();
                                }
                            }
                            issueInfo.getSourceInfos().add(mainSourceInfo);
                        }
                    }

                    if (issueAndSourceListener != null) {
                        issueAndSourceListener.onIssueAndSourceFinished(issueInfo, mainSourceInfo, response.getConnectionError());
                    }
                }
            });
            //Launch the Request
            this.executeSessionTask(requestTask);
        }
    }

    /**
     * Gets informations on an Ralvavan Issue and its source via a Title ID
     * @param titleId					A String containing the ID of the title 
     * @param user						(optional) A String for the user
     * @param password					(optional) A String containing the user password
     * @param issueAndSourceListener	(optional) A Listener to get the issue informations
     *
     */
    public void getIssueAndSourceForTitle(@NonNull String titleId, @Nullable String user, @Nullable String password, @Nullable IssueAndSourceListener issueAndSourceListener) {
        // The connection type and issueFields are passed as null, so AvePublishingType is used and
        // all fields are requested.
        this.getIssueAndSourceForTitle(titleId, user, null, password, null, issueAndSourceListener);
    }

    /**
     * Gets informations on an Ralvavan Issue and its source via a Title ID
     * @param titleId					A String containing the ID of the title
     * @param user						(optional) A String for the user
     * @param type						Connection type. See {@link ConnectionHelper.AccountConnectionType}. If null, AvePublishingType is used
     * @param password					(optional) A String containing the user password
     * @param issueFields               (optional) Limits "issueFields" to a list of fields for each result. Provide null if not needed
     * @param issueAndSourceListener	(optional) A Listener to get the issue and his source. Provide null if result not needed
     *
     */
    public void getIssueAndSourceForTitle(@NonNull String titleId, @Nullable String user, @Nullable ConnectionHelper.AccountConnectionType type, @Nullable String password, @Nullable Map<String, Object> issueFields , final @Nullable IssueAndSourceListener issueAndSourceListener) {

        //Ensures that the integrety of the library has not be compromised 
        this.checkIntegrety();

        // Build the POST datas to send
        HashMap<String, Object> postDataMap = new HashMap<String, Object>();

        postDataMap.put("titleId", titleId);

        // Unlike getIssueAndSource, empty credentials are left out here instead of being replaced
        // by the stored user data.
        if (!TextUtils.isEmpty(user))
            postDataMap.put("email", user);
        if (!TextUtils.isEmpty(password))
            postDataMap.put("password", password);
        if (issueFields != null)
            postDataMap.put("issueFields", issueFields);

        postDataMap.put("connectionType", type != null ? type.getConnectionTypeKey() : AccountConnectionType.AvePublishingType.getConnectionTypeKey());
        // An empty title ID yields a synchronous 400 MalformedDataError and no request.
        if(TextUtils.isEmpty(titleId)){
            if (issueAndSourceListener != null) {
                ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.MalformedDataError, 400);
                issueAndSourceListener.onIssueAndSourceFinished(null, null, error);
            }
        }
        else{
            // Create the connection to the server with all parameters
            AsyncDPRequestTask requestTask = new ConnectionHelper.AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestIssueAndSourceForTitle, postDataMap, null, new RequestCallback() {

                @Override
                public void processResponse(HashMap<String, Object> postDataMap, ConnectionResponse response) {

                    IssueInfo issueInfo = null;
                    SourceInfo mainSourceInfo = null;
                    // Only parse the data if the request succeeded
                    if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {

                        HashMap<String, Object> dataMap = response.getDataMap();
                        HashMap<String, Object> issueDataMap = CollectionsUtils.optHashMapFromMap(dataMap, "issue", null);

                        // Build the found source and corresponding issue
                        if (issueDataMap != null){
                            issueInfo = new IssueInfo(issueDataMap, _context.getPackageName());

                            HashMap<String, Object> mainSourceDataMap = CollectionsUtils.optHashMapFromMap(issueDataMap, "source", new HashMap<String, Object>());
                            String applicationId = CollectionsUtils.optStringFromMap(mainSourceDataMap, "applicationId", _context.getPackageName());
                            // The source is tied to the issue ID parsed from the response, since
                            // the caller supplied only a title ID.
                            mainSourceInfo = new SourceInfo(mainSourceDataMap, applicationId, issueInfo.getId());

                            // Replace any source having the main source's id by the main source
                            Iterator<SourceInfo> iterator = issueInfo.getSourceInfos().iterator();
                            while (iterator.hasNext()) {
                                final SourceInfo info = iterator.next();
                                if (info.getId().contentEquals(mainSourceInfo.getId())) {
                                    iterator.remove();
                                }
                            }
                            issueInfo.getSourceInfos().add(mainSourceInfo);
                        }
                    }

                    if (issueAndSourceListener != null)
                        issueAndSourceListener.onIssueAndSourceFinished(issueInfo, mainSourceInfo, response.getConnectionError());
                }
            });
            //Launch the Request
            this.executeSessionTask(requestTask);
        }
    }



    /**
     * The source is requested by issue id and the given source id, sent under the key "zaveId".
     */
    public void getSourceFromZaveId(@NonNull final String issueId, @NonNull final String sourceId, @Nullable final SourceListener sourceListener){
        checkIntegrety();


        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("issueId", issueId);
        postDataMap.put("zaveId", sourceId);

        // An empty issue id is rejected locally with a MalformedDataError (code 400) and no
        // request is sent; the listener still gets called, with a null source.
        if(!TextUtils.isEmpty(issueId)) {
            final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSourceByZaveId, postDataMap, null, new RequestCallback() {
                @Override
                public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                    SourceInfo sourceInfo = null;
                    // The source stays null on any error, so listeners must check the error before
                    // using it.
                    if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                        HashMap<String, Object> dataMap = response.getDataMap();
                        // The package name comes from the static context, which is shared by every
                        // instance of this helper.
                        sourceInfo = new SourceInfo(dataMap, _context.getPackageName(), issueId);
                    }

                    if (sourceListener != null) {
                        sourceListener.onSourceInfoRetrieved(issueId, sourceInfo, response.getConnectionError());
                    }
                }
            });

            executeSessionTask(requestTask);

        }
        else{
            if (sourceListener != null) {
                ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.MalformedDataError, 400);
                sourceListener.onSourceInfoRetrieved(issueId, null, error);
            }
        }
    }

    @Deprecated
    public void getPurchasedIssues(@Nullable final PurchasedIssuesListener purchasedIssuesListener)
    {
        // Delegates with limit -1 and offset 0, so neither "limit" nor "offset" is sent and the
        // server's default range applies.
        getPurchasedIssues(-1, 0, null, new OnIssuesInfoRetrievedListener() {
            @Override
            public void onIssuesInfoRetrieved(List<IssueInfo> issues, HashMap<String, Object> dataInfos, ConnectionError error) {
                if (purchasedIssuesListener != null) {
                    purchasedIssuesListener.onPurchasedIssuesFinished(issues, error);
                }
            }
        });

    }

    public void getPurchasedIssues(int limit, int offset, @Nullable Map<String, Object> issueFields, @Nullable final OnIssuesInfoRetrievedListener onIssuesInfoRetrievedListener) {
        getPurchasedIssuesFiltered(limit, offset, issueFields, null, null, onIssuesInfoRetrievedListener);
    }

    /**
     * Values of zero or below for limit and offset are treated as not given.
     */
    public void getPurchasedIssuesFiltered(int limit, int offset, @Nullable Map<String, Object> issueFields, @Nullable PurchasedIssueFilter filter, @Nullable PurchasedIssueOrder order, @Nullable final OnIssuesInfoRetrievedListener onIssuesInfoRetrievedListener) {
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        if (limit > 0){
            postDataMap.put("limit",limit);
        }

        // An explicit offset of 0 is sent whenever a positive limit is given, so the server treats
        // the call as a paginated request; with no limit and no offset neither key is sent.
        if (offset > 0){
            postDataMap.put("offset",offset);
        }else if (limit > 0){
            //as to support pagination, need to get 0 if not submitting for offset
            postDataMap.put("offset", 0);
        }

        if (issueFields != null) {
            postDataMap.put("issueFields", issueFields);
        }

        // Filter and order share one nested map under the "filter" key; the map is added only when
        // at least one of them is present.
        if (filter != null || order != null){
            Map<String,Object> fitlerparams = new HashMap<String, Object>();
            if (filter != null)
                fitlerparams.put("filter",filter.convertFilterObjectToMap());

            if (order != null)
                fitlerparams.put("order",order.getOrderMap());

            postDataMap.put("filter", fitlerparams);
        }

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestPurchasedIssues,
                postDataMap, postDataMap, new RequestCallback() {
                    @Override
                    public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                        // The listener always receives a non-null list, empty on error.
                        List<IssueInfo> purchasedIssues = new ArrayList<>();
                        HashMap<String, Object> dataMap = response.getDataMap();
                        if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {

                            List<HashMap<String, Object>> issuesDataMap = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());

                            for (HashMap<String, Object> map : issuesDataMap){

                                HashMap<String, Object> issueInfoDataMap = CollectionsUtils.optHashMapFromMap(map, "issue", null);

                                // Entries without an "issue" map are skipped, so the returned list
                                // can be shorter than the server's list.
                                if (issueInfoDataMap != null) {
                                    purchasedIssues.add(new IssueInfo(issueInfoDataMap, _context.getPackageName()));
                                }
                            }
                            // The raw issue list is removed after parsing so the listener receives
                            // only the remaining response metadata alongside the parsed issues. On
                            // error the map is passed through untouched.
                            dataMap.remove("issues");
                        }

                        if (onIssuesInfoRetrievedListener != null) {
                            onIssuesInfoRetrievedListener.onIssuesInfoRetrieved(purchasedIssues, dataMap, response.getConnectionError());
                        }
                    }
                });

        executeSessionTask(requestTask);
    }

    /**
     * Fetches the issues shown in the user's library; limit and offset follow the same pagination
     * rules as the purchased-issues request.
     */
    public void getUserLibrary(int limit, int offset, @Nullable Map<String, Object> issueFields, @Nullable final DisplayInLibraryIssuesListener displayInLibraryIssuesListener){
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        if (limit > 0) {
            postDataDict.put("limit", limit);
        }

        // Same pagination rule as the purchased-issues request: a positive limit always goes out
        // with an offset, defaulting to 0.
        if (offset > 0) {
            postDataDict.put("offset", offset);
        } else if (limit > 0){
            //as to support pagination, need to get 0 if not submitting for offset
            postDataDict.put("offset", 0);
        }

        if (issueFields != null) {
            postDataDict.put("issueFields", issueFields);
        }

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUserLibraryIssues, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<IssueInfo> userLibraryIssues = new ArrayList<IssueInfo>();
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {

                    HashMap<String, Object> dataMap = response.getDataMap();

                    List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(dataMap, "issues", new ArrayList<HashMap<String, Object>>());
                    for (HashMap<String, Object> issueData : issues) {
                        // Unlike the purchased-issues request, an entry lacking "issue" still
                        // produces an IssueInfo built from an empty map, so the result keeps one
                        // element per server entry.
                        IssueInfo issue = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueData, "issue", new HashMap<String, Object>()), _context.getPackageName());
                        userLibraryIssues.add(issue);
                    }
                }
                if (displayInLibraryIssuesListener != null) {
                    displayInLibraryIssuesListener.onGetUserLibraryIssuesFinished(userLibraryIssues, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * On success the retrieved metadata string is also cached into the user data before the
     * listener is called.
     */
    public void getAccountMetadatas(@Nullable final AccountMetadatasListener accountMetadatasListener){

        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAccountMetadatas, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                String metadata = null;
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {

                    HashMap<String, Object> dataMap = response.getDataMap();
                    metadata = CollectionsUtils.optStringFromMap(dataMap, "data", null);

                    // As in setup, stored metadata is only replaced, never cleared, when the
                    // server returns none.
                    if(metadata != null){
                        _userData.setMetadatas(metadata);
                    }

                }
                if (accountMetadatasListener != null) {
                    accountMetadatasListener.onAccountMetadatasRetrieved(response.getConnectionError(), metadata);
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Sends device information and applies the returned user and application settings before
     * reporting the connection as established.
     */
    private void requestSetupMetadata(@Nullable final OnConnectionEstablishedListener onConnectionEstablishedListener){
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("deviceInformation", getDeviceInformations());

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSetupData, postDataDict, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                // On error, or when the response has no "user" map, nothing is stored, but the
                // listener is still called with the response error.
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    Map<String, Object> userData = CollectionsUtils.optHashMapFromMap(response.getDataMap(), "user", null);

                    if(userData != null)
                    {
                        // The tester flag is overwritten on every successful setup response and
                        // defaults to false when the key is absent.
                        _isTester = CollectionsUtils.optBooleanFromMap(userData, "isTester", false);

                        String metadata = CollectionsUtils.optStringFromMap(userData, "metadata", null);
                        // Existing user metadata is kept when the response carries none; it is
                        // never cleared here.
                        if(metadata != null){
                            _userData.setMetadatas(metadata);
                        }

                        // Application metadata is read only when "application" is a map; its
                        // "metadata" value is cast to String, so a non-string value there throws
                        // ClassCastException.
                        if(response.getDataMap().containsKey("application") && response.getDataMap().get("application") instanceof Map){
                            _applicationSettings.setMetaData((String) ((Map)response.getDataMap().get("application")).get("metadata"));
                            _applicationSettings.save(_context);
                        }

                    }
                }

                // A listener passed in takes priority; the stored connection listener is
                // called only when none is given, never both.
                if (onConnectionEstablishedListener != null) {
                    onConnectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
                }
                else if (_connectionEstablishedListener != null) {
                    _connectionEstablishedListener.onConnectionEtablished(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    public void removeIssuesFromUserLibrary(@NonNull final List<String> issueIds, @Nullable final DisplayInLibraryIssuesListener displayInLibraryIssuesListener){
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("issueIds", issueIds);

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRemoveFromUserLibraryIssues, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                if (displayInLibraryIssuesListener != null) {
                    // The listener receives the same id list that was sent, whatever the server
                    // did with each id.
                    displayInLibraryIssuesListener.onRemoveFromUserLibraryIssuesFinished(issueIds, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    public void addIssuesToUserLibrary(@NonNull final List<String> issueIds, @Nullable final DisplayInLibraryIssuesListener displayInLibraryIssuesListener){
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("issueIds", issueIds);

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddInUserLibraryIssues, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                if (displayInLibraryIssuesListener != null) {
                    // As with removal, the listener gets back the ids that were sent, with only
                    // the error indicating the outcome.
                    displayInLibraryIssuesListener.onAddInUserLibraryIssuesFinished(issueIds, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    public void resetPurchases(@Nullable final ResetPurchasesListener listener){
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestResetPurchases, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {

                // Only the error is reported; the response data is ignored.
                if (listener != null) {
                    listener.onResetPurchasesWithError(response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Launch the a NavigationMenu entitlements request to the server. The {@link NavigationMenuListener}
     * allows you to know the result of the given request. See the description of the request to know
     * what will be fill in the {@link CategoryInfo}
     *
     * @param listener the listener to call when the got the menu infos or an error occured
     */
    public void getNavigationMenu(@Nullable final NavigationMenuListener listener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestNavigationMenu, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<CategoryInfo> menuCategories = new ArrayList<>();
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    // A missing "categories" list gives the listener an empty list rather than
                    // null.
                    List<HashMap<String, Object>> categories = CollectionsUtils.optHashMapListFromMap(response.getDataMap(), "categories", null);
                    if (categories != null) {
                        for (HashMap<String, Object> categoryData : categories) {
                            // An entry without a "category" map still produces a CategoryInfo,
                            // built from null.
                            CategoryInfo category = new CategoryInfo(CollectionsUtils.optHashMapFromMap(categoryData, "category", null));
                            menuCategories.add(category);
                        }
                    }
                }
                if (listener != null) {
                    listener.onNavigationMenuRetrieved(menuCategories, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Launch an entitlements request with the given {@code searchTerm} to find a categories in the server.
     * The {@code categoryFields} parameter indicates which fields of the {@link com.ralvavan.dp.connection.model.CategoryInfo}
     * you want to recover.
     *
     * @param searchTerm the query string
     * @param categoryFields the query fields
     * @param searchListener the listener responsible to process the result
     */
    public void searchCategoriesWithTerm(@NonNull String searchTerm, @Nullable Map<String, Object> categoryFields, @Nullable final CategorySearchListener searchListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = buildSearchRequest(searchTerm, categoryFields, SearchTypeEnum.CATEGORY);

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSearch, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<CategoryInfo> searchCategories = new ArrayList<>();
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    List<HashMap<String, Object>> categories = CollectionsUtils.optHashMapListFromMap(response.getDataMap(), "categories", null);
                    if (categories != null) {
                        for (HashMap<String, Object> categoryData : categories) {
                            CategoryInfo category = new CategoryInfo(CollectionsUtils.optHashMapFromMap(categoryData, "category", null));
                            searchCategories.add(category);
                        }
                    }
                }
                if (searchListener != null) {
                    searchListener.onSearchFinished(searchCategories, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Launch an entitlements request with the given {@code searchTerm} to find a title in the server.
     * The {@code titleFields} parameter indicates which fields of the {@link com.ralvavan.dp.connection.model.TitleInfo}
     * you want to recover.
     *
     * @param searchTerm the query string
     * @param titleFields the query fields
     * @param searchListener the listener responsible to process the result
     */
    public void searchTitlesWithTerm(@NonNull String searchTerm, @Nullable Map<String, Object> titleFields, @Nullable final TitleSearchListener searchListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = buildSearchRequest(searchTerm, titleFields, SearchTypeEnum.TITLE);

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSearch, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<TitleInfo> searchtitles = new ArrayList<>();
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    List<HashMap<String, Object>> titles = CollectionsUtils.optHashMapListFromMap(response.getDataMap(), "titles", null);
                    if (titles != null) {
                        for (HashMap<String, Object> titleData : titles) {
                            // An entry without a "title" map still produces a TitleInfo, built
                            // from null.
                            TitleInfo title = new TitleInfo(CollectionsUtils.optHashMapFromMap(titleData, "title", null), _context.getPackageName());
                            searchtitles.add(title);
                        }
                    }
                }
                if (searchListener != null) {
                    searchListener.onSearchFinished(searchtitles, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Launch an entitlements request with the given {@code searchTerm} to find a issues in the server.
     * The {@code issueFields} parameter indicates which fields of the {@link com.ralvavan.dp.connection.model.IssueInfo}
     * you want to recover.
     *
     * @param searchTerm the query string
     * @param issueFields the query fields
     * @param searchListener the listener responsible to process the result
     */
    public void searchIssuesWithTerm(@NonNull String searchTerm, @Nullable Map<String, Object> issueFields, @Nullable final IssueSearchListener searchListener) {
        checkIntegrety();

        HashMap<String, Object> postDataDict = buildSearchRequest(searchTerm, issueFields, SearchTypeEnum.ISSUE);

        final AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSearch, postDataDict, postDataDict, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse response) {
                List<IssueInfo> searchIssues = new ArrayList<>();
                if (response.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    List<HashMap<String, Object>> issues = CollectionsUtils.optHashMapListFromMap(response.getDataMap(), "issues", null);
                    if (issues != null) {
                        for (HashMap<String, Object> issueData : issues) {
                            // Entries without an "issue" key are skipped here, so the list can be
                            // shorter than the server's list.
                            if(issueData.containsKey("issue")) {
                                IssueInfo issue = new IssueInfo(CollectionsUtils.optHashMapFromMap(issueData, "issue", new HashMap<String, Object>()), _context.getPackageName());
                                searchIssues.add(issue);
                            }
                        }
                    }
                }
                if (searchListener != null) {
                    searchListener.onSearchFinished(searchIssues, response.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Generate the search request objects from entity fields
     * @param searchTerm search terms
     * @param entityFields entity fields
     * @param entitiesToFind entities to find
     * @return search request object
     */
    private HashMap<String, Object> buildSearchRequest(@NonNull String searchTerm, @Nullable Map<String, Object> entityFields, @NonNull SearchTypeEnum entitiesToFind){
        HashMap<String, Object> postDataDict = new HashMap<String, Object>();

        // Splits the term on spaces and rejoins the non-empty pieces with ";", e.g. "red  blue
        // car" becomes "red;blue;car". A term of only spaces yields no "tokens" entry at all.
        StringTokenizer brutTokens = new StringTokenizer(searchTerm, " ");
        String tokens = "";
        while (brutTokens.hasMoreElements()) {
            String resultString = brutTokens.nextElement().toString();
            if (!TextUtils.isEmpty(resultString)) {
                if (TextUtils.isEmpty(tokens)) {
                    tokens = resultString;
                }
                else {
                    tokens += ";" + resultString;
                }
            }
        }
        if (!TextUtils.isEmpty(tokens)) {
            postDataDict.put("tokens", tokens);
        }

        // The field map is sent under a key chosen by entity type; for any type other than issue,
        // title or category the key stays the empty string.
        if (entityFields != null) {
            String key = "";
            if (entitiesToFind.equals(SearchTypeEnum.ISSUE)) {
                key = SearchFieldTypeEnum.ISSUE_FIELD.getValue();
            }
            else if (entitiesToFind.equals(SearchTypeEnum.TITLE)) {
                key = SearchFieldTypeEnum.TITLE_FIELD.getValue();
            }
            else if (entitiesToFind.equals(SearchTypeEnum.CATEGORY)) {
                key = SearchFieldTypeEnum.CATEGORY_FIELD.getValue();
            }
            postDataDict.put(key, entityFields);
        }

        // The request always names exactly one entity type, so each search call returns only
        // issues, only titles or only categories.
        List<String> entities = new ArrayList<>();
        entities.add(entitiesToFind.getValue());
        postDataDict.put("entities", entities);

        return postDataDict;
    }



    /**
     * Return the url of the image of an issue.
     * @param imageType the type of image (thumbnail, summary or preview)
     * @param issueId the issue id
     * @return the url of the image of this type on the server
     */
    @Deprecated
    public String getImageUrlForIssue(ConnectionGlobals.IssueImageType imageType, String issueId){
        // Passes an empty Point, so no size parameters are added to the URL.
        return getImageUrlForIssue(imageType, issueId, new Point());
    }

    /**
     * Builds a PNG image URL of the form base/issueId/type?format=png, with optional size
     * parameters; unknown image types fall back to "thumbnail".
     */
    @Deprecated
    public String getImageUrlForIssue(ConnectionGlobals.IssueImageType imageType, String issueId, Point size){

        String type = "";
        String imgSize = "";

        switch (imageType) {
            case AFDPConnectionIssueImageThumb:
                type = "thumbnail";
                break;
            case AFDPConnectionIssueImagePreview:
                type = "preview";
                break;
            case AFDPConnectionIssueImageSummary:
                type = "summary";
                break;
            case AFDPConnectionIssueImageMiniThumb:
                type = "thumbnail/low";
                break;
            default:
                type = "thumbnail";
                break;
        }
        // Size parameters are appended only when both dimensions are positive; the default Point
        // (0,0) from the two-argument overload yields the bare URL, e.g. Point(200,300) adds
        // "&width=200&height=300&upscale=true".
        if (size.x > 0 && size.y > 0){
            imgSize = "&width="+size.x + "&height="+size.y + "&upscale=true";
        }

        // Normalizes the base URL to end with a slash and stores it back, so later calls skip this
        // step; a null base stays null and the returned URL then begins with the text "null".
        if (_avePublishingMediaUrl != null && !_avePublishingMediaUrl.endsWith("/")) _avePublishingMediaUrl = _avePublishingMediaUrl + "/";
        return _avePublishingMediaUrl + issueId + "/" + type + "?format=png" + imgSize;
    }




    public enum KyashuOperation {

        FILL,
        FIT;

        /**
         * Matching ignores case. Any value other than fill or fit throws IllegalArgumentException.
         */
        public static KyashuOperation parse(@NonNull String input) {
            KyashuOperation operation;

            // toLowerCase uses the default locale, which can change letter mapping in some
            // locales.
            if ("fill".equals(input.toLowerCase())) {
                operation = FILL;
            } else if ("fit".equals(input.toLowerCase())) {
                operation = FIT;
            } else {
                throw new IllegalArgumentException("Can't parse KyashuOperation");
            }

            return operation;
        }
    }

    public enum KyashuImageFormat {

        PNG,
        JPG
    }


    /**
     * Returns the Kyashu HTTP url of an image.
     *
     * @param assetID ID of the asset (title or issue)
     *
     * @return HTTP url
     */
    public String getImageUrl(String assetID) {
        // An empty Point means no size parameters are added.
        return getImageUrl(assetID, new Point());
    }

    /**
     * Returns the Kyashu HTTP url of an image in PNG format.
     *
     * @param assetID ID of the asset (title or issue)
     * @param size size of the asset
     *
     * @return HTTP url
     */
    public String getImageUrl(String assetID, Point size) {

        StringBuilder stringBuilder = new StringBuilder(256);

        // This overload always asks for PNG and never sends an operation.
        addCommonStringsToImageUrl(stringBuilder, size, KyashuImageFormat.PNG);

        stringBuilder.append("&id=");
        stringBuilder.append(assetID);

        return stringBuilder.toString();
    }

    /**
     * Returns the Kyashu HTTP url of an image.
     *
     * @param assetID ID of the asset (title or issue)
     * @param size size of the asset
     * @param operation scaling mode : FILL or FIT
     * @param format image format : PNG or JPG
     *
     * @return HTTP url
     */
    public String getImageUrl(String assetID, Point size, @Nullable KyashuOperation operation, @Nullable KyashuImageFormat format) {
        StringBuilder stringBuilder = new StringBuilder(256);

        addCommonStringsToImageUrl(stringBuilder, size, format, operation);

        stringBuilder.append("&id=");
        stringBuilder.append(assetID);

        return stringBuilder.toString();
    }

    /**
     * Returns the Kyashu HTTP url of one or several images.
     *
     * @param assetIDs array of assets ID
     * @param size size of the asset
     * @param operation scaling mode : FILL or FIT
     * @param format image format : PNG or JPG
     * @return HTTP url
     */
    public String getImageUrl(List<String> assetIDs, Point size, @Nullable KyashuOperation operation, @Nullable KyashuImageFormat format) {
        String imageUrl;

        // With null or empty input, this falls back to the single-id url with a null id, which
        // yields "&id=null".
        if (assetIDs != null && (!assetIDs.isEmpty())) {
            // A single id uses the "&id=" form. Two or more ids are joined with ';' under "&ids=".
            if (assetIDs.size() == 1) {
                imageUrl = getImageUrl(assetIDs.get(0), size, operation, format);

            } else {
                StringBuilder stringBuilder = new StringBuilder(256);

                addCommonStringsToImageUrl(stringBuilder, size, format, operation);

                stringBuilder.append("&ids=");

                for (String assetID : assetIDs) {
                    // Each id is followed by a ';', and the last one is stripped just below.
                    // Example: [a, b] gives "&ids=a;b".
                    stringBuilder.append(assetID + ";");
                }

                // Remove the trailing ';'
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);

                imageUrl = stringBuilder.toString();
            }
        } else {
            imageUrl = getImageUrl((String) null, size, operation, format);
        }

        return imageUrl;
    }

    /**
     * Appends the size parameters to the given image url.
     *
     * @param size size of the asset
     * @param imageUrl base image url
     *
     * @return HTTP url
     */
    public String getImageUrlWithSizeParam(Point size, String imageUrl) {
        StringBuilder stringBuilder = new StringBuilder(imageUrl);

        // No operation is passed, so missing sides are sent as 0, never -1.
        addSizeParamsToImageUrl(size, stringBuilder, null);

        return stringBuilder.toString();

    }

    private void addCommonStringsToImageUrl(StringBuilder stringBuilder, Point size) {
        addCommonStringsToImageUrl(stringBuilder, size, null);
    }

    private void addCommonStringsToImageUrl(StringBuilder stringBuilder, Point size, @Nullable KyashuImageFormat format) {
        addCommonStringsToImageUrl(stringBuilder, size, format, null);
    }

    private void addCommonStringsToImageUrl(StringBuilder stringBuilder, Point size, @Nullable KyashuImageFormat format, @Nullable KyashuOperation operation) {
        // The Kyashu base url goes first and every parameter is added with '&', so that base url
        // is expected to already carry a query string.
        stringBuilder.append(_avePublishingKyashuUrl);
        stringBuilder.append("&error=404&keepaspect=1&uselength=0&ratio_filter=0");

        // The operation name is sent in lower case, for example "fill".
        if (operation != null) {
            // add option for cropfill images
            stringBuilder.append("&upscale=1&stickyRatio=desc&operation=");
            stringBuilder.append(operation.toString().toLowerCase());
        }

        if (format != null) {
            stringBuilder.append("&format=");
            stringBuilder.append(format.toString().toLowerCase());
        }

        addSizeParamsToImageUrl(size, stringBuilder, operation);

    }

    private void addSizeParamsToImageUrl(Point size, StringBuilder stringBuilder, @Nullable KyashuOperation operation) {
        // Width and height are written only when at least one side is positive; a zero-size Point
        // (as built by the single-argument overloads) adds no size parameters at all. A missing
        // side is sent as -1 when an operation is set, otherwise as 0. Example: Point(300, 0) with
        // FILL gives "&width=300&height=-1", and without an operation gives "&width=300&height=0".
        if (size.x > 0 || size.y > 0) {
            if (size.x > 0) {
                stringBuilder.append("&width=");
                stringBuilder.append(size.x);
            } else {
                if (operation != null) {
                    stringBuilder.append("&width=-1");
                } else {
                    stringBuilder.append("&width=0");
                }
            }

            if (size.y > 0) {
                stringBuilder.append("&height=");
                stringBuilder.append(size.y);
            } else {
                if (operation != null) {
                    stringBuilder.append("&height=-1");
                } else {
                    stringBuilder.append("&height=0");
                }
            }
        }
    }

    /**
     * Returns the HTTP url of a title image.
     *
     * @param titleID ID of the title.
     *
     * @return HTTP url
     */
    public String getImageUrlForTitle(String titleID) {
        return getImageUrlForTitle(titleID, new Point());
    }

    /**
     * Returns the HTTP url of a title image.
     *
     * @param titleID ID of the title.
     * @param size size of the title image
     *
     * @return HTTP url
     */
    public String getImageUrlForTitle(String titleID, Point size) {
        return getImageUrlForTitle(titleID, size, null);
    }

    /**
     * Returns the HTTP url of a title image.
     *
     * @param titleID ID of the title.
     * @param size size of the title image
     * @param operation scaling mode : FILL or FIT
     *
     * @return HTTP url
     */
    public String getImageUrlForTitle(String titleID, Point size, @Nullable KyashuOperation operation) {

        // Each missing side is filled from the other, so a square is requested. Example: Point(0,
        // 200) gives "width=200&height=200". With a zero-size Point both sides are 0, and unlike
        // the Kyashu urls the size parameters are still written.
        String imgSize = "width=" + (size.x > 0 ? size.x : size.y);
        imgSize += "&height=" + (size.y > 0 ? size.y : size.x);

        if (operation != null) {

            // add option for cropfill images
            imgSize += "&upscale=1&stickyRatio=desc&operation=" + operation.toString().toLowerCase();

        }

        // return string
        if (!_avePublishingMediaUrl.endsWith("/")) {
            _avePublishingMediaUrl = _avePublishingMediaUrl + "/";
        }

        String returnString = _avePublishingMediaUrl + "title/" + titleID + "?" + imgSize;

        return returnString;
    }

    private String getDefaultMediaUrl() {

        String returnString = null;
        ConnectionGlobals.AFDPPortalType configuredPortal = _sharedDataHelper.getPortal();
        // When no portal is configured, the AVE portal is used.
        if (null == configuredPortal) {
            // if no portal has been configured, we assume it's AFDPPortalTypeAVE
            configuredPortal = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
        }

        // The Quark portal always uses its own media host. For other portals, only the exact
        // preprod core URL maps to the preprod media host.
        if (configuredPortal == ConnectionGlobals.AFDPPortalType.AFDPPortalTypeQuark) {
            returnString = "http://media-b.example/";
        } else {
            // the preprod core URL gets the preprod media URL, any other core URL the default one
            if (_avePublishingCoreUrl.equals("http://preprod.kiosk.example/applicationController.php")) {
                returnString = "http://preprod.media.example/";
            } else {
                returnString = "http://media.example/";
            }
        }

        return returnString;
    }

    /**
     * Subscriptions of current user to a title
     *
     * @param titleID ID of the title
     * @param userSubscriptionsListener Callback
     */
    public void getUserSubscriptionsForTitle(String titleID, UserSubscriptionsListener userSubscriptionsListener) {
        // check if it's all validated
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("titleId", titleID);

        // The post data map also serves as the tag info map, so the callback sees the "titleId"
        // that was sent.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestSubscriptions, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> hashMapData, ConnectionResponse connectionResponse) {

                List<ProductInfo> allSubscriptions = new ArrayList<>();
                if (connectionResponse.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    // Unlike the other callbacks, this one casts "products" directly with no
                    // default, so a successful response is expected to hold that list.
                    ArrayList<HashMap<String, Object>> products = (ArrayList) connectionResponse.getDataMap().get("products");

                    for (HashMap<String, Object> productData : products) {
                        ProductInfo product = new ProductInfo((HashMap) productData.get("product"));
                        allSubscriptions.add(product);
                    }
                }

                if (userSubscriptionsListener != null) {
                    // The title id is read back from the tag map, which is the same map as the
                    // post data, with "" as the fallback.
                    userSubscriptionsListener.onUserSubscriptionsFinished(CollectionsUtils.optStringFromMap(hashMapData, "titleId", ""), allSubscriptions, connectionResponse.getConnectionError());
                }
            }

        });

        executeSessionTask(requestTask);
    }

    /**
     * Subscriptions of current user
     *
     * @param onApplicationUserSubscriptionsFinishedListener Callback
     */
    public void getApplicationUserSubscriptions(OnApplicationUserSubscriptionsFinishedListener onApplicationUserSubscriptionsFinishedListener) {
        // check if it's all validated
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestApplicationUserSubscriptions, postDataMap, null, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> hashMapData, ConnectionResponse connectionResponse) {

                List<ProductInfo> allSubscriptions = new ArrayList<>();
                if (connectionResponse.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = connectionResponse.getDataMap();
                    List<HashMap<String, Object>> products = CollectionsUtils.optHashMapListFromMap(dataMap, "products", new ArrayList<HashMap<String, Object>>());

                    for (HashMap<String, Object> productData : products) {
                        ProductInfo product = new ProductInfo(CollectionsUtils.optHashMapFromMap(productData, "product", new HashMap<String, Object>()));
                        allSubscriptions.add(product);
                    }
                }

                if (onApplicationUserSubscriptionsFinishedListener != null) {
                    onApplicationUserSubscriptionsFinishedListener.onApplicationUserSubscriptionsFinished(allSubscriptions, connectionResponse.getConnectionError());
                }
            }

        });

        executeSessionTask(requestTask);
    }

    /**
     * Get the product information for a list of products sku.
     * It can include subscriptions and/or single product.
     *
     * @param productsSku List of forSaleProduct sku
     * @param types List of ProductType you want to retrieve
     * @param productsListener Callback
     */
    public void getProductsFromSku(@NonNull List<String> productsSku, List<ProductType> types, ProductsInfoListener productsListener) {
        // -1 for both limit and offset, and neither value is put into the request.
        getProductsFromSku(productsSku, types, -1, -1, productsListener);
    }

    private void getProductsFromSku(@NonNull List<String> productsSku, List<ProductType> types, int limit, int offset, ProductsInfoListener productsListener) {
        // check if it's all validated
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        List<String> productTypes = new ArrayList<String>();

        // The SKU and type filters are added only when non-empty, so an empty or null list sends
        // no filter at all.
        if (productsSku != null && !productsSku.isEmpty()) {
            postDataMap.put(WSProductKey.PRODUCT_SKUS.getValue(), productsSku);
        }

        if (types != null && !types.isEmpty()) {
            for (ProductType type : types) {
                // Null types are skipped. If every entry is null, an empty type list is still
                // posted.
                if (type != null) {
                    productTypes.add(type.getValue());
                }
            }

            postDataMap.put(WSProductKey.PRODUCT_TYPES.getValue(), productTypes);
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestGetProducts, postDataMap, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> hashMapData, ConnectionResponse connectionResponse) {
                List<ProductInfo> productsInfoFromSku = new ArrayList<ProductInfo>();
                if (connectionResponse.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = connectionResponse.getDataMap();
                    List<HashMap<String, Object>> productsInfo = CollectionsUtils.optHashMapListFromMap(dataMap, Entity.PRODUCTS.getValue(), new ArrayList<HashMap<String, Object>>());

                    for (HashMap<String, Object> info : productsInfo) {
                        ProductInfo productInfo = new ProductInfo(CollectionsUtils.optHashMapFromMap(info, Entity.PRODUCT.getValue(), new HashMap<String, Object>()));
                        productsInfoFromSku.add(productInfo);
                    }

                }

                if (productsListener != null) {
                    productsListener.callback(productsInfoFromSku, false, connectionResponse.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Adds a subscription to the user account
     *
     * @param subscriptionId Subscription ID
     * @param titleId Title ID
     * @param receipt InApp Purchase product receipt
     * @param signature InApp Purchase product receipt signature
     * @param apiVersion API version of the receipt
     * @param isSandboxMode is the receipt generated in a sandbox mode?
     * @param onSubscriptionAddedListener Callback
     */
    public void addSubscriptionToCurrentAccount(String subscriptionId, String titleId, String receipt, String signature, String apiVersion, boolean isSandboxMode, OnSubscriptionAddedListener onSubscriptionAddedListener) {
        // check if it's all validated
        checkIntegrety();

        // The receipt, signature, API version and sandbox flag are combined into one receipt
        // string before it is posted.
        String receiptToSend = _sharedDataHelper.buildFinalReceipt(receipt, signature, apiVersion, isSandboxMode);

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("titleId", titleId);
        postDataDict.put("receipt", receiptToSend);
        postDataDict.put("productId", subscriptionId);

        HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        tagInfoMap.put("titleId", titleId);
        tagInfoMap.put("productId", subscriptionId);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestAddSubscription, postDataDict, tagInfoMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {

                String titleID = "";
                String productID = "";
                // The ids are read back from the tag map only on success. On error the listener
                // gets empty strings.
                if (connectionResponse.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    titleID = (String) tagInfo.get("titleId");
                    productID = (String) tagInfo.get("productId");
                }

                if (onSubscriptionAddedListener != null) {
                    onSubscriptionAddedListener.onSubscriptionAdded(titleID, productID, connectionResponse.getConnectionError(), null);
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Restores all the transactions associated with the user account
     *
     * @param receipt InApp Purchase product receipt
     * @param signature InApp Purchase product receipt signature
     * @param payload Custom information that will be sent back in the callback
     * @param apiVersion API version of the receipt
     * @param isSandboxMode is the receipt generated in a sandbox mode?
     * @param onTransactionRestoredListener Callback
     */
    public void restoreTransaction(String receipt, String signature, String payload, String apiVersion, boolean isSandboxMode, OnTransactionRestoredListener onTransactionRestoredListener) {
        // check if it's all validated
        checkIntegrety();

        String receiptToSend = _sharedDataHelper.buildFinalReceipt(receipt, signature, apiVersion, isSandboxMode);

        HashMap<String, Object> postDataDict = new HashMap<String, Object>();
        postDataDict.put("receipt", receiptToSend);

        HashMap<String, Object> tagInfoMap = new HashMap<String, Object>();
        tagInfoMap.put("payload", payload);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRestoreAccount, postDataDict, tagInfoMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {
                // The payload is not sent to the server. It goes through the tag map only so that
                // it can be handed back to the listener unchanged.
                String carriedPayload = (String) tagInfo.get("payload");

                if (onTransactionRestoredListener != null) {
                    onTransactionRestoredListener.onTransactionRestored(connectionResponse.getConnectionError(), carriedPayload);
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Use a voucher code on the user account
     *
     * @param voucherCode Voucher code to activate
     * @param onUserVoucherListener Callback
     */
    public void useVouncherCode(String voucherCode, VoucherListener onUserVoucherListener) {
        // The cast picks the String overload, so no consumption data is sent.
        useVouncherCode(voucherCode, (String) null, onUserVoucherListener);
    }

    /**
     * Use a voucher code on the user account
     *
     * @param voucherCode Voucher code to activate
     * @param issueIds IssueIds list to activate
     * @param onUserVoucherListener Callback
     */
    public void useVouncherCode(String voucherCode, String[] issueIds, VoucherListener onUserVoucherListener) {
        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        // Issue ids are wrapped under "issueIds" and then sent as Base64-encoded JSON in the
        // voucher's "data" field.
        postDataMap.put("issueIds", issueIds);

        String consumptionData = encodeMapToBase64Json(postDataMap);

        useVouncherCode(voucherCode, consumptionData, onUserVoucherListener);
    }

    /**
     * Use a voucher code on the user account
     *
     * @param voucherCode Voucher code to activate
     * @param consumptionData Voucher consumption data encoded in Base64 (can be
     * null for none consumption data voucher)
     * @param onUserVoucherListener Callback
     */
    public void useVouncherCode(String voucherCode, String consumptionData, VoucherListener onUserVoucherListener) {
        // check if it's all validated
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("code", voucherCode);
        // The "data" field is left out entirely when there is no consumption data.
        if (consumptionData != null) {
            postDataMap.put("data", consumptionData);
        }

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestUseVouncher, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> hashMapData, ConnectionResponse connectionResponse) {

                if (onUserVoucherListener != null) {
                    onUserVoucherListener.onVoucherFinished(voucherCode, connectionResponse.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Get store model with a given key and default locale
     *
     * @param storeModelKey Store model ID
     * @param storeModelListener Callback
     */
    public void getStoreModelWithKeyAndLocale(@NonNull String storeModelKey, @Nullable StoreModelInfoListener storeModelListener) {
        getStoreModelWithKeyAndLocale(storeModelKey, null, storeModelListener);
    }

    /**
     * Get store model with a given key and locale
     *
     * @param storeModelKey Store model ID
     * @param storeModelLocale Store model locale, the default locale when null
     * @param storeModelListener Callback
     */
    public void getStoreModelWithKeyAndLocale(@NonNull String storeModelKey, Locale storeModelLocale, @Nullable StoreModelInfoListener storeModelListener) {
        // check if it's all validated
        checkIntegrety();

        // A null locale means the device default locale.
        Locale locale = storeModelLocale != null ? storeModelLocale : Locale.getDefault();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        // An empty key is sent as null instead of as an empty string.
        postDataMap.put("key", TextUtils.isEmpty(storeModelKey) ? null : storeModelKey);
        // The country code is sent as the locale when it has one, otherwise the language code.
        // Example: fr_CA sends "CA", plain "fr" sends "fr".
        postDataMap.put("locale", (!TextUtils.isEmpty(locale.getCountry()) ? locale.getCountry() : locale.getLanguage()));

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestStoreModel, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> hashMapData, ConnectionResponse connectionResponse) {

                StoreModelInfo storeModelInfo = null;
                if (connectionResponse.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = connectionResponse.getDataMap();
                    // A successful response with no data map is reported as a BadParameterError
                    // about the store model ID. When there is no listener the code goes on and
                    // builds a StoreModelInfo from the null map.
                    if (dataMap == null && storeModelListener != null) {
                        storeModelListener.onStoreModelInfoRetrieved(null, null, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameterError, "Wrong store model ID"));
                        return;
                    }

                    storeModelInfo = new StoreModelInfo(dataMap);
                    // A missing "elements" list gives null here, and
                    // getStoreElementInfoListFromMap turns null into an empty list.
                    List<HashMap<String, Object>> hashMapList = CollectionsUtils.optHashMapListFromMap(dataMap, "elements", null);
                    storeModelInfo.setStoreElementInfoList(getStoreElementInfoListFromMap(hashMapList));
                }

                if (storeModelListener != null) {
                    storeModelListener.onStoreModelInfoRetrieved(storeModelInfo, null, connectionResponse.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Get locale information for a specific store model
     *
     * @param storeModelKey Store model ID
     * @param storeModelListener Callback
     */
    public void getLocalizedStoreModelWithKey(@NonNull final String storeModelKey, @Nullable StoreModelInfoListener storeModelListener) {

        // check if it's all validated
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();
        postDataMap.put("key", (!TextUtils.isEmpty(storeModelKey) ? storeModelKey : null));

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestStoreModelLocalisation, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> hashMapData, ConnectionResponse connectionResponse) {

                List<StoreModelInfo> storeModelInfoList = new ArrayList<>();
                if (connectionResponse.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError) {
                    HashMap<String, Object> dataMap = connectionResponse.getDataMap();
                    // The locales are read from the "issues" entry of the response, and each one
                    // becomes its own StoreModelInfo for this key.
                    List<String> storeModelLocales = CollectionsUtils.optStringListFromMap(dataMap, "issues", new ArrayList<String>());

                    for (String currentLocale : storeModelLocales) {
                        StoreModelInfo storeModelInfo = new StoreModelInfo(storeModelKey, currentLocale);
                        storeModelInfoList.add(storeModelInfo);

                    }
                }

                if (storeModelListener != null) {
                    storeModelListener.onStoreModelInfoListRetrieved(storeModelInfoList, null, connectionResponse.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    /**
     * Update the rights of the current user
     *
     * @param updateUserRightsListener Callback
     */
    public void updateUserRights(@Nullable final UpdateUserRightsListener updateUserRightsListener) {

        // check if it's all validated
        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<String, Object>();

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestRightsUpdate, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> tagInfo, ConnectionResponse connectionResponse) {

                if (updateUserRightsListener != null) {
                    // The listener gets only a success flag; the error details are not passed on.
                    updateUserRightsListener.onUserRightsUpdated(connectionResponse.getConnectionError().getType() == ConnectionError.ConnectionErrorType.NoError);
                }
            }
        });

        executeSessionTask(requestTask);
    }

    private List<StoreElementInfo> getStoreElementInfoListFromMap(List<HashMap<String, Object>> hashMapList) {
        List<StoreElementInfo> storeElementInfoList = new ArrayList<StoreElementInfo>();
        int index = 0;
        if (hashMapList != null) {
            for (HashMap<String, Object> storeElementInfoMap : hashMapList) {
                String data = CollectionsUtils.optStringFromMap(storeElementInfoMap, "data", "");
                HashMap<String, Object> hashMapData = decodeBase64ToMap(data);

                // The decoded "data" fields are merged into the element's own map. On a duplicate
                // key the decoded value overrides the original one.
                storeElementInfoMap.putAll(hashMapData);
                StoreElementInfo info = createStoreElementInfo(storeElementInfoMap);
                if (info != null) {
                    // The order counts only the elements that were kept, so entries for which
                    // createStoreElementInfo returns null leave no gaps in the order values.
                    info.setOrder(index);
                    storeElementInfoList.add(info);
                    index++;
                }

            }
        }

        return storeElementInfoList;
    }

    private List<StoreElementInfo> getSubStoreElementInfoListFromMap(StoreElementInfo seInfo, List<HashMap<String, Object>> hashMapList) {
        List<StoreElementInfo> subStoreElementInfoList = new ArrayList<StoreElementInfo>();
        int index = 0;
        if (hashMapList != null) {
            for (HashMap<String, Object> subStoreElementInfoMap : hashMapList) {
                String data = CollectionsUtils.optStringFromMap(subStoreElementInfoMap, "data", "");
                // "data" is taken out before the merge, so the raw JSON string does not stay next
                // to the decoded fields that are passed to createStoreElementInfo.
                subStoreElementInfoMap.remove("data");

                HashMap<String, Object> hashMapData = _sharedDataHelper.dictionaryWithJSONString(data);
                subStoreElementInfoMap.putAll(hashMapData);
                // A null result from createStoreElementInfo drops the entry, and the entry does
                // not use up an index.
                StoreElementInfo info = createStoreElementInfo(subStoreElementInfoMap);
                if (info != null) {
                    // Child ids come from the parent id plus the child's index among the kept
                    // entries. Example: parent "abc" gives children "abc--0", "abc--1" and so on.
                    info.setId(seInfo.getId() + "--" + index);

                    // A child with no positive height takes its height from the parent.
                    if (info.getHeight() <= 0) {
                        info.setHeight(seInfo.getHeight());
                    }

                    info.setOrder(index);
                    subStoreElementInfoList.add(info);
                    index++;
                }

            }
        }

        return subStoreElementInfoList;
    }



    private StoreElementInfo createStoreElementInfo(HashMap<String, Object> storeElementInfoMap) {
        StoreElementInfo seInfo = null;

        String type = CollectionsUtils.optStringFromMap(storeElementInfoMap, "type", "");
        String render = CollectionsUtils.optStringFromMap(storeElementInfoMap, "render", "");

        if ("VIEW".equalsIgnoreCase(type)) {
            seInfo = new StoreElementNativeInfo(_context, storeElementInfoMap);

        } else if ("FEATURED_ITEM".equalsIgnoreCase(type)) {
            seInfo = new StoreElementPagerInfo(_context, storeElementInfoMap);

        } else if ("SUBSCRIPTION".equalsIgnoreCase(type)) {
            seInfo = new StoreElementSubscriptionInfo(_context, storeElementInfoMap);
            List<HashMap<String, Object>> elements = CollectionsUtils.optHashMapListFromMap(
                    storeElementInfoMap, "elements", null);
            ((StoreElementContainerInfo) seInfo).setElementInfos(getSubStoreElementInfoListFromMap(seInfo, elements));

        } else if ("Banner".equals(render)) {
            if ("VIDEO".equals(type))
                seInfo = new StoreElementVideoInfo(_context, storeElementInfoMap);
            else if ("HTML_WEB".equals(type))
                seInfo = new StoreElementMediaInfo(_context, storeElementInfoMap);
            else
                seInfo = new StoreElementBannerInfo(_context, storeElementInfoMap);

        } else if ("List".equals(render)) {
            seInfo = new StoreElementListInfo(_context, storeElementInfoMap);

        } else if ("Grid".equals(render)) {
            seInfo = new StoreElementGridInfo(_context, storeElementInfoMap);

        } else if ("Card".equals(render)) {
            seInfo = new StoreElementCardInfo(_context, storeElementInfoMap);
        }

        return seInfo;
    }

    // Featured Items

    @Deprecated
    public void getFeaturedItemsWithKey(String key, String locale, final OnConnectionHelperFeaturedItemsListener onConnectionHelperFeaturedItemsListener) {

        if (TextUtils.isEmpty(key))
            if (DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.PHONE) key = "phone";
            else key = "tablet";

        if (TextUtils.isEmpty(locale))
            locale = Locale.getDefault().getLanguage();

        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<>();
        postDataMap.put("key", key);
        postDataMap.put("forcedLocale", locale);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems,
                postDataMap, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse connectionResponse) {

                List<FeaturedItem> featuredItemsList = new ArrayList<>();

                if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {

                    List<HashMap<String, Object>> entries = (List<HashMap<String, Object>>) connectionResponse.getDataMap().get("entries");

                    if (entries != null && entries.size() > 0) {
                        for (HashMap<String, Object> entry : entries) {
                            FeaturedItem featured = new FeaturedItem(_context, entry);
                            if (featured != null)
                                featuredItemsList.add(featured);
                        }
                    }
                }

                if (onConnectionHelperFeaturedItemsListener != null)
                    onConnectionHelperFeaturedItemsListener.onGetFeaturedItems(featuredItemsList, connectionResponse.getConnectionError());
            }
        });

        executeSessionTask(requestTask);
    }

    public void getFeaturedItems(@NonNull final String key, @NonNull final String locale,
                                 @Nullable final FeaturedItemInfoListener featuredItemInfoListener) {

        checkIntegrety();

        HashMap<String, Object> postDataMap = new HashMap<>();
        postDataMap.put("key", key);
        postDataMap.put("forcedLocale", locale);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequest.AFDPConnectionRequestFeaturedItems,
                postDataMap, null, new RequestCallback() {

            @Override
            public void processResponse(HashMap<String, Object> tagInfoMap, ConnectionResponse connectionResponse) {

                List<FeaturedItemInfo> retrievedFeaturedItemInfos = new ArrayList<>();

                if (connectionResponse.getConnectionError().getType() == ConnectionErrorType.NoError) {

                    List<HashMap<String, Object>> featuredItemMapList = CollectionsUtils.optHashMapListFromMap(
                            connectionResponse.getDataMap(), "entries", new ArrayList<HashMap<String, Object>>());

                    for (HashMap<String, Object> featuredItemMap : featuredItemMapList) {
                        retrievedFeaturedItemInfos.add(new FeaturedItemInfo(_context, key, featuredItemMap));
                    }
                }

                if (featuredItemInfoListener != null) {
                    featuredItemInfoListener.onFeaturedItemsRetrieved(
                            key, locale, retrievedFeaturedItemInfos, connectionResponse.getConnectionError());
                }
            }
        });

        executeSessionTask(requestTask);
    }

    // ****************************************************************************
    // Private Methods
    // ****************************************************************************

    // Communication with server

    private ConnectionResponse sendHTTPRequest(HashMap<String, Object> postDataMap) {
        return this.sendHTTPRequest(postDataMap, null);
    }

    private ConnectionResponse sendHTTPRequest(HashMap<String, Object> postDataMap,
                                               HashMap<String, Object> rawDataMap) {
        HTTPRequest httpR = null;

        // POST request
        if (postDataMap != null && !postDataMap.isEmpty()) {
            // Prepare HTTP Request
            httpR = new HTTPRequest(_avePublishingCoreUrl, AsyncHTTPRequest.HTTPRequestMethodType.POST, postDataMap);
        }

        // GET request with URL
        else
            httpR = new HTTPRequest(_avePublishingCoreUrl);

        // Request the server
        httpR.connect();

        ConnectionResponse serverResponse = parseResponse(httpR);

        // Inform interested listener(s) of the sent request
        performRequestSent(httpR, serverResponse, rawDataMap, "DPconnection", "Unknow");

        return serverResponse;
    }

    /**
     * Message listener when a request is sent
     */
    private void performRequestSent(HTTPRequest httpR, ConnectionResponse serverResponse,
                                    Map<String, Object> rawDataMap, String connectionSender, String connectionTarget) {
    }

    public ConnectionResponse parseResponse(HTTPRequest httpR) {
        ConnectionResponse serverResponse = new ConnectionResponse();
        int responseCode = httpR.getHttpResponseCode();
        if (httpR.isSuccess()) {
            String responseValue = httpR.getResponseResult();

            HashMap<String, Object> resultDict = ConnectionHelper.parseJsonServerResponse(responseValue);

            int status = -1;
            String message = (String) resultDict.get("message");
            HashMap<String, Object> jsonDataObject = null;

            Object data = resultDict.get("data");
            if (data != null) {
                if (data instanceof HashMap) {
                    jsonDataObject = (HashMap<String, Object>) resultDict.get("data");
                } else if (data instanceof String) {
                    String dataJson = (String) data;
                    if (!TextUtils.isEmpty(dataJson)) {
                        jsonDataObject = new HashMap<>();
                        jsonDataObject.put("data", data);
                    }
                }
            }

            try {
                status = Integer.parseInt((String) resultDict.get("status"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            ConnectionError errorCritical = ConnectionErrorFactory.getInstance(_context).getError(
                    ConnectionError.ConnectionErrorType.getConnectionErrorType(status), responseCode);

            errorCritical.setAditionalMessage(message);

            HashMap<String, Object> dataMapEncrypted = null;
            HashMap<String, Object> dataMapDecrypted = null;

            try {
                if (status == ConnectionErrorType.NoError.getConnectionError() && jsonDataObject != null) {

                    dataMapEncrypted = jsonDataObject;
                    String dataDecrypted = _sharedDataHelper.stringWithDataDictionary(dataMapEncrypted);

                    dataMapDecrypted = _sharedDataHelper.dictionaryWithJSONString(dataDecrypted);

                }

                serverResponse.setEncryptedDataMap(dataMapEncrypted);
                serverResponse.setDecryptedDataMap(dataMapDecrypted);
                serverResponse.setConnectionError(errorCritical);

            } catch (Exception e) {
                e.printStackTrace();
                serverResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.DecodedResponseError, responseCode));
            }
        } else {
            if (httpR.getError() == -6) {
                serverResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.TimeOutError, responseCode));
            } else if (httpR.getError() == -3 || httpR.getError() == -2) {
                serverResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.BadParameterError, responseCode));
            } else if (httpR.getError() == -1) {
                if (httpR.getHttpResponseCode() == 503) {
                    serverResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
                            ConnectionErrorType.ServerError503, responseCode));
                } else {
                    serverResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
                            ConnectionErrorType.ServerError, responseCode));
                }
            } else {
                serverResponse.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ServerError, responseCode));
            }
        }
        return serverResponse;
    }

    // Task

    /**
     * To ensure pick the best item depends to the specified type.
     *
     * @param sourceInfoList: the list of {@link SourceInfo} to filter.
     *
     * @return the best {@link SourceInfo}.
     */
    private SourceInfo getBestSourceInfo(List<SourceInfo> sourceInfoList) {
        // Default response
        SourceInfo res = null;

        if (sourceInfoList == null || sourceInfoList.isEmpty()) {

        } else {// The list contains one or more item
            // Priority to the CONTENT and the kind equal to MULTIPART
            for (SourceInfo sourceInfo : sourceInfoList) {

                if (sourceInfo.getType() == SourceInfo.SourceType.CONTENT &&
                        sourceInfo.getKind() == SourceInfo.SourceKind.MULTI_PART &&
                        !TextUtils.isEmpty(sourceInfo.getUrl()))
                    res = sourceInfo;
            }

            if (res == null) {// if none found, priority to the type CONTENT
                for (SourceInfo sourceInfo : sourceInfoList) {

                    if (sourceInfo.getType() == SourceInfo.SourceType.CONTENT &&
                            !TextUtils.isEmpty(sourceInfo.getUrl()))
                        res = sourceInfo;
                }
            }

            if (res == null) {// if none found, priority to the kind equal to MULTIPART
                for (SourceInfo sourceInfo : sourceInfoList) {

                    if (sourceInfo.getType() == SourceInfo.SourceType.CONTENT &&
                            sourceInfo.getKind() == SourceInfo.SourceKind.MULTI_PART)
                        res = sourceInfo;
                }
            }

            if (res == null) {// if none found, priority to the Type CONTENT
                for (SourceInfo sourceInfo : sourceInfoList) {

                    if (sourceInfo.getType() == SourceInfo.SourceType.CONTENT)
                        res = sourceInfo;
                }
            }

            if (res == null)// if no result, return the first item of the list
                res = sourceInfoList.get(0);
        }

        return res;
    }

    /**
     * Allows to save your data in shared preferences
     *
     * @param key
     * @param value
     */
    public void saveToSharedPreference(String key, String value) {
        SharedPreferences sharedPrefs = _context.getSharedPreferences("DPConnectionSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

        sharedPrefsEditor.putString(key, value);
        sharedPrefsEditor.commit();
    }

    /**
     * Allows to load your data from shared preferences
     *
     * @param key
     * @param defValue
     * @return the value for this key
     */
    public String loadFromSharedPreferences(String key, String defValue) {
        SharedPreferences sharedPrefs = _context.getSharedPreferences("DPConnectionSharedPreferences", Context.MODE_PRIVATE);
        return sharedPrefs.getString(key, defValue);
    }

    private static String encodeMapToBase64Json(Map<String, Object> dataMap) {
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        Gson jsonParser = builder.create();
        String mapJSON = jsonParser.toJson(dataMap);
        return Base64.encodeToString(mapJSON.getBytes(), Base64.NO_WRAP);
    }

    private HashMap<String, Object> decodeBase64ToMap(String data) {
        HashMap<String, Object> myHashMap = new HashMap<>();

        try {
            byte[] bytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
            String decoded = new String(bytes, "UTF-8");

            myHashMap = _sharedDataHelper.dictionaryWithJSONString(decoded);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return myHashMap;
    }

    /**
     * This method must be called to warn ConnectionHelper that application has been paused
     */
    public void notifyApplicationPaused() {
    }

    /**
     * This method must be called to warn ConnectionHelper that application has been resumed
     *
     * @param resumeListener
     */
    public void notifyApplicationResumed(@NonNull final ResumeListener resumeListener) {

        if (hasSessionOpen() && isLinked())
            checkUserRemoteLogout(resumeListener);
    }

    public static boolean isServerAvailable() {
        return sIsServerAvailable;
    }

    public void postPingServerRunnable() {
        int delay = (int) (Math.random() * (HIGHER_PING_DURATION - LOWER_PING_DURATION)) + LOWER_PING_DURATION;
        if (sThreadHandler != null) {
            sThreadHandler.removeCallbacks(_pingServerRunnable);
            sThreadHandler.postDelayed(_pingServerRunnable, delay);
        }
    }

    private static void notifyServerAvailable(boolean isAvailable) {

        if (sIsServerAvailable != isAvailable) {
            sIsServerAvailable = isAvailable;

            Bundle bundle = new Bundle();
            bundle.putBoolean("serverAvailable", isAvailable);

            sendConnectivityBroadcast(bundle);
        }
    }

    private static void sendConnectivityBroadcast(Bundle extras) {
        Intent intent = new Intent("error503Intent");
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
    }

    private String getURLRequest(String url, HashMap<String, Object> args) {
        String output = url;

        if (args != null && !args.isEmpty()) {
            output += "?";

            int argPos = 0;
            Iterator keyIterator = args.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();

                if (argPos != 0)
                    output += "&";

                output += key + "=" + args.get(key);

                argPos++;
            }
        }

        return output;
    }

    protected static boolean canFindCertificate(String certificateLocation) {
        boolean result = false;
        if (!TextUtils.isEmpty(certificateLocation)) {
            File certificateFile = new File(certificateLocation);
            result = certificateFile.exists();
        } else {
            URL url = ConnectionHelper.class.getClassLoader().getResource(CERTIFICATE_DEFAULT_LOCATION);
            result = url != null;
        }
        return result;
    }

    private static InputStream getCertificateInputStream(Context c, String certificateLocation) {
        InputStream myInput = null;
        if (certificateLocation != null) {
            File certificateFile = new File(certificateLocation);
            if (certificateFile.exists()) {
                try {
                    myInput = new FileInputStream(certificateFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            myInput = ResourceUtils.getInputStream(c, ConnectionHelper.class, CERTIFICATE_DEFAULT_LOCATION);
        }
        return myInput;
    }

    private static byte[] chiffrement_sym(int mode, byte[] entree, SecretKey cle_aes) {
        Cipher c;
        byte[] tab_octets = null;
        try {
            // On cre l'objet Chiffrement
            c = Cipher.getInstance("AES/ECB/NoPadding");
            // On initialise le Chiffrement (chiffrement ou dchiffrement)
            c.init(mode, cle_aes);
            // On chiffre les donnes contenues dans le tableau d'octets
            // entree
            tab_octets = c.doFinal(entree);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return tab_octets;
    }

    /**
     * Convert json string response to a map
     *
     * @param jsonString
     * @return a map holding the status, message and data of the response
     */
    protected static HashMap<String, Object> parseJsonServerResponse(String jsonString) {
        HashMap<String, Object> output = new HashMap<String, Object>();

        int status = -1;
        String message = null;
        Object data = null;

        try {
            HashMap<String, Object> map = JSONUtils.dictionaryWithJSONString(jsonString);
            HashMap<String, Object> result = (HashMap<String, Object>) map.get("result");
            data = map.get("data");
            if (result != null) {
                status = Integer.valueOf((String) result.get("status"));
                message = (String) result.get("message");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        output.put("status", String.valueOf(status));
        output.put("message", message);
        output.put("data", data);
        return output;
    }

    private static ArrayList<String> arrayFromJsonArray(JsonArray jsonArray) {
        ArrayList<String> result = new ArrayList<String>();

        if (jsonArray != null) {
            int len = jsonArray.size();
            for (int i = 0; i < len; i++)
                result.add(jsonArray.get(i).toString());
        }

        return result;
    }


    protected static HashMap<String, Object> createMapFromJsonObject(JsonObject jsonObject) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        // Loop in objects fields
        Set<Map.Entry<String, JsonElement>> entries = jsonObject.entrySet();

        for (Iterator<Map.Entry<String, JsonElement>> iterator = entries.iterator(); iterator.hasNext(); ) {
            Map.Entry<String, JsonElement> entry = iterator.next();
            String key = entry.getKey();
            JsonElement obj = entry.getValue();
            map.put(key, JSONUtils.getValueFromJsonElement(obj));
        }

        return map;
    }

    protected static HashMap<String, Object> createMapFromJsonArray(JsonArray jsonArray) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("issues", JSONUtils.getValueFromJsonElement(jsonArray));

        return map;
    }

    protected static HashMap<String, Object> createMapFromNotJsonObject(String string) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("data", string);

        return map;
    }

    public static String getDeviceDensity(Context c) {

        // use cached value if any
        if (TextUtils.isEmpty(_deviceDensity)) {

            _deviceDensity = "hdpi";
            int density = DeviceUtils.getDensity(c);
            if (density < 141) {
                _deviceDensity = "ldpi";
            } else if (density >= 141 && density < 181) {
                _deviceDensity = "mdpi";
            } else if (density >= 181 && density < 271) {
                _deviceDensity = "hdpi";
            } else if (density >= 271) {
                _deviceDensity = "xhdpi";
            }
        }

        return _deviceDensity;
    }

    public static String getDeviceSizeType(Context c) {
        // use cached value if any
        if (TextUtils.isEmpty(_deviceSizeType)) {

            _deviceSizeType = "normal";
            Point screenSize = DeviceUtils.getDisplaySize(c);
            double screenDensity = DeviceUtils.getDensity(c);

            // Calculate view dimension in inches, from data in pixel.
            double screenDiagonalSize = Math.sqrt(screenSize.x * screenSize.x + screenSize.y * screenSize.y) / screenDensity;

            if (screenDiagonalSize < 3) { // small
                _deviceSizeType = "small";
            } else if (screenDiagonalSize >= 3 && screenDiagonalSize < 5) { // normal
                _deviceSizeType = "normal";
            } else if (screenDiagonalSize >= 5 && screenDiagonalSize < 7) { // large
                _deviceSizeType = "large";
            } else if (screenDiagonalSize >= 7 && screenDiagonalSize < 11) { // xlarge
                _deviceSizeType = "xlarge";
            } else if (screenDiagonalSize >= 11) { // 2xlarge
                _deviceSizeType = "2xlarge";
            }
        }

        return _deviceSizeType;
    }



    /**
     * When application resume, call this to detect if account was remotely disconnected.
     * @param listener said if session is still intact
     */
    public void checkUserRemoteLogout(@NonNull final ResumeListener listener) {

        BaseAsyncTask<Void, Void, ConnectionResponse> requestDPTask = new BaseAsyncTask<Void, Void, ConnectionResponse>() {
            @Override
            protected ConnectionResponse doInBackground(Void... params) {

                ConnectionResponse responseResult = new ConnectionResponse();
                responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ActionFailedError));

                if (_sharedDataHelper.isready()) {

                    // This probe uses the setup-data request only to learn whether the session
                    // token is still accepted. Its payload holds just the UDID and token.
                    HashMap<String, Object>postDataRequestSession = new HashMap<String, Object>(); //Data request session just to known of the token is still valid
                    RequestType requestType = mapRequest.get(AFDPConnectionRequest.AFDPConnectionRequestSetupData);
                    String pattern = "";
                    String service = "";
                    // If setup data is not mapped, the probe is still sent, with no token, pattern
                    // or service.
                    if(requestType != null){
                        fillUDID(postDataRequestSession);
                        postDataRequestSession.put("token", getSessionId());
                        if (!TextUtils.isEmpty(requestType.pattern)) {
                            pattern = requestType.pattern;
                        }
                        if (!TextUtils.isEmpty(requestType.service)) {
                            service = requestType.service;
                        }
                    }

                    String encryptedData = _sharedDataHelper.encodeStringWithInfo(postDataRequestSession);

                    String appCertificate = _sharedDataHelper.getAppCertificate();
                    HashMap<String, Object>postDataWithEncryptiondMap = new HashMap<String, Object>();
                    postDataWithEncryptiondMap.put("appCertificate", appCertificate);
                    postDataWithEncryptiondMap.put("deviceId", MARKET_TYPE_ID);
                    postDataWithEncryptiondMap.put("locale", Locale.getDefault().getLanguage());
                    postDataWithEncryptiondMap.put("country", Locale.getDefault().getCountry());
                    postDataWithEncryptiondMap.put("data", encryptedData);
                    postDataWithEncryptiondMap.put("version", DPCONNECTION_VERSION);
                    if (!TextUtils.isEmpty(pattern)) {
                        postDataWithEncryptiondMap.put("pattern", pattern);
                    }
                    if (!TextUtils.isEmpty(service)) {
                        postDataWithEncryptiondMap.put("service", service);
                    }

                    // When offline or when the server is marked unavailable, the result is never
                    // NoServerConnectionError, so no remote logout is reported.
                    if (Internet.checkInternetConnection(_context) && sIsServerAvailable) {
                        responseResult = sendHTTPRequest(postDataWithEncryptiondMap);
                    } else if (Internet.checkInternetConnection(_context)) {
                        responseResult.setConnectionError(ConnectionErrorFactory.getInstance(
                                _context).getError(ServerError503, 500));
                    } else {
                        responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(NoConnectionError));
                    }

                    String urlFinal = getURLRequest(_avePublishingCoreUrl, postDataWithEncryptiondMap);
                    responseResult.setURLRequest(urlFinal);
                    if (LOG_ENABLE) {
                        Log.e("DPConnection", urlFinal);
                    }
                }
                return responseResult;
            }

            @Override
            protected void onPostExecute(ConnectionResponse connectionResponse) {
                // Only NoServerConnectionError counts as a remote logout. Every other error,
                // including NoSessionError, is ignored, and no error is passed back for those
                // cases.
                if (connectionResponse.getConnectionError().getType() == NoServerConnectionError){
                    listener.onAccountRemotelyDisconnected();
                }

            }
        };
        executeSessionTask(requestDPTask);
    }

    /**
     * Used to retreive all datas for an user. 
     * @param offset
     * @param limit
     * @param listener 
     */
    public void getAllRemoteUserData(@NonNull final RemoteUserDataInfo.Types type, int offset, int limit, @NonNull final RemoteUserDataInfoRetrievedListener listener) {

        checkIntegrety();

        HashMap<String, Object>postDataMap = new HashMap<String, Object>();
        postDataMap.put("type", type.getCCKey());
        // Paging values of zero or less are left out. An offset is always sent when a limit is
        // set, so limit 20 with offset -5 sends limit 20 and offset 0. An offset with no limit is
        // sent on its own.
        if (limit > 0) {
            postDataMap.put("limit", limit);
        }
        if (offset > 0) {
            postDataMap.put("offset", offset);
        }
        if (limit > 0 && offset <=0) {
            postDataMap.put("offset", 0);
        }

        // The post map is also passed as the tag map. After the request runs, the tag map
        // therefore also holds the session entries and "SessionId".
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequestGetAllUserData, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> infoTag, ConnectionResponse connectionResponse) {
                Collection<RemoteUserDataInfo> result = null;
                if (NoError.equals((connectionResponse.getConnectionError().getType())) &&
                        connectionResponse.getDataMap() != null) {
                    try {
                        // If "issues" is missing, the isEmpty call throws. That exception is
                        // caught, so the listener receives a null result alongside NoError.
                        List<Map<String, Object>> collection = (List<Map<String, Object>>) connectionResponse.getDataMap().get("issues");

                        // An empty list gives a null result, not an empty collection, so listeners
                        // must handle null even on success.
                        if (!collection.isEmpty()) {
                            result = new ArrayList<RemoteUserDataInfo>();
                            RemoteUserDataInfo.fromJSONCollection(result, collection);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The caller's offset and limit are echoed back unchanged, not the normalized
                // values sent to the server.
                listener.onUserDataRetrieved(type, offset, limit, connectionResponse.getConnectionError(), result);
            }
        });
        executeSessionTask(requestTask);

    }

    /**
     * Used to retreive the datas for an user since the given timestamp.
     * @param timestamp
     * @param listener
     */
    public void getRemoteUserDataSince(@NonNull final RemoteUserDataInfo.Types type, long timestamp, @NonNull final RemoteUserDataInfoRetrievedListener listener) {

        checkIntegrety();

        HashMap<String, Object>postDataMap = new HashMap<String, Object>();
        postDataMap.put("type", type.getCCKey());
        // This uses the same request as paging, with "since" instead of limit and offset. The
        // listener gets -1 for both values.
        postDataMap.put("since", timestamp);

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequestGetAllUserData, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> infoTag, ConnectionResponse connectionResponse) {
                Collection<RemoteUserDataInfo> result = null;
                if (NoError.equals((connectionResponse.getConnectionError().getType())) &&
                        connectionResponse.getDataMap() != null) {
                    try {
                        List<Map<String, Object>> collection = (List<Map<String, Object>>) connectionResponse.getDataMap().get("issues");

                        if (!collection.isEmpty()) {
                            result = new ArrayList<RemoteUserDataInfo>();
                            RemoteUserDataInfo.fromJSONCollection(result, collection);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                listener.onUserDataRetrieved(type, -1, -1, connectionResponse.getConnectionError(), result);
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Used to retrieve a list of userData from user keys. 
     * @param type the user data type
     * @param keys list of user datas keys to retrieve
     * @param listener
     */
    public void getRemoteUserDataByKeys(@NonNull final RemoteUserDataInfo.Types type, @NonNull Collection<String> keys, @NonNull final RemoteUserDataInfoRetrievedListener listener) {

        checkIntegrety();

        HashMap<String, Object>postDataMap = new HashMap<String, Object>();
        postDataMap.put("type", type.getCCKey());
        // The keys are sent as an Object array, which the encoder must serialize as a list.
        postDataMap.put("keys", keys.toArray());

        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequestGetUserDatByKeys, postDataMap, postDataMap, new RequestCallback() {
            @Override
            public void processResponse(HashMap<String, Object> infoTag, ConnectionResponse connectionResponse) {
                Collection<RemoteUserDataInfo> result = null;
                if (NoError.equals(connectionResponse.getConnectionError().getType()) &&
                        connectionResponse.getDataMap() != null) {
                    try {
                        List<Map<String, Object>> collection = (List<Map<String, Object>>) connectionResponse.getDataMap().get("issues");

                        if (!collection.isEmpty()) {
                            result = new ArrayList<RemoteUserDataInfo>();
                            RemoteUserDataInfo.fromJSONCollection(result, collection);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Not a paged query, so the listener gets -1 for offset and limit.
                listener.onUserDataRetrieved(type, -1 , -1, connectionResponse.getConnectionError(), result);
            }
        });
        executeSessionTask(requestTask);
    }

    /**
     * Used to add userData to user.
     * @param type the user data type
     * @param userDatas the list of userData to post
     */
    public void putRemoteUserData(@NonNull final RemoteUserDataInfo.Types type, @NonNull Collection<RemoteUserDataInfo> userDatas) {
        // Serialization failures are only printed. No request is sent and the caller is not told.
        try {
            String formatted = RemoteUserDataInfo.toJSONCollection(userDatas);
            putRemoteUserDataFormatted(type, formatted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used to add userData to user.
     * @param type the user data type
     * @param formattedJSON the JSON of userData to post
     */
    public void putRemoteUserDataFormatted(@NonNull final RemoteUserDataInfo.Types type, @NonNull String formattedJSON) {

        checkIntegrety();

        JsonParser jsonParser = new JsonParser();

        HashMap<String, Object>postDataMap = new HashMap<String, Object>();
        postDataMap.put("type", type.getCCKey());
        // The JSON is parsed into a tree here, so it is embedded as structure instead of as a
        // quoted string. Malformed JSON throws from Gson before any task is created.
        postDataMap.put("dataForKey", jsonParser.parse(formattedJSON));

        // Fire and forget: with no callback, success and failure are only visible through the log
        // and the server-availability flag.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequestAddUserData, postDataMap, postDataMap, null);
        executeSessionTask(requestTask);

    }

    /**
     * Delete all user data for the specified keys.
     */
    public void deleteRemoteUserDataByKeys(@NonNull final RemoteUserDataInfo.Types type, @NonNull Collection<String> keys) {

        checkIntegrety();

        HashMap<String, Object>postDataMap = new HashMap<String, Object>();
        postDataMap.put("type", type.getCCKey());
        postDataMap.put("keys", keys.toArray());

        // Fire and forget, like the add request. The result only affects logging and the
        // server-availability flag.
        AsyncDPRequestTask requestTask = new AsyncDPRequestTask(AFDPConnectionRequestDeleteUserData, postDataMap, postDataMap, null);
        executeSessionTask(requestTask);
    }

    /**
     * Get the current time offset relative to the server.<br/>
     * This is usefull if you need to make some date calculations and didn't want to rely upon the device time.
     * 
     * @return the remote server time offset
     */
    public long getServerTimeOffset() {
        return _dateOffset;
    }

    /**
     * Get the last known server timestamp.
     */
    public long getServerTimeStamp()
    {
        return _serverTimeStamp;
    }

    /**
     * Get the current UTC time adjusted with the server time offset.
     */
    public long getRelativeUTC() {
        // The device's UTC clock shifted by the last known server offset, so it is usable even
        // when the device clock is wrong.
        return DateTimeUtils.getUTCTimeWithOffset(_dateOffset);
    }

    // Native crypto helpers
    private static native String encodedDataWithString(long p0, String p1);

    private static native void freeCCCrypto(long p0);

    private static native long initCCCrypto(String p0, String p1);

    private static native String stringWithDataDictionary(long p0, byte[] p1, byte[] p2, byte[] p3);

    /**
     * Interface de callback Interface used to provide callback method for URL
     * connection. processResponse will be called after request to the URL have
     * generated a return
     *
     */
    abstract class RequestCallback {

        /**
         * Return an HashMap containing all data which have been sent to the URL
         * request in order callback identifies which request it has to manage
         * the answer. - params : HashMap object
         */
        public abstract void processResponse(HashMap<String, Object> infoTag, ConnectionResponse connectionResponse);
        
    }

    /**
     * Base AsyncTask to execute a request to DP.
     */
    private class AsyncDPRequestTask extends BaseAsyncTask<Void, Void, ConnectionResponse> {

        private AFDPConnectionRequest _request;
        private RequestCallback _callback;
        private HashMap<String, Object> _postDataMap;
        private HashMap<String, Object> _tagInfoMap;
        private boolean _onlyBuildURL;
        private int _numberAttemptsToSend;

        /**
         * Constructor.
         * @param request
         * @param postDataMap
         * @param tagInfoMap you can put any data here to process them in callback.
         * @param callback callback that is executed in AsyncTask.OnPostExecute.
         */
        public AsyncDPRequestTask(AFDPConnectionRequest request, HashMap<String, Object> postDataMap, HashMap<String, Object> tagInfoMap, RequestCallback callback) {
            super();
            this._request = request;
            this._postDataMap = postDataMap;
            this._tagInfoMap = tagInfoMap;
            this._callback = callback;
            this._onlyBuildURL = false;
            this._numberAttemptsToSend = 0;
            // Null maps are replaced so that doInBackground and onPostExecute can write to them
            // without null checks.
            if (this._postDataMap == null) {
                this._postDataMap = new HashMap<String, Object>();
            }
            if (this._tagInfoMap == null) {
                this._tagInfoMap = new HashMap<String, Object>();
            }
        }

        /**
         * Do not send request, only build the URL
         * @param onlyBuildURL
         */
        public void setOnlyBuildURL(boolean onlyBuildURL){
            _onlyBuildURL = onlyBuildURL;
        }

        /**
         * Set the number of attempts already made to send the request.
         * @param numberAttemptsToSend
         */
        public void setNumberAttemptsToSend(int numberAttemptsToSend) {
            // Used by onPostExecute to allow only one retry. Clones are created with this set to
            // 1.
            this._numberAttemptsToSend = numberAttemptsToSend;
        }

        /**
         * Get the number of resend, will be equal to the number of Async relaunched.
         * @return number of relaunches
         */
        public int getNumberAttemptsToSend() {
            return _numberAttemptsToSend;
        }

        @Override
        protected ConnectionResponse doInBackground(Void... params) {

            // The session id is recorded before the request is built, so onPostExecute can detect
            // a session change and discard the result.
            this._tagInfoMap.put("SessionId", getSessionId());

            ConnectionResponse responseResult = new ConnectionResponse();
            // ActionFailedError is the default result. Every path that does not reach
            // sendHTTPRequest keeps it or replaces it with a specific error.
            responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ActionFailedError));

            if (_sharedDataHelper.isready()) {

                boolean requestAuthorized = true;
                String pattern = "";
                String service = "";

                //Check session open
                if (ConnectionHelper.this.hasSessionOpen()) {

                    RequestType requestType = mapRequest.get(this._request);
                    if(requestType != null){

                        HashMap<String, Object> postDataRequestSession = new HashMap<String, Object>(); //Data request session just to known of the token is still valid
                        fillUDID(postDataRequestSession);
                        if (!TextUtils.isEmpty(requestType.pattern)) {
                            pattern = requestType.pattern;
                        }
                        if (!TextUtils.isEmpty(requestType.service)) {
                            service = requestType.service;
                        }

                        // Checked again because the session can close between the first check and
                        // this point. The token is added only while a session is still open.
                        if (ConnectionHelper.this.hasSessionOpen()) {
                            postDataRequestSession.put("token", getSessionId());
                        }
                        if (this._postDataMap != null) {
                            // The UDID and token are merged into the caller's own map, and this is
                            // the same map the public methods pass as the tag info. Keys named
                            // like UDID or "token" in caller data are overwritten.
                            this._postDataMap.putAll(postDataRequestSession);
                        }
                    }else{
                        requestAuthorized = false;
                        responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(BadParameterError));
                    }
                } else if (isSessionRequest(_request)) {
                    //send responce that says that the token isn't valid anymore.
                    responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(NoSessionError));
                    if (LOG_ENABLE) {
                        Log.e("DPConnection", "Request not send, no session found.");
                    }
                    requestAuthorized = false;
                }

                if (requestAuthorized) {
                    String encryptedData = _sharedDataHelper.encodeStringWithInfo(this._postDataMap);

                    String appCertificate = _sharedDataHelper.getAppCertificate();
                    String realApplicationBundleId = _context.getPackageName();
                    if(!TextUtils.isEmpty(PACKAGE_DEBUG)){
                        realApplicationBundleId = PACKAGE_DEBUG;
                    }

                    //Check appId and appCertificate
                    if ((appCertificate != null) && (realApplicationBundleId.contentEquals(appCertificate))) {

                        HashMap<String, Object>postDataWithEncryptiondMap = new HashMap<String, Object>();
                        postDataWithEncryptiondMap.put("appCertificate", appCertificate);
                        postDataWithEncryptiondMap.put("deviceId", MARKET_TYPE_ID);
                        postDataWithEncryptiondMap.put("locale", Locale.getDefault().getLanguage());
                        postDataWithEncryptiondMap.put("country", Locale.getDefault().getCountry());
                        postDataWithEncryptiondMap.put("data", encryptedData);
                        postDataWithEncryptiondMap.put("version", DPCONNECTION_VERSION);
                        if (!TextUtils.isEmpty(pattern)) {
                            postDataWithEncryptiondMap.put("pattern", pattern);
                        }
                        if (!TextUtils.isEmpty(service)) {
                            postDataWithEncryptiondMap.put("service", service);
                        }
                        if(LOG_ENABLE){
                             Log.v("DPConnection", "appCertificate : " + appCertificate);
                             Log.v("DPConnection", "deviceId : " + MARKET_TYPE_ID);
                             Log.v("DPConnection", "locale : " + Locale.getDefault().getLanguage());
                             Log.v("DPConnection", "country : " + Locale.getDefault().getCountry());
                             Log.v("DPConnection", "data : " + encryptedData);
                             Log.v("DPConnection", "version : " + DPCONNECTION_VERSION);
                             Log.v("DPConnection", "pattern : " + pattern);
                             Log.v("DPConnection", "service : " + service);
                        }
                        

                        // When only building the URL, no network call is made. The response keeps
                        // its default ActionFailedError but still receives the URL below.
                        if (!_onlyBuildURL) {

                            // The connection is checked first so that no connection is reported as
                            // NoConnectionError. An unavailable server with a working connection
                            // is reported as ServerError503 with code 500.
                            if (Internet.checkInternetConnection(_context) && sIsServerAvailable) {
                                responseResult = sendHTTPRequest(postDataWithEncryptiondMap);
                            } else if (Internet.checkInternetConnection(_context)) {
                                responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(ServerError503, 500));
                                if (LOG_ENABLE) {
                                    Log.e("DPConnection", "Request not send, server is unavailable.");
                                }
                            } else {
                                responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(NoConnectionError));
                                if (LOG_ENABLE) {
                                    Log.e("DPConnection", "Request not send, internet is unavailable.");
                                }
                            }
                        }

                        // The URL is built and logged even when nothing was sent, so failed
                        // responses still carry the request they would have made.
                        String urlFinal = getURLRequest(_avePublishingCoreUrl, postDataWithEncryptiondMap);
                        responseResult.setURLRequest(urlFinal);
                        if (LOG_ENABLE) {
                            Log.e("DPConnection", urlFinal);
                        }
                    } else {
                        ConnectionError connectionError = ConnectionErrorFactory.getInstance(_context).getError(BadApplicationError);
                        connectionError.setAditionalMessage("\n" + realApplicationBundleId + " \n" + appCertificate);
                        responseResult.setConnectionError(connectionError);
                    }
                }
            } else {
                responseResult.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(MissingInitializationError));
                if (LOG_ENABLE) {
                    Log.e("DPConnection", " DataHelper is not ready.");
                }
            }

            return responseResult;
        }

        @Override
        protected void onPostExecute(ConnectionResponse response) {

            
            // Unmapped requests get placeholder names, only for the log lines below.
            RequestType requestInfo = mapRequest.get(_request);
            if (requestInfo == null) {
                requestInfo = new RequestType("Unknow", "Unknow");
            }
            if (LOG_ENABLE) {
                if (response.getConnectionError().getType() == NoError) {
                    Log.e("DPConnection", " Request type (" + requestInfo.service + ", " + requestInfo.pattern + ") sent successfully.");
                } else {
                    Log.e("DPConnection", " Request type (" + requestInfo.service + ", " + requestInfo.pattern + ") not sent successfully (" + response.getConnectionError().getMessage() + " -> Erreur type " + response.getConnectionError().getType().getConnectionError() + ")");
                }
            }

            // Retry only once: a session request failing with NoServerConnectionError or
            // NoSessionError closes the session and re-runs a clone with the attempt count raised
            // to 1, so the clone never retries again. Any change to the attempt counting could
            // turn this into an endless loop.
            if (isSessionRequest(_request) && (response.getConnectionError().getType() == NoServerConnectionError || response.getConnectionError().getType() == NoSessionError) && _numberAttemptsToSend == 0) {
                ConnectionHelper.this.closeSession();

                // The clone reuses the same post and tag maps, which still hold the old "token"
                // and "SessionId" entries. Both are overwritten when the clone runs
                // doInBackground.
                AsyncDPRequestTask requestTaskClone = new AsyncDPRequestTask(_request, _postDataMap, _tagInfoMap, _callback);
                requestTaskClone.setNumberAttemptsToSend(this.getNumberAttemptsToSend()+1);
                executeSessionTask(requestTaskClone);

            } else {
                super.onPostExecute(response);

                // The callback is dropped if the session id changed while the request was in
                // flight. Its answer belongs to the old session, so only a warning is logged.
                // String.valueOf makes a null id compare as "null" instead of throwing.
                if (!String.valueOf(_tagInfoMap.get("SessionId")).contentEquals(String.valueOf(getSessionId()))) {
                    Log.w("DPConnection", " SessionID changed on request type (" + requestInfo.service + ", " + requestInfo.pattern + ") result !");
                } else if (_callback != null) {
                    _callback.processResponse(_tagInfoMap, response);
                }
            }

            // Every finished request updates the shared server flag: a 503 marks the server down
            // and schedules a ping, and any other result, including a network failure, marks it up
            // again.
            if (response.getConnectionError().getType() == ServerError503) {
                notifyServerAvailable(false);
                // Schedule a ping to detect when the server is back
                postPingServerRunnable();
            } else {
                notifyServerAvailable(true);
            }
        }
    }





    //--------------------------------------------------------------------------------------------
//	|   DataHelper Class 																		|
//  |   This class is used to manage Dictionary data. 											|
//	------------------------------------------------------------------------------------------*/
    private class DataHelper
    {
        private static final String COMMON = "COMMON_KEY_PLACEHOLDER";
        private static final int KEY_SIZE_AES256 = 32;
        private static final String QUARK_SERVER_KEY = "Quark App Studio";
        private static final String AVE_SERVER_KEY = "avepublishing.com";
        private Gson _jsonParser;
        private CertificateParser.CertificateInfo _certificateInfo;
        private ConnectionGlobals.AFDPPortalType _portalType;

        private DataHelper()
        {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.disableHtmlEscaping();
            _jsonParser = gsonBuilder.create();
            _certificateInfo = null;
        }

        /**
         * True once a certificate has been fully decrypted by initWithPath.
         */
        private boolean isready()
        {
            return (_certificateInfo != null);
        }

        private String buildFinalReceipt(String receipt, String signature, String version, boolean sandbox)
        {
            String deepLinkInfoJSON = "";

            // Output is produced only when there is a receipt or a signature. Version and sandbox
            // alone give an empty string. Receipt and signature are Base64-encoded without line
            // breaks, and sandbox is written as "true" only when set, being left out otherwise.
            if(!TextUtils.isEmpty(receipt) || !TextUtils.isEmpty(signature))
            {
                Map<String, String> infoDictionary = new HashMap<>();

                if(!TextUtils.isEmpty(receipt)) {
                    infoDictionary.put("receipt", Base64.encodeToString(receipt.getBytes(), Base64.NO_WRAP));
                }

                if(!TextUtils.isEmpty(signature)) {
                    infoDictionary.put("signature", Base64.encodeToString(signature.getBytes(), Base64.NO_WRAP));
                }

                if(!TextUtils.isEmpty(version)) {
                    infoDictionary.put("version", version);
                }

                if(sandbox) {
                    infoDictionary.put("sandbox", String.valueOf(sandbox));
                }

                deepLinkInfoJSON = _jsonParser.toJson(infoDictionary);
            }
            return deepLinkInfoJSON;
        }

        /**
         * Initialize connection helper with the certificate file found at the default location.
         * @param context
         * @throws CertificateNotFoundException If certificate cannot be found at default location
         */
        private void init(Context context) throws CertificateNotFoundException {
            // A null path makes getCertificateInputStream search the default certificate
            // locations.
            initWithPath(context, null);
        }

        /**
         * Initialize connection helper with the content of the certificate file.
         * @param context
         * @param certificatePath Path to the certificate file. Can be null to search on default certificate locations.
         * @throws CertificateNotFoundException
         */
        private void initWithPath(Context context, String certificatePath) throws CertificateNotFoundException {
            InputStream myInput = getCertificateInputStream(context, certificatePath);

            CertificateParser certificateParser = new CertificateParser(null);
            certificateParser.parseDocument(myInput);
            // A null info object means the document gave nothing usable. This is reported as a
            // missing certificate.
            CertificateParser.CertificateInfo certificateInfoCrypted = certificateParser.getCertificateInfo();
            if(certificateInfoCrypted != null)
            {
                CertificateParser.CertificateInfo certificateInfoDecrypted = certificateParser.createEmptyCertificateInfo();

                // An empty or missing portal field, and any value other than the two known server
                // keys, all select the AVE portal type. Only an exact match on QUARK_SERVER_KEY
                // selects Quark.
                if (!TextUtils.isEmpty(certificateInfoCrypted.getPortal()))
                {
                    byte[] portalData = Base64.decode(certificateInfoCrypted.getPortal(), Base64.NO_WRAP);
                    String portal = stringWithData(portalData);
                    certificateInfoDecrypted.setPortal(portal);

                    if (portal != null && portal.contentEquals(QUARK_SERVER_KEY)) {
                        _portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeQuark;
                    } else if (portal != null && portal.contentEquals(AVE_SERVER_KEY)) {
                        _portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
                    } else {
                        _portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
                    }
                }
                else
                {
                    _portalType = ConnectionGlobals.AFDPPortalType.AFDPPortalTypeAVE;
                }

                byte[] accesssCoreUrl = Base64.decode(certificateInfoCrypted.getAccessCoreUrl(), Base64.NO_WRAP);
                certificateInfoDecrypted.setAccessCoreUrl( stringWithData(accesssCoreUrl));
                byte[] accessMediaUrl = Base64.decode(certificateInfoCrypted.getAccessMediaUrl(), Base64.NO_WRAP);
                certificateInfoDecrypted.setAccessMediaUrl(stringWithData(accessMediaUrl));
                byte[] kyashuUrl = Base64.decode(certificateInfoCrypted.getKyashuMediaUrl(), Base64.NO_WRAP);
                certificateInfoDecrypted.setKyashuMediaUrl(stringWithData(kyashuUrl));
                byte[] accessMode = Base64.decode(certificateInfoCrypted.getAccessMode(), Base64.NO_WRAP);
                certificateInfoDecrypted.setAccessMode(stringWithData(accessMode));
                byte[] accessPortalUrl = Base64.decode(certificateInfoCrypted.getAccessPortalUrl(), Base64.NO_WRAP);
                certificateInfoDecrypted.setAccessPortalUrl(stringWithData(accessPortalUrl));
                byte[] applicationKey = Base64.decode(certificateInfoCrypted.getApplicationKey(), Base64.NO_WRAP);
                certificateInfoDecrypted.setApplicationKey(stringWithData(applicationKey));
                byte[] serverKey = Base64.decode(certificateInfoCrypted.getServerKey(), Base64.NO_WRAP);
                certificateInfoDecrypted.setServerKey(stringWithData(serverKey));

                // Every application entry is decrypted, but getAppCertificate,
                // getApplicationLicences and noBrandingPoweredBy only ever read the first one.
                for (CertificateParser.ApplicationDetailsInfo applicationDetailsCrypted : certificateInfoCrypted.getApplicationDetailInfo())
                {
                    CertificateParser.ApplicationDetailsInfo applicationDetailsUncrypted = certificateParser.createEmptyApplicationDetailsInfo();

                    byte[] bundleId = Base64.decode(applicationDetailsCrypted.getBundleId(), Base64.NO_WRAP);
                    applicationDetailsUncrypted.setBundleId( stringWithData(bundleId) );
                    byte[] iconUrl = Base64.decode(applicationDetailsCrypted.getIconUrl(), Base64.NO_WRAP);
                    applicationDetailsUncrypted.setIconUrl(stringWithData(iconUrl));
                    byte[] name = Base64.decode(applicationDetailsCrypted.getName(), Base64.NO_WRAP);
                    applicationDetailsUncrypted.setName(stringWithData(name));

                    for (CertificateParser.ApplicationLicenceInfo applicationLicenceInfoCrypted : applicationDetailsCrypted.getApplicationLicencesInfo())
                    {
                        CertificateParser.ApplicationLicenceInfo applicationLicenceInfoUncrypted = certificateParser.createEmptyApplicationLicenceInfo();

                        byte[] sku = Base64.decode(applicationLicenceInfoCrypted.getSku(), Base64.NO_WRAP);
                        applicationLicenceInfoUncrypted.setSku(stringWithData(sku));
                        byte[] startDate = Base64.decode(applicationLicenceInfoCrypted.getStartDate(), Base64.NO_WRAP);
                        applicationLicenceInfoUncrypted.setStartDate(stringWithData(startDate));

                        applicationDetailsUncrypted.addApplicationLicencesInfo(applicationLicenceInfoUncrypted);
                    }

                    for (CertificateParser.AssetInfo assetInfoCrypted : applicationDetailsCrypted.getAssetsInfo())
                    {
                        CertificateParser.AssetInfo assetInfoUncrypted = certificateParser.createEmptyAssetInfo();

                        byte[] sku = Base64.decode(assetInfoCrypted.getSku(), Base64.NO_WRAP);
                        assetInfoUncrypted.setSku(stringWithData(sku));
                        byte[] expirationDate = Base64.decode(assetInfoCrypted.getExpirationDate(), Base64.NO_WRAP);
                        assetInfoUncrypted.setExpirationDate(stringWithData(expirationDate));

                        applicationDetailsUncrypted.addAssetsInfo(assetInfoUncrypted);
                    }

                    certificateInfoDecrypted.addApplicationDetailInfo(applicationDetailsUncrypted);
                }

                // The decrypted copy replaces the parsed one only after every field and nested
                // list has been decrypted, so isready() stays false if a decode throws first.
                _certificateInfo = certificateInfoDecrypted;

                // Uses the certificate's core URL when it has one and falls back to the built-in
                // controller address otherwise.
                _avePublishingCoreUrl = StringUtils.firstNonNullOrEmpty("", _certificateInfo.getAccessCoreUrl(), "http://kiosk.portal.example/applicationController.php");

                if(_avePublishingCoreUrl.startsWith("http://kiosk.portal.example"))
                {
                    _avePublishingCoreUrl = _avePublishingCoreUrl.replace("http://kiosk.portal.example", "https://kiosk.portal.example");
                }

                _avePublishingMediaUrl = StringUtils.firstNonNullOrEmpty("", _certificateInfo.getAccessMediaUrl(), getDefaultMediaUrl());

                // Unlike the core URL, this fallback is left on plain http.
                _avePublishingKyashuUrl = StringUtils.firstNonNullOrEmpty(_certificateInfo.getKyashuMediaUrl(), "http://media.portal.example/wsapi/KyashuDownload.php?service=KS-AvePublishing");

                // Init NDK context
                synchronized (cccrypto_mutex)
                {
                    if (cccrypto_ctx != 0)
                    {
                        freeCCCrypto(cccrypto_ctx);
                    }
                    cccrypto_ctx = initCCCrypto(_certificateInfo.getServerKey(), _certificateInfo.getApplicationKey());
                }
                // A zero handle means the native context could not be created, so the failure is
                // reported as an unchecked exception rather than CertificateNotFoundException.
                if (cccrypto_ctx == 0)
                {
                    throw new RuntimeException("Coudln't initialize cccrypto context!");
                }
            }
            else
            {
                // The message names the explicit path when one was given, and the default package
                // location otherwise.
                if (certificatePath != null) {
                    throw new CertificateNotFoundException("Can't find file : " + certificatePath + ", please download the certificate file from www.portal.example");
                }
                else {
                    throw new CertificateNotFoundException("Can't find file : certificat.aveapp in package \"" + CERTIFICATE_DEFAULT_LOCATION + "\", please download the certificate file from www.portal.example");
                }
            }
        }

        /**
         * Decrypt data with the common key.
         * @return decrypted text, or null if decryption failed
         */
        private String stringWithData(byte[] data)
        {
            // The buffer is fixed at 32 bytes, so the cipher always gets a 256-bit AES key,
            // however long COMMON is.
            byte[] commonPtr = new byte[KEY_SIZE_AES256];
            StringUtils.strcpy(commonPtr, COMMON.getBytes(), KEY_SIZE_AES256);
            SecretKey key = new javax.crypto.spec.SecretKeySpec(commonPtr, 0, commonPtr.length, "AES");

            byte[] b = chiffrement_sym(Cipher.DECRYPT_MODE, data, key);

            // A null result from the cipher means decryption failed, and null is passed on to the
            // caller. trim() drops leading and trailing characters at or below U+0020, NUL
            // included, so padding or spaces around the plaintext are removed.
            return (b == null ? null : new String(b).trim());
        }

        /**
         * Get information from a dictionary.
         */
        private String stringWithDataDictionary(final Map<String, Object> dict) {
            String result = null;

            // Returns null without touching the native context when the map is null, no
            // certificate is loaded, or the certificate has no server key. The map must hold a
            // "crypt" string and a "seal" map that contains "crypted" and "envKey".
            if (dict != null && _certificateInfo != null && ! TextUtils.isEmpty(_certificateInfo.getServerKey()))
            {
                byte[] crypt = Base64.decode((String)dict.get("crypt"), Base64.NO_WRAP);
                Map<String, Object> sealDict = (Map<String, Object>)dict.get("seal");
                byte[] crypted = Base64.decode((String)sealDict.get("crypted"), Base64.NO_WRAP);
                byte[] envKey = Base64.decode((String)sealDict.get("envKey"), Base64.NO_WRAP);

                // cccrypto_ctx is one static native context shared by every instance. This mutex
                // serialises all use of it, both here and in encodeStringWithInfo.
                synchronized (cccrypto_mutex)
                {
                    result = ConnectionHelper.stringWithDataDictionary(cccrypto_ctx, crypt, crypted, envKey);
                }
            }

            return result;
        }

        @Deprecated
        private Map<String, String> dataDictionaryWithString(final String s) {
            throw new IllegalStateException("Use encodedDataWithString please");
        }

        private String getAppCertificate()
        {
            String appCertificate = "";
            // Returns an empty string when no certificate is loaded or it lists no applications.
            if(_certificateInfo != null && !_certificateInfo.getApplicationDetailInfo().isEmpty())
            {
                appCertificate = _certificateInfo.getApplicationDetailInfo().get(0).getBundleId();
            }
            return appCertificate;
        }

        private List<String> getApplicationLicences()
        {
            // Always returns a list, which is empty when no certificate or application is present.
            List<String> applicationLicences = new ArrayList<String>();
            if(_certificateInfo != null && !_certificateInfo.getApplicationDetailInfo().isEmpty())
            {
                for(CertificateParser.ApplicationLicenceInfo applicationLicenceInfo : _certificateInfo.getApplicationDetailInfo().get(0).getApplicationLicencesInfo())
                {
                    applicationLicences.add(applicationLicenceInfo.getSku());
                }
            }
            return applicationLicences;
        }

        private boolean noBrandingPoweredBy()
        {
            boolean noBrandingPoweredBy = false;
            if(_certificateInfo != null && !_certificateInfo.getApplicationDetailInfo().isEmpty())
            {
                for(CertificateParser.AssetInfo assetInfo : _certificateInfo.getApplicationDetailInfo().get(0).getAssetsInfo())
                {
                    // This is a substring match, so any asset SKU that contains the no-branding id
                    // turns branding off. The loop stops at the first hit.
                    if(assetInfo.getSku().contains("com.ralvavan.nobranding"))
                    {
                        noBrandingPoweredBy = true;
                        break;
                    }
                }
            }
            return noBrandingPoweredBy;
        }


        private ConnectionGlobals.AFDPPortalType getPortal() {
            return _portalType;
        }

        /**
         * A JSON object or array becomes a map. Any other element, such as JsonNull or a
         * primitive, is handed to createMapFromNotJsonObject together with the raw string.
         */
        private HashMap<String, Object> dictionaryWithJSONString(String jsonString)
        {
            HashMap<String, Object> map = null;

            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(jsonString);

            if(jsonElement.isJsonObject())
            {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                map = createMapFromJsonObject(jsonObject);
            }
            else if(jsonElement.isJsonArray())
            {
                JsonArray jsonArray = jsonElement.getAsJsonArray();
                map = createMapFromJsonArray(jsonArray);
            }
            else // other cases (JsonNull for example)
            {
                map = createMapFromNotJsonObject(jsonString);
            }

            return map;
        }

        /**
         * The map is serialised with HTML escaping disabled, then encoded through the shared
         * native context while holding the mutex.
         */
        private String encodeStringWithInfo(Map<String, Object> accountInfo) {
            String decodedJSON = _jsonParser.toJson(accountInfo);
            synchronized (cccrypto_mutex)
            {
                String encodedJSON = encodedDataWithString(cccrypto_ctx, decodedJSON);
                return encodedJSON;
            }
        }
    }


    /**
     * Represents the type of the account connection
     *
     */
    public enum AccountConnectionType {
        AvePublishingType("avepublishing"),
        FacebookType("facebook"),
        ExternalType("external:");

        private String _connectionTypeKey;
        private static ArrayList<AccountConnectionType> _oauthTypes;

        AccountConnectionType(String key) {
            _connectionTypeKey = key;
        }

        public String getConnectionTypeKey() {
            return _connectionTypeKey;
        }

        /**
         * Matching ignores case. Only "facebook" and "external:" are recognised, and any other
         * key, including an empty one, maps to AvePublishingType. A null key throws
         * NullPointerException.
         */
        public static AccountConnectionType createAccountConnectionType(String key) {
            if (key.equalsIgnoreCase(AccountConnectionType.FacebookType.getConnectionTypeKey())) {
                return FacebookType;
            } else if (key.equalsIgnoreCase(AccountConnectionType.ExternalType.getConnectionTypeKey())) {
                return ExternalType;
            } else {
                return AvePublishingType;
            }
        }

        /**
         * Null is never OAuth. Facebook and external connections count as OAuth, and AvePublishing
         * does not.
         */
        public static boolean isOAuth(AccountConnectionType accountConnectionType) {
            return accountConnectionType != null && _oauthTypes.contains(accountConnectionType);
        }

        static {
            _oauthTypes = new ArrayList<AccountConnectionType>();
            _oauthTypes.add(AccountConnectionType.FacebookType);
            _oauthTypes.add(AccountConnectionType.ExternalType);
        }
    }

    /**
     * Represents the type of the request
     *
     */
    public enum AFDPConnectionRequest {
        AFDPConnectionRequestConnect,
        AFDPConnectionRequestCreateAccount,
        AFDPConnectionRequestLink,
        AFDPConnectionRequestUnlink,
        AFDPConnectionRequestTitles,
        AFDPConnectionRequestTitle,
        AFDPConnectionRequestIssues,
        AFDPConnectionRequestAddIssue,
        AFDPConnectionRequestSubscriptions,
        AFDPConnectionRequestAddSubscription,
        AFDPConnectionRequestIssueThumb,
        AFDPConnectionRequestIssueMiniThumb,
        AFDPConnectionRequestIssuePreview,
        AFDPConnectionRequestIssueSummary,
        AFDPConnectionRequestIssueSource,
        AFDPConnectionRequestNotificationSubscribe,
        AFDPConnectionRequestNotificationUnsubscribe,
        AFDPConnectionRequestLookUp,
        AFDPConnectionRequestForgotPassword,
        AFDPConnectionRequestChangeInfo,
        AFDPConnectionRequestGetInfo,
        AFDPConnectionRequestTestAdvantageNumber,
        AFDPConnectionRequestCategories,
        AFDPConnectionRequestItemsForCategory,
        AFDPConnectionRequestCategoryByID,
        AFDPConnectionRequestMetadataValue,
        AFDPConnectionRequestIssueFromMetadata,
        AFDPConnectionRequestStats,
        AFDPConnectionRequestRestoreAccount,
        AFDPConnectionRequestAllAcquiredIssues,
        AFDPConnectionRequestPurchasedIssues,
        AFDPConnectionRequestUserLibraryIssues,
        AFDPConnectionRequestAddInUserLibraryIssues,
        AFDPConnectionRequestRemoveFromUserLibraryIssues,
        AFDPConnectionRequestApplicationUserSubscriptions,
        AFDPConnectionRequestSelectIssueWithSubscription,
        AFDPConnectionRequestIssueWithSimpleQuery,
        AFDPConnectionRequestSearch,
        AFDPConnectionRequestFeaturedItems,
        AFDPConnectionRequestResetPurchases,
        AFDPConnectionRequestUpdateNotificationChannels,
        AFDPConnectionRequestUpdateNotificationLocation,
        AFDPConnectionRequestIssueAndSource,
        AFDPConnectionRequestIssueAndSourceForTitle,
        AFDPConnectionRequestAccountMetadatas,
        AFDPConnectionRequestIssuesById,
        AFDPConnectionRequestSourceByZaveId,
        AFDPConnectionRequestUseVouncher,
        AFDPConnectionRequestSetupData,
        AFDPConnectionRequestStoreModel,
        AFDPConnectionRequestStoreModelLocalisation,
        AFDPConnectionRequestRightsUpdate,
        AFDPConnectionRequestLatestIssues,
        AFDPConnectionRequestNavigationMenu,
        AFDPConnectionRequestGetAllUserData,
        AFDPConnectionRequestGetUserDatByKeys,
        AFDPConnectionRequestAddUserData,
        AFDPConnectionRequestDeleteUserData,
        AFDPConnectionRequestGetProducts,
        /**
         * Catch-all request type for calls that match none of the specific requests above.
         */
        AFDPDefaultRequest;
    }

}
