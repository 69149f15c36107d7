package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.exception.ConnectionHelperNotInitializedException;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnRequestSentListener;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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
            sThreadHandlerInitialized = false;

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
}
