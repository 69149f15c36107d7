/*
 * Singleton entry point that bridges the app and the connection layer (ConnectionHelper). Its
 * constructor registers itself as the helper's initialization, connection and demo listener, and
 * sets an in-progress flag. Until onConnectionHelperInitialized clears that flag, every connection
 * request is queued instead of sent. Once the helper reports back, the controller builds its
 * in-app and push managers, notifies one-shot initialization listeners and replays the queued
 * requests in order. Listener lists are CopyOnWriteArrayLists, so callbacks can add or remove
 * listeners while a notification loop is running. Small settings such as location permission live
 * in the KioskKitPreferences SharedPreferences file.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataSynchronisationListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.store.push.PushManagerFactory;
import com.ralvavan.utils.SafeHandler;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>Class in singleton, use {@link #getInstance(android.content.Context)} to access object.</p>
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Name of the SharedPreferences file holding the keys below; it is public so other code can
     * open the same file.
     */
    public static final String KIOSKKIT_PREFERENCES = "KioskKitPreferences";
    private static final String LOG_TAG = "KioskKitController";
    private static final String PUSH_ALLOW_LOCATION_KEY = "PushAllowLocationKey";
    private static final String PUSH_APPLICATION_VERSION_KEY = "PushApplicationIdKey";
    private static final String PUSH_REGISTRATION_ID_KEY = "PushRegistrationIdKey";
    private static final String REMOTEUSERDATA_PENDING_KEY = "PendingRemoteUserDataKey";
    private static final String REMOTEUSERDATA_SYNC_KEY = "LastRemoteUserDataSyncKey";
    /**
     * Public key name, so callers can read it from request info maps; this class does not use it
     * here.
     */
    public static final String REQUEST_INFOS_MORE_TO_LOAD = "MoreToLoad";
    private static final String SUBSCRIPTIONS_PENDGING_MAP_KEY = "SubscriptionsPendingMapKey";
    private static final String SUBSCRIPTIONS_PENDGING_PREF = "SubscriptionsPendingPref";
    private static final String SUBSCRIPTIONS_PENDING_KEY = "SubscriptionsPendingKey";

    /**
     * Enable or disable log
     */
    public static boolean LOG_ENABLE = false;

    @Deprecated
    public static boolean UPDATED_ONLY_TITLES = true;
    @Deprecated
    public static boolean REQUEST_ALL_TITLES = false;
    @Deprecated
    public static boolean DONT_REQUEST_USER_SUBSCRIPTIONS = true;
    @Deprecated
    public static boolean MULTIPLE_TITLES_SUBSCRIPTIONS = false;
    public static boolean MULTI_PART_ACCESS = false;
    private static long MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS = 5000L;
    public static String FEATURED_ITEM_CACHE_FOLDER_NAME = "featured-V2";

    /**
     * Static instance
     */
    private static KioskKitController sInstance;

    /**
     * App Context
     */
    private Context _context;

    /**
     * Is already initialized
     */
    private boolean _isInitialized;
    /**
     * Starts true in the constructor and becomes false only in onConnectionHelperInitialized.
     * While it is true, isInitialized and executeDPConnectionTask queue their work instead of
     * running it.
     */
    private AtomicBoolean _isInitializationInProgress;
    /**
     * One-shot listeners waiting for initialization; the list is emptied right after they are
     * notified.
     */
    private CopyOnWriteArrayList<OnKioskKitInitializedListener> _onKioskKitInitializedListeners;

    /**
     * List of current notifiers
     */
    private CopyOnWriteArrayList<KioskKitControllerListener> _kioskKitControllerListeners;
    /**
     * Each listener kind has its own copy-on-write list, so iterating a snapshot never throws if a
     * callback removes itself.
     */
    private CopyOnWriteArrayList<KioskKitSubscriptionsListener> _kioskKitSubscriptionsListeners;
    private CopyOnWriteArrayList<KioskKitConnectionListener> _kioskKitConnectionListeners;
    private CopyOnWriteArrayList<KioskKitTitlesListener> _kioskKitTitlesListeners;
    private CopyOnWriteArrayList<KioskKitFeaturedItemsListener> _kioskKitFeaturedItemsListeners;
    private CopyOnWriteArrayList<KioskKitIssuesWithSimpleQueryListener> _kioskKitIssuesWithSimpleQueryListeners;
    private CopyOnWriteArrayList<KioskKitIssuesSearchListener> _kioskKitIssuesSearchListeners;
    private List<KioskKitRemoteUserDataSynchronisationListener> _remoteUserDataSyncListeners = new ArrayList<KioskKitRemoteUserDataSynchronisationListener>();

    /**
     * Connection requests submitted before initialization finished, replayed in insertion order
     * and then cleared.
     */
    private CopyOnWriteArrayList<Runnable> _pendingDPConnectionRequest;

    /**
     * Data controller
     */
    private final KioskKitDataController _dataController;

    /**
     * Dp Connection object
     */
    private ConnectionHelper _connectionHelper;
    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * Gson object used to manipulate Json format
     */
    private Gson _gson;

    /**
     * Latest credentials and connection type passed to linkDeviceWithUser, written just before the
     * link request is sent to the helper.
     */
    private String _userMailTmp;
    private String _passwordTmp;
    private ConnectionHelper.AccountConnectionType _connectionTypeTmp;

    /**
     * Issue request type and the date it was made.
     */
    private ControllerIssueRequestType _issueRequest;
    private Date _issueRequestDate;
    private KioskKitPushNotificationsRequestProgressingListener _kioskKitPushNotificationsRequestProgressingListener;

    private Object _restoreInProgressLock = new Object();
    private AtomicBoolean _isTransactionsRestoring = new AtomicBoolean(false);
    private int _restoreTransactionIndex = 0;
    private int _restoreTransactionTotal = 0;
    private ConnectionError _restoreConnectiontError = null;

    /**
     * Defaults to All until it is changed.
     */
    private ConnectionGlobals.IssueAvailability _issueAvailability = ConnectionGlobals.IssueAvailability.All;

    /**
     * Both managers stay null until their factory's initialization callback runs. Code reading
     * them must handle null, as the display-name getters do.
     */
    private InAppManager _inAppManager = null;
    private PushManager _pushManager = null;

    /**
     * Built only inside the in-app manager callback, from that manager and the data controller's
     * SKU DAO.
     */
    private SkuModuleImpl _skuModule = null;

    /**
     * Flag for a push subscription in progress; an AtomicBoolean so it can be tested and set in
     * one step.
     */
    private AtomicBoolean _isPushNotificationSubscribing = new AtomicBoolean(false);

    /**
     * Handler used to execute method in a thread
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    //-------------------------------------
    //---------- CONSTRUCTOR --------------
    //-------------------------------------
    private KioskKitController(Context context) {
        // Stores the application context so that a long-lived singleton never holds on to an
        // Activity passed by a caller.
        _context = context.getApplicationContext();
        _isInitialized = false;
        // Starts true so that any request made before the helper reports its status is queued, not
        // dropped.
        _isInitializationInProgress = new AtomicBoolean(true);
        _onKioskKitInitializedListeners = new CopyOnWriteArrayList<OnKioskKitInitializedListener>();

        _kioskKitControllerListeners = new CopyOnWriteArrayList<KioskKitControllerListener>();
        _kioskKitSubscriptionsListeners = new CopyOnWriteArrayList<KioskKitSubscriptionsListener>();
        _kioskKitConnectionListeners = new CopyOnWriteArrayList<KioskKitConnectionListener>();
        _kioskKitTitlesListeners = new CopyOnWriteArrayList<KioskKitTitlesListener>();
        _kioskKitFeaturedItemsListeners = new CopyOnWriteArrayList<KioskKitFeaturedItemsListener>();
        _kioskKitIssuesWithSimpleQueryListeners = new CopyOnWriteArrayList<KioskKitIssuesWithSimpleQueryListener>();
        _kioskKitIssuesSearchListeners = new CopyOnWriteArrayList<KioskKitIssuesSearchListener>();

        _pendingDPConnectionRequest = new CopyOnWriteArrayList<Runnable>();

        _dataController = new KioskKitDataController(_context);

        // Registers this instance as the helper's initialization, connection and demo listener.
        // From then on, the helper's callback onConnectionHelperInitialized is what ends the
        // in-progress state.
        _connectionHelper = ConnectionHelper.getInstance(_context);
        _connectionHelper.setOnConnectionHelperInitializedListener(this);
        _connectionHelper.setOnConnectionEstablishedListener(this);
        _connectionHelper.setDemoListener(this);
        _connectionErrorFactory = _connectionHelper.getErrorFactory();

        _gson = new Gson();
    }

    /**
     * Static synchronized singleton method
     *
     * @param pContext Application's context
     * @return Singleton instance of class KioskKitController
     */
    public static synchronized KioskKitController getInstance(Context pContext) {
        // The first non-null context creates the instance and later contexts are ignored. If no
        // instance exists yet and the context is null, this returns null.
        if (sInstance == null && pContext != null) {
            sInstance = new KioskKitController(pContext);
        }
        return sInstance;
    }

    @Override
    public void onConnectionHelperInitialized(boolean isInitialized) {
        // Starts both manager factories before the flags change. The managers are assigned in the
        // factory callbacks, so they may still be null when the pending tasks replay.
        initializeInAppStoreManager();
        initializePushManager();
        _isInitialized = isInitialized;
        // The flag is cleared before the cache-cleaning runnable runs. A request submitted in that
        // gap runs at once through executeDPConnectionTask instead of joining the queue.
        _isInitializationInProgress.set(false);
        cleanCacheAsync(new Runnable() {
            @Override
            public void run() {
                //Call on initialized
                if (_onKioskKitInitializedListeners != null) {
                    // Each waiting listener gets the helper's result once; the list is then
                    // cleared so a listener is never called twice.
                    for (OnKioskKitInitializedListener listener : _onKioskKitInitializedListeners) {
                        listener.onKioskKitInitialized(_isInitialized);
                    }
                    _onKioskKitInitializedListeners.clear();
                }

                //execute callback request when loading was in progress
                for (Runnable task : _pendingDPConnectionRequest) {
                    task.run();
                }
                _pendingDPConnectionRequest.clear();
            }
        });
    }

    /**
     * Handle Thread handler
     */
    public static void initHandler() {
        // Calling this static method forces class initialization, which creates sHandler; the
        // returned looper is not used. It then delegates to ConnectionHelper.initHandler.
        sHandler.getLooper();
        ConnectionHelper.initHandler();
    }

    /**
     * Check when KioskKit has been initialized <br />
     * If KioskKit not initialized, wait its initialization and then call back with result of this initialization
     *
     * @param onKioskKitInitializedListenerOneShot one shot listener
     */
    public void isInitialized(OnKioskKitInitializedListener onKioskKitInitializedListenerOneShot) {
        if (onKioskKitInitializedListenerOneShot != null) {
            // Once initialization is over, the listener is called at once on the caller's thread
            // with the stored result. Otherwise it is queued and called later from
            // onConnectionHelperInitialized. A null listener is ignored.
            if (!_isInitializationInProgress.get()) {
                onKioskKitInitializedListenerOneShot.onKioskKitInitialized(_isInitialized);
            } else {
                _onKioskKitInitializedListeners.add(onKioskKitInitializedListenerOneShot);
            }
        }
    }

    /**
     * Return the status of the controller.
     *
     * @return true if KioskKitController is initialized, false otherwise.
     */
    public boolean isKioskKitControllerInitialized() {
        // Holds the helper's result. It is false both before initialization ends and when
        // initialization failed; use isInitialized(listener) to tell those apart.
        return _isInitialized;
    }

    public boolean isConnected() {
        return _connectionHelper.hasSessionOpen();
    }

    public boolean isSubscribedToNotifications() {
        // Subscribed means a non-empty stored push registration id. TextUtils.isEmpty treats both
        // null and "" as not subscribed.
        return !TextUtils.isEmpty(loadPushRegistrationId());
    }

    @Override
    public void onDemoEnabled() {
        // The demo mode notice is reported to callers through the normal error path, as a
        // DemoEnable connection error.
        performError(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.DemoEnable));

    }

    public String getInAppStoreDisplayName() {
        // Falls back to the UNDEFINED profile's display name while the in-app manager is not yet
        // set.
        String inAppStoreDisplayNameDisplay = InAppManagerFactory.InAppStoreProfile.UNDEFINED.getDisplayName();
        if (_inAppManager != null) {
            inAppStoreDisplayNameDisplay = _inAppManager.getInAppStoreProfile().getDisplayName();
        }
        return inAppStoreDisplayNameDisplay;
    }

    public String getPushStoreDisplayName() {
        // Same fallback as the in-app store name, using the push store's UNDEFINED profile.
        String pushStoreDisplayNameDisplay = PushManagerFactory.PushStoreProfile.UNDEFINED.getDisplayName();
        if (_pushManager != null) {
            pushStoreDisplayNameDisplay = _pushManager.getPushStoreProfile().getDisplayName();
        }
        return pushStoreDisplayNameDisplay;
    }

    public PushManager getPushManager() {
        return _pushManager;
    }

    private void initializeInAppStoreManager() {
        InAppManagerFactory inAppManagerFactory = new InAppManagerFactory();
        // The market type id picks the single allowed store profile: "2" allows GOOGLE and "4"
        // allows AMAZON. Any other value adds no profile, and the factory decides what to return.
        if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
            inAppManagerFactory.addAllowedStoreProfile(InAppManagerFactory.InAppStoreProfile.GOOGLE);
        } else if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("4")) {
            inAppManagerFactory.addAllowedStoreProfile(InAppManagerFactory.InAppStoreProfile.AMAZON);
        }
        inAppManagerFactory.createInAppManager(_context, new InAppManagerFactory.OnInAppManagerInitializedListener() {
            @Override
            public void onInAppManagerInitialized(InAppManager inAppManager, boolean isSandboxMode) {
                // The SKU module depends on the manager, so it is rebuilt each time the factory
                // reports a manager. The sandbox flag is published globally for the connection
                // layer.
                _inAppManager = inAppManager;
                _skuModule = new SkuModuleImpl(_context, _inAppManager, _dataController.getSkuDao());
                ConnectionGlobals.MARKET_INN_APP_SANDBOX_MODE = isSandboxMode;
            }
        });
    }

    private void initializePushManager() {
        PushManagerFactory pushManagerFactory = new PushManagerFactory();
        // Push is allowed through GOOGLE only when the market type id is "2"; every other market
        // gets the NONE profile.
        if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
            pushManagerFactory.addAllowedStoreProfile(PushManagerFactory.PushStoreProfile.GOOGLE);
        } else {
            pushManagerFactory.addAllowedStoreProfile(PushManagerFactory.PushStoreProfile.NONE);
        }
        pushManagerFactory.createPushManager(_context, new PushManagerFactory.OnPushManagerInitializedListener() {
            @Override
            public void onPushManagerInitialized(PushManager pushManager) {
                _pushManager = pushManager;
            }
        });
    }

    //----------------------------------------------
    //---------- LISTENER MANAGERS -----------------
    //----------------------------------------------

    /**
     * Add a KioskKitControllerListener event<br />
     * A listener is added only when it is not already in the current list of observables.
     *
     * @param listener listener to observe action
     */
    public void addKioskKitControllerListener(KioskKitControllerListener listener) {
        // contains relies on the listener's equals, so registering the same listener twice still
        // gives one notification per event. The same rule holds for all the add methods below.
        if (!_kioskKitControllerListeners.contains(listener)) {
            _kioskKitControllerListeners.add(listener);
        }
    }

    /**
     * Add the KioskKitSubscriptionsListener to the list of observables.<br/>
     *
     * @param pKioskKitSubscriptionsListener the listener to add
     */
    public void addKioskKitSubscriptionsListener(KioskKitSubscriptionsListener pKioskKitSubscriptionsListener) {
        if (!_kioskKitSubscriptionsListeners.contains(pKioskKitSubscriptionsListener)) {
            _kioskKitSubscriptionsListeners.add(pKioskKitSubscriptionsListener);
        }
    }

    /**
     * Add the KioskKitConnectionListener to the list of observables.<br/>
     * Unregister the listener with {@link #removeKioskKitConnectionListener(KioskKitConnectionListener)}
     * when the component holding it is destroyed.
     *
     * @param pKioskKitConnectionListener the listener to add
     */
    public void addKioskKitConnectionListener(KioskKitConnectionListener pKioskKitConnectionListener) {
        if (!_kioskKitConnectionListeners.contains(pKioskKitConnectionListener)) {
            _kioskKitConnectionListeners.add(pKioskKitConnectionListener);
        }
    }

    /**
     * Add the KioskKitTitlesListener to list of observables.<br />
     *
     * @param pKioskKitTitlesListener the listener to add
     */
    public void addKioskKitTitlesListener(KioskKitTitlesListener pKioskKitTitlesListener) {
        if (!_kioskKitTitlesListeners.contains(pKioskKitTitlesListener)) {
            _kioskKitTitlesListeners.add(pKioskKitTitlesListener);
        }
    }

    /**
     * Add a KioskKitFeaturedItemsListener event<br />
     * A listener is added only when it is not already in the current list of observables.
     *
     * @param featuredItemsListener the listener to add
     */
    public void addKioskKitFeaturedItemsListener(KioskKitFeaturedItemsListener featuredItemsListener) {
        if (!_kioskKitFeaturedItemsListeners.contains(featuredItemsListener)) {
            _kioskKitFeaturedItemsListeners.add(featuredItemsListener);
        }
    }


    /**
     * Add a KioskKitIssuesWithSimpleQueryListener event<br />
     * A listener is added only when it is not already in the current list of observables.
     *
     * @param listener the listener to add
     */
    public void addKioskKitIssuesWithSimpleQueryListener(KioskKitIssuesWithSimpleQueryListener listener) {
        if (!_kioskKitIssuesWithSimpleQueryListeners.contains(listener)) {
            _kioskKitIssuesWithSimpleQueryListeners.add(listener);
        }
    }

    /**
     * Add a {@link KioskKitIssuesSearchListener} event
     *
     * @param listener the listener to add
     */
    public void addKioskKitSearchIssuesListener(KioskKitIssuesSearchListener listener) {
        if (!_kioskKitIssuesSearchListeners.contains(listener)) {
            _kioskKitIssuesSearchListeners.add(listener);
        }
    }

    /**
     * Remove the KioskKitListener to the list of observables. <br />
     * Remove only if listener has been added before.<br />
     * Call this method when your activity/fragment is not in foreground.
     *
     * @param pKioskKitListener the listener to remove
     */
    public void removeKioskKitControllerListener(KioskKitControllerListener pKioskKitListener) {
        // Removing an unregistered listener is a no-op. Callers should remove listeners when a
        // screen leaves the foreground, because the singleton outlives it and would keep it
        // reachable.
        if (_kioskKitControllerListeners.contains(pKioskKitListener)) {
            _kioskKitControllerListeners.remove(pKioskKitListener);
        }
    }

    /**
     * Remove the KioskKitSubscriptionsListener to the list of observables. <br />
     * Remove only if listener has been added before.
     *
     * @param pKioskKitSubscriptionsListener the listener to remove
     */
    public void removekioskKitSubscriptionsListener(KioskKitSubscriptionsListener pKioskKitSubscriptionsListener) {
        if (_kioskKitSubscriptionsListeners.contains(pKioskKitSubscriptionsListener)) {
            _kioskKitSubscriptionsListeners.remove(pKioskKitSubscriptionsListener);
        }
    }

    /**
     * Remove the KioskKitConnectionListener to the list of observables. <br />
     * Remove only if listener has been added before.
     *
     * @param pKioskKitConnectionListener the listener to remove
     */
    public void removeKioskKitConnectionListener(KioskKitConnectionListener pKioskKitConnectionListener) {
        if (_kioskKitConnectionListeners.contains(pKioskKitConnectionListener)) {
            _kioskKitConnectionListeners.remove(pKioskKitConnectionListener);
        }
    }

    /**
     * Remove the KioskKitTitlesListener to the list of observables. <br />
     * Remove only if listener has been added before.<br />
     * Call this method when your activity/fragment is not in foreground.
     *
     * @param pKioskKitTitlesListener the listener to remove
     */
    public void removeKioskKitTitlesListener(KioskKitTitlesListener pKioskKitTitlesListener) {
        if (_kioskKitTitlesListeners.contains(pKioskKitTitlesListener)) {
            _kioskKitTitlesListeners.remove(pKioskKitTitlesListener);
        }
    }

    /**
     * Remove a KioskKitFeaturedItemsListener event<br />
     * A listener is removed only when it is in the current list of observables.
     *
     * @param featuredItemsListener the listener to remove
     */
    public void removeKioskKitFeaturedItemsListener(KioskKitFeaturedItemsListener featuredItemsListener) {
        if (_kioskKitFeaturedItemsListeners.contains(featuredItemsListener)) {
            _kioskKitFeaturedItemsListeners.remove(featuredItemsListener);
        }
    }

    /**
     * Remove a KioskKitIssuesWithSimpleQueryListener event<br />
     * A listener is removed only when it is in the current list of observables.
     *
     * @param listener the listener to remove
     */
    public void removeKioskKitIssuesWithSimpleQueryListener(KioskKitIssuesWithSimpleQueryListener listener) {
        if (_kioskKitIssuesWithSimpleQueryListeners.contains(listener)) {
            _kioskKitIssuesWithSimpleQueryListeners.remove(listener);
        }
    }

    /**
     * Remove a {@link KioskKitIssuesSearchListener} event
     *
     * @param listener the listener to remove
     */
    public void removeKioskKitSearchIssuesListener(KioskKitIssuesSearchListener listener) {
        if (_kioskKitIssuesSearchListeners.contains(listener)) {
            _kioskKitIssuesSearchListeners.remove(listener);
        }
    }

    /**
     * Save the DP user data with the default account connection type
     *
     * @param user     user login
     * @param password user password
     */
    public void saveUser(String user, String password) {
        // Uses AvePublishingType as the default account connection type.
        saveUser(user, password, ConnectionHelper.AccountConnectionType.AvePublishingType);
    }

    public void saveUser(String user, String password, @NonNull ConnectionHelper.AccountConnectionType connectionType) {
        _connectionHelper.saveUser(user, password, connectionType);
    }

    public void resetUserData() {
        _connectionHelper.resetUserData();
    }

    public void setIsUserDataPersistent(boolean isPersistant) {
        // The flag is changed on the helper's UserData and then saved with the application
        // context, so the setting survives a restart.
        _connectionHelper.getUserData().setIsUserDataPersistent(isPersistant);
        _connectionHelper.getUserData().save(_context);
    }

    public boolean isUserDataPersistent() {
        return _connectionHelper.getUserData().isUserDataPersistent();
    }

    public boolean isLinked() {
        return _connectionHelper.isLinked();
    }

    public boolean isTester() {
        return _connectionHelper.isTester();
    }

    /**
     * Get the linked login
     */
    public String getLinkedLogin() {
        return _connectionHelper.getLinkedLogin();
    }

    /**
     * Return the linked user login in MD5 format
     */
    public String getMD5LinkedLogin() {
        return _connectionHelper.getMD5LinkedLogin();
    }

    /**
     * Get the metadata of the user account
     */
    public String getAccountMetadatas() {
        // Read straight from the current UserData, so the result changes after resetUserData or a
        // new link.
        return _connectionHelper.getUserData().getMetadatas();
    }

    public ConnectionHelper.AccountConnectionType getAccountConnectionType() {
        return _connectionHelper.getUserData().getAccountConnectionType();
    }

    /**
     * Get the linked password
     */
    public String getLinkedPassword() {
        return _connectionHelper.getLinkedPassword();
    }

    /**
     * Get the EducationData from Connection
     */
    public EducationData getEducationData() {
        return _connectionHelper.getEducationData();
    }

    /**
     * Get the AnnotationData from Connection
     */
    public AnnotationData getAnnotationData() {
        return _connectionHelper.getAnnotationData();
    }

    /**
     * Get the {@link UserData} from connection object
     */
    public UserData getUserData() {
        return _connectionHelper.getUserData();
    }

    public Map<String, String> getApplicationSocialSharingUrls() {
        return _connectionHelper.getApplicationSocialSharingUrls();
    }

    public String getIssueSocialSharingBaseUrl() {
        return _connectionHelper.getIssueSocialSharingBaseUrl();
    }

    /**
     * Define if the device location may be used
     *
     * @param pIsAllowed true to allow the location
     */
    public void setDeviceLocationAllowed(boolean pIsAllowed) {
        // commit writes synchronously, so isDeviceLocationAllowed sees the new value as soon as
        // this returns.
        SharedPreferences prefs = _context.getSharedPreferences(KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PUSH_ALLOW_LOCATION_KEY, pIsAllowed);
        editor.commit();
    }

    /**
     * Is the device location allowed, false when never set
     */
    public boolean isDeviceLocationAllowed() {
        SharedPreferences prefs = _context.getSharedPreferences(KIOSKKIT_PREFERENCES, Context.MODE_PRIVATE);
        // Returns false when the key was never written.
        return prefs.getBoolean(PUSH_ALLOW_LOCATION_KEY, false);
    }

    //----------------------------------------------------
    //---------- Dp connection wrapper METHOD ------------
    //----------------------------------------------------
    private void executeDPConnectionTask(Runnable task) {
        // Three outcomes: while initialization is in progress, the task is queued. After it
        // succeeded, the task runs at once on the caller's thread. After it failed, the task is
        // dropped with no callback, so listeners waiting on it hear nothing.
        if (!_isInitializationInProgress.get()) {
            if (_connectionHelper.isInitialized()) {
                task.run();
            }
        } else {
            _pendingDPConnectionRequest.add(task);
        }
    }

    /**
     * Connect to DP API
     */
    public void connect() {
        connect(null);
    }

    /**
     * Connect to DP API
     *
     * @param listener connection listener
     */
    public void connect(@Nullable final OnConnectionEstablishedListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The wrapper runs the controller's own onConnectionEtablished first, so internal
                // state and registered listeners are updated before the optional caller listener
                // sees the same error value, which may be null.
                _connectionHelper.connect(new OnConnectionEstablishedListener() {
                    @Override
                    public void onConnectionEtablished(ConnectionError connectionError) {
                        KioskKitController.this.onConnectionEtablished(connectionError);

                        if (listener != null) {
                            listener.onConnectionEtablished(connectionError);
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    public void linkDeviceWithUser(final String user, final String password) {
        // Uses AvePublishingType as the default connection type, like saveUser.
        linkDeviceWithUser(user, password, ConnectionHelper.AccountConnectionType.AvePublishingType);
    }

    public void linkDeviceWithUser(final String user, final String password, final ConnectionHelper.AccountConnectionType connectionType) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Rejected only when both user and password are empty; in that case a
                // BadParameterError is reported through performAccountLinked without reaching the
                // helper. If just one of them is empty, the request is sent.
                if (TextUtils.isEmpty(user) && TextUtils.isEmpty(password)) {
                    performAccountLinked(user, ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
                } else {
                    // These values are captured at run time, not at call time, so for a queued
                    // request they are written only when the queue replays.
                    _userMailTmp = user;
                    _passwordTmp = password;
                    _connectionTypeTmp = connectionType;
                    _connectionHelper.linkDeviceWithUser(user, password, connectionType, KioskKitController.this);
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Unlink the current user from the current device.
     */
    public void unlinkDeviceWithUser() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Login, password and connection type are read when the task runs, not when it is
                // requested. A queued unlink therefore uses whatever account is linked at replay
                // time.
                ConnectionHelper.AccountConnectionType connectionType = _connectionHelper.getLinkedAccountConnectionType();
                _connectionHelper.unlinkDeviceWithUser(getLinkedLogin(), getLinkedPassword(), connectionType, KioskKitController.this);
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Lookup the user on DP API
     *
     * @param user user login
     */
    public void lookUpUserAccount(String user) {
        // Passes a null connection type to the helper's lookup.
        lookUpUserAccount(user, null);
    }

    public void lookUpUserAccount(final String user, final ConnectionHelper.AccountConnectionType connectionType) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // An empty login is answered locally with a BadParameterError through
                // performAccountFounded; only a non-empty login reaches the helper.
                if (user.length() > 0) {
                    _connectionHelper.lookupUser(user, connectionType, KioskKitController.this);
                } else {
                    performAccountFounded(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Create a user account.
     *
     * @param user             user name
     * @param password         user password
     * @param checkMailFormat  define if a mail format check has to be done befor creation
     */
    public void createUserAccount(String user, String password,boolean checkMailFormat) {
        // Passes a null connection type and no metadata.
        createUserAccount(user, password, null, checkMailFormat);
    }

    /**
     * Create a user account with an account connection type
     *
     * @param user             user name
     * @param password         user password
     * @param connectionType   account connection type
     * @param checkMailFormat  define if a mail format check has to be done befor creation
     */
    public void createUserAccount(String user, String password, ConnectionHelper.AccountConnectionType connectionType,boolean checkMailFormat) {
        // The parameter order changes here: the full overload takes the connection type before the
        // password. Swapping arguments will not compile, because the types differ.
        createUserAccount(user, connectionType, password, null, checkMailFormat);
    }

    /**
     * Create a user account with an account connection type and metadatas
     *
     * @param user             user name
     * @param connectionType   account connection type
     * @param password         user password
     * @param metaDatas        metadatas of the account
     * @param checkMailFormat  define if a mail format check has to be done befor creation
     */
    public void createUserAccount(final String user, final ConnectionHelper.AccountConnectionType connectionType, final String password, final Map<String, Object> metaDatas,final boolean checkMailFormat) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                // Only the user name is checked; an empty name gives a BadParameterError through
                // performAccountCreated. The password, metadata map and mail-format flag are
                // passed to the helper unchanged.
                if (user.length() > 0) {
                    _connectionHelper.createAccountWithUser(user, password, connectionType, metaDatas, checkMailFormat,KioskKitController.this);
                } else {
                    performAccountCreated(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Request to retrieve all titles available.
     */
    public void requestAllTitles() {
        // Same as requestAllTitles(null): no per-call listener, so results reach only the
        // registered listeners.
        requestAllTitles(null);
    }

    /**
     * Request to retrieve all titles available.
     *
     * @param allTitlesListener listener called with the titles
     */
    public void requestAllTitles(@Nullable AllTitlesListener allTitlesListener) {
        // Delegates to the full overload with the fixed arguments false, -1, -1 and true, plus the
        // optional listener.
        requestAllTitles(false, -1, -1, true, allTitlesListener);
    }
}
