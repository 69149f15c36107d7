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

import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.ActionFailedError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.NoConnectionError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.NoError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.NoTransactionsToRestore;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.UserCancelNoError;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ApplicationData;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.NavigationMenuListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.ResumeListener;
import com.ralvavan.dp.connection.listener.UpdateUserRightsListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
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
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.product.ProductsInfoListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesPaginatedListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.listener.title.TitleListener;
import com.ralvavan.dp.connection.listener.title.TitleSearchListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitMetadatasListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitReadingHistoryEntryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataSynchronisationListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitResumeListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesMapRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.listener.RestorePurchasesListener;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.product.ProductsBySku;
import com.ralvavan.dp.kioskkit.listener.subscription.AllUserSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.subscription.TitleSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.title.CallbackTitlesPaginated;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.UserSource;
import com.ralvavan.dp.kioskkit.model.comparator.CategoryIssueComparator;
import com.ralvavan.dp.kioskkit.model.comparator.CategoryTitleComparator;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorCriteria;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorUtil;
import com.ralvavan.dp.kioskkit.model.comparator.IssueComparator;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.ralvavan.dp.kioskkit.service.search.SearchConstants;
import com.ralvavan.dp.kioskkit.service.title.listener.TitleServiceListener;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.store.inapp.InAppManager.InAppItemType;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.store.push.PushListenersManager;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.store.push.PushManagerFactory;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.LocationUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.zave.ZavePart;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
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
            // A helper that finished initialising before this controller existed never calls back.
            if (sInstance._connectionHelper.isInitialized()) {
                sInstance.onConnectionHelperInitialized(true);
            }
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

    /*
     * Connects a remote connection layer (ConnectionHelper) to a local ORM store (the DAOs from
     * KioskKitDataController) for titles, products and issues. Each request method wraps a
     * ConnectionHelper call in a Runnable and hands it to executeDPConnectionTask instead of calling
     * it directly. The connection callback then submits a BaseAsyncTask: its doInBackground writes
     * results to the database, and its onPostExecute reports them to the caller's listener. Results
     * are stored only when the ConnectionError type is NoError, but listeners are told in every case.
     * The methods ending in FromDatabase read the DAOs synchronously with no network call. Convenience
     * overloads fill in defaults such as limit -1, offset 0, or null fields and listeners, then pass
     * everything to one full-argument method per kind of request.
     *
     * Declared final. Through the four interfaces it implements, the controller can itself serve as a
     * connection-layer listener.
     */

    /**
     * Fetches one page of titles, runs either clearDifferencesForTitles or updateTitles on it, and
     * always passes it to updateTitlesInDatabase, then reports it. The caller's listener is called
     * once for each page delivered. A paginated listener also receives moreToLoad, while a plain
     * AllTitlesListener gets onAllTitlesFinished for every page.
     */
    public void requestAllTitles(final boolean titlesWithPurchasesOnly, final int limit, final int offset, final boolean clearDifferences,
                                 @Nullable final AllTitlesListener allTitlesListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // This shared state changes when the Runnable executes, not at the moment
                // requestAllTitles is called.
                _issueRequest = ControllerIssueRequestType.ControllerIssueRequestLast;
                _issueRequestDate = null;
                _connectionHelper.getAllTitles(titlesWithPurchasesOnly, limit, offset, new AllTitlesPaginatedListener() {

                    // Results arrive only through onPaginatedTitlesGot below, which is why this
                    // callback does nothing.
                    @Override
                    public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error) {
                        // nothing to do here
                    }

                    @Override
                    public void onPaginatedTitlesGot(final List<TitleInfo> allTitles, final ConnectionError error, final boolean moreToLoad) {
                        BaseAsyncTask<Void, Void, Void> updateTitlesInDatabaseTask = new BaseAsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void[] params) {
                                // Logging only. An empty page still goes through the error check
                                // and still reaches the listener.
                                if (allTitles.size() == 0 && LOG_ENABLE) {
                                    Log.e("KioskKitController", "allTitles.size() == 0");
                                }

                                // On any error the database is left alone, but onPostExecute still
                                // passes the same list and error to the listener.
                                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                                    if (clearDifferences) {
                                        clearDifferencesForTitles(allTitles);
                                    } else {
                                        updateTitles(allTitles);
                                    }

                                    // Runs whichever branch was taken above. Its returned Title
                                    // list is ignored here, unlike in requestTitlesByBundleIDs.
                                    updateTitlesInDatabase(allTitles);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                // A paginated listener is told whether more pages follow. Any
                                // other listener just gets onAllTitlesFinished once per page and
                                // cannot tell which page is the last.
                                if (allTitlesListener != null && allTitlesListener instanceof AllTitlesPaginatedListener) {
                                    ((AllTitlesPaginatedListener) allTitlesListener).onPaginatedTitlesGot(allTitles, error, moreToLoad);
                                } else if (allTitlesListener != null) {
                                    allTitlesListener.onAllTitlesFinished(allTitles, error);
                                }
                            }
                        };

                        // Storage and notification both happen inside this task, so the listener
                        // is called from onPostExecute, after doInBackground's database work.
                        updateTitlesInDatabaseTask.submit();
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Default form: purchases-only off, limit and offset both -1, clearDifferences on.
     */
    public void requestAllTitlesFromService(final TitleServiceListener listener) {
        requestAllTitlesFromService(false, -1, -1, true, listener);
    }

    public void requestAllTitlesFromService(final boolean titlesWithPurchasesOnly, final int limit, final int offset, final boolean clearDifferences,
                                            final TitleServiceListener listener) {
        // requestAllTitles calls a plain listener once per page, so listener.onRequestTitlesGot
        // can also fire once per page.
        requestAllTitles(titlesWithPurchasesOnly, limit, offset, clearDifferences, new AllTitlesListener() {

            @Override
            public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error) {
                List<Title> allTitlesModel = new ArrayList<>();

                // On an error or a null list, the listener still receives an empty, non-null Title
                // list together with the error.
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError && allTitles != null) {
                    // Convert titleInfo to Title
                    for (TitleInfo info : allTitles) {
                        allTitlesModel.add(Title.getTitleFromTitleInfo(info));
                    }
                }

                if (listener != null) {
                    listener.onRequestTitlesGot(allTitlesModel, error);
                }
            }
        });
    }



    /**
     * Fetches a single title by id, stores it, and reports the stored Title. If the error is not
     * NoError, title is never assigned, so the listener gets null plus the error.
     */
    public void requestTitleByBundleId(@NonNull final String titleBundleId, final KioskKitTitleListener kioskKitTitleListener) {


        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getTitleById(titleBundleId, new TitleListener() {
                    @Override
                    public void onTitleFinished(final TitleInfo titleInfo, final ConnectionError error) {
                        BaseAsyncTask<Void, Void, Void> updateTitlesInDatabaseTask = new BaseAsyncTask<Void, Void, Void>() {
                            private Title title;
                            @Override
                            protected Void doInBackground(Void[] params) {
                                if (titleInfo == null && LOG_ENABLE) {
                                    Log.e("KioskKitController", "title == null");
                                }

                                // The single TitleInfo is wrapped in a one-element list so that
                                // updateTitlesInDatabase can be reused. The first Title it returns
                                // is the one reported.
                                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                                    List<TitleInfo> titlesInfo = new ArrayList<>();
                                    titlesInfo.add(titleInfo);
                                    title = updateTitlesInDatabase(titlesInfo).get(0);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                if (kioskKitTitleListener != null) {
                                    kioskKitTitleListener.onTitleUpdated(title, error);
                                }
                            }
                        };

                        updateTitlesInDatabaseTask.submit();
                    }
                });
            }
        };

        executeDPConnectionTask(task);

    }

    /**
     * Synchronous read on the calling thread. It returns null unless bundleID equals the app's
     * package name. When it does match, every stored title is returned, whatever its own id.
     */
    @Deprecated
    @Nullable
    public List<Title> getTitlesByBundleIDFromDatabase(@NonNull String bundleID) {

        // Only the app's own bundle id maps to the local titles.
        if (!_context.getPackageName().equals(bundleID)) {
            return null;
        }

        return _dataController.getTitleDao().fetchAll();
    }

    /**
     * Paginated fetch limited to the given bundle ids. For each page, the listener gets the stored
     * Title list, moreToLoad and the error.
     */
    public void requestTitlesByBundleIDs(@NonNull final List<String> titleIDs, final boolean titlesWithPurchasesOnly,
                                         final int limit, final int offset, final boolean clearDifferences,
                                         @NonNull final CallbackTitlesPaginated listener) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getTitlesByBundleIDs(titleIDs, titlesWithPurchasesOnly, limit, offset, new AllTitlesPaginatedListener() {
                    @Override
                    public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error) {
                        // Not used for paginated
                    }

                    @Override
                    public void onPaginatedTitlesGot(final List<TitleInfo> allTitles, final ConnectionError error, final boolean moreToLoad) {
                        BaseAsyncTask<List<Title>, Void, List<Title>> asyncTask = new BaseAsyncTask<List<Title>, Void, List<Title>>() {
                            @Override
                            protected List<Title> doInBackground(List<Title>[] params) {

                                List<Title> titlesByBundleIDs = new ArrayList<>();

                                // An error, a null page or an empty page skips the database and
                                // produces an empty list, so the callback never receives null
                                // titles.
                                if (error.getType() == ConnectionError.ConnectionErrorType.NoError &&
                                        allTitles != null && !allTitles.isEmpty()) {

                                    if (clearDifferences) {
                                        clearDifferencesForTitles(allTitles);
                                    } else {
                                        updateTitles(allTitles);
                                    }

                                    // Unlike in requestAllTitles, the Titles returned by
                                    // updateTitlesInDatabase are exactly what the callback
                                    // receives.
                                    titlesByBundleIDs = updateTitlesInDatabase(allTitles);

                                }
                                return titlesByBundleIDs;
                            }

                            @Override
                            protected void onPostExecute(List<Title> titlesByBundleIDs) {
                                super.onPostExecute(titlesByBundleIDs);

                                if (listener != null) {
                                    listener.callback(titlesByBundleIDs, moreToLoad, error);
                                }
                            }

                        };

                        asyncTask.submit();
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Database-only counterpart of requestTitlesByBundleIDs. When titlesWithPurchasesOnly is set,
     * titleIDs is first narrowed to ids that have an issue marked acquired. Example: ids [A, B, C]
     * where only B has an acquired issue leads to a title query for id in [B]. Null or empty
     * input, or an empty narrowed list, returns an empty list, never null.
     */
    public List<Title> getTitlesByBundleIDsFromDatabase(@NonNull final List<String> titleIDs, final boolean titlesWithPurchasesOnly,
                                                        final int limit, final int offset) {

        if (titleIDs != null && !titleIDs.isEmpty()) {
            List<String> IDsToRetrieved;

            if (titlesWithPurchasesOnly) {
                HashMap<String, Object> equalCond = new HashMap<>();
                equalCond.put("acquired", true);
                // Selects the distinct titleBundleId values of issues whose acquired column equals
                // true and whose titleBundleId is in titleIDs.
                IDsToRetrieved = _dataController.getIssueDao().querySelectDistinctRawAndAndIn("titleBundleId", equalCond, "titleBundleId", titleIDs, null, true);

            } else {
                IDsToRetrieved = titleIDs;
            }

            if (IDsToRetrieved != null && !IDsToRetrieved.isEmpty()) {
                HashMap<String, Boolean> orderByWithColumnNameAndAscending = new HashMap<>();
                // The value false means not ascending, so titles come back ordered by periodicity
                // from highest to lowest.
                orderByWithColumnNameAndAscending.put("periodicity", false);
                // limit and offset are boxed to Long for the DAO query. Titles are matched on
                // their id column against the narrowed list.
                return _dataController.getTitleDao().query("id", IDsToRetrieved, orderByWithColumnNameAndAscending, Long.valueOf(limit), Long.valueOf(offset));
            }
        }

        return new ArrayList<>();
    }

    //<editor-fold desc="Products">

    public void requestProductsFromSku(List<String> skuList, final ProductType type, final ProductsBySku cb) {

        // A null type produces an empty type list rather than a list containing null.
        List<ProductType> types = new ArrayList<>();
        if (type != null) {
            types.add(type);
        }

        requestProductsFromSku(skuList, types, cb);
    }

    public void requestProductsFromSku(List<String> skuList, List<ProductType> types, final ProductsBySku cb) {
        // Passes -1 for both limit and offset.
        requestProductsFromSku(skuList, types, -1, -1, cb);
    }

    /**
     * Fetches products for the SKUs, converts each ProductInfo to a Product, and passes
     * requestSkusInternal's Skus to updateSkusForProducts before saveProducts. The Sku and save
     * steps also run on error, with an empty product list. The callback always receives moreToLoad
     * as false, whatever the connection reported.
     */
    private void requestProductsFromSku(final List<String> skuList, final List<ProductType> types, final int limit, final int offset, final ProductsBySku cb) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getProductsFromSku(skuList, types, new ProductsInfoListener() {

                    @Override
                    public void callback(final List<ProductInfo> productInfos, boolean moreToLoad, final ConnectionError error) {

                        BaseAsyncTask<Void, Void, Void> asyncTask = new BaseAsyncTask<Void, Void, Void>() {

                            private List<Product> products = new ArrayList<>();

                            @Override
                            protected Void doInBackground(Void... params) {

                                // Convert productInfos to Products
                                if (error.getType() == ConnectionError.ConnectionErrorType.NoError && productInfos != null && !productInfos.isEmpty()) {
                                    for (ProductInfo info : productInfos) {
                                        products.add(Product.getProductFromProductInfo(info));
                                    }
                                }

                                List<Sku> fullSkuList = requestSkusInternal(skuList);
                                updateSkusForProducts(fullSkuList, products);

                                saveProducts(products, true);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                if (cb != null) {
                                    cb.callback(products, false, error);
                                }
                            }
                        };

                        asyncTask.submit();

                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Synchronous database read. A null skuList returns every stored product. Otherwise products
     * are joined to Sku rows whose productId is in skuList. Any exception while building or
     * running the join is printed, and the empty list set up at the start is returned.
     */
    public List<Product> getProductsFromSku(List<String> skuList) {

        List<Product> productsFromSku = new ArrayList<>();

        if (skuList == null) {
            productsFromSku = _dataController.getProductDao().fetchAll();
        } else {

            try {
                QueryBuilder<Sku, String> skuBuilder = _dataController.getSkuDao().queryBuilder();
                QueryBuilder<Product, String> productBuilder = _dataController.getProductDao().queryBuilder();

                skuBuilder.where().in("productId", skuList);
                // ORMLite builds the join from the mapping between the product and sku tables.
                // Only the where clause on the Sku side filters the rows.
                productsFromSku = productBuilder.join(skuBuilder).query();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return productsFromSku;
    }

    /**
     * Matches products whose internalPriceObject is in the list. Null or empty input, or a null
     * DAO result, gives an empty list, so callers never receive null.
     */
    public List<Product> getProductsFromInternalPriceObjects(List<String> internalPriceObjects) {
        List<Product> products = null;

        if (internalPriceObjects != null && !internalPriceObjects.isEmpty()) {
            products = _dataController.getProductDao().queryIn("internalPriceObject", internalPriceObjects);
        }

        if (products == null) {
            products = new ArrayList<>();
        }

        return products;
    }




    //</editor-fold>

    //<editor-fold desc="Issues">

    /**
     * Requests issues depending on a list a query
     *
     * @param queries The queries. Should be one for each specific title
     */
    public void requestIssuesWithSimpleQuery(@NonNull final List<TitleQuery> queries) {
        // No one-off listener is given, but every registered KioskKitIssuesWithSimpleQueryListener
        // still gets the results.
        requestIssuesWithSimpleQuery(queries, null);
    }


    /**
     * Requests issues depending on a list a query
     *
     * @param queries The queries. Should be one for each specific title
     */
    public void requestIssuesWithSimpleQuery(@NonNull final List<TitleQuery> queries, final Map<String, Object> issueFields, @Nullable final OnKioskKitIssuesMapRetrievedListener onIssuesRetrievedListener) {
        // Sends queries and issueFields to the connection helper. On success, each title's issues
        // are stored in the background, and the resulting map of title id to issues goes first to
        // all registered listeners, then to onIssuesRetrievedListener. On error, both receive a
        // null map straight away, with no background task.
        Runnable task = new Runnable() {
            @Override
            public void run() {



                _connectionHelper.getIssuesWithSimpleQuery(queries, issueFields, new AllIssuesWithSimpleQueryListener() {
                    @Override
                    public void onAllIssuesWithSimpleQueryFinished(final Map<String, ArrayList<IssueInfo>> titleIssuesInfoMap, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                private HashMap<String, List<Issue>> _result = new HashMap<>();

                                @Override
                                protected Void doInBackground(Void... voids) {

                                    // currentTitle comes from a map built over getTitles(). It is
                                    // null when that map has no entry for the returned id.
                                    HashMap<String, Title> titlesMap = titleListToHashmap(getTitles());

                                    for (String titleId : titleIssuesInfoMap.keySet()) {

                                        Title currentTitle = titlesMap.get(titleId);
                                        List<IssueInfo> currentIssuesInfo = titleIssuesInfoMap.get(titleId);

                                        // If the user asks for all the issues, it can cleanup the locals issues.
                                        boolean shouldCleanupIssuesInTitle = false;
                                        // Cleanup is allowed only if some query for this title
                                        // asks for everything: filter None, limit of 0 or less,
                                        // and start index 0. Example: limit 0, start 0, filter
                                        // None sets the flag, while limit 20 or start 5 leaves it
                                        // false.
                                        for (TitleQuery query : queries) {
                                            if (query.getTitleId().contentEquals(titleId) && query.getIssueFilter() == TitleQuery.TitleQueryIssueFilter.TitleQueryIssueFilterNone
                                                    && query.getLimit() <= 0 && query.getStartIndex() == 0) {
                                                shouldCleanupIssuesInTitle = true;
                                            }
                                        }

                                        List<Issue> updatedIssues = updateIssuesInDatabase(currentTitle, currentIssuesInfo, shouldCleanupIssuesInTitle);
                                        // The key is the title id from the response, whether or
                                        // not a local title was found for it.
                                        _result.put(titleId, updatedIssues);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);

                                    // Standing listeners are always notified before the one-off
                                    // listener.
                                    for (KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
                                        listener.onIssuesWithSimpleQueryRetrieved(_result, error);
                                    }

                                    if (onIssuesRetrievedListener != null) {
                                        // The second argument, the info map, is always null on
                                        // this path.
                                        onIssuesRetrievedListener.onIssuesRetrieved(_result, null, error);
                                    }
                                }
                            };

                            saveIssueAsyncTask.submit();

                        } else {

                            // The error path runs directly in the connection callback, without any
                            // database task.
                            for (KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
                                listener.onIssuesWithSimpleQueryRetrieved(null, error);
                            }

                            if (onIssuesRetrievedListener != null) {
                                onIssuesRetrievedListener.onIssuesRetrieved(null, null, error);
                            }
                        }

                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Requests issues depending on a list a query
     *
     * @param queries The queries. Should be one for each specific title
     */
    public void requestIssuesWithSimpleQuery(@NonNull final List<TitleQuery> queries, @Nullable final OnKioskKitIssuesMapRetrievedListener onIssuesRetrievedListener) {
        // Passes null for issueFields.
        requestIssuesWithSimpleQuery(queries, null ,onIssuesRetrievedListener);
    }

    /**
     * Requests purchased issues, ignoring the result.
     */
    @Deprecated
    public void requestPurchasedIssues(Map<String, Object> issueFields) {
        // This no-op listener throws away whatever is reported.
        requestPurchasedIssues(issueFields, new KioskKitIssuesListener() {
            @Override
            public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
            }
        });
    }

    /**
     * Requests purchased issues, ignoring the result.
     */
    @Deprecated
    public void requestPurchasedIssues() {
        // The cast selects the Map overload. A bare null would be ambiguous among the three
        // one-argument overloads.
        requestPurchasedIssues((Map<String, Object>) null);
    }

    /**
     * Requests purchased issues and passes them to the given listener.
     */
    @Deprecated
    public void requestPurchasedIssues(final Map<String, Object> issueFields, final KioskKitIssuesListener kioskKitIssuesListener) {

        // Uses limit -1 and offset 0, and adapts the list result to onIssuesUpdated with a null
        // title.
        requestPurchasedIssues(-1, 0, issueFields, new OnKioskKitIssuesListRetrievedListener() {
            @Override
            public void onIssuesRetrieved(List<Issue> issues, HashMap<String, Object> infosDataMap, ConnectionError error) {
                if (kioskKitIssuesListener != null) {
                    kioskKitIssuesListener.onIssuesUpdated(null, issues, error);
                }
            }
        });
    }

    /**
     * Requests purchased issues and passes them to the given listener.
     */
    @Deprecated
    public void requestPurchasedIssues(KioskKitIssuesListener kioskKitIssuesListener) {
        // The listener's type selects the deprecated two-argument overload, with null issueFields.
        requestPurchasedIssues(null, kioskKitIssuesListener);
    }


    /**
     * Requests purchased issues.
     */
    public void requestPurchasedIssues(Map<String, Object> issueFields, final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
        // Same defaults: limit -1, offset 0.
        requestPurchasedIssues(-1, 0, issueFields, onIssuesRetrievedListener);
    }

    /**
     * Requests purchased issues.
     */
    public void requestPurchasedIssues(OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
        // Given this listener type, the null resolves to the Map and
        // OnKioskKitIssuesListRetrievedListener overload.
        requestPurchasedIssues(null, onIssuesRetrievedListener);
    }

    /**
     * Requests purchased issues with the limit of issues and the start index.
     */
    public void requestPurchasedIssues(int limit, int offset, Map<String, Object> issueFields, OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
        // Passes everything to requestPurchasedIssuesFiltered, with both filter arguments null and
        // the boolean flag true.
        requestPurchasedIssuesFiltered(limit, offset, issueFields, null, null, true, onIssuesRetrievedListener);
    }

    //</editor-fold>

    /*
     * Kiosk-side controller that turns server requests into locally stored issues, sources, titles and
     * SKUs, and then tells callers or observers about them. Each public request wraps its
     * ConnectionHelper call in a Runnable handed to executeDPConnectionTask. The helper callback then
     * runs database work in a BaseAsyncTask background step and notifies listeners in onPostExecute,
     * so listeners only hear of results after they are saved. Library add and remove work the other
     * way round: the in-library flag is saved locally first and the server is asked afterwards. The
     * shared fields _issueRequest and _issueRequestDate decide what a finished purchased-issues task
     * does next, and the image and cover URL getters are synchronous pass-throughs to the helper.
     *
     * Implements the connection listener interfaces so it can pass itself as the callback, as
     * addIssuesToUserLibrary and the one-argument removeIssuesFromUserLibrary do; the class is final
     * and is not meant to be subclassed.
     */

	/**
	 * Request purchased issues with filtering available
	 * @param limit max number of issues to retrieve on the request
	 * @param offset offset to start to retrieve issues (issues order is very important if an offset is set)
	 * @param issueFields fields of Issue to be returned in the response
	 * @param filter issue filter allows to retrieve only issue with specific properties
	 * @param order issue order
	 * @param clearDifferences if true, previously purchased issues that are not returned by the request
	 * are marked as not acquired and removed from the issue list.
	 * @param onIssuesRetrievedListener listener notified with the retrieved issues
	 */
	public void requestPurchasedIssuesFiltered(final int limit,
											   final int offset,
											   final Map<String, Object> issueFields,
											   @Nullable final PurchasedIssueFilter filter,
											   @Nullable final PurchasedIssueOrder order,
											   final boolean clearDifferences,
											   final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
		// Nothing is sent when this Runnable is built; the call happens only once
		// executeDPConnectionTask runs it.
		Runnable connectionTask = new Runnable() {
			@Override
			public void run() {
				// Marks the request as a plain list request and clears the date, so onPostExecute
				// takes the default branch and reports to the listener rather than doing a year or
				// month update.
				_issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
				_issueRequestDate = null;

				_connectionHelper.getPurchasedIssuesFiltered(limit, offset, issueFields, filter, order, new OnIssuesInfoRetrievedListener() {
					@Override
					public void onIssuesInfoRetrieved(final List<IssueInfo> issuesInfo, final HashMap<String, Object> dataInfo,
													  final ConnectionError error) {

						// Any error type other than NoError skips all local saving and goes to the
						// failure branch below.
						if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

							// Transforming, SKU lookup and saving all touch the database, so they
							// run in doInBackground; the caller is only notified in onPostExecute,
							// once the data is stored.
							BaseAsyncTask<Void, Void, List<Issue>> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, List<Issue>>() {

								@Override
								protected List<Issue> doInBackground(Void... params) {
									// Stays null when clearDifferences is false, which also turns
									// off the cleanup step further down.
									List<Issue> oldPurchasedIssueList = null;
									if (clearDifferences) {
										// Read before the new issues are saved, so it holds the
										// purchased state from before this response, limited by
										// the same filter as the request.
										oldPurchasedIssueList = getPurchasedIssues(filter);
									}

									// Null is passed as the first argument; the transformer yields
									// the issues, sources and SKU ids to update from the raw
									// IssueInfo list.
									IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, issuesInfo);
									issueInfosToIssuesTransformer.transform();

									List<Issue> issuesToSave = issueInfosToIssuesTransformer.getIssuesToSave();
									List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();

									// SKUs are fetched and applied to the issues before the save,
									// so the issues are written with their updated SKU data in the
									// same pass.
									List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
									updateSkusForIssues(skuList, issuesToSave);

									// Passes the raw infos along with the transformed issues and
									// sources, so all three are saved together in one call.
									saveIssuesAndSources(issuesInfo, true, issuesToSave, sourcesToSave);

									if (clearDifferences && oldPurchasedIssueList != null) {
										// removeAll matches entries with Issue.equals, so what is
										// left is every issue purchased before but missing now.
										// Example: old [A, B, C] and new [A, C] leave [B].
										oldPurchasedIssueList.removeAll(issuesToSave);

										if (oldPurchasedIssueList.size() > 0) {
											for (Issue issue : oldPurchasedIssueList) {
												// Issues left over lose their acquired flag. They
												// are saved first and then reported through
												// performRemoveListIssue, so observers of the
												// removal see the stored state.
												issue.setAcquired(false);
											}

											saveIssues(oldPurchasedIssueList);
											performRemoveListIssue(oldPurchasedIssueList);
										}
									}

									return issuesToSave;
								}

								@Override
								protected void onPostExecute(List<Issue> issuesToSave) {
									super.onPostExecute(issuesToSave);

									// Reads the shared _issueRequest as it stands when the
									// background step ends; this method set it to
									// ControllerIssueRequestAll in run(), and the Year and Month
									// branches use _issueRequestDate with the matching Calendar
									// field.
									switch (_issueRequest) {
										case ControllerIssueRequestYear: {
											updateIssueInDate(_issueRequestDate, Calendar.YEAR);
											break;
										}

										case ControllerIssueRequestMonth: {
											updateIssueInDate(_issueRequestDate, Calendar.MONTH);
											break;
										}

										case ControllerIssueRequestAll:
										default: {
											// A caller's listener takes priority and gets the
											// saved issues, the parsed request infos and the
											// NoError error. With no listener, observers are told
											// through performIssueListUpdated instead.
											if (onIssuesRetrievedListener != null) {
												onIssuesRetrievedListener.onIssuesRetrieved(issuesToSave, parseRequestInfos(dataInfo), error);
											} else {
												performIssueListUpdated();
											}

											break;
										}
									}
								}
							};

							saveIssueAsyncTask.submit();
						} else {
							// On failure the server's error is replaced by NoIssuesError and the
							// list is null. Request infos are still parsed from dataInfo for the
							// listener; with no listener the error goes to performError.
							if (onIssuesRetrievedListener != null) {
								onIssuesRetrievedListener.onIssuesRetrieved(null, parseRequestInfos(dataInfo),
										_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
							} else {
								performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
							}
						}
					}
				});
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Request purchased issues for the current user.
	 * @param limit max number of issues to retrieve on the request
	 * @param offset offset to start to retrieve issues (issues order is very important if an offset is set)
	 * @param onIssuesRetrievedListener listener notified with the retrieved issues
	 */
	public void requestPurchasedIssues(final int limit, final int offset, final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
		// Short form that passes null as the third argument to the four-argument overload.
		requestPurchasedIssues(limit, offset, null, onIssuesRetrievedListener);
	}

	/**
	 * Retrieve an issue and a source on a DataPublisher account
	 * @param issueId id of the issue to retrieve
	 * @param titleId id of the title used when the response holds no title
	 * @param issueFields fields of Issue to be returned in the response
	 * @param kioskKitIssueAndSourceListener listener notified with the issue and its source
	 */
	public void requestIssueAndSource(final String issueId, final String titleId, final Map<String, Object> issueFields,
									  final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
		Runnable connectionTask = new Runnable() {
			@Override
			public void run() {
				// Credentials and connection type are read when the task runs, not when the method
				// is called, so they reflect the user data current at that moment.
				final String password = _connectionHelper.getUserData().getPassword();
				final String user = _connectionHelper.getUserData().getUserMail();
				final ConnectionHelper.AccountConnectionType connectionType = _connectionHelper.getUserData().getAccountConnectionType();

				// Here the argument order is user, password, connectionType;
				// getIssueAndSourceForTitle below takes user, connectionType, password, so each
				// call must keep its own order.
				_connectionHelper.getIssueAndSource(issueId, user, password, connectionType, issueFields, new IssueAndSourceListener() {
					@Override
					public void onIssueAndSourceFinished(final IssueInfo issueInfo, final SourceInfo sourceInfo, ConnectionError error) {
						if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
							BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

								Issue _issue;

								@Override
								protected Void doInBackground(Void... params) {
									Title title;
									// A title in the response is rebuilt and saved before the
									// issue; without one, the locally stored title for the titleId
									// argument is used instead, which can be whatever
									// getTitleWithId returns for an unknown id.
									TitleInfo titleInfo = issueInfo.getTitleInfo();
									if (titleInfo != null) {
										title = Title.getTitleFromTitleInfo(titleInfo);
										saveTitle(title);
									} else {
										title = getTitleWithId(titleId);
									}

									// Runs before updateIssueInDatabase, so the issue is saved
									// against the source set from this response;
									// requestIssueAndSourceForTitle does not make this call.
									clearDifferencesForSources(issueInfo);
									_issue = updateIssueInDatabase(title, issueInfo);

									// An issue that isIssueAvailable rejects reaches the listener
									// as null, while sourceInfo and the NoError error are still
									// passed through.
									if (!isIssueAvailable(_issue)) {
										_issue = null;
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									super.onPostExecute(result);

									if (kioskKitIssueAndSourceListener != null) {
										kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(_issue, sourceInfo, error);
									}
								}
							};

							saveIssueAsyncTask.submit();
						} else {
							if (kioskKitIssueAndSourceListener != null) {
								// On failure nothing is saved, and the listener gets null issue
								// and source with the server's own error.
								kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(null, null, error);
							}
						}
					}
				});
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Retrieve an issue and a source on a DataPublisher account
	 * @param issueId id of the issue to retrieve
	 * @param titleId id of the title used when the response holds no title
	 * @param kioskKitIssueAndSourceListener listener notified with the issue and its source
	 */
	public void requestIssueAndSource(final String issueId, final String titleId,
									  final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
		requestIssueAndSource(issueId, titleId, null, kioskKitIssueAndSourceListener);
	}

	/**
	 * Retrieve an issue and its source for a title on a DataPublisher account
	 * @param titleId id of the title
	 * @param issueFields fields of Issue to be returned in the response
	 * @param kioskKitIssueAndSourceListener listener notified with the issue and its source
	 */
	public void requestIssueAndSourceForTitle(final String titleId, final Map<String, Object> issueFields,
											  final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
		Runnable connectionTask = new Runnable() {
			@Override
			public void run() {
				final String password = _connectionHelper.getUserData().getPassword();
				final String user = _connectionHelper.getUserData().getUserMail();
				final ConnectionHelper.AccountConnectionType connectionType = _connectionHelper.getUserData().getAccountConnectionType();

				// Built before the request so it can be passed as the last argument to
				// getIssueAndSourceForTitle; apart from the missing clearDifferencesForSources
				// step it matches the flow of requestIssueAndSource.
				IssueAndSourceListener listener = new IssueAndSourceListener() {
					@Override
					public void onIssueAndSourceFinished(final IssueInfo issueInfo, final SourceInfo sourceInfo,
														 ConnectionError connectionError) {

						if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
							BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

								Issue _issue;

								@Override
								protected Void doInBackground(Void... params) {
									Title title;
									TitleInfo titleInfo = issueInfo.getTitleInfo();
									if (titleInfo != null) {
										title = Title.getTitleFromTitleInfo(titleInfo);
										saveTitle(title);
									} else {
										title = getTitleWithId(titleId);
									}

									// The issue comes from the response, so the titleId given here
									// only matters when the response holds no title.
									_issue = updateIssueInDatabase(title, issueInfo);

									if (!isIssueAvailable(_issue)) {
										_issue = null;
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									super.onPostExecute(result);

									if (kioskKitIssueAndSourceListener != null) {
										kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(_issue, sourceInfo, connectionError);
									}
								}
							};

							saveIssueAsyncTask.submit();
						} else {
							if (kioskKitIssueAndSourceListener != null) {
								// On failure no database work is done and the caller gets nulls
								// with the original error.
								kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(null, null, connectionError);
							}
						}
					}
				};

				_connectionHelper.getIssueAndSourceForTitle(titleId, user, connectionType, password, issueFields, listener);
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Retrieve an issue and its source for a title on a DataPublisher account
	 * @param titleId id of the title
	 * @param kioskKitIssueAndSourceListener listener notified with the issue and its source
	 */
	public void requestIssueAndSourceForTitle(final String titleId,
											  final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
		requestIssueAndSourceForTitle(titleId, null, kioskKitIssueAndSourceListener);
	}

	/**
	 * Get meta-datas for an account (server purpose)
	 */
	public void requestAccountMetadatas(final KioskKitMetadatasListener listener) {
		Runnable connectionTask = new Runnable() {

			@Override
			public void run() {
				_connectionHelper.getAccountMetadatas(new AccountMetadatasListener() {

					@Override
					public void onAccountMetadatasRetrieved(ConnectionError error, String metadatas) {

						// Metadatas are stored in user data before any error check, so a failed
						// call also overwrites them with whatever the callback passed; the
						// listener, when present, is told afterwards.
						_connectionHelper.getUserData().setMetadatas(metadatas);
						if (listener != null) {
							listener.onMetadatasRetrieved(metadatas, error);
						}
					}
				});
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	public void requestUserLibrary() {
		// Passes -1 for both limit and offset to the two-argument overload.
		requestUserLibrary(-1, -1);
	}

	/**
	 * Request user library issues with fields filtering possibility for the current user.
	 * @param limit max number of issues to retrieve on the request
	 * @param offset offset to start to retrieve issues
	 * @param issueFields fields of Issue to be returned in the response
	 */
	public void requestUserLibrary(final int limit, final int offset, final Map<String, Object> issueFields,
								   final KioskKitIssuesListener kioskKitIssuesListener) {

		Runnable connectionTask = new Runnable() {

			@Override
			public void run() {
				// Resets the shared request state the same way the purchased-issues request does,
				// before asking for the user's library.
				_issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
				_issueRequestDate = null;

				_connectionHelper.getUserLibrary(limit, offset, issueFields, new DisplayInLibraryIssuesListener() {
					@Override
					public void onGetUserLibraryIssuesFinished(List<IssueInfo> purchasedIssues, ConnectionError error) {
						// Only the library fetch result is forwarded, to onIssueInLibraryGot; the
						// add and remove callbacks of this anonymous listener are left empty
						// because this request never triggers them.
						onIssueInLibraryGot(purchasedIssues, error, kioskKitIssuesListener);
					}

					@Override
					public void onAddInUserLibraryIssuesFinished(List<String> issueIDs, ConnectionError error) {
					}

					@Override
					public void onRemoveFromUserLibraryIssuesFinished(List<String> issueIDs, ConnectionError error) {
					}
				});
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Request user library issues with fields filtering possibility for the current user.
	 * @param limit max number of issues to retrieve on the request
	 * @param offset offset to start to retrieve issues
	 * @param issueFields fields of Issue to be returned in the response
	 */
	public void requestUserLibrary(final int limit, final int offset, final Map<String, Object> issueFields) {
		requestUserLibrary(limit, offset, issueFields, null);
	}

	/**
	 * Request user library issues for the current user.
	 * @param limit max number of issues to retrieve on the request
	 * @param offset offset to start to retrieve issues
	 */
	public void requestUserLibrary(final int limit, final int offset) {
		requestUserLibrary(limit, offset, null);
	}

	/**
	 * Request the remove of some issues in user's library on the server
	 * @param issues issues to remove from the library
	 */
	public void removeIssuesFromUserLibrary(final List<? extends Issue> issues) {
		// Uses this controller as the server callback, so the result reaches its own
		// DisplayInLibraryIssuesListener methods.
		removeIssuesFromUserLibrary(issues, this);
	}

	/**
	 * Request the remove of some issues in user's library on the server
	 * @param issues issues to remove from the library
	 * @param listener listener notified by the server request
	 */
	public void removeIssuesFromUserLibrary(final List<? extends Issue> issues, final DisplayInLibraryIssuesListener listener) {
		Runnable connectionTask = new Runnable() {

			@Override
			public void run() {
				// Every issue gets its in-library flag cleared and is saved locally, but only
				// issues with a non-null id are sent to the server; an issue without an id changes
				// locally only.
				List<String> issueIds = new ArrayList<>();
				List<Issue> issueToSave = new ArrayList<>();

				for (Issue issue : issues) {
					issue.setInLibrary(false);
					issueToSave.add(issue);

					if (issue.getId() != null) {
						issueIds.add(issue.getId());
					}
				}

				// Called to save in local database first
				saveIssues(issueToSave);

				// Request DP Server for update
				_connectionHelper.removeIssuesFromUserLibrary(issueIds, listener);
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Request the add of some issues in user's library on the server
	 * @param issues issues to add to the library
	 */
	public void addIssuesToUserLibrary(final List<? extends Issue> issues) {

		// Mirror of removeIssuesFromUserLibrary: the flag is set and saved locally before the
		// server call, and this controller always gets the server callback.
		Runnable connectionTask = new Runnable() {

			@Override
			public void run() {
				List<String> issueIds = new ArrayList<>();
				List<Issue> issueToSave = new ArrayList<>();

				for (Issue issue : issues) {
					issue.setInLibrary(true);
					issueToSave.add(issue);

					// Issues without an id are saved with the flag set but left out of the server
					// request.
					if (issue.getId() != null) {
						issueIds.add(issue.getId());
					}
				}

				saveIssues(issueToSave);

				_connectionHelper.addIssuesToUserLibrary(issueIds, KioskKitController.this);
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Reset all purchases for an account
	 * @param listener listener notified once the purchases are reset
	 */
	public void resetPurchases(final OnKioskKitPurchasesResetListener listener) {
		Runnable connectionTask = new Runnable() {

			@Override
			public void run() {
				_connectionHelper.resetPurchases(new ResetPurchasesListener() {
					@Override
					public void onResetPurchasesWithError(final ConnectionError error) {
						// Local issues are only changed once the server reports NoError; on error
						// the database is left as it was.
						if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
							BaseAsyncTask<Void, Void, Void> saveIssuesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
								ArrayList<Issue> _allIssues;

								@Override
								protected Void doInBackground(Void... params) {
									_allIssues = new ArrayList<Issue>();
									_allIssues.addAll(getAllIssues());

									// With no stored issues the save and the removal notification
									// are both skipped, but onPostExecute still notifies and
									// reconnects.
									if (_allIssues.size() != 0) {
										// Mark every issue as not acquired and unread
										for (Issue issue : _allIssues) {
											// The read date is cleared too, so after a reset every
											// issue is both not acquired and unread.
											issue.setAcquired(false);
											issue.setReadDate(null);
										}

										// The whole list is saved with the second argument false,
										// then reported through performRemoveListIssue as removed.
										saveIssues(_allIssues, false);
										performRemoveListIssue(_allIssues);
									}

									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									super.onPostExecute(result);

									if (listener != null) {
										listener.onPurchasesReset(error);
									}

									// Closing the session and calling connect() comes after the
									// listener is notified, so the listener sees the reset before
									// the reconnection starts.
									_connectionHelper.closeSession();
									connect();
								}
							};

							saveIssuesAsyncTask.submit();
						} else {
							if (listener != null) {
								listener.onPurchasesReset(error);
							}

							// On failure the listener gets the server error, and requestAllTitles
							// only runs when the deprecated REQUEST_ALL_TITLES flag is set.
							if (REQUEST_ALL_TITLES) {
								requestAllTitles();
							}
						}
					}
				});
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	@Deprecated
	public void requestSourceForIssue(@NonNull final String issueId, @Nullable final HashMap<String, Object> alternativeMedia,
									  @Nullable final SourceIssueListener listener) {
		Runnable connectionTask = new Runnable() {
			@Override
			public void run() {
				// The access mode string sent to the server follows MULTI_PART_ACCESS:
				// "MULTI_PART" when it is true, "DEFAULT" otherwise.
				_connectionHelper.getSourceForIssue(issueId, (MULTI_PART_ACCESS ? "MULTI_PART" : "DEFAULT"),
						alternativeMedia, listener);
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Request source for a specific issue
	 * @param issue Issue to retrieve its source
	 * @param sourceId to fetch the source
	 * @param sourceListener Listener returned to the end of the request to get the source.
	 */
	public void requestSourceForIssue(@NonNull final Issue issue, @NonNull final String sourceId,
									  @Nullable final KioskKitSourceListener sourceListener) {
		Runnable connectionTask = new Runnable() {
			@Override
			public void run() {
				// Requests the source by the issue's id and the given source id; the database work
				// below runs through execute rather than submit.
				_connectionHelper.getSourceFromZaveId(issue.getId(), sourceId, new SourceListener() {
					@Override
					public void onSourceInfoRetrieved(String issueId, SourceInfo sourceInfo, final ConnectionError connectionError) {
						new BaseAsyncTask<Void, Void, Void>() {

							Source _source;

							@Override
							protected Void doInBackground(Void... voids) {
								// On success a new Source is built from the issue and the server
								// info, saved, and recorded as a UserSource keyed by the user's
								// crypted mail.
								if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
									_source = new Source(issue, sourceInfo);
									saveSource(_source);

									_dataController.getUserSourceDAO().createOrUpdate(new UserSource(getUserData().getCryptedMail(), _source));
								} else {
									// Fall back on the locally stored source
									try {
										// On a server error the stored Source is loaded by the
										// internal id built from issue id and source id, and the
										// user's UserSource is loaded by crypted mail, issue id
										// and source id.
										_source = _dataController.getSourceDao().getDao().queryForId(Source.getInternalId(issue.getId(), sourceId));
										UserSource userSource = _dataController.getUserSourceDAO().getDao().queryForId(UserSource.getInternalId(getUserData().getCryptedMail(), issue.getId(), sourceId));
										if (userSource != null) {
											// Only the non-null DRM and URL of the user's own
											// record are copied onto the stored source, so values
											// missing there keep what the shared source already
											// had.
											if (userSource.getDrm() != null) {
												_source.setDRM(userSource.getDrm());
											}

											if (userSource.getUrl() != null) {
												_source.setUrl(userSource.getUrl());
											}
										}

										saveSource(_source);
									} catch (SQLException e) {
										e.printStackTrace();
									}
								}

								try {
									// Refreshed in both the success and the fallback case, so the
									// issue's foreign sources collection reflects what was just
									// saved.
									issue.getForeignSources().refreshCollection();
								} catch (SQLException exception) {
									exception.printStackTrace();
								}

								return null;
							}

							@Override
							protected void onPostExecute(Void aVoid) {
								super.onPostExecute(aVoid);

								// The issue list is only announced as updated after a successful
								// server response, while the listener is called either way with
								// the source found and the original error.
								if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
									performIssueListUpdated();
								}

								if (sourceListener != null) {
									sourceListener.onSourceRetrieved(issue, _source, connectionError);
								}
							}
						}.execute(null, null, null);
					}
				});
			}
		};

		executeDPConnectionTask(connectionTask);
	}

	/**
	 * Get url of thumb for an issue
	 * @param issueId the issue
	 * @return the thumb url
	 */
	@Deprecated
	public String getThumbUrlForIssue(String issueId) {
		// Synchronous; asks the helper for the thumb image type of this issue id without any
		// network task.
		return _connectionHelper.getImageUrlForIssue(ConnectionGlobals.IssueImageType.AFDPConnectionIssueImageThumb, issueId);
	}

	/**
	 * Get url of thumb for an issue with the size given in argument
	 * @param issueId issue id
	 * @param imageSize requested image size
	 * @return issue thumb url
	 */
	@Deprecated
	public String getThumbUrlForIssue(final String issueId, final Point imageSize) {
		return _connectionHelper.getImageUrlForIssue(ConnectionGlobals.IssueImageType.AFDPConnectionIssueImageThumb, issueId, imageSize);
	}

	/**
	 * Get cover url
	 * @param issue issue from which you want to get the cover url
	 * @return the cover url
	 */
	public String getCoverUrl(Issue issue) {
		// Builds the URL from the issue's cover id, so an issue with no cover id gets whatever the
		// helper returns for that id.
		return _connectionHelper.getImageUrl(issue.getCoverId());
	}

	/**
	 * Get cover url resized at a specific size
	 * @param issue issue from which you want to get the cover url
	 * @param coverSize the needed size of the cover
	 * @return the cover url
	 */
	public String getCoverUrl(Issue issue, Point coverSize) {
		// Same as the one-argument form, but passes coverSize on to the helper.
		return _connectionHelper.getImageUrl(issue.getCoverId(), coverSize);
	}

	/**
	 * Get url of the image
	 * @param imageId the image to retreive
	 * @return The image url
	 */
	public String getImageUrl(String imageId) {
		// Direct pass-through to the helper for a single image id.
		return _connectionHelper.getImageUrl(imageId);
	}

	/**
	 * Get url of a image resized at a given size
	 * @param imageIdList list of image id
	 * @param imageSize size of the image needed
	 * @param scaleType scale operation to apply
	 * @param format specified the final format of the image
	 * @return The image url
	 */
	public String getImageUrl(List<String> imageIdList, Point imageSize,
							  @Nullable final ConnectionHelper.KyashuOperation scaleType,
							  @Nullable final ConnectionHelper.KyashuImageFormat format) {
		// Passes the list of ids, the size, and the optional scale and format straight to the
		// helper in one call.
		return _connectionHelper.getImageUrl(imageIdList, imageSize, scaleType, format);
	}

	/**
	 * Get url of a image resized at a given size
	 * @param imageId the image to retreive
	 * @param imageSize size of the image needed
	 * @return The image url
	 */
	public String getImageUrl(final String imageId, final Point imageSize) {
		// Size-only form; the helper gets no scale operation or format.
		return _connectionHelper.getImageUrl(imageId, imageSize);
	}

	/**
	 * Get url of a image resized at a given size
	 * @param imageId the image to retreive
	 * @param imageSize size of the image needed
	 * @param scaleType scale operation to apply
	 * @return The image url
	 */
	public String getImageUrl(final String imageId, final Point imageSize,
							  @Nullable final ConnectionHelper.KyashuOperation scaleType) {
		// Passes null as the format to the four-argument overload.
		return getImageUrl(imageId, imageSize, scaleType, null);
	}

	/**
	 * Get url of a image resized at a given size
	 * @param imageId the image to retreive
	 * @param imageSize size of the image needed
	 * @param scaleType scale operation to apply
	 * @param format specified the final format of the image
	 * @return The image url
	 */
	public String getImageUrl(final String imageId, final Point imageSize,
							  @Nullable final ConnectionHelper.KyashuOperation scaleType,
							  @Nullable final ConnectionHelper.KyashuImageFormat format) {
		// All optional arguments go unchanged to the helper, null included.
		return _connectionHelper.getImageUrl(imageId, imageSize, scaleType, format);
	}

    /*
     * Keeps a local issue and subscription store in step with a remote catalogue, and reads issues
     * back from it. Each request method wraps a call on the shared ConnectionHelper in a Runnable
     * handed to executeDPConnectionTask. Its listener callback then runs the database work, mostly
     * inside a BaseAsyncTask, and delivers results in onPostExecute: first the global update
     * notifications when asked for, then the caller's listener. Title lookups, SKU resolution and
     * database writes all go through helper methods of this controller. The synchronous query methods
     * read the Issue DAO held by the KioskKitDataController directly. Every network call depends on
     * the connection helper field being set before any request method is called.
     *
     * The controller is itself a ConnectionListener, so it can be passed straight to the connection
     * helper as a callback, as the single-argument subscription request does.
     */

    /**
     * This and the next three overloads only forward to the connection helper, so the URL format
     * comes entirely from that helper.
     */
    public String getUrlForImageTitleWithId(String titleId, Point size) {
        return _connectionHelper.getImageUrlForTitle(titleId, size);
    }

    public String getUrlForImageTitleWithId(String titleId, Point size, @Nullable ConnectionHelper.KyashuOperation scaleType) {
        return _connectionHelper.getImageUrlForTitle(titleId, size, scaleType);
    }

    public String getUrlForImageTitleWithId(String titleId) {
        return _connectionHelper.getImageUrlForTitle(titleId);
    }

    public String getImageUrlWithSizeParam(Point size, String url) {
        return _connectionHelper.getImageUrlWithSizeParam(size, url);
    }

    /**
     * @hide
     * Request user subscription for one title.
     *
     * @param titleId {@link String} id of the title
     */
    public void requestUserSubscriptionsForTitleId(final String titleId) {
        // The empty check runs inside the task, so an empty id still queues a task; that task then
        // does nothing and no callback follows.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(titleId)) {
                    // The response comes back through this controller's own listener methods, not
                    // through a caller-supplied listener.
                    _connectionHelper.getUserSubscriptionsForTitle(titleId, KioskKitController.this);
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Request user subscription for one title.
     *
     * @param titleID     {@link String} id of the title
     * @param listener TitleSubscriptionsListener
     */
    public void requestUserSubscriptionsForTitleID(@NonNull final String titleID, final TitleSubscriptionsListener listener) {
        // Unlike the other request methods, the title lookup, SKU request and database updates
        // here run directly inside the connection callback, without a BaseAsyncTask.
        Runnable task = new Runnable() {
            // The list the listener receives is built in this Runnable field. It stays empty when
            // the call fails or the title is not in the database.
            List<Product> userTitleSubscriptions = new ArrayList<>();

            @Override
            public void run() {
                _connectionHelper.getUserSubscriptionsForTitle(titleID, new UserSubscriptionsListener() {
                    @Override
                    public void onUserSubscriptionsFinished(String titleID, List<ProductInfo> userSubscriptionsTitlesInfo, ConnectionError connectionError) {
                        ConnectionError error = connectionError;

                        // The local store is touched only for NoError responses; any other error
                        // reaches the listener unchanged, with an empty list.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                            List<String> skuProducts = new ArrayList<>();
                            // The title must already be stored locally. Without it, nothing is
                            // written and the error becomes NoTitleFoundError.
                            Title titleAssociated = getTitleWithId(titleID);
                            if (titleAssociated != null) {
                                // The title's stored products are read before the new ones are
                                // written, so the user-data update below can compare old and new
                                // subscriptions.
                                List<Product> titleSubscriptions = getProductsFromTitle(titleID);

                                if (userSubscriptionsTitlesInfo != null && !userSubscriptionsTitlesInfo.isEmpty()) {
                                    for (ProductInfo userSubscriptionsInfo : userSubscriptionsTitlesInfo) {
                                        skuProducts.add(userSubscriptionsInfo.getSku());
                                        // Product objects are built one for one with the SKU ids,
                                        // so the SKU list and product list describe the same
                                        // subscriptions.
                                        userTitleSubscriptions.add(Product.getProductFromProductInfo(userSubscriptionsInfo));
                                    }
                                }

                                //Update all product with corresponding sku object
                                List<Sku> skuList = requestSkusInternal(skuProducts);
                                // SKUs must be attached before the products are saved, or the
                                // stored products would lack their SKU data.
                                updateSkusForProducts(skuList, userTitleSubscriptions);

                                //Update Title subscriptions
                                updateUserProductsInUserData(titleSubscriptions, userTitleSubscriptions);
                                // The products are saved linked to the looked-up title; the final
                                // true flag is the same one the application-wide path passes.
                                updateProductsInDatabase(userTitleSubscriptions, titleAssociated, true);

                            } else {
                                error = new ConnectionError(ConnectionError.ConnectionErrorType.NoTitleFoundError, "");
                            }
                        }

                        // Called on every path, including errors, so callers always get exactly
                        // one callback per response.
                        listener.callback(titleID, userTitleSubscriptions, error);
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }


    /**
     * Request the application user subscriptions
     */
    public void requestApplicationUserSubscriptions() {
        // With a null listener, completion is announced through performSubscriptionsUpdated
        // instead of a caller callback.
        requestApplicationUserSubscriptions(null);
    }

    public void requestApplicationUserSubscriptions(@Nullable final AllUserSubscriptionsListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The network response is handed off to a BaseAsyncTask, so replacing the
                // subscriptions runs in doInBackground, away from the callback.
                _connectionHelper.getApplicationUserSubscriptions(new OnApplicationUserSubscriptionsFinishedListener() {
                    @Override
                    public void onApplicationUserSubscriptionsFinished(final List<ProductInfo> newUserSubscriptions, final ConnectionError connectionError) {

                        new BaseAsyncTask<Void, Void, List<Product>>() {
                            @Override
                            protected List<Product> doInBackground(Void... params) {
                                // The update runs on whatever list the response delivered, before
                                // the listener or global notification in onPostExecute.
                                return updateApplicationUserSubscriptions(newUserSubscriptions);
                            }

                            @Override
                            protected void onPostExecute(List<Product> result) {
                                super.onPostExecute(result);


                                // Exactly one of the two notifications fires: the caller's
                                // listener with the saved products and the original error, or the
                                // global subscription update.
                                if (listener != null) {
                                    listener.callback(result, connectionError);
                                } else {
                                    performSubscriptionsUpdated();
                                }

                            }
                        }.execute();
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Replaces the user's whole subscription set. For example, three ProductInfo entries become
     * three product ids in user data, three SKU ids for one SKU request, and three Product rows
     * saved without a title.
     */
    private List<Product> updateApplicationUserSubscriptions(List<ProductInfo> userSubscriptions) {

        List<String> skuProducts = new ArrayList<>();
        List<Product> productList = new ArrayList<>();

        // Reset the subscribed products before adding the new ones
        _connectionHelper.getUserData().getSubscribedProducts().clear();

        for (ProductInfo newUserSubscriptiontitleInfo : userSubscriptions) {
            _connectionHelper.getUserData().getSubscribedProducts().add(newUserSubscriptiontitleInfo.getProductId());

            skuProducts.add(newUserSubscriptiontitleInfo.getSku());

            productList.add(Product.getProductFromProductInfo(newUserSubscriptiontitleInfo));
        }
        // The rewritten product id list is saved to storage before the slower SKU request and
        // database work start.
        _connectionHelper.getUserData().save(_context);

        List<Sku> skuList = requestSkusInternal(skuProducts);
        updateSkusForProducts(skuList, productList);
        // A null title stores these products without a title link; the saved list is the return
        // value passed on to onPostExecute.
        return updateProductsInDatabase(productList, null, true);
    }

    /**
     * @param titleId             {@link String} id of the title
     * @param fromDate
     * @param issueListener       KioskKitIssuesListener
     * @param callGlobalListeners boolean
     * @hide
     */
    public void requestLatestIssueForTitleWithId(final String titleId, final Date fromDate, final KioskKitIssuesListener issueListener, final boolean callGlobalListeners) {
        // The cut-off date is computed on the calling thread before the task is queued, so later
        // changes to the caller's Date object do not affect it.
        final Date nextDay = getNextDay(fromDate);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(titleId)) {
                    // The request is issued with the midnight after fromDate, not fromDate itself.
                    _connectionHelper.getLatestIssueForTitle(titleId, nextDay, _issueAvailability, new AllIssuesListener() {
                        @Override
                        public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final ConnectionError connectionError) {
                            // Database work for the response runs in doInBackground; the fields
                            // below carry its results to onPostExecute.
                            BaseAsyncTask t = new BaseAsyncTask<Void, Void, Void>() {

                                private ConnectionError _connectionError;
                                private List<Issue> _issuesFromTitle;
                                private Title _currentTitle;

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    _connectionError = connectionError;
                                    _issuesFromTitle = new ArrayList<>();
                                    // The title is looked up even on error, so the listener still
                                    // receives the stored title when the request failed.
                                    _currentTitle = getTitleWithId(titleId);
                                    if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                        if (!allIssues.isEmpty()) {
                                            _issuesFromTitle.addAll(updateIssuesInDatabase(_currentTitle, allIssues, true));
                                        } else {
                                            // A successful but empty response is turned into
                                            // NoIssuesError, so callers can tell "nothing
                                            // returned" apart from a network failure.
                                            _connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                        }

                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // Global listeners are told before the caller's listener, and
                                    // are told even when the request failed.
                                    if (callGlobalListeners)
                                        performIssueListUpdated();

                                    if (issueListener != null)
                                        issueListener.onIssuesUpdated(_currentTitle, _issuesFromTitle, _connectionError);
                                }
                            };
                            t.submit();

                        }
                    });
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Get latest issues for titles
     *
     * @param titleIDs
     * @param limit
     * @param offset
     * @param beforeDate
     * @param groupByTitle
     * @param numberOfIssuesByTitle
     * @param titleIssuesListener
     * @param callGlobalListeners
     */
    public void requestLatestIssueForTitleIDs(final List<String> titleIDs, final int limit, final int offset, @Nullable final Date beforeDate, final boolean groupByTitle, final int numberOfIssuesByTitle, final KioskKitTitleIssuesPaginatedListener titleIssuesListener, final boolean callGlobalListeners) {

        // Built before the task is queued, so the same listener instance handles the single
        // response of this request.
        final AllTitlesIssuesPaginatedListener allTitlesIssueListener = new AllTitlesIssuesPaginatedListener() {

            @Override
            public void onAllIssuesFinished(final List<String> titleIDs, final List<IssueInfo> allIssuesInfo, final boolean moreToLoad, final ConnectionError error) {

                BaseAsyncTask<Void, Void, TitleIssueItem> saveIssueAsync = new BaseAsyncTask<Void, Void, TitleIssueItem>() {

                    // Runs the whole save pipeline off the callback: parse the issue infos, link
                    // titles, resolve SKUs, then write issues and sources.
                    @Override
                    protected TitleIssueItem doInBackground(Void... params) {
                        //List of Titles founds in the database
                        List<Title> titlesFromIDs = getTitlesWithIDs(titleIDs);

                        //List of products corresponding to issues infos
                        List<String> productIdList = new ArrayList<>();
                        List<Issue> issuesToSave = new ArrayList<>();
                        List<Source> sourcesToSave = new ArrayList<>();

                        // Parsing issue infos
                        try {

                            // A null title is passed because one response can hold issues of
                            // several titles; the titles are attached in the loop below.
                            IssueInfosToIssuesTransformer issuesTransformer = new IssueInfosToIssuesTransformer(null, allIssuesInfo);
                            issuesTransformer.transform();

                            // List of Issues to update
                            issuesToSave.addAll(issuesTransformer.getIssuesToSave());
                            // For each issue retrieved, find the corresponding Title and associate it
                            for (Title title : titlesFromIDs) {
                                // Each issue gets the stored title whose id equals its
                                // titleBundleId. Issues with a null bundle id or an id not among
                                // the stored titles keep no title.
                                for (Issue issue : issuesToSave) {
                                    if (issue.getTitleBundleId() != null && issue.getTitleBundleId().equals(title.getId())) {
                                        issue.setTitle(title);
                                    }
                                }
                            }

                            //List of all sources to update
                            sourcesToSave.addAll(issuesTransformer.getSourcesToSave());

                            //List of skus
                            productIdList.addAll(issuesTransformer.getSkusToUpdate());


                            //Request skus of issues
                            List<Sku> skuList = requestSkusInternal(productIdList);
                            // SKUs are attached before saving, so the stored issues carry their
                            // SKU data.
                            updateSkusForIssues(skuList, issuesToSave);


                            //latest Issue to save in DB => fill table Issues and Source
                            saveIssuesAndSources(allIssuesInfo, true, issuesToSave, sourcesToSave);


                        } catch (Exception exception) {
                            // Any failure in the pipeline is only printed; the item below still
                            // carries whatever titles and issues were gathered before it.
                            exception.printStackTrace();
                        }

                        // Bundles both lists as one doInBackground result, because onPostExecute
                        // takes a single value.
                        return new TitleIssueItem(titlesFromIDs, issuesToSave);
                    }

                    @Override
                    protected void onPostExecute(TitleIssueItem aVoid) {
                        super.onPostExecute(aVoid);
                        if (callGlobalListeners)
                            performIssueListUpdated();

                        // The moreToLoad flag and error come straight from the network response,
                        // not from the local save.
                        if (titleIssuesListener != null)
                            titleIssuesListener.onTitlesLatestIssuesGot(aVoid.titleListToSave, aVoid.issueListToSave, moreToLoad, error);
                    }
                };// End of save issues & source async.

                saveIssueAsync.submit();

            }

            // Holder for the two lists passed from doInBackground to onPostExecute; it is defined
            // inside the listener so the async task can reference it.
            class TitleIssueItem {

                TitleIssueItem(List<Title> titleListToSave, List<Issue> issueListToSave) {
                    this.titleListToSave = titleListToSave;
                    this.issueListToSave = issueListToSave;
                }

                List<Title> titleListToSave;
                List<Issue> issueListToSave;
            }
        };

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A null id list queues a task that makes no request, so no callback is delivered.
                if (titleIDs != null) {
                    _connectionHelper.getLatestIssuesForTitles(titleIDs, limit, offset, beforeDate, groupByTitle, numberOfIssuesByTitle, allTitlesIssueListener);
                }
            }
        };

        executeDPConnectionTask(task);

    }

    /**
     * Returns midnight at the start of the day after fromDate: for example 14:30:15.250 on one day
     * becomes 00:00:00.000 on the following day. A null fromDate returns the current instant
     * unchanged, with no rounding and no day added.
     */
    private Date getNextDay(Date fromDate) {
        Calendar c = Calendar.getInstance();
        if (fromDate != null) {
            c.setTime(fromDate);
            // Remove hours minutes and seconds
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.DATE, 1);  // number of days to add
        }
        return c.getTime();
    }

    /**
     * @param titleId  {@link String} id of the title
     * @param fromDate
     * @return
     * @hide
     */
    @Nullable
    public List<Issue> getLatestIssueForTitleWithIdFromDatabase(String titleId, Date fromDate) {

        // Stays null when the query throws, which is why the method is marked Nullable; an empty
        // list means the query ran but matched nothing.
        List<Issue> result = null;
        try {
            QueryBuilder<Issue, String> issueQuery = _dataController.getIssueDao().queryBuilder();
            // The date bound is strict, so an issue published exactly at fromDate is excluded.
            issueQuery.where().eq("titleBundleId", titleId).and().gt("publicationDate", fromDate);
            // False orders descending, so the newest issue comes first.
            issueQuery.orderBy("publicationDate", false);
            result = issueQuery.query();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Nullable
    public List<Issue> getLatestIssuesFromTitleIDsInDB(List<String> titleIDs, int limit, int offset, @Nullable Date beforeDate, boolean groupByTitle, int numberOfIssuesByTitle) {

        List<Issue> latestIssues = new ArrayList<>();

        // A null bound means "up to now"; the comparison below is inclusive, so issues published
        // at that instant are kept.
        if (beforeDate == null) {
            beforeDate = new Date();
        }

        // An empty id list skips the queries and returns the empty list; a null list is not
        // checked here.
        if (!titleIDs.isEmpty()) {
            try {

                // With grouping, each title is queried on its own, capped at
                // numberOfIssuesByTitle. The merged list is then sorted again and paged in memory,
                // since the database offset and limit would only apply to one title at a time.
                if (groupByTitle) {
                    // Query the latest issues of each title
                    for (String titleID : titleIDs) {
                        QueryBuilder<Issue, String> issueQuery = _dataController.getIssueDao().queryBuilder();
                        issueQuery.where().eq("titleBundleId", titleID).and().le("publicationDate", beforeDate);
                        issueQuery.orderBy("publicationDate", false);
                        issueQuery.limit((long) numberOfIssuesByTitle);
                        latestIssues.addAll(issueQuery.query());
                    }

                    // Per-title results arrive grouped by title, so this sort restores one order
                    // across all titles before paging.
                    Collections.sort(latestIssues, ComparatorUtil.getComparator(new ComparatorCriteria(IssueComparator.PUBLICATION_DATE_SORT, false)));

                    // Offset
                    if (offset > 0) {
                        // Example: three titles with two issues each give six issues; offset 4
                        // leaves the last two, and offset 6 or more clears the list.
                        if (offset < latestIssues.size()) {
                            // subList returns a view backed by the merged list, not a copy.
                            latestIssues = latestIssues.subList(offset, latestIssues.size());
                        } else {
                            latestIssues.clear();
                        }
                    }

                    // Limit
                    if (limit > 0 && !latestIssues.isEmpty() && limit < latestIssues.size()) {
                        latestIssues = latestIssues.subList(0, limit);
                    }
                } else {

                    // Database query
                    QueryBuilder<Issue, String> issueQuery = _dataController.getIssueDao().queryBuilder();
                    // Without grouping, one IN query covers all titles, and offset and limit are
                    // applied by the database.
                    issueQuery.where().in("titleBundleId", titleIDs).and().le("publicationDate", beforeDate);
                    issueQuery.orderBy("publicationDate", false);
                    // Offset and limit are only set when positive, so zero returns everything from
                    // the first row.
                    if (offset > 0) {
                        issueQuery.offset((long) offset);
                    }

                    if (limit > 0) {
                        issueQuery.limit((long) limit);
                    }

                    latestIssues.addAll(issueQuery.query());
                }

            } catch (Exception e) {
                // A failure is only printed; issues already added by earlier per-title queries are
                // still returned.
                e.printStackTrace();
            }
        }

        return latestIssues;
    }

    /**
     * @param titleId             {@link String} id of the title
     * @param fromDate
     * @param issueFields
     * @param issueListener       KioskKitIssuesListener
     * @param callGlobalListeners boolean
     * @hide
     */
    public void requestIssuesForTitleWithId(final String titleId, final Date fromDate, final Map<String, Object> issueFields, final KioskKitIssuesListener issueListener, final boolean callGlobalListeners, final int limit, final int offset) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(titleId)) {

                    // A null fromDate is replaced by the epoch, so all issues are requested; limit
                    // and offset are passed through for paging.
                    _connectionHelper.getIssuesForTitle(titleId, fromDate != null ? fromDate : new Date(0), _issueAvailability, issueFields, new AllIssuesPaginatedListener() {
                        @Override
                        public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final boolean moreToLoad, final ConnectionError connectionError) {
                            // On error no async task runs and no global listeners are called; only
                            // the caller's listener is told, with null title and issues and
                            // moreToLoad false.
                            if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {

                                BaseAsyncTask t = new BaseAsyncTask<Void, Void, Void>() {

                                    private ConnectionError _connectionError;
                                    private List<Issue> _issuesFromTitle;
                                    private Title _currentTitle;

                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        _connectionError = connectionError;
                                        _issuesFromTitle = new ArrayList<>();
                                        _currentTitle = getTitleWithId(titleId);
                                        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                            if (!allIssues.isEmpty()) {
                                                // Issues are saved first and filtered afterwards, so
                                                // unavailable issues are still written to the
                                                // database but left out of the listener's list.
                                                _issuesFromTitle.addAll(updateIssuesInDatabase(_currentTitle, allIssues, true));
                                                // Only items for which isIssueAvailable returns true
                                                // are kept.
                                                _issuesFromTitle = CollectionsUtils.filter(_issuesFromTitle, new CollectionsUtils.Predicate<Issue>() {
                                                    @Override
                                                    public boolean apply(Issue item) {
                                                        return isIssueAvailable(item);
                                                    }
                                                });
                                            } else {
                                                _connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                            }
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        if (callGlobalListeners)
                                            performIssueListUpdated();

                                        if (issueListener != null) {
                                            // Paginated listeners get the extra moreToLoad flag
                                            // from the response; plain listeners get the
                                            // three-argument callback.
                                            if (issueListener instanceof KioskKitIssuesPaginatedListener) {
                                                ((KioskKitIssuesPaginatedListener) issueListener).onIssuesUpdated(_currentTitle, _issuesFromTitle, moreToLoad, _connectionError);
                                            } else {
                                                issueListener.onIssuesUpdated(_currentTitle, _issuesFromTitle, _connectionError);
                                            }
                                        }
                                    }
                                };
                                t.submit();
                            } else {
                                if (issueListener != null) {
                                    if (issueListener instanceof KioskKitIssuesPaginatedListener) {
                                        ((KioskKitIssuesPaginatedListener) issueListener).onIssuesUpdated(null, null, false, connectionError);
                                    } else {
                                        issueListener.onIssuesUpdated(null, null, connectionError);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, ConnectionError connectionError) {

                        }
                    }, limit, offset);
                }
            }
        };

        executeDPConnectionTask(task);
    }


    /**
     * @param titleId
     * @hide
     */
    public void requestIssuesForTitleWithId(String titleId, KioskKitIssuesListener issueListener, final boolean callGlobalListeners) {
        // Requests all issues from the epoch, with no extra fields, and zero limit and offset.
        requestIssuesForTitleWithId(titleId, new Date(0), null, issueListener, callGlobalListeners, 0, 0);
    }

    /**
     * @param titleId
     * @hide
     */
    @Deprecated
    public void requestIssuesForTitleWithId(String titleId, KioskKitIssuesListener issueListener) {
        // Kept for older callers; it always triggers the global issue-list notification.
        this.requestIssuesForTitleWithId(titleId, issueListener, true);
    }

    /**
     * Fetches specific issues by id and stores them under the caller-supplied title instead of
     * looking one up. Unlike the title requests, it never calls the global listeners.
     */
    public void requestIssuesById(final List<String> issueIds, final Title currentTitle, final Map<String, Object> issueFields, final KioskKitIssuesListener kioskKitIssuesListener) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // An empty id list queues a task that makes no request, so the listener is never
                // called.
                if (!issueIds.isEmpty()) {
                    _connectionHelper.getIssuesById(issueIds, issueFields, new IssuesByIdListener() {
                        @Override
                        public void onIssuesByIdFinished(final List<IssueInfo> issueInfoList, final ConnectionError connectionError) {

                            BaseAsyncTask saveIssueAsyncTask = new BaseAsyncTask<Void, Void, List<Issue>>() {

                                private ConnectionError _connectionError;

                                @Override
                                protected List<Issue> doInBackground(Void... voids) {

                                    List<Issue> issuesRetrieved = new ArrayList<>();
                                    _connectionError = connectionError;
                                    if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                        if (issueInfoList.size() != 0) {

                                            // The given currentTitle is passed to the database
                                            // update even when it is null.
                                            issuesRetrieved = updateIssuesInDatabase(currentTitle, issueInfoList, true);

                                            issuesRetrieved = CollectionsUtils.filter(issuesRetrieved, new CollectionsUtils.Predicate<Issue>() {
                                                @Override
                                                public boolean apply(Issue item) {
                                                    return isIssueAvailable(item);
                                                }
                                            });

                                        } else {
                                            // A successful but empty response becomes
                                            // NoIssuesError, and the listener gets an empty list.
                                            _connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                        }
                                    }

                                    return issuesRetrieved;
                                }

                                @Override
                                protected void onPostExecute(List<Issue> issuesRetrieved) {
                                    super.onPostExecute(issuesRetrieved);
                                    if (kioskKitIssuesListener != null) {
                                        // The listener receives the same title object the caller
                                        // passed in, not one read back from the database.
                                        kioskKitIssuesListener.onIssuesUpdated(currentTitle, issuesRetrieved, _connectionError);
                                    }
                                }
                            };

                            saveIssueAsyncTask.submit();
                        }
                    });
                }
            }
        };
        executeDPConnectionTask(task);
    }

    /*
     * Bridges app-facing KioskKit listeners to ConnectionHelper and PushManager. Each public request
     * wraps a ConnectionHelper call in a Runnable handed to executeDPConnectionTask, then turns the
     * returned ConnectionError into a completed or failed callback. Featured items and search results
     * are first converted into kiosk model objects inside a BaseAsyncTask, and the listener is
     * notified from onPostExecute. Push subscribe and unsubscribe run in two stages: register or
     * unregister with PushManager, then tell the server through ConnectionHelper. A shared
     * AtomicBoolean and a one-shot progress listener let a caller wait until the current push request
     * has finished.
     */

	/**
	 * Forwards to the four-argument overload with null as its third argument.
	 */
	public void requestIssuesById(final List<String> issuesIds, final Title currentTitle, final KioskKitIssuesListener kioskKitIssuesListener) {
		requestIssuesById(issuesIds, currentTitle, null, kioskKitIssuesListener);
	}

	/**
	 * Passes null titlesIds, so the server subscription is made without a title list.
	 */
	public void requestPushSubscribe(final String senderId, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener){
		requestPushSubscribe(senderId, null, kioskKitPushNotificationSubscriptionListener);
	}

	/**
	 * The flag is raised before anything else, so a progress listener registered during the
	 * asynchronous register step waits for this request. Every branch below ends in exactly one
	 * call to performPushNotificationRequestProgressingCompleted, after the subscription listener
	 * (if any) has been told the outcome.
	 */
	public void requestPushSubscribe(final String senderId, final List<String> titlesIds, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener){

		_isPushNotificationSubscribing.set(true);

		if(_pushManager != null){
			_pushManager.requestRegister(senderId, new PushManager.PushRegisterListener() {
				@Override
				public void onPushRegisterFailed(int codeError) {
					if(LOG_ENABLE) {
						Log.e(KioskKitController.class.getSimpleName(), "Push register failed : " + codeError);
					}

					// For testers, a failed registration deletes push_token.txt, so a token
					// written by an earlier success does not outlive it.
					if(isTester()){
						new File(_context.getExternalCacheDir()+File.separator+"push_token.txt").delete();
					}

					if(kioskKitPushNotificationSubscriptionListener != null){
						// PushManager reports only an int code, which getPushError turns into the
						// ConnectionError the listener expects.
						ConnectionError error = getPushError(codeError);
						kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
					}
					performPushNotificationRequestProgressingCompleted();
				}

				@Override
				public void onPushRegisterCompleted(final String registerId) {
					if(LOG_ENABLE) {
						Log.d(KioskKitController.class.getSimpleName(), "Push register completed with register id : " + registerId);
					}

					// For testers, writes the sender id and the new token into push_token.txt in
					// the external cache directory.
					if(isTester()){
						FileUtils.createSimpleLogFile(_context, _context.getExternalCacheDir()+
								File.separator+"push_token.txt", "SenderId : "+ senderId + "\n" + "Token : " + registerId);
					}

					// The server subscription is not called inside the PushManager callback; it is
					// queued through executeDPConnectionTask like every other ConnectionHelper
					// call here.
					Runnable task = new Runnable() {

						@Override
						public void run() {

							_connectionHelper.subscribeToNotifications(registerId, titlesIds, new OnNotificationSubscribedListener() {
								@Override
								public void onNotificationSubscribed(ConnectionError error) {
									// Success is signalled by an error whose type is NoError, not
									// by a null error.
									if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
										// The registration id is stored only after the server
										// accepts it. requestPushUnsubscribe later reads it
										// through loadPushRegistrationId to decide whether there
										// is anything to unregister.
										savePushRegistrationId(registerId);
										if (kioskKitPushNotificationSubscriptionListener != null) {
											kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionCompleted();
										}
									}
									else{
										if (kioskKitPushNotificationSubscriptionListener != null) {
											kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
										}
									}
									// Runs on both the success and the failure path, so a waiting
									// progress listener always fires and the flag is reset.
									performPushNotificationRequestProgressingCompleted();
								}
							});
						}
					};
					executeDPConnectionTask(task);
				}
			});
		}
		else{
			// With no PushManager, the request fails at once with BadMarketPlaceError and never
			// reaches the server.
			if(kioskKitPushNotificationSubscriptionListener != null){
				ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadMarketPlaceError);
				kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
			}
			performPushNotificationRequestProgressingCompleted();
		}
	}

	/**
	 * Reuses the subscription listener type for its callbacks. It neither sets the in-progress
	 * flag nor notifies the progress listener, so isPushNotificationRequestProgressing does not
	 * wait for it.
	 */
	public void requestPushChannelUpdate(final List<String> channels, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener){
		Runnable task = new Runnable() {
			@Override
			public void run() {
				_connectionHelper.updateNotificationsChannels(channels, new OnNotificationSubscribedListener() {
					@Override
					public void onNotificationSubscribed(ConnectionError error) {
						if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
							if (kioskKitPushNotificationSubscriptionListener != null) {
								kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionCompleted();
							}
						}
						else{
							if (kioskKitPushNotificationSubscriptionListener != null) {
								kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
							}
						}
					}
				});
			}
		};
		executeDPConnectionTask(task);
	}

	/**
	 * Mirrors requestPushSubscribe in reverse: unregister from PushManager first, then unsubscribe
	 * on the server. Every end path clears the in-progress state.
	 */
	public void requestPushUnsubscribe(final KioskKitPushNotificationsUnsubscriptionListener kioskKitPushNotificationsUnsubscriptionListener){
		_isPushNotificationSubscribing.set(true);

		if(_pushManager != null){
			String registerId = loadPushRegistrationId();
			// An empty stored id means no successful subscription is on record. The request is
			// reported as completed without calling PushManager or the server.
			if(!TextUtils.isEmpty(registerId)) {
				_pushManager.requestUnregister(new PushManager.PushUnregisterListener() {
					@Override
					public void onPushUnregisterFailed(int codeError) {
						if(LOG_ENABLE) {
							Log.d(KioskKitController.class.getSimpleName(), "Push unregister failed with code error : " + codeError);
						}

						if(kioskKitPushNotificationsUnsubscriptionListener != null){
							// The int failure code is mapped through getPushError, the same
							// mapping the subscribe path uses.
							ConnectionError error = getPushError(codeError);
							kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionFailed(error);
						}
						performPushNotificationRequestProgressingCompleted();
					}

					@Override
					public void onPushUnregisterCompleted() {
						if(LOG_ENABLE) {
							Log.d(KioskKitController.class.getSimpleName(), "Push unregister completed");
						}

						Runnable task = new Runnable() {

							@Override
							public void run() {

								_connectionHelper.unsubscribeToNotifications(new OnNotificationUnsubscribedListener() {
									@Override
									public void onNotificationUnsubscribed(ConnectionError error) {
										if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
											// Clearing the stored id to an empty string makes a
											// later unsubscribe take the short path at the isEmpty
											// check above.
											savePushRegistrationId("");
											if (kioskKitPushNotificationsUnsubscriptionListener != null) {
												kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionCompleted();
											}
										}
										else{
											if (kioskKitPushNotificationsUnsubscriptionListener != null) {
												kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionFailed(error);
											}
										}
										performPushNotificationRequestProgressingCompleted();
									}
								});
							}
						};
						executeDPConnectionTask(task);
					}
				});
			}
			else {
				if(kioskKitPushNotificationsUnsubscriptionListener != null){
					// Having nothing to unregister counts as success, not as failure.
					kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionCompleted();
				}
				performPushNotificationRequestProgressingCompleted();
			}
		}
		else{
			if(kioskKitPushNotificationsUnsubscriptionListener != null){
				ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadMarketPlaceError);
				kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionFailed(error);
			}
			performPushNotificationRequestProgressingCompleted();
		}
	}

	/**
	 * Gets the current location from the network provider. If no location can be obtained, the
	 * listener receives a LocationUnavailable error and the server is not contacted.
	 */
	public void requestPushLocationUpdate(final KioskKitPushNotificationsUpdateListener kioskKitPushNotificationsUpdateListener){
		LocationUtils.getCurrentLocationWithNetwork(_context, new LocationUtils.GetCurrentLocationListener() {
			@Override
			public void onGetCurrentLocationFailed() {
				ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.LocationUnavailable);
				if(kioskKitPushNotificationsUpdateListener != null){
					kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
				}
			}

			@Override
			public void onGetCurrentLocation(final Location location) {

				// The found location is sent to the server through executeDPConnectionTask, and
				// the ConnectionError type decides between the completed and failed callbacks.
				Runnable task = new Runnable() {
					@Override
					public void run() {
						_connectionHelper.updateNotificationsLocation(location, new OnNotificationUpdateListener() {

							@Override
							public void onNotificationUpdate(ConnectionError error) {
								if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
									if(kioskKitPushNotificationsUpdateListener != null){
										kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateCompleted();
									}
								}
								else{
									if(kioskKitPushNotificationsUpdateListener != null){
										kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
									}
								}
							}
						});
					}
				};
				executeDPConnectionTask(task);
			}
		});
	}

	/**
	 * Sends a null location through the same updateNotificationsLocation call that
	 * requestPushLocationUpdate uses, with the same completed or failed reporting. No location
	 * lookup is made.
	 */
	public void requestPushLocationCancel(final KioskKitPushNotificationsUpdateListener kioskKitPushNotificationsUpdateListener){
		Runnable task = new Runnable() {
			@Override
			public void run() {
				_connectionHelper.updateNotificationsLocation(null, new OnNotificationUpdateListener() {

					@Override
					public void onNotificationUpdate(ConnectionError error) {
						if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
							if(kioskKitPushNotificationsUpdateListener != null){
								kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateCompleted();
							}
						}
						else{
							if(kioskKitPushNotificationsUpdateListener != null){
								kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
							}
						}
					}
				});
			}
		};
		executeDPConnectionTask(task);
	}

	/**
	 * Returns nothing and reports only through the listener. If no push request is running, the
	 * listener fires immediately and is cleared. Otherwise it is stored and fired by the running
	 * request's end path. For example, during a subscribe the server callback calls
	 * performPushNotificationRequestProgressingCompleted, which notifies it once and then nulls
	 * it.
	 */
	public void isPushNotificationRequestProgressing(KioskKitPushNotificationsRequestProgressingListener kioskKitPushNotificationsRequestProgressingListener){
		_kioskKitPushNotificationsRequestProgressingListener = kioskKitPushNotificationsRequestProgressingListener;
		if(!_isPushNotificationSubscribing.get()){
			performPushNotificationRequestProgressingCompleted();
		}
	}

	/**
	 * Notifies the stored listener, drops it so it cannot fire twice, then lowers the flag,
	 * whether or not a listener was waiting.
	 */
	private void performPushNotificationRequestProgressingCompleted(){

		if(_kioskKitPushNotificationsRequestProgressingListener != null){
			_kioskKitPushNotificationsRequestProgressingListener.onPushNotificationsRequestProgressingCompleted();
			_kioskKitPushNotificationsRequestProgressingListener = null;
		}
		_isPushNotificationSubscribing.set(false);
	}

	/**
	 * Returns true whenever a PushManager exists, without checking whether PushListenersManager
	 * actually added the creator.
	 */
	public boolean addPushNotificationListenerCreator(Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator) {
		boolean isListenerAdded = false;
		if(_pushManager != null){
			PushListenersManager.addPushNotificationListenerCreator(_context, pushNotificationListenerCreator);
			isListenerAdded = true;
		}
		return isListenerAdded;
	}

	/**
	 * Unlike the add method, this returns PushListenersManager's own result, and false when there
	 * is no PushManager.
	 */
	public boolean removePushNotificationListenerCreator(Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator) {
		boolean isListenerRemoved = false;
		if(_pushManager != null){
			isListenerRemoved = PushListenersManager.removePushNotificationListenerCreator(_context, pushNotificationListenerCreator);
		}
		return isListenerRemoved;
	}

	/// --------------- FEATURED ITEMS ---------------------
    public void requestFeaturedItems(@Nullable final String key, @Nullable final String locale, @Nullable final KioskKitFeaturedItemListener featuredItemListener) {
        // A null or empty key falls back to getDefaultFeaturedItemKey().
        final String finalKey;
        if(TextUtils.isEmpty(key)) {
            finalKey = getDefaultFeaturedItemKey();
        }
        else {
            finalKey = key;
        }

        final String finalLocale;
        // A null or empty locale falls back to the device language code, so with a French default
        // locale finalLocale becomes "fr".
        if(TextUtils.isEmpty(locale)) {
            finalLocale = Locale.getDefault().getLanguage();
        }
        else {
            finalLocale = locale;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {

                _connectionHelper.getFeaturedItems(finalKey, finalLocale, new FeaturedItemInfoListener() {
                    @Override
                    public void onFeaturedItemsRetrieved(@NonNull final String key, @NonNull final String locale, @NonNull final List<FeaturedItemInfo> featuredItemInfoList, @NonNull final ConnectionError error) {

                        // On success the items are converted and stored on a BaseAsyncTask, and
                        // the listener is called only in onPostExecute, after storage has
                        // finished.
                        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            // Save featured items

                            BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                // Created fresh for each task. It is filled in doInBackground and
                                // is the same list handed to the listener afterwards.
                                private List<FeaturedItem> featuredItemList = new ArrayList<>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    for (FeaturedItemInfo featuredItemInfo : featuredItemInfoList) {
                                        featuredItemList.add(new FeaturedItem(featuredItemInfo));
                                    }

                                    // Items for this key are deleted before the new list is saved,
                                    // so storage for the key matches the latest server answer. A
                                    // failed request skips this step and leaves earlier items in
                                    // place. This key is the one the server callback echoes back.
                                    deleteFeaturedItems(key);
                                    saveFeaturedItems(featuredItemList);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    if (featuredItemListener != null) {
                                        featuredItemListener.onFeaturedItemsRetrieved(key, locale, featuredItemList, error);
                                    }
                                }
                            };
                            saveCategoriesAsyncTask.submit();
                        }
                        else {
                            if (featuredItemListener != null) {
                                // On failure the listener gets a null list along with the error;
                                // nothing is deleted or saved.
                                featuredItemListener.onFeaturedItemsRetrieved(key, locale, null, error);
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

	/**
	 * Has no per-call listener: the raw server result goes to every registered
	 * KioskKitFeaturedItemsListener. If the key or language is empty, the task is still queued but
	 * does nothing and no listener is called.
	 */
	@Deprecated
	public void requestFeaturedItemsForKey(final String key, final String language) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(language)) {
					_connectionHelper.getFeaturedItemsWithKey(key, language, new OnConnectionHelperFeaturedItemsListener() {
						@Override
						public void onGetFeaturedItems(List<com.ralvavan.dp.connection.model.FeaturedItem> result, ConnectionError error) {
							if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
								// Only a successful, non-empty result is saved, and nothing is
								// deleted first. The listeners below are called on both success
								// and failure with the raw result.
								if (result.size() > 0) {
									saveFeaturedItems(key, language, result);
								}
							}

							for (KioskKitFeaturedItemsListener kioskKitFeaturedItemsListener : _kioskKitFeaturedItemsListeners) {
								kioskKitFeaturedItemsListener.onFeaturedItemsRetrieved(result, key, language, error);
							}
						}
					});
				}
			}
		};
		this.executeDPConnectionTask(task);
	}

	@Deprecated
	public void requestFeaturedItems(final String key, final String language, final OnConnectionHelperFeaturedItemsListener onConnectionHelperFeaturedItemsListener) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(language)) {
					_connectionHelper.getFeaturedItemsWithKey(key, language, onConnectionHelperFeaturedItemsListener);
				}
			}
		};
		this.executeDPConnectionTask(task);
	}

	/**
	 * An empty or null search term returns at once: nothing is queued and the listener is never
	 * called.
	 */
	public void requestCategoriesWithSearchTerm(final String searchTerm, final Map<String, Object> categoryFields, final KioskKitCategoriesSearchListener kioskKitCategoriesSearchListener) {
		if (!TextUtils.isEmpty(searchTerm)) {

			Runnable task = new Runnable() {

				@Override
				public void run() {
					_connectionHelper.searchCategoriesWithTerm(searchTerm, categoryFields, new CategorySearchListener() {
						@Override
						public void onSearchFinished(final List<CategoryInfo> searchInfo, final ConnectionError error) {
							if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

								BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

									// Written in doInBackground and read in onPostExecute, so the
									// listener receives the converted categories after the
									// conversion has finished.
									List<Category> _categoriesRetrieved;

									@Override
									protected Void doInBackground(Void... params) {
										_categoriesRetrieved = transformCategoryInfoToCategory(searchInfo);
										return null;
									}

									@Override
									protected void onPostExecute(Void aVoid) {
										super.onPostExecute(aVoid);
										if (kioskKitCategoriesSearchListener != null) {
											kioskKitCategoriesSearchListener.onCategoriesWithSearchTermRetrieved(_categoriesRetrieved, searchTerm, error);
										}
									}
								};
								saveIssueAsyncTask.submit();
							} else {
								if (kioskKitCategoriesSearchListener != null) {
									// On failure the listener gets a null list, the original
									// search term and the error, and no conversion task is
									// started.
									kioskKitCategoriesSearchListener.onCategoriesWithSearchTermRetrieved(null, searchTerm, error);
								}
							}
						}
					});
				}
			};

			this.executeDPConnectionTask(task);
		}
	}

	/**
	 * Follows the same flow as the category search: an empty term does nothing, success converts
	 * on a BaseAsyncTask, and failure reports a null list.
	 */
	public void requestTitlesWithSearchTerm(final String searchTerm, final Map<String, Object> titleFields, final KioskKitTitlesSearchListener kioskKitTitleSearchListener) {
		if (!TextUtils.isEmpty(searchTerm)) {

			Runnable task = new Runnable() {

				@Override
				public void run() {
					_connectionHelper.searchTitlesWithTerm(searchTerm, titleFields, new TitleSearchListener() {
						@Override
						public void onSearchFinished(final List<TitleInfo> searchInfo, final ConnectionError error) {
							if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

								BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

									// Filled by transformTitleInfoToTitle in the background, then
									// handed to the listener together with the search term and the
									// NoError error.
									List<Title> _titlesRetrieved;

									@Override
									protected Void doInBackground(Void... params) {
										_titlesRetrieved = transformTitleInfoToTitle(searchInfo);
										return null;
									}

									@Override
									protected void onPostExecute(Void aVoid) {
										super.onPostExecute(aVoid);
										if (kioskKitTitleSearchListener != null) {
											kioskKitTitleSearchListener.onTitlesWithSearchTermRetrieved(_titlesRetrieved, searchTerm, error);
										}
									}
								};
								saveIssueAsyncTask.submit();
							} else {
								if (kioskKitTitleSearchListener != null) {
									kioskKitTitleSearchListener.onTitlesWithSearchTermRetrieved(null, searchTerm, error);
								}
							}
						}
					});
				}
			};

			this.executeDPConnectionTask(task);
		}
	}

    /*
     * Coordinates issue data between a remote connection helper and a local database. Remote searches
     * are queued through executeDPConnectionTask. Their results are transformed into Issue and Source
     * rows, given fresh SKUs, saved in the background, and then reported to a per-call listener and to
     * every registered search listener. Local searches split a query into lowercase words and match
     * them against the names, descriptions and selected metadata of issues, categories and titles.
     * Reads and writes go through the DAOs of _dataController, and saves lock on it. Issues that fail
     * isIssueAvailable are deleted instead of saved, and getIssue hides them.
     *
     * Implements the helper's listener interfaces so it can be registered for its callbacks. It is
     * final, so behaviour changes must be made here rather than in a subclass.
     */

    /**
     * Does nothing for a null or empty term. Otherwise it queues the remote search. On success the
     * results are converted and saved in a background task, and the saved list then goes to
     * kkIssueSearchListener, if given, and to every registered listener. On failure both receive a
     * null list along with the error.
     */
    public void requestIssuesWithSearchTerm(final String searchTerm, final Map<String, Object> issueFields, final KioskKitIssuesSearchListener kkIssueSearchListener) {
        if (!TextUtils.isEmpty(searchTerm)) {
            final Runnable task = new Runnable() {

                @Override
                public void run() {
                    // issueFields is handed to the helper unchanged, together with the term.
                    _connectionHelper.searchIssuesWithTerm(searchTerm, issueFields, new IssueSearchListener() {

                        @Override
                        public void onSearchFinished(final List<IssueInfo> searchInfo, ConnectionError error) {
                            // Only an error of type NoError counts as success. Any other type
                            // skips the transform and the save.
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                                // Converting and saving touch the database, so they run in
                                // doInBackground. Listeners are told only from onPostExecute,
                                // after the save has finished.
                                BaseAsyncTask<Void, Void, List<Issue>> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, List<Issue>>() {

                                    @Override
                                    protected List<Issue> doInBackground(Void... params) {

                                        // The transformer gets null as its first argument and the
                                        // raw search results as its second. transform is called
                                        // before any of its lists are read.
                                        IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, searchInfo);
                                        issueInfosToIssuesTransformer.transform();

                                        List<Issue> issuesToSave = issueInfosToIssuesTransformer.getIssuesToSave();
                                        List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();
                                        // SKUs the transformer marks for update are requested
                                        // first and then attached to the issues, so the issues
                                        // saved below carry the requested SKU data.
                                        List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
                                        updateSkusForIssues(skuList, issuesToSave);

                                        // The raw results and the true flag are passed along with
                                        // the converted issues and sources.
                                        saveIssuesAndSources(searchInfo, true, issuesToSave, sourcesToSave);

                                        // This is the same list handed to the listeners in
                                        // onPostExecute.
                                        return issuesToSave;
                                    }

                                    @Override
                                    protected void onPostExecute(List<Issue> issueListToSave) {
                                        super.onPostExecute(issueListToSave);

                                        if (kkIssueSearchListener != null) {

                                            // The error passed here is the NoError result, so one
                                            // callback serves listeners for both outcomes.
                                            kkIssueSearchListener.onIssuesWithSearchTermRetrieved(issueListToSave, searchTerm, error);
                                        }

                                        // The copy-on-write list lets listeners be added or
                                        // removed while this loop runs without a
                                        // ConcurrentModificationException.
                                        for (KioskKitIssuesSearchListener listener : _kioskKitIssuesSearchListeners) {

                                            listener.onIssuesWithSearchTermRetrieved(issueListToSave, searchTerm, error);
                                        }
                                    }
                                };

                                saveIssueAsyncTask.submit();
                            } else {

                                // The failure path reports synchronously from the search callback,
                                // with no background task and nothing saved.
                                if (kkIssueSearchListener != null) {

                                    kkIssueSearchListener.onIssuesWithSearchTermRetrieved(null, searchTerm, error);
                                }

                                for (KioskKitIssuesSearchListener listener : _kioskKitIssuesSearchListeners) {

                                    listener.onIssuesWithSearchTermRetrieved(null, searchTerm, error);
                                }
                            }
                        }
                    });
                }
            };

            // The connection call is deferred to executeDPConnectionTask rather than made inline.
            executeDPConnectionTask(task);
        }
    }

    /**
     * Searches only issues with inLibrary set, newest publication date first. An issue matches if
     * any word of the term appears in its lowercased name or description, or else in one of the
     * wanted metadata strings. For example, "Sea Life" becomes [sea, life], and an issue named
     * "Deep Sea" matches on "sea". A blank term yields no words and therefore no matches.
     */
    public List<Issue> performLibraryIssuesSearchWithTerm(final String searchTerm){
        HashMap<String, Object> equalCond = new HashMap<String, Object>();
        equalCond.put("inLibrary", true);
        // A null availability adds no available condition, so rows are searched whether available
        // or not.
        List<Issue> allIssues = getIssues(-1, -1, equalCond, null, "publicationDate", false);

        List<Issue> issuessWithTerm = new ArrayList<Issue>();
        List<String> terms = getAllTerms(searchTerm);

        if(allIssues != null){
            for(Issue issue : allIssues){
                boolean containsTerm = false;
                for(String term : terms){
                    // Name and description must be non-null. They are lowercased with the default
                    // locale, the same locale used for the terms.
                    String name = issue.getName().toLowerCase(Locale.getDefault());
                    String description = issue.getDescription().toLowerCase(Locale.getDefault());

                    containsTerm = name.contains(term)
                            || description.contains(term);
                    // One matching word is enough, and the remaining words are skipped.
                    if(containsTerm){
                        break;
                    }
                }
                // Metadata is scanned only when name and description both failed, so already
                // matched issues never build the wanted-key list.
                if(!containsTerm) {
                    Map<String, Object> metadata = issue.getMetaDatas();
                    containsTerm = containsTermInMetadata(metadata, terms);
                }

                if(containsTerm){
                    issuessWithTerm.add(issue);
                }



            }
        }

        return issuessWithTerm;
    }


    /**
     * Searches the local issues by name, description and metadata.
     */
    public List<Issue> performLocalSearchWithTerm(String searchTerm){
        return performLocalIssueSearchWithTerm(searchTerm);

    }

    /**
     * Searches every stored issue regardless of availability or library state, using the same
     * any-word rule. Results keep the order of getAllIssues, which is newest publication date
     * first.
     */
    public List<Issue> performLocalIssueSearchWithTerm(String searchTerm){
        List<Issue> issuessWithTerm = new ArrayList<Issue>();
        List<Issue> allIssues = getAllIssues();

        List<String> terms = getAllTerms(searchTerm);

        if(allIssues != null){
            for(Issue issue : allIssues){
                boolean containsTerm = false;
                for(String term : terms){
                    String name = issue.getName().toLowerCase(Locale.getDefault());
                    String description = issue.getDescription().toLowerCase(Locale.getDefault());

                    containsTerm = name.contains(term)
                            || description.contains(term);
                    if(containsTerm){
                        break;
                    }
                }
                if(!containsTerm) {
                    Map<String, Object> metadata = issue.getMetaDatas();
                    containsTerm = containsTermInMetadata(metadata, terms);
                }

                if(containsTerm){
                    issuessWithTerm.add(issue);
                }



            }
        }

        return issuessWithTerm;
    }

    /**
     * Applies the same any-word matching to the categories from getCategories. Category name and
     * description must be non-null.
     */
    public List<Category> performLocalCategorySearchWithTerm(String searchTerm){
        List<Category> categoriesWithTerm = new ArrayList<Category>();
        List<Category> allCategories = getCategories();

        List<String> terms = getAllTerms(searchTerm);

        if(allCategories != null){
            for (Category category : allCategories){
                boolean containsTerm = false;
                for(String term : terms){
                    String name = category.getName().toLowerCase(Locale.getDefault());
                    String description = category.getDescription().toLowerCase(Locale.getDefault());
                    containsTerm = name.contains(term) || description.contains(term);

                    if(containsTerm){
                        break;
                    }
                }
                if(!containsTerm) {
                    Map<String, Object> metadata = category.getMetaDatas();
                    containsTerm = containsTermInMetadata(metadata, terms);
                }
                if(containsTerm){
                    categoriesWithTerm.add(category);
                }

            }
        }

        return categoriesWithTerm;
    }

    /**
     * Applies the same any-word matching to the titles from getTitles. Title name and description
     * must be non-null.
     */
    public List<Title> performLocalTitleSearchWithTerm(String searchTerm) {

        List<Title> titlesWithTerm = new ArrayList<Title>();
        List<Title> allTitles = getTitles();

        List<String> terms = getAllTerms(searchTerm);

        if(allTitles != null){
            for(Title title : allTitles){
                boolean containsTerm = false;
                for(String term : terms){
                    String name = title.getName().toLowerCase(Locale.getDefault());
                    String description = title.getDescription().toLowerCase(Locale.getDefault());
                    containsTerm = name.contains(term) || description.contains(term);

                    if(containsTerm){
                        break;
                    }
                }

                // metadata search
                if(!containsTerm) {
                    Map<String, Object> metadata = title.getMetaDatas();
                    containsTerm = containsTermInMetadata(metadata, terms);
                }

                if(containsTerm){
                    titlesWithTerm.add(title);
                }
            }
        }

        return titlesWithTerm;
    }

    /**
     * Splits on the space character only, so tabs and other whitespace stay inside a word. Each
     * word is lowercased. "Foo  Bar" gives [foo, bar], because StringTokenizer treats a run of
     * spaces as one separator.
     */
    private List<String> getAllTerms(String searchTerm){
        StringTokenizer tokens = new StringTokenizer(searchTerm, " ");

        List<String> allTerms = new ArrayList<String>();

        while (tokens.hasMoreElements()){
            String currentTerm = tokens.nextElement().toString();
            if(!TextUtils.isEmpty(currentTerm)){

                String lowerCaseTerm = currentTerm.toLowerCase(Locale.getDefault());

                allTerms.add(lowerCaseTerm);
            }
        }

        return allTerms;
    }

    /**
     * Checks only keys listed in SearchConstants.METADATA_WANTED, and only String values; other
     * value types are ignored. Returns true at the first wanted value whose lowercased form
     * contains any term. Returns false for null metadata or an empty term list.
     */
    private boolean containsTermInMetadata(Map<String, Object> metadata, List<String> terms){
        boolean containsTerm = false;



        // Copied into a list on each call so that contains can test the wanted keys.
        List<String> listOfMetadata = new ArrayList<String>(Arrays.asList(SearchConstants.METADATA_WANTED));

        if(metadata != null){
            Iterator<String> it = metadata.keySet().iterator();
            while(it.hasNext()){
                String key = it.next();
                if(listOfMetadata.contains(key)){
                    Object valueObject = metadata.get(key);

                    if (valueObject instanceof String) {
                        String value = (String) valueObject;

                        for(String term : terms){
                            containsTerm = value.toLowerCase(Locale.getDefault()).contains(term);
                            if (containsTerm){
                                return containsTerm;
                            }
                        }

                    }
                }

            }
        }

        return containsTerm;
    }

    /**
     * Uses a voucher without restricting it to particular issues, by passing null issue ids.
     */
    public void requestUseVoucher(final String voucherCode, final KioskKitVoucherListener kioskKitVoucherListener) {
        this.requestUseVoucher(voucherCode, null, kioskKitVoucherListener);
    }

    /**
     * A null listener means the outcome is dropped. NoError reports completion with the original
     * code; any other type reports failure with the error.
     */
    public void requestUseVoucher(final String voucherCode, final String[] issueIds, final KioskKitVoucherListener kioskKitVoucherListener) {

        _connectionHelper.useVouncherCode(voucherCode, issueIds, new VoucherListener() {

            @Override
            public void onVoucherFinished(String voucher, ConnectionError error) {
                if (kioskKitVoucherListener != null) {

                    if (error.getType().equals(ConnectionError.ConnectionErrorType.NoError))
                    {
                        kioskKitVoucherListener.onUseVoucherCompleted(voucherCode);
                    }
                    else
                    {
                        kioskKitVoucherListener.onUseVoucherFailed(voucherCode, error);
                    }
                }
            }
        });
    }

    /**
     * Forwards the helper's success flag as is. The listener must be non-null by the time the
     * callback runs.
     */
    public void requestUpdateUserRights(final KioskKitUpdateUserRightsListener kioskKitUpdateUserRightsListener) {
        _connectionHelper.updateUserRights(new UpdateUserRightsListener() {

            @Override
            public void onUserRightsUpdated(boolean succes) {
                kioskKitUpdateUserRightsListener.onUserRightsUpdated(succes);
            }
        });
    }

    /**
     * Saves the issue while keeping the read state of any stored copy.
     */
    public void saveIssue(@Nullable final Issue issue) {
        saveIssue(issue, true);
    }

    /**
     * An unavailable issue is deleted together with its category links instead of being saved.
     * With keepOldReadValues, the stored read flag always replaces the incoming one, while the
     * stored read date replaces it only when non-null. getIssue returns null for stored issues
     * that fail isIssueAvailable, so those pass no read state over.
     */
    public void saveIssue(@Nullable final Issue issue, final boolean keepOldReadValues) {
        if (issue != null) {

            if (!isIssueAvailable(issue)) {

                deleteIssueAndLinks(issue);
            }
            else {

                if (keepOldReadValues) {

                    Issue oldIssue = getIssue(issue.getId());
                    if (oldIssue != null) {

                        if (oldIssue.getReadDate() != null) {

                            issue.setReadDate(oldIssue.getReadDate());
                        }

                        issue.setRead(oldIssue.isRead());
                    }
                }

                // The SKU is written before the issue, inside one lock, so other saves on this
                // controller cannot come between them.
                synchronized (_dataController) {

                    if (issue.getSku() != null) {

                        _dataController.getSkuDao().createOrUpdate(issue.getSku());
                    }

                    _dataController.getIssueDao().createOrUpdate(issue);
                }
            }
        }
    }

    /**
     * Saves the list while keeping the read state of stored copies.
     */
    public void saveIssues(@Nullable List<Issue> issues) {
        saveIssues(issues, true);
    }

    /**
     * Removes unavailable issues from the caller's list in place, so the list must be mutable and
     * may be shorter afterwards. Removed issues are deleted along with their category links and
     * their SKU. The remaining issues and their SKUs are written in two batches.
     */
    public void saveIssues(@Nullable List<Issue> issues, boolean keepOldReadValues) {
        if (issues != null && !issues.isEmpty()) {

            // create the list of sku to save skus in the data controller
            List<Sku> skuToSave = new ArrayList<Sku>();



            Iterator<Issue> iterator = issues.iterator();

            while (iterator.hasNext()) {

                Issue issue = iterator.next();

                if (!isIssueAvailable(issue)) {

                    // Removing through the iterator keeps the loop valid. It also means the batch
                    // write below sees only available issues.
                    iterator.remove();

                    deleteIssueAndLinks(issue);
                    deleteSku(issue.getSku());
                }
                else {

                    if (issue.getSku() != null) {

                        skuToSave.add(issue.getSku());
                    }
                }

            }

            // With a null trigger, incoming read values replace stored ones.
            // KeepOldReadValuesTrigger is handed to the DAO to keep the stored values instead.
            Trigger trigger = null;
            if (keepOldReadValues) {

                trigger = new KeepOldReadValuesTrigger();
            }

            synchronized (_dataController) {

                // Skips the SKU batch when none of the kept issues has a SKU.
                if(!skuToSave.isEmpty()){
                    _dataController.getSkuDao().createOrUpdate(skuToSave);
                }
                _dataController.getIssueDao().createOrUpdate(issues, trigger);
            }
        }
    }

    /**
     * An issue is unavailable in two cases. The first is FullSync library mode with an end
     * publication date that has passed. The second is an issue that is not acquired and is marked
     * RemoveFromSale or SoldOut. The second rule never hides an acquired issue.
     */
    private boolean isIssueAvailable(Issue issue) {
        boolean filtered = false;

        // filter out archived issue for full sync library
        if (_connectionHelper.getLibraryMode().equals(ApplicationData.LibraryMode.FullSync)) {

            long issueEndDate = 0;
            if (issue.getEndPublicationDate() != null) {
                // Converted to seconds to match the clocks compared against it below.
                issueEndDate = issue.getEndPublicationDate().getTime() / 1000L;
            }

            // Uses the server timestamp when it is positive, otherwise the device clock in
            // seconds. For example, an end at 1000 s with now at 2000 s filters the issue. A
            // missing end date leaves issueEndDate at 0, which never filters.
            long now = _connectionHelper.getServerTimeStamp() > 0 ? _connectionHelper.getServerTimeStamp() : System.currentTimeMillis() / 1000L;
            if ((issueEndDate > 0) && issueEndDate < now) {

                filtered = true;
            }
        }

        // filter out sold out and removed from sale issues that are not acquired
        if (!filtered) {
            filtered = !issue.isAcquired()
                    && (issue.getAvailability() == ConnectionGlobals.IssueAvailability.RemoveFromSale || issue.getAvailability() == ConnectionGlobals.IssueAvailability.SoldOut);
        }

        return !filtered;
    }


    // Issues methods
    public List<Issue> getIssues(final int limit) {
        // Passes -1 as the offset, the same value getAllIssues uses for both limit and offset.
        return getIssues(limit, (long) -1, null);
    }

    public List<Issue> getIssues(final int limit, final long offset) {
        return getIssues(limit, offset, null);
    }

    public List<Issue> getIssues(final long limit, final HashMap<String, Object> equalCond) {
        return getIssues(limit, (long) -1, equalCond, ConnectionGlobals.IssueAvailability.All);
    }

    public List<Issue> getIssues(final long limit, final long offset, final HashMap<String, Object> equalCond) {
        return getIssues(limit, offset, equalCond, ConnectionGlobals.IssueAvailability.All);
    }

    public List<Issue> getIssues(final long limit, final HashMap<String, Object> equalCond, final ConnectionGlobals.IssueAvailability availability) {
        return getIssues(limit, (long) -1, equalCond, availability, "publicationDate", false);
    }


    public List<Issue> getIssues(final long limit, final long offset, final HashMap<String, Object> equalCond, final ConnectionGlobals.IssueAvailability availability) {
        return getIssues(limit, offset, equalCond, availability, "publicationDate", false);
    }


    /**
     * All other overloads end up here. A null equalCond becomes an empty map. An availability
     * other than All adds available=its availability code, and null or All adds nothing.
     * A map passed in is modified, so a caller that reuses it keeps the added available key.
     */
    @NonNull
    public List<Issue> getIssues(final long limit, final long offset, @Nullable HashMap<String, Object> equalCond, @Nullable final ConnectionGlobals.IssueAvailability availability, @Nullable final String orderByColumnName, final boolean ascending) {

        if (equalCond == null) {

            equalCond = new HashMap<String, Object>();
        }

        if (availability != null && availability != ConnectionGlobals.IssueAvailability.All) {

            // The available column holds the availability code (Issue.setAvailability).
            equalCond.put("available", availability.getIssueAvailability());
        }

        // The order column may be null. It is passed on as given, together with the direction,
        // limit and offset.
        return _dataController.getIssueDao().query(equalCond, orderByColumnName, ascending, limit, offset);
    }

    /**
     * Category-issue rows are deleted first so no link refers to the removed issue. Returns true
     * only when exactly one issue row was deleted.
     */
    private boolean deleteIssueAndLinks(final Issue toRemove) {

        // delete associated category issue
        _dataController.getCategoryIssueDao().delete("issueId", toRemove.getId());

        return 1 == _dataController.getIssueDao().delete("id", toRemove.getId());
    }

    private boolean deleteIssue(final Issue toRemove) {

        return 1 == _dataController.getIssueDao().delete("id", toRemove.getId());
    }
    
    /**
     * Deletes each issue by id but leaves category links and SKUs in place, unlike the deletion
     * done while saving.
     */
    public void deleteIssues(List<Issue> toRemove){
       for (Issue current : toRemove){
           _dataController.getIssueDao().delete("id", current.getId());
       }
    }

    /**
     * SKUs are deleted by productId, and a null SKU is ignored.
     */
    private void deleteSku(Sku skuToRemove) {
        if (skuToRemove != null) {

            _dataController.getSkuDao().delete("productId", skuToRemove.getProductId());
        }
    }

    /**
     * Oldest publication date among ReadyForSale issues, taken from an ascending query, or null
     * when there are none.
     */
    public Date getFirstDate() {
        Date date = null;
        List<Issue> firstIssueArray = getIssues(-1, (long) -1, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", true);

        if ((firstIssueArray != null) && (firstIssueArray.size() >= 1)) {

            Issue issue = firstIssueArray.get(0);
            date = issue.getPublicationDate();
        }

        return date;
    }

    /**
     * Newest ReadyForSale issue, the first row of a descending query, or null when none exist.
     */
    public Issue getLastIssue() {
        Issue issue = null;
        List<Issue> lastIssueArray = getIssues(-1, (long) -1, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", false);

        if ((lastIssueArray != null) && (lastIssueArray.size() >= 1)) {

            issue = lastIssueArray.get(0);
        }

        return issue;
    }

    public List<Issue> getAllIssues() {
        return getIssues(-1, (long) -1);
    }

    /**
     * Acquired issues of any availability, newest first.
     */
    public List<Issue> getPurchasedIssues() {
        HashMap<String, Object> equalCond = new HashMap<String, Object>();
        equalCond.put("acquired", true);
        return getIssues(-1, (long) -1,  equalCond, ConnectionGlobals.IssueAvailability.All, "publicationDate", false);
    }


    /**
     * Without a filter, this falls back to getPurchasedIssues(). With one, it builds acquired
     * issues matching the filter's title bundle ids, then adds optional conditions for name,
     * external acquisition and availability. A null or negative limit or offset becomes null. Any
     * exception is printed, and the empty list created beforehand is returned.
     */
    public List<Issue> getPurchasedIssues(@Nullable PurchasedIssueFilter filter, @Nullable PurchasedIssueOrder order, @Nullable Long offset, @Nullable Long limit) {
        List<Issue> list;

        if(filter != null){
            String orderColumn = null;
            boolean orderAsc = false;
            if(order != null){
                orderColumn = order.getColumnString();
                orderAsc = order.getOrderAscBoolean();
            }

            // Only the map's values are used, each as a titleBundleId alternative.
            HashMap<String, Object> titleMap = filter.getTitlesDBConditionMap();

            list = new ArrayList<Issue>();
            try {
                QueryBuilder<Issue, String> queryBuilder = _dataController.getIssueDao().queryBuilder();

                Where<Issue, String> where = queryBuilder.where();

                // acquired AND (titleBundleId = t1 OR titleBundleId = t2 ...)
                Iterator<Object> iterator = titleMap.values().iterator();
                where.eq("acquired", true);
                where.and();
                // Adds one titleBundleId clause per map value, compared in its string form.
                while (iterator.hasNext()){
                    where.eq("titleBundleId", iterator.next().toString());
                }

                where.or(titleMap.values().size());

                if(!TextUtils.isEmpty(filter.getName())){
                    where.and().eq("name", filter.getName());
                }

                if(filter.getIsExternalAcquisition() != null){
                    where.and().eq("acquirableViaSubscription", filter.getIsExternalAcquisition());
                }

                // Only the first availability name in the list is used.
                if(filter.getAvailabilityNameList() != null && !filter.getAvailabilityNameList().isEmpty()){
                    where.and().eq("available", ConnectionGlobals.IssueAvailability.getIssueAvailability(String.valueOf(filter.getAvailabilityNameList().get(0))).getIssueAvailability());
                }

                queryBuilder.orderBy(orderColumn, orderAsc);
                // Mapping null and negative values to null means -1 from the single-argument
                // overload gives an unbounded query.
                queryBuilder.limit(limit == null || limit < 0 ? null : limit);
                queryBuilder.offset(offset == null || offset < 0 ? null : offset);

                list = queryBuilder.query();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            list = getPurchasedIssues();
        }
        return list;
    }

    /**
     * Passes -1 for offset and limit, which the method above turns into no offset and no limit.
     */
    public List<Issue> getPurchasedIssues(@Nullable PurchasedIssueFilter filter){
        return getPurchasedIssues(filter, null, (long) -1, (long) -1);
    }


    /**
     * Issues that are both in the library and acquired, newest first. numberOfinLibraryIssues
     * counts the same two conditions.
     */
    public List<Issue> getInLibraryIssues() {
        HashMap<String, Object> equalCond = new HashMap<String, Object>();
        equalCond.put("inLibrary", true);
        equalCond.put("acquired", true);
        return getIssues( -1, (long) -1, equalCond, ConnectionGlobals.IssueAvailability.All, "publicationDate", false);
    }

    public long numberOfinLibraryIssues() {

        HashMap<String, Object> equalCond = new HashMap<String, Object>();
        equalCond.put("acquired", true);
        equalCond.put("inLibrary", true);
        // Counts in the database instead of loading rows, and the null second argument is passed
        // as given.
        return _dataController.getIssueDao().countQuery(equalCond, null);

    }

    /**
     * Leaves the publicationDate range to the DAO, sorted ascending, with -1 as the limit.
     */
    public List<Issue> getIssuesBetweenDates(final Date fromDate, final Date toDate) {
        return _dataController.getIssueDao().queryBetween("publicationDate", fromDate, toDate, "publicationDate", true, -1L);
    }

    /**
     * Stores the month request and calls updateIssueInDate immediately. It then fetches all titles
     * remotely and calls updateIssueInDate again when that finishes, whatever the error. The
     * second call reads _issueRequestDate at that moment, so a newer request's date takes effect.
     */
    public void updateIssuesForMonthInDate(final Date date) {
        _issueRequest = ControllerIssueRequestType.ControllerIssueRequestMonth;
        _issueRequestDate = date;

        updateIssueInDate(_issueRequestDate, Calendar.MONTH);

        Runnable task = new Runnable() {

            @Override
            public void run() {
                final KioskKitController that = KioskKitController.this;
                _connectionHelper.getAllTitles(new AllTitlesListener() {

                    @Override
                    public void onAllTitlesFinished(List<TitleInfo> allTitles, ConnectionError error) {

                        that.updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Unlike the month variant, this makes no remote titles request.
     */
    public void updateIssuesForYearInDate(final Date date) {
        _issueRequest = ControllerIssueRequestType.ControllerIssueRequestYear;
        _issueRequestDate = date;

        updateIssueInDate(date, Calendar.YEAR);
    }

    private void updateIssueInDate(final Date date, final int timeInterval) {
        // intentionally empty
    }

    /**
     * Returns null for a null or empty id, when no row has that id, or when the stored issue fails
     * isIssueAvailable. Only the first matching row is considered.
     */
    public Issue getIssue(final String issueId) {
        Issue issue = null;
        if ((issueId != null) && (issueId.length() > 0)) {

            final List<Issue> issues = _dataController.getIssueDao().queryEqual("id", issueId);
            if ((issues.size() > 0) && isIssueAvailable(issues.get(0))) {

                issue = issues.get(0);
            }
        }
        return issue;
    }

    /*
     * Keeps a local database of titles, issues, categories and products in step with data received
     * from the connection layer, and answers the app's queries against that database. The read methods
     * query the issue or title DAOs through the shared data controller. Issue reads then drop every
     * issue that isIssueAvailable rejects. The write paths turn the incoming info objects into model
     * objects and fetch their SKUs from the SKU module, blocking with a timeout. They then delete
     * stale rows and save the new ones, in a fixed order. Category deletion walks down the subcategory
     * tree recursively. The static flags decide whether a title update also requests issues and user
     * subscriptions.
     *
     * Implements several connection listener interfaces, so a single instance receives those events
     * and also serves the database queries below.
     */

    /**
     * Retourne la liste des Issues disponibles en base à partir de l'id du Title
     *
     * @param titleId l'id du Title
     * @return la liste des Issues disponibles
     */
    @NonNull
    public List<Issue> getIssueForTitleWithId(final String titleId) {
        // Starting from an empty list means a null or empty titleId returns an empty list without
        // touching the database.
        List<Issue> issues = new ArrayList<Issue>();
        if (!TextUtils.isEmpty(titleId)) {
            // Only the first row of the id match is used; its issues collection supplies the
            // result.
            List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);
            // Guards both the empty query result and a title with no issues, so get(0) is never
            // called on an empty list.
            if (titles.size() > 0 && titles.get(0).getIssues().size() > 0) {
                issues.addAll(titles.get(0).getIssues());
            }
        }

        // Applies the same availability filter as every other issue read here.
        issues = CollectionsUtils.filter(issues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });

        return issues;
    }

    /**
     * Retourne la liste des Issues disponibles en base à partir de l'id du Title
     * applique une limite sur le nombre de resultat (prend les derniers publiés)
     *
     * @param titleId l'id du Title
     * @param limitInt limite de requete
     * @return la liste des Issues disponibles
     */
    @NonNull
    public List<Issue> getIssueForTitleWithIdAndlimit(final String titleId,final int limitInt) {
        List<Issue> issues = new ArrayList<Issue>();
        if (!TextUtils.isEmpty(titleId)) {
            // Maps each column name to its ascending flag. false on publicationDate gives newest
            // first, so the limit keeps the most recent issues.
            HashMap<String, Boolean> orderByWithColumnNameAndAscending = new HashMap<>();
            orderByWithColumnNameAndAscending.put("publicationDate", false);
            List<String> titleIds = new ArrayList<>();
            titleIds.add(titleId);
            // Queries the issue table directly by its titleBundleId column, not through the
            // title's own issues collection as getIssueForTitleWithId does.
            issues = _dataController.getIssueDao().query(
                    "titleBundleId",
                    titleIds,
                    orderByWithColumnNameAndAscending,
                    Long.valueOf(limitInt));
        }

        // The limit is applied in the query before this filter runs. With limitInt 10 and 3
        // unavailable issues among the newest 10, the caller gets 7.
        issues = CollectionsUtils.filter(issues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });


        return issues;
    }

    /**
     * Retourne toutes les issues correspondant à la liste d'ids
     */
    @NonNull
    public List<Issue> getIssuesWithIds(final Set<String> ids) {
        // Delegates with -1 for both offset and limit.
        return getIssuesWithIds(ids, -1l, -1l);
    }

    /**
     * Retourne toutes les issues correspondant à la liste d'ids
     *
     * @param offset offset de requête
     * @param limit limit de requete
     */
    @NonNull
    public List<Issue> getIssuesWithIds(final Set<String> idList, Long offset, Long limit) {
        // idList must be non-null, since the for-each would throw on null. Null and empty ids are
        // dropped before querying.
        List<Object> idsTmp = new ArrayList<Object>();
        for (String id : idList) {
            if (id != null && id.length() > 0) {
                idsTmp.add(id);
            }
        }

        HashMap<String, Boolean> orderingProperties = new HashMap<String, Boolean>();
        orderingProperties.put("publicationDate", false);
        // Newest publication date first. limit and offset are passed to the DAO in that order.
        List<Issue> issues = _dataController.getIssueDao().query("id", idsTmp, orderingProperties, limit, offset);

        // Offset and limit count rows before availability filtering, so a page may hold fewer
        // issues than limit.
        issues = CollectionsUtils.filter(issues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });

        return issues;
    }

    /**
     * Retourne toutes les issues correspondant à la liste d'ids
     *
     * @param orderingProperties is a HashMap of tuple<String columnName,Boolean ascending>.
     */
    @NonNull
    public List<Issue> getIssuesWithIds(final Set<String> ids, HashMap<String, Boolean> orderingProperties) {
        // Same id cleanup as the paged overload; ids must not be null.
        List<Object> idsTmp = new ArrayList<Object>();
        for (String id : ids) {
            if (id != null && id.length() > 0) {
                idsTmp.add(id);
            }
        }

        // The caller chooses the ordering here, and the null last argument leaves the query
        // without a limit.
        List<Issue> issues = _dataController.getIssueDao().query("id", idsTmp, orderingProperties, null);

        issues = CollectionsUtils.filter(issues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });

        return issues;
    }

    /**
     * Retourne le nombre d'issues acquises
     */
    public long numberOfPurchasedIssues() {
        // Counts every issue row whose acquired column is true. No availability filter is applied
        // here, unlike the list queries.
        HashMap<String, Object> equalCond = new HashMap<String, Object>();
        equalCond.put("acquired", true);
        return _dataController.getIssueDao().countQuery(equalCond, null);
    }

    /**
     * Indique si l'issue est présente en base
     */
    public boolean isIssueInDatabase(String issueId) {
        // True as soon as at least one row has this id. Availability is not checked.
        HashMap<String, Object> equalCond = new HashMap<String, Object>();
        equalCond.put("id", issueId);
        return _dataController.getIssueDao().countQuery(equalCond, null) > 0;
    }

    /**
     * Deletes the rows that share an id with the given issues, so that the later saveIssues writes
     * them afresh. All deletes go through one deleter and are committed once.
     */
    private void clearDifferencesForIssues(@NonNull List<Issue> validIssueList) {
        if (null != validIssueList && !validIssueList.isEmpty()) {
            // delete from database Issue from IssueInfo list
            SuperDao<Issue, String>.Deleter issueDeleter = _dataController.getIssueDao().buildDeleter("id", true);
            try {
                if (null == issueDeleter) {
                    // Throwing here lands in the catch below, so nothing is deleted and the method
                    // still returns normally.
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

                for (Issue issue : validIssueList) {
                    issueDeleter.delete(issue.getId());
                }

                // Deletes are applied only on commit. Any exception is printed and swallowed, so
                // the caller's save continues.
                issueDeleter.commit();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    //region categories

    private void deleteCategory(@Nullable Category categoryParent) {
        // Null-safe wrapper that deletes one category through the batched list path.
        if (categoryParent != null) {
            List<Category> categoryList = new ArrayList<Category>();
            categoryList.add(categoryParent);
            deleteCategories(categoryList);
        }
    }

    /**
     * Removes the category rows plus their link rows in the issue and title link tables, keyed by
     * categoryId. Unlike deleteCategoriesAndChildren, it does not descend into subcategories.
     */
    private void deleteCategories(@NonNull List<Category> validCategoryList) {
        if (null != validCategoryList && !validCategoryList.isEmpty()) {

            SuperDao<Category, String>.Deleter categoryDeleter = _dataController.getCategoryDao().buildDeleter("id", true);
            SuperDao<CategoryIssue, String>.Deleter categoryIssueDeleter = _dataController.getCategoryIssueDao().buildDeleter("categoryId", true);
            SuperDao<CategoryTitle, String>.Deleter categoryTitleDeleter = _dataController.getCategoryTitleDao().buildDeleter("categoryId", true);

            try {
                // If any deleter could not be built, none of them is used, which keeps the
                // category and link deletions together.
                if (null == categoryDeleter || null == categoryIssueDeleter || null == categoryTitleDeleter) {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

                for (Category category : validCategoryList) {
                    categoryDeleter.delete(category.getId());
                    // delete links
                    categoryIssueDeleter.delete(category.getId());
                    categoryTitleDeleter.delete(category.getId());
                }
                // Commits run in sequence inside the try, so if one throws, the later ones are
                // skipped.
                categoryDeleter.commit();
                categoryIssueDeleter.commit();
                categoryTitleDeleter.commit();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void deleteAllRootCategories() {
        // Selects the root categories, those with no categoryParentId, loading only their id
        // column, and deletes each of them with its subtree.
        List<Category> queryCategories = _dataController.getCategoryDao().queryIsNullWithProjection(
                "categoryParentId",
                0,
                "id"
        );
        deleteCategoriesAndChildren(queryCategories);
    }

    /**
     * Removes root categories that the incoming list no longer contains. The List.contains check
     * relies on Category equality.
     */
    private void deleteNonPresentRootCategories(@NonNull List<Category> validCategoryList) {
        List<Category> queryCategories = _dataController.getCategoryDao().queryIsNullWithProjection("categoryParentId", 0, "id");
        List<Category> categoriesToDelete = new ArrayList<Category>();
        for (Category c : queryCategories) {
            if (!validCategoryList.contains(c)) {
                categoriesToDelete.add(c);
            }
        }

        deleteCategoriesAndChildren(categoriesToDelete);
    }

    /**
     * Same difference check as for roots, restricted to the direct children of idParent.
     */
    private void deleteNonPresentCategoriesOfParent(@NonNull List<Category> validCategoryList, String idParent) {
        List<Category> queryCategories = _dataController.getCategoryDao().queryEqualWithProjection("categoryParentId", idParent, "id");
        List<Category> categoriesToDelete = new ArrayList<Category>();
        for (Category c : queryCategories) {
            if (!validCategoryList.contains(c)) {
                categoriesToDelete.add(c);
            }
        }

        deleteCategoriesAndChildren(categoriesToDelete);
    }

    /**
     * Deletes each given category and recurses into children loaded from the database. Only
     * categories without subcategories but with items have their issue and title link rows
     * cleared.
     */
    private void deleteCategoriesAndChildren(@NonNull List<Category> categoriesParent) {
        SuperDao<Category, String>.Deleter categoryDeleter = _dataController.getCategoryDao().buildDeleter("id", true);
        try {
            if (null == categoryDeleter) {
                throw new RuntimeException("Couldn't create the deleter, :(");
            }

            List<Category> categoriesChildren = new ArrayList<Category>();
            List<Category> categoriesItem = new ArrayList<Category>();

            for (Category categoryParent : categoriesParent) {

                // delete parent
                categoryDeleter.delete(categoryParent.getId());

                if (categoryParent.getSubcategoriesCount() > 0) {
                    // Children are gathered from every parent of this level into one list, so each
                    // tree level costs one recursive call.
                    categoriesChildren.addAll(getSubcategoriesIdsForCategoryFromDatabase(categoryParent.getId(), 0));
                } else if (categoryParent.getItemsCount() > 0) {
                    categoriesItem.add(categoryParent);
                }

            }

            // delete child categories
            if (!categoriesChildren.isEmpty()) {
                // Recursion depth equals the depth of the category tree. Each level builds and
                // commits its own deleter.
                deleteCategoriesAndChildren(categoriesChildren);
            }

            // delete categories link with issues
            if (!categoriesItem.isEmpty()) {
                // Link rows are removed by categoryId for the leaf categories collected above.
                deleteLinksForCategories(categoriesItem);
            }

            // This level commits only after its children were handled, so the deepest level's
            // deletions are applied first.
            categoryDeleter.commit();

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Unbatched variant: each DAO delete runs immediately, with no deleter or commit.
     */
    private void deleteLinksForCategory(@NonNull Category category) {
        if (null != category) {
            _dataController.getCategoryIssueDao().delete("categoryId", category.getId());
            _dataController.getCategoryTitleDao().delete("categoryId", category.getId());
        }
    }

    /**
     * Batched link removal: one deleter per link table, with a single commit each after the loop.
     */
    private void deleteLinksForCategories(@NonNull List<Category> validCategoryList) {
        if (null != validCategoryList && !validCategoryList.isEmpty()) {
            SuperDao<CategoryIssue, String>.Deleter categoryIssueDeleter = _dataController.getCategoryIssueDao().buildDeleter("categoryId", true);
            SuperDao<CategoryTitle, String>.Deleter categoryTitleDeleter = _dataController.getCategoryTitleDao().buildDeleter("categoryId", true);
            try {
                if (null == categoryIssueDeleter || null == categoryTitleDeleter) {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

                for (Category category : validCategoryList) {
                    categoryIssueDeleter.delete(category.getId());
                    categoryTitleDeleter.delete(category.getId());
                }
                categoryIssueDeleter.commit();
                categoryTitleDeleter.commit();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    //endregion

    /**
     *
     * Save the issue in the database.
     *
     * @param title
     *            The parent Title of the Issue
     * @param issueInfo
     *            The issue to save
     * @return the saved issue
     */
    @Nullable
    private Issue updateIssueInDatabase(@NonNull Title title, @Nullable final IssueInfo issueInfo) {
        // Wraps the single info in a list and reuses the bulk path with issue replacement enabled.
        // Returns the first saved issue, or null when nothing was built.
        Issue issue = null;
        if (null != issueInfo) {
            List<IssueInfo> issueInfoList = new ArrayList<IssueInfo>();
            issueInfoList.add(issueInfo);

            List<Issue> validIssueList = updateIssuesInDatabase(title, issueInfoList, true);
            if (!validIssueList.isEmpty()) {
                issue = validIssueList.get(0);
            }
        }
        return issue;
    }

    /**
     *
     * Save the issues in database.
     *
     * @param title
     *            the parent Title of Issues
     * @param issueInfoList
     *            the list of IssueInfo (received from DPConnection) to save
     * @return the saved issues
     */
    @NonNull
    private List<Issue> updateIssuesInDatabase(@NonNull Title title, @Nullable final List<IssueInfo> issueInfoList, boolean applyDifferenceForIssues) {

        List<Issue> issuesToSave;
        // A null or empty list returns an empty list and leaves the database untouched.
        if (issueInfoList == null || issueInfoList.isEmpty()) {
            // The list is not valid, we return an empty list
            issuesToSave = new ArrayList<Issue>();
        } else {
            IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(title, issueInfoList);
            // transform() must run before the getters below, which read its results.
            issueInfosToIssuesTransformer.transform();

            issuesToSave = issueInfosToIssuesTransformer.getIssuesToSave();

            List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();
            // Sku sync
            List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
            // Update skus for issues
            updateSkusForIssues(skuList, issuesToSave);

            saveIssuesAndSources(issueInfoList, applyDifferenceForIssues, issuesToSave, sourcesToSave);

        }

        return issuesToSave;
    }

    @NonNull
    private List<Sku> requestSkusInternal(List<String> productIdList) {
        // Final so the asynchronous callback can append to it; it is what the method returns.
        final List<Sku> resultList = new ArrayList<Sku>();
        if (_skuModule != null){
            if (productIdList != null && productIdList.size() > 0) {
                // The flag covers a callback that fires before the wait below starts. If
                // retrieveSkuList calls back on the same thread, the flag is already true and no
                // wait happens.
                final Object dbLock = new Object();
                final AtomicBoolean skusUpdated = new AtomicBoolean(false);
                _skuModule.retrieveSkuList(productIdList, 2, new CallbackByIDs<Sku>() {
                    @Override
                    public void callback(@Nullable List<Sku> result, int outputFlags, @NonNull List<String> ids, @NonNull ConnectionError error) {
                        // The error argument is not inspected. A null result adds nothing, and the
                        // waiter is still woken.
                        if (result != null) {
                            resultList.addAll(result);
                        }
                        synchronized (dbLock) {
                            skusUpdated.set(true);
                            dbLock.notify();
                        }
                    }
                });
                // wait for the callback, with a timeout
                synchronized (dbLock) {
                    try {
                        if (!skusUpdated.get()) {
                            // Returns on notify or after the timeout. After a timeout the caller
                            // gets whatever results had arrived.
                            dbLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return resultList;
    }

    /**
     * For each fetched SKU with a product id, replaces the SKU on every product whose current SKU
     * carries the same product id. Example: fetched SKU "x" replaces the SKU of every product
     * whose SKU product id is "x".
     */
    private void updateSkusForProducts(List<Sku> skuList, List<Product> productListToUpdate) {
        if (skuList != null) {
            for (Sku sku : skuList) {
                if (sku != null && !TextUtils.isEmpty(sku.getProductId())) {
                    for (Product product : productListToUpdate) {
                        if (product.getSku() != null && sku.getProductId().equals(product.getSku().getProductId())) {
                            product.setSku(sku);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same matching as updateSkusForProducts, applied to issues. Issues with no SKU are left
     * unchanged.
     */
    private void updateSkusForIssues(List<Sku> skuList, List<Issue> issueListToUpdate) {
        if (skuList != null) {
            for (Sku sku : skuList) {
                if (sku != null && !TextUtils.isEmpty(sku.getProductId())) {
                    for (Issue issue : issueListToUpdate) {
                        if (issue.getSku() != null && sku.getProductId().equals(issue.getSku().getProductId())) {
                            issue.setSku(sku);
                        }
                    }
                }
            }
        }
    }

    /**
     * Order: clear stale sources for the infos, optionally delete existing issue rows, save
     * issues, save sources. Finally, issues lacking a sources collection are given an empty
     * foreign collection so later reads find one.
     */
    private void saveIssuesAndSources(List<IssueInfo> issueInfoList, boolean applyDifferenceForIssues, List<Issue> issuesToSave, List<Source> sourcesToSave) {
        clearDifferencesForSources(issueInfoList);
        if (applyDifferenceForIssues) {
            clearDifferencesForIssues(issuesToSave);
        }
        saveIssues(issuesToSave);
        saveSources(sourcesToSave);

        // ISSUES : init foreign collections
        for (Issue currentIssue : issuesToSave) {
            if (currentIssue.getForeignSources() == null) {
                _dataController.getIssueDao().assignEmptyForeignCollection(currentIssue, "sources");
            }
        }
    }

    /**
     * Transform a TitleInfo to a Title.
     *
     * @param t
     *            The TitleInfo to Transform
     * @return The Transformed Title
     */
    protected Title transformTitleInfoToTitle(TitleInfo t) {
        // Reuses the stored title when one exists. That stored title is returned as is and is not
        // refreshed from the info.
        String titleId = t.getId();
        Title title = getTitleWithId(titleId);

        if (null == title) {
            title = Title.getTitleFromTitleInfo(t);
        }

        return title;
    }

    /**
     * Transform a List of TitleInfo's to a List of Title's.
     *
     * @param tList
     *            The List of TitleInfo's to transform
     * @return The Transformed List of Title's
     */
    protected List<Title> transformTitleInfoToTitle(List<TitleInfo> tList) {
        // Null or empty input yields an empty list; otherwise the output has one title per info,
        // in the same order.
        List<Title> titles = new ArrayList<Title>();
        if (null != tList && !tList.isEmpty()) {
            for (TitleInfo t : tList) {
                titles.add(transformTitleInfoToTitle(t));
            }
        }
        return titles;
    }

    /**
     * Update all the Title's of the List in the database.
     *
     * @param allTitles
     *            The List of Titles to update in the database.
     * @return The List of Title's.
     */
    @NonNull
    private List<Title> updateTitlesInDatabase(final List<TitleInfo> allTitles) {
        // Collects the SKU strings of every product and subscription product, so that a single
        // blocking SKU request covers them all.
        List<String> skuProducts = new ArrayList<String>();
        if (!DONT_REQUEST_USER_SUBSCRIPTIONS && MULTIPLE_TITLES_SUBSCRIPTIONS) {
            requestApplicationUserSubscriptions();
        }

        List<Title> titlesToSave = new ArrayList<Title>();
        List<TitleProduct> titlesProducts = new ArrayList<TitleProduct>();

        // The set removes duplicate products shared by several titles, relying on Product equals
        // and hashCode.
        Set<Product> productsToSave = new HashSet<Product>();

        for (TitleInfo titleInfo : allTitles) {
            // Always builds a fresh Title from the info, unlike transformTitleInfoToTitle, which
            // prefers the stored row.
            Title title = Title.getTitleFromTitleInfo(titleInfo);


            // handle product & sub product
            for (ProductInfo productInfo : titleInfo.getProducts()) {

                // create product
                Product parentSubscriptionProduct = getProductWithId(productInfo.getProductId());

                // A stored product is updated in place from the info, so its database identity is
                // kept; otherwise a new one is built.
                if (null == parentSubscriptionProduct) {
                    parentSubscriptionProduct = Product.getProductFromProductInfo(productInfo);
                } else {
                    parentSubscriptionProduct.updateProductFromProductInfo(productInfo);
                }

                if (!TextUtils.isEmpty(productInfo.getSku())) {
                    skuProducts.add(productInfo.getSku());
                }

                productsToSave.add(parentSubscriptionProduct);
                // One link per title and product pair. Links are added for every title, including
                // those skipped below for having no id.
                titlesProducts.add(new TitleProduct(title, parentSubscriptionProduct));

                // handle subscription product
                if (productInfo.getSubscriptionProducts() != null) {
                    // Subscription products nested under a product get the same treatment, and are
                    // linked to the title as well.
                    for (ProductInfo productInfoSubscription : productInfo.getSubscriptionProducts()) {

                        // create product
                        Product subscriptionProduct = getProductWithId(productInfoSubscription.getProductId());

                        if (null == subscriptionProduct) {
                            subscriptionProduct = Product.getProductFromProductInfo(productInfoSubscription);
                        } else {
                            subscriptionProduct.updateProductFromProductInfo(productInfoSubscription);
                        }

                        if (!TextUtils.isEmpty(productInfoSubscription.getSku())) {
                            skuProducts.add(productInfoSubscription.getSku());
                        }

                        // set subscription family
                        subscriptionProduct.setSubscriptionFamily(parentSubscriptionProduct);

                        // update products
                        productsToSave.add(subscriptionProduct);
                        titlesProducts.add(new TitleProduct(title, subscriptionProduct));
                    }
                }
            }

            // Titles without an id are not saved and trigger no further requests.
            if (null != title && null != title.getId()) {

                titlesToSave.add(title);

                // Updates the Title's issues
                if (!UPDATED_ONLY_TITLES && title.getId() != null) {
                    // Asynchronous; the listener reports the outcome once per title when it
                    // arrives.
                    requestIssuesForTitleWithId(title.getId(), new KioskKitIssuesListener() {
                        @Override
                        public void onIssuesUpdated(Title title, List<Issue> issues, final ConnectionError error) {
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                // A successful answer with zero issues is reported as
                                // NoIssuesError, not as an update.
                                if (issues.size() != 0) {
                                    performIssueListUpdated();
                                } else {
                                    performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                                }
                            } else {
                                performError(error);
                            }

                        }
                    });
                }

                //request user subcriptions
                if (!DONT_REQUEST_USER_SUBSCRIPTIONS && !MULTIPLE_TITLES_SUBSCRIPTIONS) {
                    requestUserSubscriptionsForTitleId(title.getId());
                }

            }
        }

        // request skus only for products
        List<Sku> skuList = requestSkusInternal(skuProducts);
        // update products with skus
        updateSkusForProducts(skuList, new ArrayList<Product>(productsToSave));
        // save products
        saveProducts(new ArrayList<Product>(productsToSave), true);

        // save titles
        saveTitles(titlesToSave);


        // save relation Title & Product
        deleteTitleProductsLinks(titlesToSave);
        saveTitlesProducts(titlesProducts);

        // Runs after the link rewrite; the returned count is used only for logging.
        int nOfDeleteItem = deleteAutoProducts();
        if (LOG_ENABLE) Log.e("KioskKitController", " autoProduct deletion : " + nOfDeleteItem);

        // An empty input still runs the steps above with empty lists, then reports NoTitlesError.
        if (allTitles.size() == 0) {
            performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoTitlesError));
        } else {
            performTitlesUpdated();
        }

        try {
            // Replays each stored subscription purchase to the current account, one background
            // task per purchase. If loading or scheduling throws, the stored purchases are
            // cleared.
            for (final PurchaseData subscriptionPurchased : loadSubscriptionsPurchasing()) {

                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        OnSubscriptionAddedListener onSubscriptionAddedListener = createOnSubscriptionAddedListener(null);
                        _connectionHelper.addSubscriptionToCurrentAccount(subscriptionPurchased.getSubscriptionId(), subscriptionPurchased.getTitleId(),
                                subscriptionPurchased.getReceipJson(), subscriptionPurchased.getSignature(), subscriptionPurchased.getApiVersion(),
                                subscriptionPurchased.isSandboxMode(), onSubscriptionAddedListener);

                    }
                };

                executeDPConnectionTask(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
            clearSuscriptionsPurchasing();
        }

        return titlesToSave;
    }

    //region private database methods


    private void saveTitle(Title title) {
        // Locking on the data controller serializes title writes made through this class.
        synchronized (_dataController) {
            _dataController.getTitleDao().createOrUpdate(title);
        }

    }

    private void saveTitles(List<Title> titles) {
        synchronized (_dataController) {
            _dataController.getTitleDao().createOrUpdate(titles);
        }

    }

    /**
     * Deletes every issue with its links, then the product links, then the title row. &= keeps
     * going after a failure, so one failed issue deletion makes the result false even when the
     * title row is removed.
     */
    private boolean deleteTitle(Title toRemove) {
        boolean result = true;

        List<Issue> issuesToDelete = toRemove.getIssues();

        for (Issue i : issuesToDelete) {
            result &= deleteIssueAndLinks(i);
        }

        // delete product link and global product
        result &= deleteTitleProductsLinks(toRemove);

        // delete title
        return result & _dataController.getTitleDao().delete("id", toRemove.getId()) > 0;
    }

    @NonNull
    public List<Title> getTitles(Long limit, Long offset) {
        // Parameter order is limit, then offset.
        return _dataController.getTitleDao().fetchAll(limit, offset);
    }

    public List<Title> getTitles() {
        return _dataController.getTitleDao().fetchAll();
    }

    public List<Title> getTitlesSortedByName(boolean asc) {
        // null conditions means all titles, sorted by name.
        return getTitlesWithConditions(null, asc);
    }

    @NonNull
    public List<Title> getTitlesWithConditions(@Nullable HashMap<String, Object> conditions, boolean asc) {
        // Orders by the name column and passes -1 for both limit and offset.
        return _dataController.getTitleDao().query(conditions, "name", asc, -1l, -1l);
    }

    //endregion

    /*
     * Keeps the local database in step with data from the connection layer and answers the kiosk's
     * read queries about titles, products, title–product links, sources and featured items. Every read
     * and write goes through the DAOs of _dataController, and most writes lock on that same object so
     * that batches don't interleave. The sync helpers compare incoming info lists with stored rows and
     * then save, rebuild or delete. The product helpers also edit the subscribed product id list kept
     * in _connectionHelper's user data, and that list is written to disk only through _context.
     *
     * This class contains common {@link ConnectionListener} override.
     * Here is the main link between the connection helper and this Kit.
     */

    /**
     * Get title which has the same id of the parameter.
     *
     * @param titleId The title id we want to retrieve
     * @return Retrieve the title with the id titleId, null otherwise
     */
    public Title getTitleWithId(@NonNull final String titleId) {
        // Stays null when the id is empty or no row matches, so callers must handle a null result.
        Title title = null;
        if (!TextUtils.isEmpty(titleId)) {
            List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);
            // If several rows share the id, the first one returned by the DAO is taken.
            if (titles.size() > 0) {
                title = titles.get(0);
            }
        }

        return title;
    }

    /**
     * Retrieve all titles which have one of the ids given in parameter.
     *
     * @param titleIDs The list of title id
     * @return the list of titles which have one of the ids given in parameter
     */
    public List<Title> getTitlesWithIDs(@NonNull final List<String> titleIDs) {
        List<Title> titles = new ArrayList<Title>();

        // Guards against null even though the parameter is marked NonNull; a null or empty id list
        // yields an empty list with no query run.
        if (titleIDs != null && !titleIDs.isEmpty()) {
            // Selects the titles whose id is in the list, ordered by the name column.
            titles.addAll(_dataController.getTitleDao().query("id", titleIDs, "name", false, null));
        }

        return titles;
    }

    @NonNull
    public List<Title> getTitlesWithPurchases() {
        // Passes -1 for both limit and offset, the same pair that getSubscriptions and
        // getAllSources pass for their unbounded fetches.
        return getTitlesWithPurchases(-1l, -1l);
    }

    @NonNull
    public List<Title> getTitlesWithPurchases(Long limit, Long offset) {
        // Two steps: collect the distinct titleBundleId values of issues with acquired true, then
        // load the titles with those ids. For example, issues A(t1, acquired), B(t1, acquired) and
        // C(t2, not acquired) give [t1], so only title t1 is returned.
        HashMap<String, Object> equalCond = new HashMap<>();
        equalCond.put("acquired", true);
        List<String> titleIds = _dataController.getIssueDao().querySelectDistinctRawAnd("titleBundleId", equalCond, null, true);
        return _dataController.getTitleDao().query("id", titleIds, null, limit, offset);
    }

    //region Titles
    private void clearDifferencesForTitles(@NonNull List<TitleInfo> newTitles) {


        // Keyed by id, so if an id appears twice in newTitles the later entry wins.
        HashMap<String, TitleInfo> newTitlesMap = new HashMap<>();
        List<Title> currentTitles = getTitles();
        List<Title> titlesToDelete = new ArrayList<>();
        List<Title> titlesToSave = new ArrayList<>();

        for (TitleInfo newTitle : newTitles) {
            newTitlesMap.put( newTitle.getId(), newTitle);
        }

        // Only stored titles drive the loop, so an incoming id with no stored row is neither
        // inserted nor counted. For example, stored {t1, t2} and incoming {t1, t3} rebuild t1 from
        // its info, delete t2 and ignore t3.
        for (Title currentTitle : currentTitles) {
            if(newTitlesMap.containsKey(currentTitle.getId())) {
                titlesToSave.add( Title.getTitleFromTitleInfo(newTitlesMap.get(currentTitle.getId())) );
            } else {
                titlesToDelete.add(currentTitle);
            }
        }

        // Saves run before deletions, and the saves use fresh Title objects built from the
        // incoming info rather than the stored rows.
        if(!titlesToSave.isEmpty()) {
            saveTitles(titlesToSave);
        }
        // Titles are removed one call at a time, after the batch save has finished.
        for (Title title : titlesToDelete)
            deleteTitle(title);

        if (LOG_ENABLE) {
            Log.d("KioskKitController", "Title update : " + titlesToSave.size() + " updated, " + titlesToDelete.size() + " removed.");
        }
    }

    /**
     * Same matching as clearDifferencesForTitles, but stored titles that are missing from the
     * incoming list are kept, and unknown incoming ids are still ignored.
     */
    private void updateTitles(@NonNull List<TitleInfo> newTitles) {


        HashMap<String, TitleInfo> newTitlesMap = new HashMap<>();
        List<Title> currentTitles = getTitles();
        List<Title> titlesToSave = new ArrayList<>();

        for (TitleInfo newTitle : newTitles) {
            newTitlesMap.put( newTitle.getId(), newTitle);
        }

        for (Title currentTitle : currentTitles) {
            if(newTitlesMap.containsKey(currentTitle.getId())) {
                titlesToSave.add( Title.getTitleFromTitleInfo(newTitlesMap.get(currentTitle.getId())) );
            }
        }

        if(!titlesToSave.isEmpty()) {
            saveTitles(titlesToSave);
        }

        if (LOG_ENABLE) {
            Log.d("KioskKitController", "Title update : " + titlesToSave.size() + " updated.");
        }
    }
    //endregion

    //region Product

    /**
     * Store product in database.
     *
     * @param product The product to store
     */
    protected final void saveProduct(@Nullable Product product) {
        // Uses keepSubscribedInfos false, so the product's own subscribed flag is written as it
        // stands.
        saveProduct(product, false);
    }

    /**
     * Store product in database.
     *
     * @param product The product to store
     * @param keepSubscribedInfos If the product is not subscribed, keep the subscribed value already stored.
     */
    protected final void saveProduct(@Nullable Product product, boolean keepSubscribedInfos) {
        // A product is stored only when it is non-null and has a non-null subscription interval
        // that is not exactly "Unlimited"; contentEquals is case-sensitive. Any other product is
        // dropped without notice.
        if (product != null && product.getSubscriptionInterval() != null && !product.getSubscriptionInterval().contentEquals("Unlimited")) {
            // The stored subscribed flag is copied only when the incoming product reports false.
            // For example, an incoming unsubscribed product whose stored row is subscribed keeps
            // true, while an incoming true is always written.
            if (keepSubscribedInfos && !product.isSubscribed()) {
                Product oldProduct = getProductWithId(product.getId());
                if (oldProduct != null) {
                    product.setSubscribed(oldProduct.isSubscribed());
                }
            }
            // The sku is written before the product, and both writes happen under the same lock
            // that the other writers use.
            synchronized (_dataController) {
                if (product.getSku() != null) {
                    _dataController.getSkuDao().createOrUpdate(product.getSku());
                }
                _dataController.getProductDao().createOrUpdate(product);
            }
        }
    }
    /**
     * Store products in database.
     *
     * @param products          List of products to store.
     */
    protected final void saveProducts(@Nullable List<Product> products) {
        saveProducts(products, false);
    }

    /**
     * Store products in database.
     *
     * @param products          List of products to store.
     * @param keepSubscribedInfos In case of update, subscribed will not be updated.
     */
    protected final void saveProducts(@Nullable List<Product> products, boolean keepSubscribedInfos) {
        // A null or empty list does nothing and takes no lock.
        if (products != null && !products.isEmpty()) {
            List<Product> productsToSave = new ArrayList<Product>();
            List<Sku> skuToSave = new ArrayList<Sku>();
            for (Product product : products) {
                // The interval filter applies to products only, so a product with interval
                // "Unlimited" and a sku still has its sku saved while the product row is skipped.
                if (product.getSubscriptionInterval() != null && !product.getSubscriptionInterval().contentEquals("Unlimited")) {
                    productsToSave.add(product);
                }
                if (product.getSku() != null) {
                    skuToSave.add(product.getSku());
                }
            }

            synchronized (_dataController) {
                if (!skuToSave.isEmpty()) {
                    _dataController.getSkuDao().createOrUpdate(skuToSave);
                }

                // In the batch path the stored subscribed value is preserved by the
                // KeepProductSubscribedValueTrigger handed to the DAO, not by the per-product
                // lookup that saveProduct does.
                if (keepSubscribedInfos) {
                    _dataController.getProductDao().createOrUpdate(productsToSave, new KeepProductSubscribedValueTrigger());
                } else {
                    _dataController.getProductDao().createOrUpdate(productsToSave);
                }
            }
        }
    }

    /**
     * Delete a product from database.
     *
     * @param toRemove The product to remove
     * @return true if success
     */
    private boolean deleteProduct(Product toRemove) {
        // A null product becomes an empty list, and deleteProducts still runs its delete calls
        // with empty id lists.
        List<Product> allToRemoved = new ArrayList<>();
        if (toRemove != null) {
            allToRemoved.add(toRemove);
        }
        return deleteProducts(allToRemoved);
    }

    /**
     * Delete products from database.
     *
     * @param allToRemoved List of products to remove
     * @return true if success
     */
    public boolean deleteProducts(List<Product> allToRemoved) {
        // The result is the AND of every delete; each delete counts as a success when the DAO
        // returns a value greater than -1.
        boolean result = true;
        List<String> toRemoveIDs = new ArrayList<>();
        List<String> toRemoveSku = new ArrayList<>();
        for (Product product : allToRemoved) {
            toRemoveIDs.add(product.getId());
            if (product.getSku() != null) {
                toRemoveSku.add(product.getSku().getProductId());
            }
            if (product.getSubscriptions() != null) {
                // Each product's subscriptions are removed recursively before its own link and
                // product rows, and the recursive result is folded into the same flag.
                List<Product> subProducts = new ArrayList<Product>(product.getSubscriptions());

                if (subProducts != null && !subProducts.isEmpty()) {
                    result &= deleteProducts(subProducts);
                }
            }
        }

        // Link rows are matched on productId against the product ids taken from the skus.
        result &= _dataController.getTitleProductDao().delete("productId", toRemoveSku, null, null) > -1;
        result &= _dataController.getTitleProductDao().delete("productId", allToRemoved, null, null) > -1;
        // The non-short-circuit & means the product delete always runs, even after an earlier
        // delete has failed.
        return result & (_dataController.getProductDao().delete("id", toRemoveIDs, null, null) > -1);
    }

    /**
     * Retrieve all user subscriptions.
     *
     * @return The list of all user subscriptions
     */
    public List<Product> getAllSubscribedProducts() {
        // Matches every stored product whose isSubscribed column is true.
        return _dataController.getProductDao().queryEqual("isSubscribed", true);
    }

    /**
     * Delete all products which have auto prefixe in id.
     *
     * @return The count of deleted products
     */
    private int deleteAutoProducts() {
        // Returns the row count the DAO reports for products whose id starts with "auto".
        return _dataController.getProductDao().deleteBeginWith("id", "auto");
    }

    public List<Product> getAllProducts() {
        return _dataController.getProductDao().fetchAll();
    }

    /**
     * Get the product which have the id of the parameter. Return null if this product don't exist in database.
     *
     * @param productId The product id we need product.
     * @return The product found in database, null otherwise.
     */
    public Product getProductWithId(@NonNull final String productId) {
        Product product = null;

        // An empty id returns null without a query; if several rows match, the first is taken.
        if (!TextUtils.isEmpty(productId)) {
            List<Product> products = _dataController.getProductDao().queryEqual("id", productId);
            if (products.size() > 0) {
                product = products.get(0);
            }
        }

        return product;
    }

    public Product getProductWithTypeOfIssue(@NonNull final String typeOfIssue) {
        HashMap<String, Object> equalCond = new HashMap<>();
        equalCond.put("typeOfIssue", typeOfIssue);
        // Filters on typeOfIssue, orders by id and takes the first row, or returns null when no
        // product has that type.
        List<Product> products = _dataController.getProductDao().query(equalCond, "id", true, 1L, -1L);

        Product result = null;
        if (products != null && !products.isEmpty()) {
            result = products.get(0);
        }

        return result;
    }

    /**
     * True when the DAO counts at least one Subscription-kind product that passes the given equal
     * and not-equal conditions.
     */
    public boolean hasSubscriptions() {
        HashMap<String, Object> andEquals = new HashMap<>();
        andEquals.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
        HashMap<String, Object> andNotEquals = new HashMap<>();
        andNotEquals.put("subscriptionInterval", null);
        andNotEquals.put("subscriptionInterval", "unlimited");
        return _dataController.getProductDao().countQuery(andEquals, andNotEquals) > 0;
    }

    public List<Product> getSubscriptions() {
        HashMap<String, Object> andEquals = new HashMap<>();
        andEquals.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
        HashMap<String, Object> andNotEquals = new HashMap<>();
        andNotEquals.put("subscriptionInterval", null);
        andNotEquals.put("subscriptionInterval", "unlimited");
        // Uses the same conditions as hasSubscriptions, so change both together; the rows come
        // back ordered by id.
        return _dataController.getProductDao().query(andEquals, andNotEquals, "id", true, -1L, -1L);
    }

    public List<Product> getAvailableSubscriptions() {
        List<Product> subscriptions = getSubscriptions();
        // Turns a null DAO result into an empty list, so callers always get a list they can
        // change.
        if (subscriptions == null) {
            subscriptions = new ArrayList<>();
        }

        // Testers get every subscription; everyone else loses the products whose price is null or
        // empty. For example, A priced "1.99" and B with price "" give [A] to a non-tester.
        if(!isTester()) {
            Iterator<Product> iterator = subscriptions.iterator();
            while (iterator.hasNext()) {
                Product product = iterator.next();
                if (TextUtils.isEmpty(product.getPrice())) {
                    // skip products that have no price
                    iterator.remove();
                }
            }
        }
        return subscriptions;
    }

    public boolean isSubscribed() {
        HashMap<String, Object> andEquals = new HashMap<>();
        andEquals.put("isSubscribed", true);
        return _dataController.getProductDao().countQuery(andEquals, null) > 0;
    }

    /**
     * Every product passed in is marked subscribed and given a subscription family before the list
     * is saved with keepSubscribedInfos false, so the true flag is written.
     */
    private void updateProductsInDatabase(List<Product> subscribedProductList) {
        List<Product> productsToSave = new ArrayList<>();
        //Retrieve all products in database
        HashMap<String, Product> allProductsMap = new HashMap<>();
        // The index of all stored products by id supports both the direct id match and the label
        // scan below.
        List<Product> allProductsList = getAllProducts();
        for (Product product : allProductsList) {
            allProductsMap.put(product.getId(), product);
        }

        //For each subscribed product, link with existing product
        Product titleProduct;
        Product newFamily;
        for (Product subscribedProduct : subscribedProductList) {
            subscribedProduct.setSubscribed(true);

            //If the subscribed product has been found, get informations about the subscription family and update it
            if (allProductsMap.containsKey(subscribedProduct.getId())) {
                // A known id inherits the family already stored for that product.
                subscribedProduct.setSubscriptionFamily(allProductsMap.get(subscribedProduct.getId()).getSubscriptionFamily());
                productsToSave.add(subscribedProduct);
                // Adds the id to the user's subscribed list only when it is absent, so the list
                // holds no duplicates; the list is not saved to disk here.
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(subscribedProduct.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(subscribedProduct.getId());
                }
            } else {
                //Else, try to find informations about family, thanks to the subscription label
                boolean found = false;
                // With no id match, the first stored product with the same non-empty label gives
                // its family; when several match, HashMap iteration order decides.
                for (String titleProductsMapKey : allProductsMap.keySet()) {
                    titleProduct = allProductsMap.get(titleProductsMapKey);
                    if (!TextUtils.isEmpty(titleProduct.getLabel()) && !TextUtils.isEmpty(subscribedProduct.getLabel()) &&
                            titleProduct.getLabel().contentEquals(subscribedProduct.getLabel())) {
                        subscribedProduct.setSubscriptionFamily(titleProduct.getSubscriptionFamily());
                        found = true;
                        break;
                    }
                }
                // If family never found, create a family just for us
                if (!found) {
                    // With no label match, a new family product is built with an auto id,
                    // Subscription kind, subscribed true and the subscription's label.
                    newFamily = new Product();
                    newFamily.setId(Product.getAutoId());
                    newFamily.setKind(ConnectionGlobals.ProductKind.Subscription);
                    newFamily.setSubscribed(true);
                    newFamily.setLabel(subscribedProduct.getLabel());
                    subscribedProduct.setSubscriptionFamily(newFamily);
                }
                productsToSave.add(subscribedProduct);
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(subscribedProduct.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(subscribedProduct.getId());
                }
            }
        }
        // Products whose interval is null or "Unlimited" are still dropped by saveProducts, even
        // though their ids were added to the user data above.
        saveProducts(productsToSave, false);
    }

    /**
     * Loads the stored product or starts a new one, overwrites its fields from productInfo and
     * sets the subscribed flag; the result is not saved here.
     */
    private Product updateProduct(ProductInfo productInfo, boolean isSubscribed) {
        Product product = getProductWithId(productInfo.getProductId());
        if (product == null) {
            product = new Product();
        }
        product.updateProductFromProductInfo(productInfo);
        product.setSubscribed(isSubscribed);
        return product;
    }

    /**
     * Removes every id in allCurrentTitleProducts from the user's list, then adds back the user's
     * own ids, so ids from other titles stay untouched. For example, list [p1, p2, p9], all [p1,
     * p2] and user [p2] give [p9, p2].
     */
    private void updateUserProductsInUserData(List<Product> allCurrentTitleProducts, List<Product> userCurrentTitleProducts) {
        if (allCurrentTitleProducts != null && !allCurrentTitleProducts.isEmpty()) {
            for (Product subscription : allCurrentTitleProducts) {
                _connectionHelper.getUserData().getSubscribedProducts().remove(subscription.getId());
            }
        }
        if (userCurrentTitleProducts != null && !userCurrentTitleProducts.isEmpty()) {
            for (Product userSubscription : userCurrentTitleProducts) {
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(userSubscription.getId()))
                    _connectionHelper.getUserData().getSubscribedProducts().add(userSubscription.getId());
            }
        }
        // Saves the updated user data to disk through _context.
        _connectionHelper.getUserData().save(_context);
    }

    /**
     * Sets every product's subscribed flag to fromUserApp, saves the products and links them to
     * titleAssociated when one is given. The returned list still contains products that
     * saveProducts skipped because of their interval.
     */
    private List<Product> updateProductsInDatabase(List<Product> products, Title titleAssociated, boolean fromUserApp) {
        List<TitleProduct> titlesProducts = new ArrayList<>();
        List<Product> productsToSave = new ArrayList<>();
        for (Product product : products) {
            product.setSubscribed(fromUserApp);
            productsToSave.add(product);
            if(titleAssociated != null) {
                titlesProducts.add(new TitleProduct(titleAssociated, product));
            }
        }
        saveProducts(productsToSave, false);
        // The links are written after the products, in a separate locked batch.
        saveTitlesProducts(titlesProducts);

        return productsToSave;
    }
    //endregion

    //region TitleProduct

    /**
     * Store TitleProducts relation into database.
     *
     * @param titlesProducts The list of TitleProducts you want to store
     */
    public final void saveTitlesProducts(@Nullable List<TitleProduct> titlesProducts) {
        if (titlesProducts != null && !titlesProducts.isEmpty()) {
            // Locks on the same object as the other writers.
            synchronized (_dataController) {
                _dataController.getTitleProductDao().createOrUpdate(titlesProducts);
            }
        }
    }


    public List<TitleProduct> getTitlesProducts(boolean withFamily) {
        List<TitleProduct> titlesProducts = new ArrayList<>();
        // withFamily true returns every link row. Otherwise only links whose product has a
        // non-null subscribe_family are returned.
        if (withFamily) {
            titlesProducts = _dataController.getTitleProductDao().fetchAll();
        } else {
            try {
                QueryBuilder<TitleProduct, String> titleProductQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
                QueryBuilder<com.ralvavan.dp.kioskkit.model.Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
                productQueryBuilder.where().isNotNull("subscribe_family");
                // The variable is assigned only after the query succeeds, so a SQLException leaves
                // the empty list from the start.
                titlesProducts = titleProductQueryBuilder.join(productQueryBuilder).query();

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return titlesProducts;
    }

    public List<Product> getProductFamiliesFromTitle(String titleID) {
        List<Product> products = new ArrayList<>();

        try {
            QueryBuilder<Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
            QueryBuilder<TitleProduct, String> titleProductStringQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
            titleProductStringQueryBuilder.where().eq("titleId", titleID);
            // Keeps the products with no subscribe_family whose type column equals the literal in
            // the query, joined through the links of the given title.
            productQueryBuilder.where().isNull("subscribe_family").and().eq("type", "");
            // A SQLException here is printed, and the empty list is returned.
            List<TitleProduct> titleProducts = titleProductStringQueryBuilder.join(productQueryBuilder).query();
            for (TitleProduct titleProduct : titleProducts) {
                products.add(titleProduct.getProduct());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return products;
    }

    public List<Product> getProductsFromTitle(String titleID) {
        return getProductsFromTitle(titleID, false);
    }

    public List<Product> getProductsFromTitle(String titleID, boolean withFamily) {
        return getProductsFromTitle(titleID, withFamily, false);
    }

    public List<Product> getUserProductsFromTitle(String titleID) {
        return getUserProductsFromTitle(titleID, false);
    }

    public List<Product> getUserProductsFromTitle(String titleID, boolean withFamily) {
        return getProductsFromTitle(titleID, withFamily, true);
    }

    /**
     * Choice of product filter: with neither flag, subscribe_family not null; with fromUser only,
     * not null and isSubscribed true; with both flags, isSubscribed true only; with withFamily
     * only, no product filter, so every linked product is returned.
     */
    private List<Product> getProductsFromTitle(String titleID, boolean withFamily, boolean fromUser) {
        List<Product> products = new ArrayList<>();

        try {
            QueryBuilder<Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
            QueryBuilder<TitleProduct, String> titleProductStringQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
            titleProductStringQueryBuilder.where().eq("titleId", titleID);

            if (!withFamily || fromUser) {
                Where<Product, String> productWhere = productQueryBuilder.where();
                if (!withFamily) {
                    productWhere.isNotNull("subscribe_family");
                }
                if (fromUser) {
                    if (!withFamily) {
                        // An and() is added only when a first clause already exists, because an
                        // ORMLite Where needs it between two conditions.
                        productWhere.and();
                    }
                    productWhere.eq("isSubscribed", true);
                }
                productQueryBuilder.setWhere(productWhere);
            }

            // A SQLException is printed and whatever has been collected so far is returned, which
            // is an empty list when the query itself fails.
            List<TitleProduct> titleProducts = titleProductStringQueryBuilder.join(productQueryBuilder).query();
            for (TitleProduct titleProduct : titleProducts) {
                products.add(titleProduct.getProduct());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return products;
    }

    /**
     * product must be non-null, since its id is read before the try block.
     */
    public List<Title> getTitleFromProduct(Product product) {
        List<Title> titles = new ArrayList<>();

        try {
            QueryBuilder<Title, String> titleQueryBuilder = _dataController.getTitleDao().queryBuilder();
            QueryBuilder<TitleProduct, String> titleProductStringQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
            // Joins the title rows through the link rows that match this product's id.
            titleProductStringQueryBuilder.where().eq("productId", product.getId());
            List<TitleProduct> titleProducts = titleProductStringQueryBuilder.join(titleQueryBuilder).query();
            for (TitleProduct titleProduct : titleProducts) {
                titles.add(titleProduct.getTitle());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return titles;
    }

    public boolean deleteTitleProductsLinks(Title toRemove) {
        // True only when the DAO reports exactly one deleted row, so a title with two links gives
        // false even though both are removed.
        return (1 == _dataController.getTitleProductDao().delete("titleId", toRemove));
    }

    public boolean deleteTitleProductsLinks(Product toRemove) {
        // Same exactly-one rule as the Title overload, keyed on productId.
        return (1 == _dataController.getTitleProductDao().delete("productId", toRemove));
    }

    public boolean deleteTitleProductsLinks(List<Title> allToRemove) {
        boolean res = false;
        // Ids are queued on a batched deleter keyed on titleId and removed together when commit
        // runs.
        SuperDao<TitleProduct, String>.Deleter deleter = _dataController.getTitleProductDao().buildDeleter("titleId", true);
        try {
            // A null deleter or any exception during queueing or commit is caught and printed, and
            // the method returns false.
            if (deleter == null)
                throw new RuntimeException("Couldn't create the deleter, :(");
            for (Title title : allToRemove) {
                deleter.delete(title.getId());
            }
            // An empty list still commits and returns true.
            deleter.commit();
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    //endregion

    //region Source

    public List<Source> getAllSources() {
        // With no conditions, returns every source ordered by id.
        return _dataController.getSourceDao().query(null, "id", true, -1L, -1L);
    }

    protected final void saveSource(@Nullable Source source) {
        // A null source is ignored; the write happens under the shared lock.
        if (source != null) {
            synchronized (_dataController) {
                _dataController.getSourceDao().createOrUpdate(source);
            }
        }
    }

    protected final void saveSources(@Nullable List<Source> sources) {
        // A null or empty list is ignored; otherwise the whole batch is written under one lock.
        if (sources != null && !sources.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getSourceDao().createOrUpdate(sources);
            }
        }
    }

    public void deleteSources(List<Source> toRemove) {
        // Runs one delete per source, with no batching and no lock, unlike
        // clearDifferencesForSources.
        for (Source current : toRemove) {
            _dataController.getSourceDao().delete("id", current.getId());
        }
    }

    private void clearDifferencesForSources(@Nullable IssueInfo issueInfo) {
        // Wraps a single issue in a list so the batched path handles it; null does nothing.
        if (issueInfo != null) {
            List<IssueInfo> issueInfoList = new ArrayList<IssueInfo>();
            issueInfoList.add(issueInfo);
            clearDifferencesForSources(issueInfoList);
        }
    }

    private void clearDifferencesForSources(@Nullable List<IssueInfo> issueInfoList) {
        if (issueInfoList != null && !issueInfoList.isEmpty()) {
            // Start time for the debug log of how long the deletion took.
            long before = SystemClock.uptimeMillis();
            SuperDao<Source, String>.Deleter deleter = _dataController.getSourceDao().buildDeleter("id", true);
            try {
                if (deleter == null)
                    throw new RuntimeException("Couldn't create the deleter, :(");
                // Queues every source id from every incoming issue, so the stored sources with
                // those ids are removed in one commit.
                for (IssueInfo ii : issueInfoList) {
                    for (SourceInfo si : ii.getSourceInfos()) {
                        deleter.delete(si.getId());
                    }
                }
                deleter.commit();
            } catch (Exception e) {
                // A null deleter or a failed commit is printed rather than thrown, so the caller
                // carries on.
                e.printStackTrace();
            }
            if (LOG_ENABLE) {
                Log.d("KioskKitController", "Deleting " + deleter.getIds().size() + " sources took " + (SystemClock.uptimeMillis() - before));
            }
        }
    }
    //endregion

    //region FeaturedItem

    private void saveFeaturedItems(@Nullable List<FeaturedItem> featuredItemsList) {
        // A null or empty list is skipped; the write happens under the shared lock.
        if (featuredItemsList != null && !featuredItemsList.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getFeaturedItemDao().createOrUpdate(featuredItemsList);
            }
        }
    }

    /**
     * Featured items stored for the given key, or for the default key when the given one is empty.
     */
    @NonNull
    public List<FeaturedItem> getFeaturedItems(@Nullable String key) {
        // An empty or null key falls back to the default key, so getFeaturedItems("") and
        // getFeaturedItems(null) return the same rows.
        key = TextUtils.isEmpty(key) ? getDefaultFeaturedItemKey() : key;
        HashMap<String, Object> equalsCond = new HashMap<String, Object>();
        equalsCond.put("key", key);
        synchronized (_dataController) {
            // Rows are ordered by the index column; this read is done under the lock, unlike the
            // other reads here.
            return _dataController.getFeaturedItemDao().query(equalsCond, "index", true, -1L, -1L);
        }
    }

    public List<FeaturedItem> getFeaturedItemsWithIds(Set<String> ids) {

        List<Object> idsTmp = new ArrayList<>();
        for (String id : ids) {
            // Null and empty ids are dropped before the query. For example, {"a", "", null}
            // queries only "a".
            if (id != null && id.length() > 0) {
                idsTmp.add(id);
            }
        }

        // Selects the items whose id is in the filtered list, ordered by index.
        List<FeaturedItem> featuredItems = _dataController.getFeaturedItemDao().query("id", idsTmp, "index", false, null);

        return featuredItems;
    }

    //endregion

    /*
     * Manages newsstand sessions: it reads cached featured items and titles through the data
     * controller's DAOs, sends issue and subscription purchases to the in-app store or straight to the
     * connection helper, restores store transactions one at a time, and reacts to connection
     * callbacks. Purchase methods return a ConnectionError at once that reflects only failures found
     * before any asynchronous work. The real outcome reaches the caller's listener, usually posted to
     * a UI handler. Transaction restoration retrieves the store's transactions, then a background task
     * restores each one and blocks on a private lock until its callback arrives. The
     * _isTransactionsRestoring flag is raised for the whole run and cleared just before the final
     * callback. Connection success triggers the login callback, a session refresh and remote user-data
     * sync, in that order.
     *
     * Provide all the method needed to manage the Newsstand sessions.
     */

    /**
     * Used to display the {@link com.ralvavan.dp.kioskkit.model.FeaturedItem} in Newsstand from an ID.
     */
    public List<FeaturedItem> getFeaturedItemsWithIds(Set<String> featuredItemsIds, HashMap<String, Boolean> orderByWithColumnNameAndAscending)
    {
        // Typed as List<Object> because the DAO query takes that type; null and empty ids are
        // dropped, so {"a", "", null} becomes ["a"].
        List<Object> idsTmp = new ArrayList<>();
        for (String featuredItemId : featuredItemsIds)
        {
            if (featuredItemId != null && featuredItemId.length() > 0)
            {
                idsTmp.add(featuredItemId);
            }
        }

        // The caller's column-to-ascending map is passed through unchanged as the sort order.
        List<FeaturedItem> featuredItems = _dataController.getFeaturedItemDao().query("id", idsTmp, orderByWithColumnNameAndAscending, null);
        return featuredItems;
    }

    /**
     * Providing hook to get all {@link com.ralvavan.dp.kioskkit.model.FeaturedItem} currently cached in the {@link
     * com.ralvavan.dp.kioskkit.KioskKitController}.
     * <p/>
     * @return A list of {@link com.ralvavan.dp.kioskkit.model.FeaturedItem} currently cached in the {@link
     * com.ralvavan.dp.kioskkit.KioskKitController}.
     */
    @NonNull
    public List<FeaturedItem> getAllFeaturedItem()
    {
        // Locks on the data controller so this read cannot overlap a deleteFeaturedItems call on
        // another thread.
        synchronized (_dataController)
        {
            // Results are sorted by the id column with the flag true; the unchecked warning is
            // suppressed because the DAO result is assigned to a typed list.
            @SuppressWarnings("unchecked") List<FeaturedItem> allFeaturedItems = _dataController
                .getFeaturedItemDao().query(null,
                                            "id",
                                            true,
                                            -1L,
                                            -1L);
            return allFeaturedItems;
        }
    }


    /**
     * Delete the FeaturedItems for a key (default or not.)
     * <p/>
     * @param key The key of the featured items. If <code>null</code> or empty, it is the default key ({@link
     *            #getDefaultFeaturedItemKey()}) that will be used.
     */
    private void deleteFeaturedItems(@Nullable String key)
    {
        // A null or empty key falls back to the default group, so deleteFeaturedItems("") and
        // deleteFeaturedItems(null) both clear the default featured items.
        String featuredItemKey = TextUtils.isEmpty(key) ? getDefaultFeaturedItemKey() : key;

        // A single-element OR list, so the delete matches only rows whose key column equals
        // featuredItemKey.
        final ArrayList<Object> orCond = new ArrayList<>();
        orCond.add(featuredItemKey);

        synchronized (_dataController)
        {
            // Runs under the same lock as getAllFeaturedItem so readers never see a half-finished
            // delete.
            _dataController.getFeaturedItemDao().delete("key", orCond, null, null);
        }
    }

    /**
     * This method allows the client to save and persists a {@link List} of Featured Items for a key.
     * <p/>
     * @param key          The key (or group) of the featured items.
     * @param localeString The localeString where the featured items are displayed.
     * @param featuredItems The list of featured items to save.
     * <p/>
     * @deprecated The Featured Items saved here are kept in the SharedPreferences, not in the database.
     */
    @Deprecated
    public void saveFeaturedItems(String key, String localeString, List<com.ralvavan.dp.connection.model.FeaturedItem> featuredItems)
    {
        // Get a Gson Object in order to parse the given ArrayList as a JSON
        Gson gson = new Gson();
        // The whole list becomes one JSON string stored in a single preference entry, so each save
        // replaces the earlier list for that key and locale.
        String featuredItemsString = gson.toJson(featuredItems);

        // The entry name joins key and locale, e.g. key "home" and locale "fr_FR" give
        // "home_fr_FR", stored as "featured-V2-home_fr_FR" with the default prefix.
        String featuredItemsName = key + "_" + localeString;

        //Save into SharedPreferences
        SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // FEATURED_ITEM_CACHE_FOLDER_NAME is public and mutable; changing it between a save and a
        // read makes getFeaturedItemsForKey look up a different entry and miss the saved list.
        editor.putString(FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + featuredItemsName, featuredItemsString);
        // commit writes synchronously on the calling thread and returns only after the preferences
        // are persisted.
        editor.commit();
    }

    /**
     * Allows to retrieve a List of FeaturedItem from a given key (or group).
     * <p/>
     * @param key          The key (or group) of the featured items
     * @param localeString The locale where the featured items are displayed.
     * <p/>
     * @return The list of the Featured items from the given key (or group).
     *
     * @deprecated Use the new {@link #getFeaturedItemsWithIds(Set, HashMap)} method to retreive the Featured Items.
     */
    @Deprecated
    public List<com.ralvavan.dp.connection.model.FeaturedItem> getFeaturedItemsForKey(String key, String localeString)
    {
        // Starts as an empty list, so a missing or empty entry yields an empty list rather than
        // null.
        List<com.ralvavan.dp.connection.model.FeaturedItem> featuredItems = new ArrayList<>();
        String featuredItemsName = key + "_" + localeString;

        SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        // Must build the same name as saveFeaturedItems (prefix, "-", key, "_", locale), or
        // previously saved lists will not be found.
        String featuredItemsString = prefs.getString(FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + featuredItemsName, null);

        // Skips parsing when nothing was stored (null) or the stored string is empty.
        if (!TextUtils.isEmpty(featuredItemsString))
        {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type at runtime so Gson
            // builds FeaturedItem objects rather than generic maps.
            featuredItems = gson.fromJson(featuredItemsString, new TypeToken<List<com.ralvavan.dp.connection.model.FeaturedItem>>()
            {
            }.getType());
        }

        return featuredItems;
    }


    //region In App Billing
    /**
     * This method allows you to know if the Newsstand can retrieve local prices.
     * For that, it checks if the {@link com.ralvavan.store.inapp.InAppManager#isItemDataSupported()} return
     * <code>true</code>.<br/>
     * If {@link InAppManager#isItemDataSupported()} is not supported by the current market store, you need to
     * fetch the price of your item by yourself.
     * @return <code>true</code> If the Newsstand can fetch local prices (ie {@link InAppManager#isItemDataSupported()}
     * is true).
     */
    public boolean canRetrievePrices()
    {
        // Reports false when no in-app manager is configured instead of failing.
        boolean canRetrievePrices = false;
        if (_inAppManager != null)
        {
            canRetrievePrices = _inAppManager.isItemDataSupported();
        }
        return canRetrievePrices;
    }

    /**
     * Check if push is supported for current app
     */
    public boolean isPushSupported()
    {
        // False when no push manager exists; otherwise the push manager decides.
        boolean isPushAvailable = false;
        if (_pushManager != null)
        {
            isPushAvailable = _pushManager.isPushSupported();
        }
        return isPushAvailable;
    }

    /**
     * This method allows you to know if the Newsstand can restore purchase from local store.
     * For that, it checks if the {@link com.ralvavan.store.inapp.InAppManager#isRestoreTransactionsEnabled()}
     * return <code>true</code>.<br/>
     * @return <code>true</code> if the Newsstand can restore purchases from local store.
     */
    public boolean canRestoreInAppTransactions()
    {
        // False without an in-app manager; restoreInAppTransactions checks the same two conditions
        // before asking the store.
        boolean canRestoreInAppTransactions = false;
        if (_inAppManager != null)
        {
            canRestoreInAppTransactions = _inAppManager.isRestoreTransactionsEnabled();
        }
        return canRestoreInAppTransactions;
    }

    /**
     * Send buy Request.
     * Result is asynchronous, so callback listener parameter is required
     */
    public ConnectionError buyIssue(final Context context, final Issue issue, final Map<String, Object> fields,
                                    final KioskKitPurchaseListener purchaseListener)
    {
        // Stays NoError unless a failure is known right away; asynchronous successes and failures
        // reach only purchaseListener.
        ConnectionError result = _connectionErrorFactory.getError(NoError);

        // Free issues get a null sku, which sends them to the direct account-add branch below
        // without touching the store.
        final Sku sku = !issue.isFree() ? issue.getSku() : null;

        // With no connectivity nothing is attempted: the listener gets NoConnectionError on the UI
        // thread, and the same error is returned.
        if (!Internet.checkInternetConnection(context))
        {
            result = _connectionErrorFactory.getError(NoConnectionError);
            final ConnectionError resultWhenNoInternetConnection = result;
            Runnable task = new Runnable()
            {

                @Override
                public void run()
                {
                    purchaseListener.onPurchaseFailed(null, resultWhenNoInternetConnection, true);
                }
            };
            // Posting to a UI handler means the listener runs after this method has returned, even
            // though the failure is already known here.
            Handler uiHandler = SafeHandler.getInstance().createUIHandler();
            uiHandler.post(task);
        }
        else
        {
            // Only issues with a sku that has a non-empty store product id can go through the
            // store or subscription paths.
            if (sku != null && !TextUtils.isEmpty(sku.getProductId()))
            {
                // An issue already covered by a subscription is added to the account on the server
                // instead of being bought again.
                if (issue.isAcquirableViaSubscription())
                {
                    Runnable task = new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            // This is the only path that forwards the caller's fields map; the
                            // other paths ignore it.
                            _connectionHelper.addSelectedIssueToCurrentAccount(issue.getId(), fields, createOnIssueAddedListener(null, purchaseListener, true));
                        }
                    };
                    executeDPConnectionTask(task);
                }
                else
                {
                    // Testers get a dialog offering to bypass the store; the method then returns
                    // NoError right away whatever the user answers.
                    if (isTester())
                    {
                        DialogUtils.showSimpleQuestionDial(context,
                                                           R.style.ThemeLightAlertDialog,
                                                           0,
                                                           _context.getString(R.string.afdpkk_buy_test_issue),
                                                           _context.getString(R.string.afdpkk_you_are_about_to_buy_a_test_issue__do_you_want_to_bypass_the_appstore__),
                                                           _context.getString(R.string.yes),
                                                           _context.getString(R.string.no),
                                                           new DialogUtils.SimpleQuestionListener()
                                                           {
                                                               @Override
                                                               public void dialogResponse(boolean result, Object object)
                                                               {
                                                                   // "Yes" adds the issue directly; "No" falls back to
                                                                   // the normal store purchase, whose returned error is
                                                                   // dropped because the outer method has already
                                                                   // returned.
                                                                   if (result)
                                                                   {
                                                                       _connectionHelper.addIssueToCurrentAccount(issue.getId(), null, null, null, false, createOnIssueAddedListener(null, purchaseListener, true));
                                                                   }
                                                                   else
                                                                   {
                                                                       sendRequestToInAppBillingInterface(issue, purchaseListener);
                                                                   }
                                                               }

                                                               @Override
                                                               public void dialogCancelled(Object object)
                                                               {
                                                                   // A dismissed dialog is reported as a user cancel,
                                                                   // with false as the last listener argument instead
                                                                   // of the true used on the other failure paths.
                                                                   final ConnectionError userCancelError = ConnectionErrorFactory.getInstance(_context).getError(UserCancelNoError);
                                                                   Runnable task = new Runnable()
                                                                   {

                                                                       @Override
                                                                       public void run()
                                                                       {
                                                                           purchaseListener.onPurchaseFailed(null, userCancelError, false);
                                                                       }
                                                                   };
                                                                   Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                                                   uiHandler.post(task);
                                                               }
                                                           },
                                                           null);
                    }
                    else
                    {
                        // Only for non-testers is the store request's immediate error passed back
                        // to the caller.
                        result = sendRequestToInAppBillingInterface(issue, purchaseListener);
                    }
                }
            }
            else
            {
                // Reached for free issues and for paid issues whose sku has no product id; the
                // issue is added straight to the account with empty strings for the remaining
                // arguments.
                Runnable task = new Runnable()
                {

                    @Override
                    public void run()
                    {
                        _connectionHelper.addIssueToCurrentAccount(issue.getId(), "", "", "", false, createOnIssueAddedListener(null, purchaseListener, true));
                    }
                };
                executeDPConnectionTask(task);
            }
        }
        return result;
    }

    /**
     * Send buy Request.
     * Result is asynchronous, so callback listener parameter is required
     */
    public ConnectionError buyIssue(final Context context, final Issue issue, final KioskKitPurchaseListener purchaseListener)
    {
        // Same as the four-argument form with no extra fields.
        return buyIssue(context, issue, null, purchaseListener);
    }

    /**
     * Sends the purchase request of the issue to the in-app store.
     * Handle result in callback listener parameter
     */
    private ConnectionError sendRequestToInAppBillingInterface(final Issue issue, final KioskKitPurchaseListener purchaseListener)
    {
        ConnectionError result = _connectionErrorFactory.getError(NoError);

        final String issueId = issue.getId();
        // The developer payload links the store purchase back to the issue and its title; when the
        // issue has no Title object, the title bundle id is sent in its place.
        final HashMap<String, String> developerPayload = new HashMap<String, String>();
        developerPayload.put("issueId", issueId);
        developerPayload.put("titleId", issue.getTitle() != null ? issue.getTitle().getId() : issue.getTitleBundleId());

        // The validator receives the store's answer for this issue and reports to
        // purchaseListener.
        final InnAppIssueValidator validator = new InnAppIssueValidator(issueId, purchaseListener);
        // All three must be present for a store request; any gap counts as a store-configuration
        // problem, not a connectivity one.
        if (_inAppManager != null && issue.getSku() != null && !TextUtils.isEmpty(issue.getSku().getProductId()))
        {
            new AsyncTask<Void, Void, Void>()
            {

                @Override
                protected Void doInBackground(Void... params)
                {
                    // Marks the issue as being bought and saves it before the store request, on a
                    // background thread so the save does not block the caller.
                    issue.setBuying(true);
                    saveIssue(issue);
                    // Requested as a one-off in-app item, unlike subscribeForProduct, which uses
                    // the subs type.
                    _inAppManager.requestPurchase(issue.getSku().getProductId(), InAppItemType.inapp, developerPayload, validator);
                    return null;
                }
            }.execute();
        }
        else
        {
            // Failure is both returned and posted to the listener on the UI thread, with the
            // configuration message attached.
            result = _connectionErrorFactory.getError(ActionFailedError);
            result.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
            final ConnectionError resultWhenAppManagerNull = result;
            Runnable task = new Runnable()
            {

                @Override
                public void run()
                {
                    purchaseListener.onPurchaseFailed(null, resultWhenAppManagerNull, true);
                }
            };
            Handler uiHandler = SafeHandler.getInstance().createUIHandler();
            uiHandler.post(task);
        }
        return result;
    }



    /**
     * Used to display the {@link com.ralvavan.dp.kioskkit.model.Title} in Newsstand from an ID.
     */
    public List<Title> getTitlesWithIds(Set<String> titlesIds)
    {
        // Null and empty ids are dropped before querying, so {"t1", ""} queries only "t1".
        List<String> idsTmp = new ArrayList<>();
        for (String productId : titlesIds)
        {
            if (productId != null && productId.length() > 0)
            {
                idsTmp.add(productId);
            }
        }

        // Sorted by creationDate with false as the ascending flag.
        List<Title> titles = _dataController.getTitleDao().query("id", idsTmp, "creationDate", false, null);
        return titles;
    }

    /**
     * Used to display the {@link com.ralvavan.dp.kioskkit.model.Title} in Newsstand from an ID.
     */
    public List<Title> getTitlesWithIds(Set<String> titlesIds, HashMap<String, Boolean> orderByWithColumnNameAndAscending)
    {
        List<String> idsTmp = new ArrayList<>();
        for (String productId : titlesIds)
        {
            if (productId != null && productId.length() > 0)
            {
                idsTmp.add(productId);
            }
        }

        // Same filtering as the single-argument overload, but the caller's column-to-ascending map
        // sets the order.
        List<Title> titles = _dataController.getTitleDao().query("id", idsTmp, orderByWithColumnNameAndAscending, null);
        return titles;
    }

    /**
     * Handle result in callback listener parameter
     */
    public ConnectionError subscribeForProduct(Product product, KioskKitPurchaseListener purchaseListener)
    {
        // Uses the first title returned by getTitles() as the subscription's title.
        return subscribeForProduct(product, null, purchaseListener);
    }

    /**
     * Handle result in callback listener parameter
     *
     * @param defaultTitleId The title tied to the subscription. If <code>null</code>, the first title is used.
     */
    public ConnectionError subscribeForProduct(Product product, final String defaultTitleId, final KioskKitPurchaseListener purchaseListener)
    {
        ConnectionError result = _connectionErrorFactory.getError(NoError);
        Sku sku = product.getSku();
        final String productId = product.getId();
        // When defaultTitleId is null, getTitles() must return at least one title, because its
        // first element supplies the id.
        final String finalTitleId = (defaultTitleId == null) ? getTitles().get(0).getId(): defaultTitleId;

        // A sku with a product id goes through the store; otherwise the subscription is added
        // directly with empty strings.
        if (sku != null && !TextUtils.isEmpty(sku.getProductId()))
        {
            // Unlike buyIssue, the failures in this method call the listener directly on the
            // calling thread instead of posting to a UI handler.
            if (Internet.checkInternetConnection(_context))
            {
                final HashMap<String, String> developerPayload = new HashMap<String, String>();
                // The payload carries the KioskKit product id, not the store sku id, so the
                // validator can match the purchase back to this product.
                developerPayload.put("subscriptionId", product.getId());
                developerPayload.put("titleId", finalTitleId);

                final InnAppSubscriptionValidator subscribeValidator = new InnAppSubscriptionValidator(productId, finalTitleId, purchaseListener);

                if (_inAppManager != null)
                {
                    // Requested with the subs item type so the store treats it as a subscription.
                    _inAppManager.requestPurchase(sku.getProductId(), InAppItemType.subs, developerPayload, subscribeValidator);
                }
                else
                {
                    result = _connectionErrorFactory.getError(ActionFailedError);
                    result.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
                    purchaseListener.onPurchaseFailed(null, result, true);
                }
            }
            else
            {
                result = _connectionErrorFactory.getError(NoConnectionError);
                purchaseListener.onPurchaseFailed(null, result, true);
            }
        }
        else
        {
            // No store step here; the returned result stays NoError and the outcome is left to
            // addSubscription.
            addSubscription(productId, finalTitleId, "", "", "", false, purchaseListener);
        }

        return result;
    }

    /**
     * Return TRUE if transactions are being restored otherwise FALSE.
     */
    public boolean isTransactionsRestoring()
    {
        // Reads the atomic flag, so any thread can call it.
        return _isTransactionsRestoring.get();
    }

    /**
     * This method allows you to restore you transactions with a {@link com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener}.
     * <p>
     * Restoring process will be done as below :
     * <ul>
     *     <li>Step 1: Start method for all the steps</li>
     *     <li>Step 2: Retrieve all the transactions tied to the user, call back {@link com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener#onAllTransactionsRetrieved(List, ConnectionError)} </li>
     *     <li>Step 3..N-2: Restoring each transaction, call back {@link com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener#onTransactionRestoring(TransactionData, int, int)} or {@link com.ralvavan.dp.kioskkit.listener.RestorePurchasesListener#onTransactionRestoringFailed(TransactionData, int, int, ConnectionError)}</li>
     *     <li>Last Step (N-1) : Send back the {@link ConnectionError} code,  call back {@link com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener#onAllTransactionsRestored(ConnectionError)}</li>
     * </ul>
     * @param restoreTransactionsListener
     *            The listener for purchase transactions restoration.
     */
    public void restoreInAppTransactions(final KioskKitRestoreTransactionsListener restoreTransactionsListener)
    {
        // Raised before any checks; each of the three failure branches and the success task clears
        // it before posting the final callback.
        _isTransactionsRestoring.set(true);

        if(_inAppManager != null)
        {
            if(_inAppManager.isRestoreTransactionsEnabled())
            {
                // Requesting to retrieve the transactions for the current user
                _inAppManager.requestRestoreTransactions(new InAppManager.InAppBillingRestoreListener()
                {
                    @Override
                    public void onTransactionsRestored(List<TransactionData> transactions)
                    {
                        // Executing a task on another thread
                        BaseAsyncTask<Void, Void, Void> restoreAsyncTask = new BaseAsyncTask<Void, Void, Void>()
                        {
                            // Per-run state kept inside the task, separate from the deprecated
                            // controller-level restore fields.
                            private ConnectionError restoreError;
                            private Object restoreLock = new Object();
                            private int transactionIndex;
                            private int transactionNumber;


                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                // Preparing data
                                restoreError = _connectionErrorFactory.getError(NoError);
                                // The total is fixed once; callbacks report progress as
                                // transactionIndex out of transactionNumber, e.g. 0 of 3, 1 of 3,
                                // 2 of 3.
                                transactionNumber = transactions.size();
                                transactionIndex = 0;
                                // Sending back the transactions retrieved and the ConnectionError
                                performAllTransactionsRetrieved(restoreTransactionsListener, transactions, restoreError);

                                //Checking if there are transactions to restore
                                if(transactionNumber == 0)
                                {
                                    // An empty list gives a final error of NoTransactionsToRestore
                                    // instead of NoError.
                                    restoreError = _connectionErrorFactory.getError(NoTransactionsToRestore);
                                }
                                else
                                {
                                    // Starting the restoration of all the transactions
                                    for(TransactionData transaction : transactions)
                                    {
                                        // Starting a transaction restoration
                                        restoreTransaction(transaction.getReceipJson(), transaction.getSignature(), transaction.getApiVersion(), transaction.isSandboxMode(), new OnTransactionRestoredListener()
                                        {
                                            @Override
                                            public void onTransactionRestored(ConnectionError error, String payload)
                                            {
                                                // Checking if the restoration of the current transaction succeeded
                                                if(NoError.equals(error.getType()))
                                                {
                                                    restoreError = error;
                                                    // Sending back the transaction restored
                                                    performTransactionRestoring(restoreTransactionsListener, transaction, transactionIndex, transactionNumber);
                                                }
                                                else
                                                {
                                                    // Sending back the transaction restoration fail
                                                    performTransactionRestoringFailed(restoreTransactionsListener, transaction, transactionIndex, transactionNumber, error);
                                                }

                                                // Must run on every outcome; without it the
                                                // background loop would stay blocked on restoreLock.
                                                unlockWaitingTransaction();
                                            }
                                        });
                                        // Locking this thread until the current transaction is restored
                                        waitLastTransaction();
                                        // Incremented after the wait so the index given to the
                                        // callbacks stays zero-based and in order.
                                        transactionIndex++;
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid)
                            {
                                super.onPostExecute(aVoid);
                                // The deprecated REQUEST_ALL_TITLES switch decides whether titles
                                // are fetched again after a restore.
                                if(REQUEST_ALL_TITLES)
                                {
                                    requestAllTitles();
                                }

                                // Sending back the result of all the transactions and the error type
                                _isTransactionsRestoring.set(false);
                                performAllTransactionsRestored(restoreTransactionsListener, restoreError);
                            }

                            /**
                             * Locking the current thread until the restoration of the current transaction is done.
                             *
                             * @return <code>true</code> if the current thread has waited until the restoration of the current transaction is done, <code>false</code> otherwise.
                             */
                            private boolean waitLastTransaction()
                            {
                                // Waiting the end of the restoration of the current transaction
                                boolean notInterrupted = true;
                                try
                                {
                                    synchronized (restoreLock)
                                    {
                                        // The guard uses the task's own counters; inside the loop
                                        // the index is always below the total, so this always
                                        // waits.
                                        if (transactionIndex < transactionNumber)
                                        {
                                            // Waits with no timeout; only unlockWaitingTransaction
                                            // or an interrupt releases it.
                                            restoreLock.wait();
                                        }
                                    }
                                }
                                catch (InterruptedException e)
                                {
                                    // An interrupt is logged and reported as false instead of
                                    // being passed on.
                                    Log.w("KioskKitController", "waitLastTransaction interrupted : " + e.toString());
                                    notInterrupted = false;
                                }
                                return notInterrupted;
                            }

                            /**
                             * Unlocking the current thread after the restoration of the current transaction.
                             *
                             */
                            private void unlockWaitingTransaction()
                            {
                                synchronized (restoreLock)
                                {
                                    // notify wakes a single thread, which is enough because only
                                    // this task's loop waits on restoreLock.
                                    restoreLock.notify();
                                }
                            }
                        };
                        // Starting the task
                        restoreAsyncTask.submit();
                    }

                    // The store's error number and owned-product argument are not used; every
                    // store failure is reported as ActionFailedError.
                    @Override
                    public void onTransactionsFailed(int errorNumber, String failProductOwned)
                    {
                        // Reporting the error to the callback listener
                        ConnectionError transactionError = _connectionErrorFactory.getError(ActionFailedError);
                        _isTransactionsRestoring.set(false);
                        performAllTransactionsRestored(restoreTransactionsListener, transactionError);
                    }
                });
            }
            else
            {
                // The current store doesn't allow you to restore transactions
                ConnectionError connectionError = _connectionErrorFactory.getError(ActionFailedError);
                // This message is a fixed English string, unlike the missing-manager branch, which
                // loads a localized resource.
                connectionError.setAditionalMessage("Can't restore transactions from this market place.");
                _isTransactionsRestoring.set(false);
                performAllTransactionsRestored(restoreTransactionsListener, connectionError);
            }
        }
        else
        {
            // InAppManager is not correctly configured
            ConnectionError connectionError = _connectionErrorFactory.getError(ActionFailedError);
            connectionError.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
            _isTransactionsRestoring.set(false);
            performAllTransactionsRestored(restoreTransactionsListener, connectionError);
        }
    }

    /**
     * Call this method when the restore of a transaction is finished (or has failed).
     * <p/>
     * This incrementation is synchronized using the same lock as {@link #waitRestoreTransactionSync()} and wakes up the thread waiting in it.
     */
    @Deprecated
    public void incrTransactionRestoredSync(ConnectionError transactionConnectionError)
    {
        // Each call counts one finished transaction, keeps its error as the latest result and
        // wakes the waiter in waitRestoreTransactionSync.
        synchronized (_restoreInProgressLock)
        {
            _restoreTransactionIndex++;
            _restoreConnectiontError = transactionConnectionError;
            _restoreInProgressLock.notify();
        }
    }

    /**
     * Call this method after having started the restoration of a transaction.
     * <p/>
     * Start {@link #waitRestoreTransactionSync()} after initRestoreSync(int)
     *
     * @return <code>true</code> if the wait was not interrupted, <code>false</code> otherwise.
     * <p/>
     * @see #incrTransactionRestoredSync(com.ralvavan.dp.connection.error.ConnectionError)
     */
    @Deprecated
    public boolean waitRestoreTransactionSync()
    {
        // Expected order: initRestoreSync(total), start one restore, call this, and let the
        // restore callback call incrTransactionRestoredSync.
        boolean result = true;
        try
        {
            synchronized (_restoreInProgressLock)
            {
                // Blocks only while fewer transactions have finished than the total, and waits at
                // most once per call.
                if (_restoreTransactionIndex < _restoreTransactionTotal)
                {
                    _restoreInProgressLock.wait();
                }
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt is logged and reported as false.
            Log.w("KioskKitController", "waitRestoreTransactionSync interrupted : " + e.toString());
            result = false;
        }
        return result;
    }

    /**
     * Start this method before calling any restoreTransaction.
     *
     * @param totalTransactions the total number of transactions to restore
     */
    @Deprecated
    private void initRestoreSync(int totalTransactions)
    {
        synchronized (_restoreInProgressLock)
        {
            // Resets the counter and the latest error to NoError so the new batch does not inherit
            // results from an earlier one.
            _restoreTransactionIndex = 0;
            _restoreTransactionTotal = totalTransactions;
            _restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError);
        }
    }

    //region PerformMethods
    private void performAllTransactionsRetrieved(final KioskKitRestoreTransactionsListener restoreTransactionsListener,
                                                 final List<TransactionData> transactions, final ConnectionError connectionError)
    {
        // The listener call is posted to the static handler sHandler, and the null check runs when
        // the runnable executes, so a null listener is simply skipped.
        sHandler.post(new Runnable()
        {
            public void run()
            {
                if (restoreTransactionsListener != null)
                {
                    restoreTransactionsListener.onAllTransactionsRetrieved(transactions, connectionError);
                }
            }
        });
    }

    /**
     * Posts the end-of-restore result; every ending path of restoreInAppTransactions goes through
     * here exactly once.
     */
    private void performAllTransactionsRestored(final KioskKitRestoreTransactionsListener restoreTransactionsListener,
                                                final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            public void run()
            {
                if (restoreTransactionsListener != null)
                {
                    restoreTransactionsListener.onAllTransactionsRestored(connectionError);
                }
            }
        });
    }

    /**
     * Posts a success for one transaction with its zero-based index and the total count.
     */
    private void performTransactionRestoring(final KioskKitRestoreTransactionsListener restoreTransactionsListener,
                                             final TransactionData transaction, final int transactionIndex, final int totalTransactions)
    {
        sHandler.post(new Runnable()
        {
            public void run()
            {
                if (restoreTransactionsListener != null)
                {
                    restoreTransactionsListener.onTransactionRestoring(transaction, transactionIndex, totalTransactions);
                }
            }
        });
    }

    private void performTransactionRestoringFailed(final KioskKitRestoreTransactionsListener restoreTransactionsListener,
                                                   final TransactionData transaction, final int transactionIndex, final int totalTransactions, final ConnectionError error)
    {
        // Plain KioskKitRestoreTransactionsListener implementations receive nothing for a failed
        // transaction; only RestorePurchasesListener has the failure callback.
        if (restoreTransactionsListener != null && restoreTransactionsListener instanceof RestorePurchasesListener)
        {
            sHandler.post(new Runnable()
            {
                public void run()
                {
                    ((RestorePurchasesListener) restoreTransactionsListener).onTransactionRestoringFailed(transaction, transactionIndex, totalTransactions, error);
                }
            });
        }
    }



    /**
     * Runs after every successful or session-exists connection, from onConnectionEtablished.
     */
    private void refreshSessionData()
    {
        // Titles are fetched again only when the deprecated REQUEST_ALL_TITLES switch is on.
        if (REQUEST_ALL_TITLES)
        {
            requestAllTitles();
        }
        // Refresh the push location after connect
        if (isSubscribedToNotifications() && isDeviceLocationAllowed() && LocationUtils.isNetworkLocationAccessible(_context))
        {
            // The outcome is only logged; neither success nor failure reaches any caller.
            requestPushLocationUpdate(new KioskKitPushNotificationsUpdateListener()
            {
                @Override
                public void onPushNotificationsUpdateFailed(ConnectionError connectionError)
                {
                    Log.e("KioskKitController", "Update push location failed (" + connectionError.getMessage() + ")");
                }

                @Override
                public void onPushNotificationsUpdateCompleted()
                {
                    Log.i("KioskKitController", "Update push location sent succesfully");
                }
            });
        }
    }
    //endregion

    //region ConnectionListener

    /**
     * Called when the connection attempt is over.
     *
     * @param connectionError The ConnectionError notifying about success or failure.
     */
    @Override
    public void onConnectionEtablished(final ConnectionError connectionError)
    {
        // An already-existing session counts as success, just like NoError.
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError
                || connectionError.getType() == ConnectionError.ConnectionErrorType.SessionExistError)
        {
            // The login-completed callback runs before the session refresh and the remote
            // user-data sync start.
            performLoginCompleted();

            refreshSessionData();
            synchronizeRemoteUserData();
        }
        else
        {
            performLoginFailed(connectionError);
        }

        // Checked after performLoginFailed, so a bad login on a linked account first reports
        // failure, then clears user data and connects again.
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.BadLoginError && isLinked())
        {
            resetUserData();
            connect();
        }
    }

    @Override
    public void onAccountCreationFinished(final ConnectionError connectionError)
    {
        // Hands the result of account creation to the account-created callback unchanged.
        performAccountCreated(connectionError);
    }

    @Override
    public void onLookUpAccountFinished(final ConnectionError connectionError)
    {
        // Hands the result of the account lookup to the account-found callback unchanged.
        performAccountFounded(connectionError);
    }

    //endregion

    /*
     * Connects the connection layer's callbacks to the local kiosk database and to the app's kiosk
     * listeners. Connection results arrive through the ConnectionListener, DemoListener and related
     * callbacks. On success, the controller updates issue, source, product and user-subscription data
     * through KioskKitDataController and ConnectionHelper. This work usually runs inside a task whose
     * doInBackground does the saving and whose onPostExecute sends the notifications. Every
     * notification goes through a perform* method that posts a Runnable on one static handler, so
     * listeners are called in posting order. The login temporaries and the pending issue request type
     * and date are fields that later callbacks read back, rather than values passed along with each
     * request.
     *
     * Implements four listener interfaces so that one instance can be registered with the connection
     * layer; all of those callbacks share the instance state declared below.
     */

    @Override
    public void onAccountLinked(ConnectionError connectionError)
    {
        // The mail is copied out first because the temporaries are cleared before
        // performAccountLinked runs, and its posted Runnable must still see the value.
        String userMail = _userMailTmp;
        // Only a successful link triggers login-completed, the optional full title load and the
        // user-data resync; the linked callback further down is sent in both cases.
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError)
        {
            performLoginCompleted();

            if (REQUEST_ALL_TITLES)
            {
                requestAllTitles();
            }

            clearAndSynchronizeRemoteUserData();
        }

        // Cleared even on failure, so a retry has to supply the credentials again.
        _userMailTmp = null;
        _passwordTmp = null;
        _connectionTypeTmp = null;

        performAccountLinked(userMail, connectionError);
    }

    @Override
    public void onAccountUnlinked(ConnectionError connectionError)
    {
        // On a successful unlink, local user state is wiped in this order: acquired flags on
        // issues, subscribed products, session data, then a fresh sync of remote user data. An
        // error skips all of it and only forwards the error.
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError)
        {
            resetAllAcquiredIssues();
            resetAllSubscribedProducts();
            refreshSessionData();
            clearAndSynchronizeRemoteUserData();
        }

        performAccountUnlinked(connectionError);
    }

    private void resetAllAcquiredIssues()
    {
        // Values written to the matched issues: all three ownership flags become false.
        HashMap<String, Object> issueValues = new HashMap<String, Object>();
        issueValues.put("acquirableViaSubscription", false);
        issueValues.put("acquired", false);
        issueValues.put("inLibrary", false);

        HashMap<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("acquired", true);
        conditions.put("acquirableViaSubscription", true);
        conditions.put("inLibrary", true);

        // Listeners hear of the change only when at least one row was updated; zero updates post
        // nothing.
        int nbUpdate = _dataController.getIssueDao().updateAll(issueValues, conditions);

        if (LOG_ENABLE)
        {
            Log.i("KioskKitController", nbUpdate + " updated issues");
        }

        if (nbUpdate > 0)
        {
            performIssueListUpdated();
        }
    }

    /**
     * Runs cleanExpiredIssue on an Android AsyncTask. Any exception is printed and swallowed, so
     * callback still runs in onPostExecute after a failed clean. performIssueListUpdated is posted
     * right after execute, without waiting for the task to finish.
     */
    public void cleanCacheAsync(final Runnable callback){
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try{
                    cleanExpiredIssue();
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                callback.run();
            }
        };
        task.execute();
        performIssueListUpdated();
    }

    /**
     * Only FullSync library mode deletes expired issues; a null or any other mode leaves the
     * database untouched. The positional format arguments fill in names: %1$s is the table, %2$s
     * its issue key column, %3$s and %4$s are Issue and id, and %5$s is endPublicationDate.
     */
    private void cleanExpiredIssue() throws SQLException {
        if (_connectionHelper.getLibraryMode() != null && _connectionHelper.getLibraryMode().equals(ApplicationData.LibraryMode.FullSync))
        {
            /*
                Delete From Source where exists ( select Issue.id from Issue where Issue.id = Source.issue_id and Issue.endPublicationDate IS NOT NULL and Issue.endPublicationDate < ?)
             */
            String requestDeleteSource = String.format("Delete From %1$s where exists ( select %3$s.%4$s from %3$s where %3$s.%4$s = %1$s.%2$s and %3$s.%5$s IS NOT NULL and %3$s.%5$s < ?)", "Source", "issue_id", "Issue", "id", "endPublicationDate");

            /*
                 Delete From CategoryIssue where exists ( select Issue.id from Issue where Issue.id = CategoryIssue.issueId and Issue.endPublicationDate IS NOT NULL and Issue.endPublicationDate < ?)
            */
            String requestDeleteCategoryIssue = String.format("Delete From %1$s where exists ( select %3$s.%4$s from %3$s where %3$s.%4$s = %1$s.%2$s and %3$s.%5$s IS NOT NULL and %3$s.%5$s < ?)", "CategoryIssue", "issueId", "Issue", "id", "endPublicationDate");


            /*
                Delete From Issue where Issue.endPublicationDate IS NOT NULL and Issue.endPublicationDate < ?
             */
            String requestDeleteIssue = String.format("Delete From %1$s where %1$s.%2$s IS NOT NULL and %1$s.%2$s < ? ", "Issue", "endPublicationDate");


            // Source and CategoryIssue rows are deleted first because their EXISTS subquery finds
            // expired issues through the Issue rows. Deleting Issue first would leave them with no
            // match, and they would stay. Each statement binds getRelativeUTC() times 1000 as a
            // string, so a value of 5 becomes "5000". The method is called once per statement, so
            // the three bounds can differ if time advances between the calls.
            int nbSourceDeleted = _dataController.getIssueDao().getDao().executeRaw(requestDeleteSource, Long.toString(getRelativeUTC() * 1000));
            int nbCategoryIssuesdeleted = _dataController.getIssueDao().getDao().executeRaw(requestDeleteCategoryIssue, Long.toString(getRelativeUTC() * 1000));
            int nbIssuesDeleted = _dataController.getIssueDao().getDao().executeRaw(requestDeleteIssue, Long.toString(getRelativeUTC() * 1000));

            if (LOG_ENABLE)
            {
                Log.d("debug", "resetAllExpiredIssues: " + nbCategoryIssuesdeleted + " " + nbIssuesDeleted + " " + nbSourceDeleted);
            }
        }
    }

    private void resetAllSubscribedProducts()
    {
        // Removes every product row flagged isSubscribed; listeners are notified only if at least
        // one row was deleted.
        int nbDeleted = _dataController.getProductDao().delete("isSubscribed", true);

        if (LOG_ENABLE)
        {
            Log.i("KioskKitController", nbDeleted + " deleted products");
        }

        if (nbDeleted > 0)
        {
            performSubscriptionsUpdated();
        }
    }

    /**
     * A success with a non-empty list saves the issues against the title found by id, then runs
     * the date step chosen by _issueRequest and announces the new list. An empty list becomes a
     * NoIssuesError from the factory. Any other failure forwards requestError unchanged.
     */
    @Override
    public void onAllIssuesFinished(final String titleId, final List<IssueInfo> issueInfoList, final ConnectionError requestError)
    {
        if (requestError.getType() == ConnectionError.ConnectionErrorType.NoError)
        {
            if (issueInfoList.size() != 0)
            {
                BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        // The title lookup result, found or not, is passed as is to
                        // updateIssuesInDatabase.
                        Title tempTitle = getTitleWithId(titleId);
                        updateIssuesInDatabase(tempTitle, issueInfoList, true);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid)
                    {
                        super.onPostExecute(aVoid);
                        switch (_issueRequest)
                        {
                            case ControllerIssueRequestYear:
                                updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                                break;
                            case ControllerIssueRequestMonth:
                                updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                                break;
                            default:
                                break;
                        }
                        performIssueListUpdated();
                    }

                };
                saveIssueAsyncTask.submit();
            }
            else
            {
                performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
            }
        }
        else
        {
            performError(requestError);
        }
    }

    /**
     * Public entry point that also serves onGetUserLibraryIssuesFinished with a null listener. On
     * success it transforms the received IssueInfo list without a title and fetches SKUs for the
     * issues the transformer flags. It then saves issues and sources, re-saves local library
     * issues the server no longer lists, and offers those to listeners for data removal.
     */
    public void onIssueInLibraryGot(final List<IssueInfo> userLibraryIssues, final ConnectionError requestError, final KioskKitIssuesListener kioskKitIssuesListener)
    {
        if (requestError.getType() == ConnectionError.ConnectionErrorType.NoError)
        {
            BaseAsyncTask<Void, Void, List<Issue>> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, List<Issue>>()
            {
                @Override
                protected List<Issue> doInBackground(Void... params)
                {
                    // The local library is read before anything is saved, so this list holds the
                    // previous state to compare against the received one.
                    List<Issue> localUserLibraryIssues = getInLibraryIssues();

                    IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, userLibraryIssues);
                    issueInfosToIssuesTransformer.transform();
                    List<Issue> issuesToSave = issueInfosToIssuesTransformer.getIssuesToSave();
                    List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();

                    // SKU results are applied to issuesToSave before the save, so the stored
                    // issues carry the updated SKU data.
                    List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
                    updateSkusForIssues(skuList, issuesToSave);

                    saveIssuesAndSources(userLibraryIssues, true, issuesToSave, sourcesToSave);

                    // Local library issues missing from the received list are saved again and their data may be removed
                    localUserLibraryIssues.removeAll(issuesToSave);
                    // The leftover list is also handed to listeners through canRemoveDataForIssue.
                    // That call is posted to the handler while doInBackground is still running, so
                    // it can reach listeners before onPostExecute does.
                    saveIssues(localUserLibraryIssues);
                    performRemoveListIssue(localUserLibraryIssues);
                    return issuesToSave;
                }

                @Override
                protected void onPostExecute(List<Issue> issues)
                {
                    super.onPostExecute(issues);
                    // Year and Month requests end in updateIssueInDate only; the given
                    // kioskKitIssuesListener and performIssueListUpdated are reached only in the
                    // default branch.
                    switch (_issueRequest)
                    {
                        case ControllerIssueRequestYear:
                            updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                            break;
                        case ControllerIssueRequestMonth:
                            updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                            break;
                        default:
                            if (kioskKitIssuesListener != null)
                            {
                                kioskKitIssuesListener.onIssuesUpdated(null, issues, requestError);
                            }
                            performIssueListUpdated();
                            break;
                    }
                }
            };
            saveIssueAsyncTask.submit();
        }
        else
        {
            // On failure, the per-request listener gets null issues with the real error, while
            // broadcast listeners get a NoIssuesError from the factory instead of requestError.
            if (kioskKitIssuesListener != null)
            {
                kioskKitIssuesListener.onIssuesUpdated(null, null, requestError);
            }
            performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
        }
    }

    @Override
    public void onGetUserLibraryIssuesFinished(final List<IssueInfo> userLibraryIssues, final ConnectionError requestError)
    {
        // Delegates with no per-request listener, so only the broadcast listeners learn the
        // result.
        onIssueInLibraryGot(userLibraryIssues, requestError, null);
    }

    @Override
    public void onAddInUserLibraryIssuesFinished(final List<String> userLibraryIssueIds, ConnectionError requestError)
    {
        // The ids and the error are ignored; the whole user library is requested again, even after
        // a failed add.
        requestUserLibrary();
    }

    @Override
    public void onRemoveFromUserLibraryIssuesFinished(final List<String> userLibraryIssueIds, ConnectionError requestError)
    {
        // As after an add, even a failed remove refreshes the full library.
        requestUserLibrary();
    }

    @Override
    public void onIssueSourceFinished(String issueId, String url, String hashUBIH, String kind, ConnectionError requestError, final List<ZavePart> zavePartList)
    {
        // An id not found in the database ends the call silently, and nothing is saved.
        Issue issue = getIssue(issueId);
        if (issue == null)
        {
            return;
        }
        // Which source counts as first depends on the order collectionToList returns from the
        // foreign collection. The url is applied only when that first source is of type CONTENT.
        List<Source> sourceList = CollectionsUtils.collectionToList(issue.getForeignSources());

        // Only the first source is considered
        Iterator<Source> iterator = sourceList.iterator();
        if (iterator.hasNext())
        {
            Source source = iterator.next();
            if (source.getType() == SourceInfo.SourceType.CONTENT)
            {
                source.setUrl(url);
                saveSource(source);
            }
        }
    }

    @Override
    public void onUserSubscriptionsFinished(final String titleId,
                                            final List<ProductInfo> newUserSubscriptions,
                                            final ConnectionError requestError)
    {
        // Replaces rather than merges: every product id of the title is first removed from the
        // user's subscribed set, then the received product ids are added. The user data is saved
        // to the context before SKUs are requested.
        if (requestError.getType() == ConnectionError.ConnectionErrorType.NoError)
        {
            BaseAsyncTask<Void, Void, Void> saveSubscriptions = new BaseAsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    Title currentTitle = getTitleWithId(titleId);
                    // An unknown title returns early without touching user data, yet onPostExecute
                    // still announces a subscriptions update.
                    if (currentTitle == null)
                    {
                        return null;
                    }
                    List<Product> titleProductsList = getProductsFromTitle(currentTitle.getId());

                    List<String> skuProducts = new ArrayList<String>();
                    List<Product> productList = new ArrayList<Product>();

                    for (Product titleProduct : titleProductsList)
                    {
                        // Removal uses the title's locally stored products, so a product the
                        // server no longer sends drops out of the subscribed set.
                        _connectionHelper.getUserData().getSubscribedProducts().remove(titleProduct.getId());
                    }

                    for (ProductInfo newUserSubscriptiontitleInfo : newUserSubscriptions)
                    {
                        _connectionHelper.getUserData().getSubscribedProducts().add(newUserSubscriptiontitleInfo.getProductId());
                        skuProducts.add(newUserSubscriptiontitleInfo.getSku());
                        productList.add(Product.getProductFromProductInfo(newUserSubscriptiontitleInfo));
                    }

                    // Saving here means the new subscription set is already stored if the later
                    // SKU request or database update throws.
                    _connectionHelper.getUserData().save(_context);

                    List<Sku> skuList = requestSkusInternal(skuProducts);
                    updateSkusForProducts(skuList, productList);

                    updateProductsInDatabase(productList);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid)
                {
                    super.onPostExecute(aVoid);
                    performSubscriptionsUpdated();
                }
            };
            saveSubscriptions.submit();
        }
        else
        {
            // Errors reach controller listeners before the optional log line; no local data
            // changes.
            performError(requestError);
            if (LOG_ENABLE)
            {
                Log.e("KioskKitController", "AllsubscriptionsDidFinish Error:" + requestError.getMessage());
            }
        }
    }

    @Override
    public void onIssueThumbFinished(HashMap<String, Object> iconInfos)
    {
        // Not used
    }

    @Override
    public void onIssueMiniThumbFinished(HashMap<String, Object> iconInfos)
    {
        // Not used
    }

    @Override
    public void onIssuePreviewFinished(HashMap<String, Object> iconInfos)
    {
        // Not used
    }

    @Override
    public void onIssueSummaryFinished(HashMap<String, Object> iconInfos)
    {
        // Not used
    }

    public void onMetadataValueFinished(HashMap<String, Object> metadatas, ConnectionError requestError)
    {
        // Not used
    }

    @Override
    public void onIssuesMetadataFinished(HashMap<String, Object> metadatas, ConnectionError requestError)
    {
        // Not used
    }

    @Override
    public void onNotificationSubscribed(ConnectionError requestError)
    {
        // Not used
    }

    @Override
    public void onNotificationUnsubscribed(ConnectionError requestError)
    {
        // Not used
    }

    @Override
    public void onTransactionRestored(final ConnectionError error, final String payload)
    {
        // Not used
    }

    /**
     * All perform* methods share one pattern: capture the arguments in final variables, post a
     * Runnable, and loop over the matching listener list inside it. The set of listeners called is
     * therefore the one present when the Runnable runs, not when it was posted.
     */
    private void performAccountCreated(final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
                {
                    listener.onAccountCreated(KioskKitController.this, connectionError);
                }
            }
        });
    }

    private void performAccountFounded(final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // accountExist is true only for NoError. UserNotFoundError is then rewritten to
                // NO_ERROR, so a missing account is reported as a normal answer with accountExist
                // false. Any other error type gives false together with the original error.
                boolean accountExist;
                ConnectionError error = connectionError;
                if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError)
                {
                    accountExist = true;
                }
                else
                {
                    accountExist = false;
                }

                if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError || connectionError.getType() == ConnectionError.ConnectionErrorType.UserNotFoundError)
                {
                    error = ConnectionError.NO_ERROR;
                }

                for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
                {
                    // Each listener receives both overloads, first with the error and then without
                    // it, so an implementation of both gets two calls per result.
                    listener.onAccountFounded(KioskKitController.this, accountExist, error);
                    listener.onAccountFounded(KioskKitController.this, accountExist);
                }
            }
        });
    }

    private void performAccountLinked(final String userMail, final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
                {
                    listener.onAccountLinked(KioskKitController.this, userMail, connectionError);
                }
            }
        });
    }

    private void performAccountUnlinked(final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
                {
                    listener.onAccountUnlinked(KioskKitController.this, connectionError);
                }
            }
        });
    }

    private void performLoginCompleted()
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitControllerListener listener : _kioskKitControllerListeners)
                {
                    listener.onLoginCompleted(KioskKitController.this);
                }
            }
        });
    }

    private void performLoginFailed(final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitControllerListener listener : _kioskKitControllerListeners)
                {
                    listener.onLoginFailed(KioskKitController.this, connectionError);
                }
            }
        });
    }

    private void performIssueListUpdated()
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitControllerListener listener : _kioskKitControllerListeners)
                {
                    listener.onIssueListUpdated(KioskKitController.this);
                }
            }
        });
    }

    /**
     * Passes the same list instance that doInBackground built, with no copy made here.
     */
    private void performRemoveListIssue(final List<Issue> issues)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitControllerListener listener : _kioskKitControllerListeners)
                {
                    listener.canRemoveDataForIssue(issues);
                }
            }
        });
    }

    private void performTitlesUpdated()
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitTitlesListener listener : _kioskKitTitlesListeners)
                {
                    listener.onTitlesUpdated(KioskKitController.this);
                }
            }
        });
    }

    /**
     * Errors reach only KioskKitControllerListeners; subscription, connection and titles listeners
     * hear nothing from this path.
     */
    private void performError(final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitControllerListener listener : _kioskKitControllerListeners)
                {
                    listener.onError(KioskKitController.this, connectionError);
                }
            }
        });
    }

    private void performSubscriptionsUpdated()
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitSubscriptionsListener listener : _kioskKitSubscriptionsListeners)
                {
                    listener.onSubscriptionsUpdated();
                }
            }
        });
    }

    /**
     * errorMessageAlreadyShown is fixed when the listener is created and is passed through to
     * onPurchaseFailed. The callback's own requestId parameter shadows the outer one, so the
     * purchase listener gets the value that the connection layer reports.
     */
    private OnIssueAddedListener createOnIssueAddedListener(final String requestId, final KioskKitPurchaseListener purchaseListener, final boolean errorMessageAlreadyShown)
    {
        return new OnIssueAddedListener()
        {
            @Override
            public void onIssueAdded(final String issueId, final ConnectionError error, final String requestId)
            {
                BaseAsyncTask<Void, Void, Issue> issueAddedAsyncTask = new BaseAsyncTask<Void, Void, Issue>()
                {

                    @Override
                    protected Issue doInBackground(Void... params)
                    {
                        // The buying flag is cleared whether the purchase succeeded or not, while
                        // acquired is set only on NoError. A missing issue is not saved, but
                        // onPostExecute still reports completion or failure to the purchase
                        // listener.
                        final Issue issue = getIssue(issueId);
                        if (issue != null)
                        {
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                            {
                                issue.setAcquired(true);
                            }

                            issue.setBuying(false);
                            saveIssue(issue);
                        }
                        return issue;
                    }

                    @Override
                    protected void onPostExecute(Issue issue)
                    {
                        super.onPostExecute(issue);

                        // Success notifies the purchase listener before posting the issue list
                        // update; failure posts nothing to controller listeners.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                        {
                            if (purchaseListener != null)
                            {
                                purchaseListener.onPurchaseCompleted(requestId, issueId);
                            }
                            performIssueListUpdated();
                        }
                        else
                        {
                            if (purchaseListener != null)
                            {
                                purchaseListener.onPurchaseFailed(requestId, error, errorMessageAlreadyShown);
                            }
                        }
                    }
                };
                issueAddedAsyncTask.submit();
            }
        };
    }

    private OnSubscriptionAddedListener createOnSubscriptionAddedListener(final KioskKitPurchaseListener purchaseListener)
    {
        return new OnSubscriptionAddedListener()
        {
            @Override
            public void onSubscriptionAdded(final String titleId, final String subscriptionId, final ConnectionError error, final String requestId)
            {
                // On success, the subscription is marked valid and the title's issues are
                // requested again, with a listener that only posts an issue list update. The
                // purchasing flag is then cleared and subscription listeners are told, all before
                // the purchase listener hears of completion. Failure always passes true as
                // errorMessageAlreadyShown.
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                {
                    _connectionHelper.getUserData().setSubscriptionValid(subscriptionId, true);
                    requestIssuesForTitleWithId(titleId, new KioskKitIssuesListener()
                    {
                        @Override
                        public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error)
                        {
                            performIssueListUpdated();
                        }
                    });
                    clearSubscriptionPurchasing(subscriptionId);
                    performSubscriptionsUpdated();

                    if (purchaseListener != null)
                    {
                        purchaseListener.onPurchaseCompleted(requestId, subscriptionId);
                    }
                }
                else
                {
                    if (purchaseListener != null)
                    {
                        purchaseListener.onPurchaseFailed(requestId, error, true);
                    }
                }
            }
        };
    }

    /**
     * Returns the stored context as it is.
     */
    public Context getContex()
    {
        return _context;
    }

    /*
     * Routes in-app purchase results to the account service through ConnectionHelper, choosing between
     * adding an issue, adding a subscription or restoring a transaction from what the PurchaseData
     * carries. Subscription purchases are first written to a pending list in SharedPreferences as Gson
     * JSON, which later calls load, prune or wipe. A push registration id is stored together with the
     * app's version code and is only returned while that version is unchanged. The rest reads
     * categories, issues and titles through the DAOs of KioskKitDataController, joining through the
     * CategoryIssue and CategoryTitle link tables. All preference and helper access goes through
     * _context, and restores run on one static handler.
     *
     * Listener of connection, demo, helper-initialisation and library-display callbacks; of these,
     * only onProductAdded is implemented in this class body.
     */

    /**
     * Chooses one action from which fields of purchaseData are set. With no receipt and no
     * signature, it adds the issue with null receipt data when an issue id exists, and returns
     * false even then. With a receipt or signature, subscription id plus title id wins over issue
     * id plus title id, and anything else becomes a restore; all three return true. Example: a
     * receipt, issue id "i1" and no title id goes to restoreTransaction.
     */
    protected boolean addProductToCurrentAccount(final PurchaseData purchaseData, final KioskKitPurchaseListener purchaseListener) {
        boolean requestlaunch = false;
        final String requestId = purchaseData.getRequestId();
        // Both must be null for this branch; a receipt without a signature, or the reverse, takes
        // the else branch.
        if (purchaseData.getReceipJson() == null && purchaseData.getSignature() == null) {
            if (LOG_ENABLE)
                Log.i(KioskKitController.class.getSimpleName(), "inapp google test");

            // With no issue id here nothing is sent and the method returns false.
            if(purchaseData.getIssueId() != null) {
                addIssue(purchaseData.getIssueId(), null, null, purchaseData.getApiVersion(), purchaseData.isSandboxMode(), createOnIssueAddedListener(requestId, purchaseListener, true));
            }

        }else {

            // Checked before the issue case, so data holding both a subscription id and an issue
            // id is treated as a subscription.
            if (purchaseData.getSubscriptionId() != null && purchaseData.getTitleId() != null) {

                if (LOG_ENABLE)
                    Log.i(KioskKitController.class.getSimpleName(), "inapp addsubscripion");

                addSubscription(purchaseData.getSubscriptionId(), purchaseData.getTitleId(), purchaseData.getReceipJson(), purchaseData.getSignature(), purchaseData.getApiVersion(), purchaseData.isSandboxMode(), purchaseListener);
                requestlaunch = true;
            } else if (purchaseData.getIssueId() != null && purchaseData.getTitleId() != null) {

                if (LOG_ENABLE)
                    Log.i(KioskKitController.class.getSimpleName(), "inapp addissue");

                addIssue(purchaseData.getIssueId(), purchaseData.getReceipJson(), purchaseData.getSignature(), purchaseData.getApiVersion(), purchaseData.isSandboxMode(), createOnIssueAddedListener(requestId, purchaseListener, true));
                requestlaunch = true;
            } else {

                if (LOG_ENABLE)
                    Log.i(KioskKitController.class.getSimpleName(), "inapp restore receipt : " + purchaseData.getReceipJson() + "\nsignature : " + purchaseData.getSignature());

                // Reached when the ids present do not form a subscription or issue pair, for
                // example a receipt with only a title id.
                restoreTransaction(purchaseData.getReceipJson(), purchaseData.getSignature(), purchaseData.getApiVersion(), purchaseData.isSandboxMode());
                requestlaunch = true;
            }
        }
        return requestlaunch;
    }


    /**
     * Wraps the account call in a Runnable and passes it to executeDPConnectionTask; the listener
     * supplied by the caller receives the service result.
     */
    private void addIssue(final String issueID, final String receipJson, final String signature , final String apiVersion, final boolean isSandboxMode, final OnIssueAddedListener onIssueAddedListener)
    {
        if (LOG_ENABLE) {
            Log.d(KioskKitController.class.getSimpleName(), "addIssue =>");
            Log.d(KioskKitController.class.getSimpleName(), "issueID = " + issueID);
            Log.d(KioskKitController.class.getSimpleName(), "receipJson = " + receipJson);
            Log.d(KioskKitController.class.getSimpleName(), "signature = " + signature);
        }
        // The parameters are final so the anonymous Runnable can capture them.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ConnectionHelper.getInstance(_context).addIssueToCurrentAccount(issueID, receipJson, signature , apiVersion, isSandboxMode, onIssueAddedListener);
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Stores the purchase in the pending list before the service is called, so the entry is on
     * disk even if the request never finishes. The call itself goes through
     * executeDPConnectionTask, and its result reaches purchaseListener through
     * createOnSubscriptionAddedListener.
     */
    public void addSubscription(final String productId, final String titleId, final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode, final KioskKitPurchaseListener purchaseListener)
    {
        if (LOG_ENABLE) {
            Log.d(KioskKitController.class.getSimpleName(), "addSubscription =>");
            Log.d(KioskKitController.class.getSimpleName(), "productID = " + productId);
            Log.d(KioskKitController.class.getSimpleName(), "titleId = " + titleId);
            Log.d(KioskKitController.class.getSimpleName(), "receipJson = " + receipJson);
            Log.d(KioskKitController.class.getSimpleName(), "signature = " + signature);
        }

        //sauvegarde en attendant
        saveSubscriptionPurchasing(productId, titleId, receipJson, signature, apiVersion, isSandboxMode);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.addSubscriptionToCurrentAccount(productId, titleId, receipJson, signature, apiVersion, isSandboxMode, createOnSubscriptionAddedListener(purchaseListener));
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Rewrites the whole pending list: it loads the saved entries, drops any with the same
     * subscription id, appends the new one and writes the list back as one JSON string. Example:
     * saved [A, B] plus a new A gives [B, A]. Every exception is printed and swallowed, and the
     * stored value is then left as it was.
     */
    public void saveSubscriptionPurchasing(String productId, String titleId, String receipJson, String signature, String apiVersion, boolean isSandboxMode) {
        try {
            PurchaseData purchaseData = new PurchaseData();
            purchaseData.setSubscriptionId(productId);
            purchaseData.setTitleId(titleId);
            purchaseData.setReceipJson(receipJson);
            purchaseData.setSignature(signature);
            purchaseData.setApiVersion(apiVersion);
            purchaseData.setIsSandboxMode(isSandboxMode);

            List<PurchaseData> purchasesDatas = new ArrayList<>();
            purchasesDatas.addAll(loadSubscriptionsPurchasing());

            // on supprime l'achat si renouvelement
            Iterator<PurchaseData> iterator = purchasesDatas.iterator();
            // Keeps at most one entry per subscription id, so a renewal replaces the earlier
            // purchase rather than adding a second one.
            while (iterator.hasNext()) {
                PurchaseData purchaseSaved = iterator.next();
                if (purchaseSaved.getSubscriptionId().equals(purchaseData.getSubscriptionId())) {
                    iterator.remove();
                }
            }

            purchasesDatas.add(purchaseData);

            SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor subscriptionsEditorPref = subscriptionsPref.edit();
            // The list is wrapped in a map under SubscriptionsPendingMapKey so that
            // loadSubscriptionsPurchasing can find it under the same key after parsing.
            HashMap<String, Object> purchasesHashMap = new HashMap<>();
            purchasesHashMap.put("SubscriptionsPendingMapKey", purchasesDatas);
            Gson gson = new Gson();
            String purchasesJSON = gson.toJson(purchasesHashMap);
            subscriptionsEditorPref.putString("SubscriptionsPendingKey", purchasesJSON);
            // commit writes synchronously, so a load that follows in the same thread sees the new
            // list.
            subscriptionsEditorPref.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null. A missing preference defaults to "{}", which parses to a map without the
     * list key and gives an empty list. Each stored map is turned back into PurchaseData, and
     * empty maps are skipped. A parse or cast error is printed and the entries collected so far
     * are returned.
     */
    public List<PurchaseData> loadSubscriptionsPurchasing() {
        List<PurchaseData> purchasesSaved = new ArrayList<>();
        try {
            SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
            String purchaseJSONSaved = subscriptionsPref.getString("SubscriptionsPendingKey", "{}");
            HashMap<String, Object> purchasesSavedHashMap = JSONUtils.dictionaryWithJSONString(purchaseJSONSaved);

            List<HashMap<String, Object>> subscriptionsData = null;
            if (purchasesSavedHashMap.containsKey("SubscriptionsPendingMapKey"))
                subscriptionsData = (List<HashMap<String, Object>>) purchasesSavedHashMap.get("SubscriptionsPendingMapKey");

            if (subscriptionsData != null) {
                for(HashMap<String, Object> subscriptionData : subscriptionsData){
                    PurchaseData purchaseData = transformToTransactionData(subscriptionData);
                    if(purchaseData != null)
                        purchasesSaved.add(purchaseData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return purchasesSaved;
    }

    /**
     * Returns null for a null or empty map; otherwise it copies the string values stored under the
     * underscore-prefixed keys. Absent keys leave the matching field null, and a non-string value
     * throws ClassCastException.
     */
    public PurchaseData transformToTransactionData(HashMap<String, Object> purchaseDataHashMap) {
        PurchaseData purchaseData = null;
        if(purchaseDataHashMap != null && !purchaseDataHashMap.isEmpty())
        {
            purchaseData = new PurchaseData();
            purchaseData.setApiVersion((String) purchaseDataHashMap.get("_apiVersion"));
            purchaseData.setIssueId((String)purchaseDataHashMap.get("_issueId"));
            purchaseData.setPayload((String)purchaseDataHashMap.get("_payload"));
            purchaseData.setReceipJson((String) purchaseDataHashMap.get("_receipJson"));
            purchaseData.setRequestId((String) purchaseDataHashMap.get("_requestId"));
            purchaseData.setSignature((String) purchaseDataHashMap.get("_signature"));
            purchaseData.setSubscriptionId((String) purchaseDataHashMap.get("_subscriptionId"));
            purchaseData.setTitleId((String) purchaseDataHashMap.get("_titleId"));
            purchaseData.setIsSandboxMode(Boolean.TRUE.equals(purchaseDataHashMap.get("_isSandboxMode")));
        }
        return purchaseData;
    }

    /**
     * Replaces the stored JSON with an empty string instead of removing the key, so later loads
     * depend on how JSONUtils parses "".
     */
    public void clearSuscriptionsPurchasing() {

        try {
            SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor subscriptionsEditorPref = subscriptionsPref.edit();
            subscriptionsEditorPref.putString("SubscriptionsPendingKey", "");
            subscriptionsEditorPref.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the list, wipes it and saves back every entry except those whose subscription id
     * equals the argument. Each re-save reloads and rewrites the preference. Example: [A, B] with
     * "B" leaves [A]. A null or empty argument matches nothing, so every entry is kept.
     */
    public void clearSubscriptionPurchasing(String subscriptionId){
        List<PurchaseData> subscriptionsPurchased = loadSubscriptionsPurchasing();
        clearSuscriptionsPurchasing();
        for(PurchaseData subscriptionPurchased : subscriptionsPurchased){
            if(!TextUtils.isEmpty(subscriptionPurchased.getSubscriptionId()) && !TextUtils.isEmpty(subscriptionId) &&  subscriptionPurchased.getSubscriptionId().equals(subscriptionId))
                continue;
            saveSubscriptionPurchasing(subscriptionPurchased.getSubscriptionId(), subscriptionPurchased.getTitleId(), subscriptionPurchased.getReceipJson(), subscriptionPurchased.getSignature(), subscriptionPurchased.getApiVersion(), subscriptionPurchased.isSandboxMode());
        }
    }


    /**
     * Only writes the outcome to the log. NoError counts as success; connection and timeout errors
     * count as service unavailable; any other type, or a null error, falls into the last branch
     * with the message or null.
     */
    public void onProductAdded(String receipJson, String signature, ConnectionError error) {

        if (error != null && error.getType() == ConnectionError.ConnectionErrorType.NoError){
            Log.w(KioskKitController.class.getSimpleName(), "addProductToCurrentAccount RESULT_OK");
        }else if (error != null && (error.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError|| error.getType() == ConnectionError.ConnectionErrorType.TimeOutError)){
            Log.w(KioskKitController.class.getSimpleName(), "addProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
        }else{
            Log.w(KioskKitController.class.getSimpleName(), "addProductToCurrentAccount RESULT_NOT_OK " + (error != null ? error.getMessage() : null));

        }
    }



    /**
     * Same as the five-argument restore with no listener, so the result is only logged.
     */
    public void restoreTransaction(final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode) {
        restoreTransaction(receipJson, signature, apiVersion, isSandboxMode, null);
    }


    /**
     * Reads purchaseToken from the receipt JSON to use as the payload, then posts the restore on
     * sHandler. The inner listener always logs the outcome first and then forwards it to the
     * caller's listener when one was given.
     */
    public void restoreTransaction(final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode, final OnTransactionRestoredListener onTransactionRestoredListener) {

        String payloadValue = "";
        // If the receipt is not valid JSON or has no purchaseToken, the JSONException is printed
        // and the restore still runs with an empty payload.
        try {
            JSONObject result = new JSONObject(receipJson);
            payloadValue = result.getString("purchaseToken");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Copied into a final local so the posted Runnable can capture it.
        final String payload = payloadValue;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                ConnectionHelper.getInstance(_context).restoreTransaction(receipJson, signature, payload, apiVersion, isSandboxMode, new OnTransactionRestoredListener() {
                    @Override
                    public void onTransactionRestored(ConnectionError connectionError, String successMessage) {
                        logProductRestored(receipJson, signature, connectionError);
                        if(onTransactionRestoredListener != null){
                            onTransactionRestoredListener.onTransactionRestored(connectionError, successMessage);
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the same three-way classification as onProductAdded but with restore wording; a null
     * error is logged as RESULT_NOT_OK.
     */
    public void logProductRestored(String receipJson, String signature, ConnectionError error) {
        if (error != null && error.getType() == ConnectionError.ConnectionErrorType.NoError){
            Log.w(KioskKitController.class.getSimpleName(), "restore ProductToCurrentAccount RESULT_OK");
        }else if (error != null && (error.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError|| error.getType() == ConnectionError.ConnectionErrorType.TimeOutError)){
            Log.w(KioskKitController.class.getSimpleName(), "restore ProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");
        }else{
            Log.w(KioskKitController.class.getSimpleName(), "restore ProductToCurrentAccount RESULT_NOT_OK : " + (error != null ? error.getMessage() : null));

        }
    }

    /**
     * Maps a numeric push error code to an error type and builds the error through
     * ConnectionErrorFactory. Codes 2 to 5 pick their own type, while 1 and every other value,
     * such as 0 or 7, keep PushServiceError.
     */
    private ConnectionError getPushError(int errorCode) {
        ConnectionError.ConnectionErrorType error = ConnectionError.ConnectionErrorType.PushServiceError;
        if(errorCode == 1)
        {
            error = ConnectionError.ConnectionErrorType.PushServiceError;
        }

        if(errorCode == 2)
        {
            error = ConnectionError.ConnectionErrorType.PushServiceMissing;
        }

        if(errorCode == 3)
        {
            error = ConnectionError.ConnectionErrorType.PushServiceUpdateRequired;
        }

        if(errorCode == 4)
        {
            error = ConnectionError.ConnectionErrorType.PushServiceDisabled;
        }

        if(errorCode == 5)
        {
            error = ConnectionError.ConnectionErrorType.PushServiceInvalid;
        }


        return ConnectionErrorFactory.getInstance(_context).getError(error);
    }

    /**
     * Stores the id together with the current versionCode, which loadPushRegistrationId compares
     * before returning the id.
     */
    private void savePushRegistrationId(String registrationId) {
        final SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        int appVersion = getApplicationVersion(_context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PushRegistrationIdKey", registrationId);
        editor.putInt("PushApplicationIdKey", appVersion);
        editor.commit();
    }

    /**
     * Returns "" when no id is stored or when the stored version differs from the current one.
     * Example: an id saved under versionCode 12 reads as "" after the app moves to 13, so it must
     * be obtained and saved again.
     */
    private String loadPushRegistrationId() {
        SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        String registrationId = prefs.getString("PushRegistrationIdKey", "");

        if (registrationId.length() == 0) {
            return "";
        }
        // Integer.MIN_VALUE as the default means an id saved without a version never matches,
        // since getApplicationVersion returns a real versionCode or 0.
        int registeredVersion = prefs.getInt("PushApplicationIdKey", Integer.MIN_VALUE);
        int currentVersion = getApplicationVersion(_context);
        if (registeredVersion != currentVersion)
            return "";

        return registrationId;
    }


    /*****************************************************************************/
    /****************************** STATIC METHODS  *****************************/
    /*****************************************************************************/

    private static HashMap<String, Object> parseRequestInfos(HashMap<String, Object> dataMap) {
        // Copies only moreToLoad, renamed to MoreToLoad and read as a boolean defaulting to false;
        // a null map or a map without that key gives an empty result.
        HashMap<String, Object> res = new HashMap<String, Object>();

        if(dataMap != null) {
            if (dataMap.containsKey("moreToLoad")) {
                res.put("MoreToLoad", CollectionsUtils.optBooleanFromMap(dataMap, "moreToLoad", false));
            }
        }

        return res;
    }

    /**
     * Indexes titles by id; when two share an id, the later one in the list is kept.
     */
    private static HashMap<String, Title> titleListToHashmap(List<Title> titles) {
        HashMap<String, Title> res = new HashMap<String, Title>();

        for (Title title : titles)
            res.put(title.getId(), title);

        return res;
    }

    /**
     * Same id indexing for issues, with the last duplicate winning.
     */
    private static HashMap<String, Issue> issuesListToHashMap(List<Issue> issues) {
        HashMap<String, Issue> res = new HashMap<String, Issue>();

        for (Issue issue : issues)
            res.put(issue.getId(), issue);

        return res;
    }

    /**
     * Returns versionCode, or 0 if the package lookup throws, in which case the stack trace is
     * printed.
     */
    private static int getApplicationVersion(Context context) {

        int applicationVersion = 0;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationVersion = packageInfo.versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return applicationVersion;
    }

    /**
     * Returns the featured item key the library needs in order to display the appropriate featured
     *
     * @return String : featured item key
     */
    @NonNull
    public String getDefaultFeaturedItemKey() {
        // Any device type other than PHONE, tablet or otherwise, gets the "tablet" key.
        return (DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.PHONE) ? "phone" : "tablet";
    }


    /**
     * Two-step lookup: link rows for the issue give the category ids, which are then fetched in
     * one query on id. A null issue or id returns an empty list.
     */
    public List<Category> getCategoriesForIssue(Issue issue) {
        List<Category> categories = new ArrayList<>();

        if(issue != null && issue.getId() != null) {

            List<CategoryIssue> categoryIssueList = _dataController.getCategoryIssueDao().queryEqual("issueId", issue.getId());
            List<String> categoryIds = new ArrayList<>();

            for(CategoryIssue ci : categoryIssueList) {
                categoryIds.add(ci.getCategory().getId());
            }

            // Null ordering and last arguments leave the result order to the DAO.
            categories = _dataController.getCategoryDao().query("id", categoryIds, null, null);

        }

        return categories;

    }

    /**
     * Collects category ids across all the given issues, skipping null or empty ids, then runs one
     * id query. A null or empty set returns an empty list without querying. A category shared by
     * several issues puts its id in the list once per issue.
     */
    public List<Category> getCategoriesWithIssueIds(Set<String> issueIds) {

        List<Category> categories = new ArrayList<>();
        List<String> categoryIds = new ArrayList<>();

        if(issueIds != null && issueIds.size() > 0) {
            //get Categories for each issue
            for(String currentId : issueIds) {

                if(!TextUtils.isEmpty(currentId)){

                    List<CategoryIssue> categoryIssueList = _dataController.getCategoryIssueDao().queryEqual("issueId", currentId);

                    for(CategoryIssue catIss : categoryIssueList) {
                        categoryIds.add(catIss.getCategory().getId());
                    }
                }

            }

            categories = _dataController.getCategoryDao().query("id", categoryIds, null, null);

        }

        return categories;

    }

    /**
     * Same link-table lookup as getCategoriesForIssue, using CategoryTitle rows matched on
     * titleId.
     */
    public List<Category> getCategoriesForTitle(Title title) {
        List<Category> categories = new ArrayList<>();

        if(title != null && title.getId() != null) {

            List<CategoryTitle> categoryTitleList = _dataController.getCategoryTitleDao().queryEqual("titleId", title.getId());
            List<Object> categoryIds = new ArrayList<Object>();

            for(CategoryTitle ct : categoryTitleList) {
                categoryIds.add(ct.getCategory().getId());
            }

            categories = _dataController.getCategoryDao().query("id", categoryIds, null, null);
        }

        return categories;
    }

    /**
     * Returns the first category with this id, or null when the id is empty or nothing matches.
     */
    public Category getCategoryWithIdFromDatabase(@NonNull String categoryId) {

        Category category = null;
        if(!TextUtils.isEmpty(categoryId)) {

            List<Category> categories = _dataController.getCategoryDao().queryEqual("id", categoryId);

            if(categories.size() > 0) {
                category = categories.get(0);
            }
        }

        return category;
    }

    /**
     * Drops null and empty ids before querying, so blank entries in the set never reach the id
     * query.
     */
    public List<Category> getCategoriesWithIds(Set<String> ids) {

        List<String> idsTmp = new ArrayList<>();
        for(String id : ids) {
            if(id != null && id.length() > 0) {
                idsTmp.add(id);
            }
        }

        List<Category> categories = _dataController.getCategoryDao().query("id", idsTmp, null, null);

        return categories;
    }

    /**
     * Like the overload above, but passes the ordering map to the query; each key is a column name
     * and its Boolean is the sort direction.
     */
    public List<Category> getCategoriesWithIds(Set<String> ids, HashMap<String, Boolean> orderByWithColumnNameAndAscending) {

        List<String> idsTmp = new ArrayList<>();
        for(String id : ids) {
            if(id != null && id.length() > 0) {
                idsTmp.add(id);
            }
        }

        List<Category> categories = _dataController.getCategoryDao().query("id", idsTmp, orderByWithColumnNameAndAscending, null);

        return categories;
    }

    /**
     * The limit is applied by the DAO before sorting and before the isIssueAvailable filter, so
     * fewer ids than the limit may come back. Example: limit 10 with 3 unavailable issues returns
     * 7 ids. A null category id returns an empty list.
     */
    public List<String> getIssuesIdsForCategoryFromDatabase(String categoryId, int limit) {

        List<String> issueIds = new ArrayList<>();
        if(categoryId != null) {

            List<CategoryIssue> categoryIssueList = _dataController.getCategoryIssueDao().queryEqual("categoryId", categoryId, Long.valueOf(limit));
            // Sorts the link rows by their ORDER_SORT field so the returned ids follow the
            // category's own order.
            Collections.sort(categoryIssueList, ComparatorUtil.getComparator(new ComparatorCriteria(CategoryIssueComparator.ORDER_SORT, true)));

            for(CategoryIssue categoryIssue : categoryIssueList) {
                if(this.isIssueAvailable(categoryIssue.getIssue())){
                    issueIds.add(categoryIssue.getIssue().getId());
                }
            }
        }

        return issueIds;
    }

    /**
     * Returns null when categoryId is null or the issue query returns null, otherwise a new list.
     * Issues are filtered by isIssueAvailable again after loading. Their order comes from the id
     * query, which gets no ordering argument here.
     */
    public List<Issue> getIssuesForCategoryFromDatabase(String categoryId, int limit) {

        List<Issue> issuesToReturn = null;
        if(categoryId != null) {

            List<Issue> issues = _dataController.getIssueDao().query("id", getIssuesIdsForCategoryFromDatabase(categoryId, limit), null, null);

            if (issues!=null){
                issuesToReturn = new ArrayList<>();
                for(Issue issue:issues){
                    if(this.isIssueAvailable(issue)){
                        issuesToReturn.add(issue);
                    }
                }
            }
        }
        return issuesToReturn;
    }

    /**
     * Same as the issue variant but without any availability filter, so every linked title within
     * the limit is returned in ORDER_SORT order.
     */
    public List<String> getTitlesIdsForCategoryFromDatabase(String categoryId, int limit) {

        List<String> titleIds = new ArrayList<>();
        if(categoryId != null) {

            List<CategoryTitle> categoryTitleList = _dataController.getCategoryTitleDao().queryEqual("categoryId", categoryId, Long.valueOf(limit));
            Collections.sort(categoryTitleList, ComparatorUtil.getComparator(new ComparatorCriteria(CategoryTitleComparator.ORDER_SORT, true)));

            for(CategoryTitle ct : categoryTitleList) {
                titleIds.add(ct.getTitle().getId());
            }
        }

        return titleIds;
    }

    /**
     * Returns null for a null category id; otherwise the result order is left to the id query,
     * which gets no ordering argument.
     */
    public List<Title> getTitlesForCategoryFromDatabase(String categoryId, int limit) {
        List<Title> titles = null;
        if(categoryId != null) {
            titles = _dataController.getTitleDao().query("id", getTitlesIdsForCategoryFromDatabase(categoryId, limit), null, null);
        }

        return titles;
    }

    /**
     * Direct children only: a single query on categoryParentId, limited by the DAO; a null id
     * returns an empty list.
     */
    public List<Category> getSubcategoriesForCategoryFromDatabase(String categoryId, int limit) {
        List<Category> subcategories = new ArrayList<>();
        if(categoryId != null) {

            subcategories = _dataController.getCategoryDao().queryEqual("categoryParentId", categoryId, Long.valueOf(limit));

        }

        return subcategories;
    }

    /*
     * Fetches kiosk categories from a remote connection helper, converts each CategoryInfo into a
     * local Category, and stores the results through the data controller's DAOs. Each request method
     * runs the network call through executeDPConnectionTask. On success it starts a BaseAsyncTask that
     * transforms the response, posts the UI "got" callback to the main thread, waits briefly for that
     * callback, saves to the database, and then reports "persisted". Every write goes through a save
     * helper that locks on the shared _dataController, so writes from several concurrent tasks never
     * overlap. On error the listener gets only the "got" callback, with a null result.
     *
     * Acts as the category entry point of the kit and is registered as a listener for connection,
     * demo, helper-initialization and display-in-library events.
     */

    /**
     * Returns the direct children of categoryId by querying rows whose categoryParentId equals it,
     * with the int limit widened to long and "id" passed as the projection argument. A null
     * categoryId skips the query and returns an empty list, never null.
     */
    public List<Category> getSubcategoriesIdsForCategoryFromDatabase(String categoryId, int limit) {
        List<Category> subcategories = new ArrayList<Category>();
        if (categoryId != null) {
            subcategories = _dataController.getCategoryDao().queryEqualWithProjection("categoryParentId", categoryId, (long) limit, "id");
        }

        return subcategories;
    }

    /**
     * @return a list of all categories in the database
     */
    public List<Category> getCategories() {
        return _dataController.getCategoryDao().fetchAll();
    }

    /**
     * @return the categories from your database, which don't have a categoryParent
     */
    public List<Category> getAllRootCategories(int limit) {
        // Root categories are those with a null categoryParentId.
        return _dataController.getCategoryDao().queryIsNull("categoryParentId", limit);
    }


    /**
     * Each save helper ignores null input, and the list variants also ignore empty lists, so
     * callers may pass a missing result without checking it first.
     */
    protected final void saveCategory(@Nullable Category category) {
        if (category != null) {
            // Locking on the shared data controller keeps writes from parallel request tasks from
            // interleaving.
            synchronized (_dataController) {
                _dataController.getCategoryDao().createOrUpdate(category);
            }
        }

    }

    protected final void saveCategoriesIssues(@Nullable List<CategoryIssue> categoriesIssues) {
        if (categoriesIssues != null && !categoriesIssues.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getCategoryIssueDao().createOrUpdate(categoriesIssues);
            }
        }

    }


    protected final void saveCategoriesTitles(@Nullable List<CategoryTitle> categoriesTitles) {
        if (categoriesTitles != null && !categoriesTitles.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getCategoryTitleDao().createOrUpdate(categoriesTitles);
            }
        }
    }

    protected final void saveCategories(@Nullable List<Category> categories) {
        if (categories != null && !categories.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getCategoryDao().createOrUpdate(categories);
            }
        }

    }

    /**
     * Returns the stored category, or creates and saves a bare one that carries only its id, so a
     * later lookup finds a row for that id.
     */
    private Category getOrCreateCategory(String categoryId) {
        Category category = getCategoryWithIdFromDatabase(categoryId);

        if (category == null) {
            category = new Category();
            category.setId(categoryId);
            saveCategory(category);
        }

        return category;
    }

    /**
     * Mutates the given categories in place so that each points at parentCategory, then returns
     * the parent. When the parent is null, or the list is null or empty, nothing changes and the
     * parent (possibly null) is returned unchanged.
     */
    private Category assignCategoryParentToSubcategories(Category parentCategory, List<Category> categoriesToSave) {
        if (categoriesToSave != null && !categoriesToSave.isEmpty() && parentCategory != null) {
            for (Category c : categoriesToSave) {
                c.setCategoryParent(parentCategory);
            }
        }

        return parentCategory;
    }

    /**
     * Looks up the parent in the database first; if no row has that id, the lookup yields null and
     * the list is left untouched.
     */
    private Category assignCategoryParentToSubcategories(String categoryId, List<Category> categoriesToSave) {

        return assignCategoryParentToSubcategories(getCategoryWithIdFromDatabase(categoryId), categoriesToSave);
    }


    /**
     * Copies the scalar fields and stores the list and map fields as JSON strings. The result
     * never carries a parent category; callers that need one must copy it from the database.
     */
    protected Category transformCategoryInfoToCategory(CategoryInfo ci) {
        Category c = new Category();

        c.setId(ci.getCategoryId());
        c.setName(ci.getName());
        c.setDescription(ci.getDescription());
        c.setItemsCount(ci.getItemsCount());
        c.setSubcategoriesCount(ci.getSubcategoriesCount());
        c.setHeaderImagesIdsString(_gson.toJson(ci.getHeaderImagesIds()));
        c.setImagesIdsString(_gson.toJson(ci.getImagesIds()));
        c.setHeaderText(ci.getHeaderText());
        c.setMetaDatasString(_gson.toJson(ci.getMetadata()));

        String typeOfItemsString = ci.getTypeOfItems();

        // The checks run in order and a positive subcategory count wins. For example, 3
        // subcategories with typeOfItems "issue" gives CATEGORY. With 0 subcategories, "Issue"
        // gives ISSUE and "TITLE" gives TITLE, because the match ignores case. Any other string
        // leaves typeOfItems unset.
        if (ci.getSubcategoriesCount() > 0) {
            c.setTypeOfItems(CategoryTypeOfItems.CATEGORY);
        } else if (typeOfItemsString.equalsIgnoreCase("issue")) {
            c.setTypeOfItems(CategoryTypeOfItems.ISSUE);
        } else if (typeOfItemsString.equalsIgnoreCase("title")) {
            c.setTypeOfItems(CategoryTypeOfItems.TITLE);
        }

        return c;
    }

    /**
     * Always returns a new list: null or empty input gives an empty list, and otherwise one
     * Category per CategoryInfo, in the same order.
     */
    protected List<Category> transformCategoryInfoToCategory(List<CategoryInfo> ciList) {
        List<Category> cList = new ArrayList<>();
        if (ciList != null && !ciList.isEmpty()) {
            for (CategoryInfo ci : ciList) {
                cList.add(transformCategoryInfoToCategory(ci));
            }
        }

        return cList;
    }

    //-----------------GET CATEGORIES OR CATEGORY -----------------

    /**
     * Request all categories and save them into local database one time done.
     * <p> Root categories no longer present in the response are deleted from the local database,
     * then the received categories are saved.
     *
     * @param limit                       - not passed to the request
     * @param offset                      - not passed to the request
     * @param kioskKitCategoriesListener  - listener for the UI to catch back all categories (response from api)
     */
    public void requestAllCategories(final int limit, final int offset, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        // The network call is wrapped in a Runnable so that executeDPConnectionTask decides where
        // and when it runs.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getAllCategories(new AllCategoriesListener() {
                    @Override
                    public void onAllCategoriesFinished(final List<CategoryInfo> categoriesInfo, final ConnectionError error) {
                        // Only a NoError result starts the save task; any other error type takes
                        // the branch further down.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                            final BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Category> categories;
                                // These two flags, guarded by dbUpdateLock, form a handshake
                                // between the UI callback and the background save. Because both
                                // sides check and set them under the same lock, the notify cannot
                                // be lost whichever side gets there first.
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();


                                @Override
                                protected Void doInBackground(Void... params) {
                                    // A null response still produces an empty list here, so the
                                    // rest of the task always works on a non-null list.
                                    categories = transformCategoryInfoToCategory(categoriesInfo);

                                    if (kioskKitCategoriesListener != null) {
                                        Runnable task = new Runnable() {
                                            @Override
                                            public void run() {
                                                // The UI receives a copy of the list, so it gets its
                                                // own list object while the background thread goes
                                                // on to save and delete using the original. The
                                                // Category objects inside are still shared.
                                                kioskKitCategoriesListener.onRequestCategoriesGot(new ArrayList<>(categories), error);

                                                // Marks the UI as notified and wakes the background
                                                // thread only if it is already waiting, having set
                                                // hasDBUpdateReached.
                                                synchronized (dbUpdateLock) {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get()) {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };


                                        // Posting to a UI handler runs the "got" callback on the
                                        // main thread, while the rest of doInBackground continues
                                        // on the background thread.
                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);

                                        try {
                                            // If the UI callback has already run, no wait happens.
                                            // Otherwise the thread waits until the notify arrives
                                            // or the timeout expires. Either way, the database is
                                            // changed only after the UI has seen the response or
                                            // after at most the timeout.
                                            synchronized (dbUpdateLock) {
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }

                                        } catch (InterruptedException e) {
                                            // An interrupt only logs the trace; the delete and
                                            // save below still run.
                                            e.printStackTrace();
                                        }
                                    }

                                    // Root categories absent from the response are removed before
                                    // the new list is written, so categories that are still
                                    // present are saved after the delete step.
                                    deleteNonPresentRootCategories(categories);

                                    saveCategories(categories);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    // Reports persistence with the same list the background step
                                    // deleted against and saved. With no listener, the task still
                                    // saves but reports nothing.
                                    super.onPostExecute(result);
                                    if (kioskKitCategoriesListener != null) {
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, error);

                                    }
                                }
                            };

                            saveCategoriesAsyncTask.submit();

                        } else {
                            // On failure this listener is called directly on the thread that
                            // delivered the connection callback, not posted to the UI.
                            // onRequestCategoriesPersisted is never called in this case.
                            if (kioskKitCategoriesListener != null) {
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, error);
                            }
                        }


                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }


    /**
     * This will ask the webservice in order to get a Category for the given Id
     *
     * @param categoryId                  concerned category's id
     * @param kioskKitCategoryListener    listener for the UI to catch back the asked category
     */
    public void requestCategoryByID(final String categoryId, final KioskKitCategoryListener kioskKitCategoryListener) {
        // Follows the same flow as requestAllCategories for a single category, except that nothing
        // is deleted and the stored parent link is kept.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getCategoryById(categoryId, new CategoryByIdListener() {
                    @Override
                    public void onCategoryByIdFinished(final CategoryInfo categoryInfo, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            final BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                private Category category = null;
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();


                                @Override
                                protected Void doInBackground(Void... params) {
                                    // When the response carries no CategoryInfo, category stays
                                    // null. The UI then gets null with a NoError error, and the
                                    // save is skipped because saveCategory ignores null.
                                    if (categoryInfo != null) {

                                        category = transformCategoryInfoToCategory(categoryInfo);

                                        // The transform never sets a parent, so the parent already
                                        // stored for this id is copied onto the new object;
                                        // otherwise the saved category would carry no parent.
                                        Category catFromDB = getCategoryWithIdFromDatabase(category.getId());
                                        if (catFromDB != null && catFromDB.getCategoryParent() != null) {
                                            category.setCategoryParent(catFromDB.getCategoryParent());
                                        }

                                    }

                                    if (kioskKitCategoryListener != null) {
                                        Runnable task = new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs on the main thread through the posted task,
                                                // before or while the background thread waits on
                                                // dbUpdateLock.
                                                kioskKitCategoryListener.onRequestCategoryByIdGot(category, error);

                                                synchronized (dbUpdateLock) {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get()) {
                                                        dbUpdateLock.notify();
                                                    }
                                                }

                                            }
                                        };


                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);

                                        try {
                                            // This is the same handshake as in
                                            // requestAllCategories. The write is held back until
                                            // the UI callback has run, or until 5000 ms pass,
                                            // whichever comes first.
                                            synchronized (dbUpdateLock) {
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }

                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // With no listener, the save happens at once, without waiting.
                                    saveCategory(category);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    // This override does not call super.onPostExecute, unlike the
                                    // one in requestAllCategories.
                                    if (kioskKitCategoryListener != null) {
                                        kioskKitCategoryListener.onRequestCategoryByIdPersisted(category, error);

                                    }
                                }
                            };

                            saveCategoriesAsyncTask.submit();
                        } else {
                            // Error path: a direct callback with a null category, and no persisted
                            // callback.
                            if (kioskKitCategoryListener != null) {
                                kioskKitCategoryListener.onRequestCategoryByIdGot(null, error);
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * This will ask the webservice in order to get the categories for the given ids
     *
     * @param categoryIds                 concerned categories ids
     * @param kioskKitCategoriesListener  listener for the UI to catch back the categories (response from api)
     */
    public void requestCategoriesByIDs(final List<String> categoryIds, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        // Handles the multi-id variant. Each returned category keeps its stored parent, and
        // nothing is deleted.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getCategoriesByIds(categoryIds, new CategoriesByIdsListener() {
                    @Override
                    public void onCategoriesByIdsFinished(final List<CategoryInfo> categoriesInfo, final ConnectionError error) {

                        // The error type is compared with equals here rather than ==. For enum
                        // constants both give the same result.
                        if (error.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {

                            final BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                // Starts as an empty list, so onPostExecute never receives null
                                // even when the response is null.
                                private List<Category> categories = new ArrayList<Category>();
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // A null response skips the transform, the UI "got" callback
                                    // and the save entirely. Only onRequestCategoriesPersisted
                                    // runs, with an empty list.
                                    if (categoriesInfo != null) {
                                        categories.addAll(transformCategoryInfoToCategory(categoriesInfo));

                                        // Each category needs one database lookup. For three
                                        // returned ids, that means three lookups, each copying a
                                        // stored parent onto the new object when one exists.
                                        for (Category category : categories) {
                                            Category categoryFromDB = getCategoryWithIdFromDatabase(category.getId());
                                            if (categoryFromDB != null && categoryFromDB.getCategoryParent() != null) {
                                                category.setCategoryParent(categoryFromDB.getCategoryParent());
                                            }
                                        }


                                        if (kioskKitCategoriesListener != null) {
                                            Runnable task = new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Unlike requestAllCategories, the UI receives the
                                                    // same list instance that is saved and later passed
                                                    // to the persisted callback.
                                                    kioskKitCategoriesListener.onRequestCategoriesGot(categories, error);

                                                    synchronized (dbUpdateLock) {
                                                        hasNotifyUI.set(true);
                                                        if (hasDBUpdateReached.get()) {
                                                            dbUpdateLock.notify();
                                                        }
                                                    }

                                                }
                                            };


                                            Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                            uiHandler.post(task);

                                            // This is the same handshake as in the other requests.
                                            // The save below waits for the UI callback or for at
                                            // most 5000 ms.
                                            try {
                                                synchronized (dbUpdateLock) {
                                                    hasDBUpdateReached.set(true);
                                                    if (!hasNotifyUI.get()) {
                                                        dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                    }
                                                }

                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // An empty list is not saved, though the persisted
                                        // callback below still reports it.
                                        if (categories != null && !categories.isEmpty()) {
                                            saveCategories(categories);
                                        }
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    if (kioskKitCategoriesListener != null) {
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, error);

                                    }
                                }
                            };

                            saveCategoriesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoriesListener != null) {
                                // Error path: only the "got" callback runs, with null categories,
                                // on the connection callback's thread.
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, error);
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /*
     * Fetches category content, navigation menus and remote user data through ConnectionHelper, turns
     * the returned *Info objects into kioskkit model objects, and reports them to KioskKit listeners.
     * Category and menu requests run as tasks through executeDPConnectionTask. When the reply has no
     * error, a BaseAsyncTask converts the data off the UI thread and posts a "got" notification to a
     * UI handler. It then waits up to MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS for
     * that notification to run, writes categories, issues or titles and their links, and reports
     * "persisted" from onPostExecute. An error reply produces a single "got" call with null lists and
     * no database work.
     *
     * The controller is itself a connection, demo, initialization and library-issues listener.
     * notifyApplicationResumed passes this instance to unlinkDeviceWithUser, so the unlink outcome
     * comes back through this object rather than through the resume listener.
     */

    /**
     * Fetches one page of a category and stores it. The offset and limit values page the remote
     * query. A limit of zero or less is treated as a full load: deleteLinksForCategory runs before
     * the new links are written, so old links for the parent are dropped. A positive limit skips
     * that deletion. The values issueFields, getCategories and specificFieldToRetrieve are
     * forwarded unchanged. The reply comes through one of the listener callbacks below, for
     * issues, titles, subcategories only, an error, or no items.
     */
    public void requestItemsForCategory(final String categoryId, final Map<String, Object> issueFields, final int offset, final int limit, final boolean getCategories, final ConnectionHelper.CategoryItemsType specificFieldToRetrieve, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        // The task is built here but run by executeDPConnectionTask, so _connectionHelper and
        // _issueAvailability are read when it runs.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // Each content callback in this anonymous listener starts its own BaseAsyncTask,
                // so conversion and database writes never happen on the thread that delivers the
                // reply.
                _connectionHelper.getItemsForCategoryWithId(categoryId, issueFields, offset, limit, getCategories, _issueAvailability, specificFieldToRetrieve, new ItemsForCategoryListener() {
                    @Override
                    public void onIssuesForCategoryFinished(final List<IssueInfo> issuesInfo, final List<CategoryInfo> subcategoriesInfo, HashMap<String, Object> info, final ConnectionError error) {
                        // Only the NoError type leads to conversion and saving. Any other type
                        // gives the listener one onRequestIssuesAndCategoriesGot call with null
                        // issue and category lists.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                            // This local holder carries both lists out of doInBackground, so
                            // onPostExecute can report the lists that were built and saved.
                            class CategoryIssueItem {
                                List<Category> categoryListToSave;
                                List<Issue> issueListToSave;

                                public CategoryIssueItem(List<Category> categoryListToSave, List<Issue> issueListToSave) {
                                    this.categoryListToSave = categoryListToSave;
                                    this.issueListToSave = issueListToSave;
                                }
                            }

                            // The type arguments say doInBackground takes no input, publishes no
                            // progress and hands a CategoryIssueItem to onPostExecute.
                            BaseAsyncTask<Void, Void, CategoryIssueItem> saveIssuesAsyncTask = new BaseAsyncTask<Void, Void, CategoryIssueItem>() {
                                // This monitor is shared by the background thread and the posted
                                // UI task. The skusUpdated flag stops a lost wake-up: if the UI
                                // task finishes before the background thread reaches wait, the
                                // flag is already true and the wait is skipped.
                                private final Object dbLock = new Object();
                                private final AtomicBoolean skusUpdated = new AtomicBoolean(false);

                                @Override
                                protected CategoryIssueItem doInBackground(Void... params) {
                                    // The result is checked for null and emptiness before the
                                    // category save below, because the code never assumes the
                                    // conversion returned a list.
                                    final List<Category> categoriesToSave = transformCategoryInfoToCategory(subcategoriesInfo);

                                    // Subcategory links and the CategoryIssue rows written later
                                    // both use the parent value returned by
                                    // assignCategoryParentToSubcategories, not this first lookup.
                                    Category parentCategory = getOrCreateCategory(categoryId);
                                    parentCategory = assignCategoryParentToSubcategories(parentCategory, categoriesToSave);


                                    // The transformer is built with a null first argument and the
                                    // raw issue infos. After transform() it exposes three results:
                                    // the issues to save, the SKUs to refresh and the sources to
                                    // save. All three are read below.
                                    final IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, issuesInfo);
                                    issueInfosToIssuesTransformer.transform();
                                    final List<Issue> issues = issueInfosToIssuesTransformer.getIssuesToSave();

                                    // Give every issue a non-null sources collection before saving
                                    for (Issue currentIssue : issues) {
                                        // Only a missing collection is replaced, so an issue that
                                        // already has foreign sources keeps them.
                                        if (currentIssue.getForeignSources() == null) {
                                            _dataController.getIssueDao().assignEmptyForeignCollection(currentIssue, "sources");
                                        }
                                    }

                                    // SKU refresh, the UI notification, every database write and
                                    // the link rebuild are all inside this check. Without a
                                    // listener, doInBackground only converts the data and returns
                                    // it.
                                    if (kioskKitCategoriesListener != null) {

                                        // SKUs are fetched synchronously on this background thread
                                        // and applied to the issues before the UI task is posted.
                                        // The listener therefore receives issues that already
                                        // carry the refreshed SKUs.
                                        List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
                                        updateSkusForIssues(skuList, issues);

                                        final Runnable task = new Runnable() {
                                            @Override
                                            public void run() {
                                                // The availability filter applies only to the UI
                                                // notification; the full issues list is still saved
                                                // and later reported as persisted. For example, five
                                                // issues of which two fail isIssueAvailable give a
                                                // "got" list of three but a persisted list of five.
                                                List<Issue> issuesToNotify = new ArrayList<Issue>();
                                                for (Issue issue : issues) {
                                                    if (isIssueAvailable(issue)) {
                                                        issuesToNotify.add(issue);
                                                    }
                                                }
                                                // The categories are passed as a new list, so adding
                                                // or removing entries on the listener side does not
                                                // change the list that is saved afterwards.
                                                kioskKitCategoriesListener.onRequestIssuesAndCategoriesGot(categoryId, issuesToNotify, new ArrayList<Category>(categoriesToSave), error);
                                                // The flag is set under the lock before notify. A
                                                // background thread that has not yet reached its
                                                // wait will see true and skip waiting instead of
                                                // sleeping for the full timeout.
                                                synchronized (dbLock) {
                                                    skusUpdated.set(true);
                                                    dbLock.notify();
                                                }
                                            }
                                        };

                                        // The notification is posted to the UI thread, and this
                                        // thread then blocks until the notification runs or the
                                        // timeout passes. This puts the UI update ahead of the
                                        // database writes, but caps the delay at five seconds if
                                        // the UI thread is busy.
                                        Handler handler = SafeHandler.getInstance().createUIHandler();
                                        handler.post(task);
                                        synchronized (dbLock) {
                                            try {
                                                // The flag is checked under the same lock the UI
                                                // task uses. If the notification already ran, its
                                                // notify has been spent, and waiting would only
                                                // stall for the whole timeout.
                                                if (!skusUpdated.get()) {
                                                    dbLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            } catch (InterruptedException e) {
                                                // An interrupt only ends the wait early, and the
                                                // saves below still run.
                                                e.printStackTrace();
                                            }
                                        }

                                        // Pruning and saving subcategories need a non-empty list.
                                        // When none were received, the parent's existing children
                                        // are left alone by this step.
                                        if (categoriesToSave != null && !categoriesToSave.isEmpty()) {
                                            deleteNonPresentCategoriesOfParent(categoriesToSave, categoryId);
                                            saveCategories(categoriesToSave);
                                        }

                                        // Issues and their sources are written together here. The
                                        // raw issuesInfo and the true flag are forwarded as given.
                                        saveIssuesAndSources(issuesInfo, true, issues, issueInfosToIssuesTransformer.getSourcesToSave());

                                        // A full load clears the parent's existing links so the
                                        // rebuilt list replaces them rather than adding to them.
                                        // With a positive limit this deletion is skipped.
                                        if (limit <= 0) {
                                            deleteLinksForCategory(parentCategory);
                                        }

                                        // Init list of CategoryIssues based on list of updated Issues
                                        List<CategoryIssue> categoryIssueList = new ArrayList<CategoryIssue>();
                                        CategoryIssue ci;
                                        // The position counter starts at the page offset, so a
                                        // second page continues the first page's indexes.
                                        int i = Math.max(offset, 0);

                                        for (Issue issue : issues) {
                                            ci = new CategoryIssue(issue, parentCategory, i);
                                            categoryIssueList.add(ci);
                                            i++;
                                        }

                                        // Save categories and issues list
                                        saveCategoriesIssues(categoryIssueList);
                                    }
                                    // The holder is returned even when no listener was given, so
                                    // onPostExecute always receives a non-null item.
                                    return new CategoryIssueItem(categoriesToSave, issues);
                                }

                                @Override
                                protected void onPostExecute(CategoryIssueItem item) {
                                    // The persisted callback gets the unfiltered issue list and
                                    // the converted categories, which may differ from the filtered
                                    // list sent in the "got" call.
                                    super.onPostExecute(item);
                                    if (kioskKitCategoriesListener != null) {
                                        kioskKitCategoriesListener.onRequestIssuesAndCategoriesPersisted(categoryId, item.issueListToSave, item.categoryListToSave, error);
                                    }
                                }
                            };
                            saveIssuesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoriesListener != null) {
                                kioskKitCategoriesListener.onRequestIssuesAndCategoriesGot(categoryId, null, null, error);
                            }
                        }
                    }

                    @Override
                    public void onTitlesForCategoryFinished(final List<TitleInfo> titlesInfo, final List<CategoryInfo> subcategories, HashMap<String, Object> info, final ConnectionError connectionError) {
                        // The titles branch follows the same order as the issue branch: convert,
                        // notify the UI, wait, then save. Here, though, title and category saving
                        // runs whether or not a listener was given, and only the notification and
                        // its wait depend on it.
                        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveTitlesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                // This field is assigned twice. It first holds titles converted
                                // from the raw infos for the UI notification, and is then replaced
                                // by the list returned from updateTitlesInDatabase, which is what
                                // onPostExecute reports.
                                private List<Title> titles;
                                private List<Category> categoriesToSave = new ArrayList<Category>();

                                // Both flags are used only under dbUpdateLock. The UI task
                                // notifies only if the waiter has arrived, and the waiter waits
                                // only if the UI task has not run yet, so neither side can miss
                                // the other.
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    categoriesToSave = transformCategoryInfoToCategory(subcategories);

                                    Category parentCategory = getOrCreateCategory(categoryId);
                                    parentCategory = assignCategoryParentToSubcategories(parentCategory, categoriesToSave);

                                    titles = transformTitleInfoToTitle(titlesInfo);

                                    if (kioskKitCategoriesListener != null) {
                                        final Runnable task = new Runnable() {

                                            @Override
                                            public void run() {
                                                // New lists are passed because the titles field is
                                                // reassigned after the database update, and the
                                                // listener should hold its own list.
                                                kioskKitCategoriesListener.onRequestTitlesAndCategoriesGot(categoryId, new ArrayList<Title>(titles), new ArrayList<Category>(categoriesToSave), connectionError);

                                                synchronized (dbUpdateLock) {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get()) {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };

                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);
                                        try {
                                            synchronized (dbUpdateLock) {
                                                // The arrival is marked before hasNotifyUI is
                                                // checked, under the same lock as the UI task.
                                                // Either the UI task sees this flag and notifies, or
                                                // this thread sees hasNotifyUI already set and does
                                                // not wait.
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    if (categoriesToSave != null && !categoriesToSave.isEmpty()) {
                                        deleteNonPresentCategoriesOfParent(categoriesToSave, categoryId);
                                        saveCategories(categoriesToSave);
                                    }

                                    // Titles are written from titlesInfo, and the stored titles
                                    // returned here become the list used for the links and the
                                    // persisted callback.
                                    titles = updateTitlesInDatabase(titlesInfo);

                                    // This branch also requires a non-null parent before deleting
                                    // links.
                                    if (limit <= 0 && parentCategory != null) {
                                        deleteLinksForCategory(parentCategory);
                                    }

                                    // Init list of CategoryTitles based on list of updated Titles
                                    List<CategoryTitle> categoryTitleList = new ArrayList<CategoryTitle>();
                                    CategoryTitle ct;
                                    int i = Math.max(offset, 0);

                                    // With a null parent, no CategoryTitle rows are built, and
                                    // saveCategoriesTitles receives an empty list.
                                    if (parentCategory != null) {
                                        for (Title t : titles) {
                                            ct = new CategoryTitle(t, parentCategory, i);
                                            categoryTitleList.add(ct);
                                            i++;
                                        }
                                    }

                                    // Save categories and titles list
                                    saveCategoriesTitles(categoryTitleList);


                                    // BaseAsyncTask<Void, Void, Void> needs a return value;
                                    // onPostExecute reads the fields instead.
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    if (kioskKitCategoriesListener != null) {
                                        kioskKitCategoriesListener.onRequestTitlesAndCategoriesPersisted(categoryId, titles, categoriesToSave, connectionError);
                                    }
                                }
                            };
                            saveTitlesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoriesListener != null) {
                                kioskKitCategoriesListener.onRequestTitlesAndCategoriesGot(categoryId, null, null, connectionError);
                            }
                        }
                    }

                    // This is the reply for a category that holds only subcategories. No issues or
                    // titles are involved, so no link rows are written.
                    @Override
                    public void onSubcategoriesForCategoryFinished(final List<CategoryInfo> subcategories, HashMap<String, Object> info, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveSubcategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                private List<Category> categoriesToSave = new ArrayList<Category>();

                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    categoriesToSave = transformCategoryInfoToCategory(subcategories);

                                    Category parentCategory = getOrCreateCategory(categoryId);
                                    // The returned parent is ignored here because nothing later in
                                    // this task needs it.
                                    assignCategoryParentToSubcategories(parentCategory, categoriesToSave);

                                    if (kioskKitCategoriesListener != null) {
                                        final Runnable task = new Runnable() {

                                            @Override
                                            public void run() {
                                                kioskKitCategoriesListener.onRequestSubcategoriesGot(categoryId, new ArrayList<Category>(categoriesToSave), error);

                                                synchronized (dbUpdateLock) {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get()) {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };

                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);
                                        try {
                                            synchronized (dbUpdateLock) {
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Unlike the other branches, these two calls have no emptiness
                                    // check. An empty subcategory list is passed to
                                    // deleteNonPresentCategoriesOfParent as it is.
                                    deleteNonPresentCategoriesOfParent(categoriesToSave, categoryId);
                                    saveCategories(categoriesToSave);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    if (kioskKitCategoriesListener != null) {
                                        kioskKitCategoriesListener.onRequestSubcategoriesPersisted(categoryId, categoriesToSave, error);
                                    }
                                }
                            };
                            saveSubcategoriesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoriesListener != null) {
                                kioskKitCategoriesListener.onRequestSubcategoriesGot(categoryId, null, error);
                            }
                        }
                    }

                    // Errors and empty replies are only forwarded to the listener, with no
                    // database reads or writes and no background task.
                    @Override
                    public void onError(ConnectionError connectionError) {
                        if (kioskKitCategoriesListener != null) {
                            kioskKitCategoriesListener.onError(connectionError);
                        }
                    }

                    @Override
                    public void onNoItems(HashMap<String, Object> stringObjectHashMap, final ConnectionError connectionError) {
                        if (kioskKitCategoriesListener != null) {
                            kioskKitCategoriesListener.onNoItems(connectionError);
                        }
                    }
                });
            }
        };

        // The request runs through executeDPConnectionTask, the same path
        // requestCategoriesForNavigationMenu uses.
        executeDPConnectionTask(task);
    }

    /**
     * Proxy method of
     * {@link #requestItemsForCategory(String, Map, int, int, boolean, ConnectionHelper.CategoryItemsType, KioskKitCategoriesListener)}
     * @param categoryId
     * @param offset
     * @param limit
     * @param getCategories
     * @param kioskKitCategoriesListener
     */
    public void requestItemsForCategory(final String categoryId, final int offset, final int limit, final boolean getCategories, final KioskKitCategoriesListener kioskKitCategoriesListener){
        // Delegates with a null issueFields map and the DEFAULT item type.
        requestItemsForCategory(categoryId, null, offset, limit, getCategories, ConnectionHelper.CategoryItemsType.DEFAULT, kioskKitCategoriesListener);
    }

    /**
     * Request categories used for navigation menu from the remote server.
     * @param kioskKitCategoriesListener
     */
    public void requestCategoriesForNavigationMenu(@Nullable final KioskKitCategoriesListener kioskKitCategoriesListener) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // The menu reply follows the same convert, notify, wait and save sequence as the
                // category items request.
                _connectionHelper.getNavigationMenu(new NavigationMenuListener() {

                    @Override
                    public void onNavigationMenuRetrieved(final List<?> menuItemInfo, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            // Precondition: the menu list must be an ArrayList of CategoryInfo.
                            // Another List class fails this cast at once. Elements of the wrong
                            // type only fail later, when transformCategoryInfoToCategory reads
                            // them.
                            final List<CategoryInfo> menuCategoriesInfo = (ArrayList<CategoryInfo>) menuItemInfo;
                            BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                private List<Category> categories;

                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);
                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    categories = transformCategoryInfoToCategory(menuCategoriesInfo);

                                    if (kioskKitCategoriesListener != null) {
                                        final Runnable task = new Runnable() {

                                            @Override
                                            public void run() {
                                                // A copy is handed to the UI so the listener's list
                                                // and the list saved next are separate objects.
                                                kioskKitCategoriesListener.onRequestCategoriesGot(new ArrayList<Category>(categories), error);

                                                synchronized (dbUpdateLock) {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get()) {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };

                                        Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                        uiHandler.post(task);
                                        try {
                                            synchronized (dbUpdateLock) {
                                                // This is the same arrival handshake as in the
                                                // titles branch, so a notification that already ran
                                                // does not cost the full wait.
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get()) {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Root categories missing from the new menu are deleted before
                                    // the menu is saved, so the stored roots follow the server's
                                    // current set. This happens without an emptiness check.
                                    deleteNonPresentRootCategories(categories);

                                    saveCategories(categories);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    if (kioskKitCategoriesListener != null) {
                                        // This reports the list built in doInBackground, which the
                                        // background thread has finished with by now.
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, error);
                                    }
                                }
                            };
                            saveCategoriesAsyncTask.submit();
                        } else {
                            if (kioskKitCategoriesListener != null) {
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, error);
                            }
                        }
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Request UserDatas with the given type since given timestamp.
     *
     * @param type      The type of the <code>RemoteUserDataInfo</code> to retrieve.
     * @param timestamp The timestamp to retrieve user datas.
     * @param listener  The listener to retrieve the results.
     */
    public void requestRemoteUserDataSince(@NonNull final RemoteUserDataInfo.Types type, final long timestamp, @NonNull final KioskKitRemoteUserDataRetrievedListener listener) {
        // The helper is called directly rather than through executeDPConnectionTask. Conversion
        // happens inside the callback, on whatever thread the helper uses to deliver it.
        _connectionHelper.getRemoteUserDataSince(type, timestamp, new RemoteUserDataInfoRetrievedListener() {

            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull ConnectionError error, Collection<RemoteUserDataInfo> result) {
                // The list stays null for a null or empty result, so listeners must expect null
                // rather than an empty list. The error is forwarded whatever its type.
                List<RemoteUserData> converted = null;
                if (result != null && !result.isEmpty()) {
                    converted = new ArrayList<RemoteUserData>(result.size());
                    for (RemoteUserDataInfo info : result) {
                        // Each info is wrapped with the callback's type, and the collection's
                        // iteration order is kept.
                        converted.add(new RemoteUserData(type, info));

                    }
                }
                listener.onUserDataRetrieved(type, offset, limit, error, converted);
            }
        });
    }

    /**
     * Put a remoteUserData for the given type.
     *
     * @param type      The type of <code>RemoteUserData</code>
     * @param id        The key of the remoteUserData
     * @param timestamp The timestamp of the <code>RemoteUserData</code>
     * @param metadata  The value of the <code>RemoteUserData</code>
     */
    protected void putRemoteUserData(@NonNull final RemoteUserDataInfo.Types type, @NonNull final String id, final long timestamp, final String metadata) {
        // The single entry is wrapped in a one-element list so it takes the same
        // putRemoteUserDatas path as a batch write.
        List<RemoteUserDataInfo> infos = new ArrayList<RemoteUserDataInfo>();
        infos.add(new RemoteUserDataInfo(id, metadata, timestamp));
        putRemoteUserDatas(type, infos);
    }

    /**
     * Request one UserData by its key and type.
     *
     * @param type     The type of the <code>RemoteUserDataInfo</code> to retrieve.
     * @param key      The key of the <code>RemoteUserDataInfo</code> to retrieve.
     * @param listener This listener will be call with the result.
     */
    public void requestRemoteUserDataByKey(@NonNull final RemoteUserDataInfo.Types type, @NonNull final String key, @NonNull final KioskKitRemoteUserDataRetrievedListener listener) {
        // This builds a one-key collection using an anonymous ArrayList subclass with an instance
        // initializer.
        Collection<String> keys = new ArrayList<String>() {
            {
                add(key);
            }
        };
        requestRemoteUserDataByKeys(type, keys, listener);
    }

    /**
     * Request UserDatas for the type given and with the key given into the collection.
     *
     * @param type     The type of the <code>RemoteUserDataInfo</code> to retrieve.
     * @param keys     The keys of the <code>RemoteUserDataInfo</code> to retrieve.
     * @param listener This listener will be call with the result.
     */
    public void requestRemoteUserDataByKeys(@NonNull final RemoteUserDataInfo.Types type, @NonNull final Collection<String> keys, @NonNull final KioskKitRemoteUserDataRetrievedListener listener) {
        // The keys collection is passed to the helper as given, and there is no check for an empty
        // collection here.
        _connectionHelper.getRemoteUserDataByKeys(type, keys, new RemoteUserDataInfoRetrievedListener() {

            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull ConnectionError error, Collection<RemoteUserDataInfo> result) {
                // This is the same conversion as in requestRemoteUserDataSince: null when nothing
                // came back, otherwise one RemoteUserData per info.
                List<RemoteUserData> converted = null;
                if (result != null && !result.isEmpty()) {
                    converted = new ArrayList<RemoteUserData>(result.size());
                    for (RemoteUserDataInfo info : result) {
                        converted.add(new RemoteUserData(type, info));
                    }
                }
                listener.onUserDataRetrieved(type, offset, limit, error, converted);
            }
        });
    }

    /**
     * Request all data for the given type.
     *
     * @param type     The type of the <code>RemoteUserDataInfo</code> to retrieve.
     * @param offset   The offset of the remote UserData.
     * @param limit    The limit of the remote UserData.
     * @param listener The listener to retrieve the results.
     */
    public void requestAllRemoteUserData(@NonNull final RemoteUserDataInfo.Types type, final int offset, final int limit, @NonNull final KioskKitRemoteUserDataRetrievedListener listener) {
        // The offset and limit requested here are sent to the helper. The listener receives the
        // offset and limit reported back in the callback.
        _connectionHelper.getAllRemoteUserData(type, offset, limit, new RemoteUserDataInfoRetrievedListener() {

            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull ConnectionError error, Collection<RemoteUserDataInfo> result) {
                // Conversion mirrors the other user data requests, so a null or empty page reaches
                // the listener as null.
                List<RemoteUserData> converted = null;
                if (result != null && !result.isEmpty()) {
                    converted = new ArrayList<RemoteUserData>(result.size());
                    for (RemoteUserDataInfo info : result) {
                        converted.add(new RemoteUserData(type, info));
                    }
                }
                listener.onUserDataRetrieved(type, offset, limit, error, converted);
            }
        });
    }

    public void notifyApplicationPaused() {
        // Forwards the pause to the helper and pairs with notifyApplicationResumed.
        _connectionHelper.notifyApplicationPaused();
    }

    public void notifyApplicationResumed(@NonNull final KioskKitResumeListener listener) {
        // The resume listener handles only remote disconnection here. Its boolean answer decides
        // whether this device is unlinked.
        _connectionHelper.notifyApplicationResumed(new ResumeListener() {

            @Override
            public void onAccountRemotelyDisconnected() {
                boolean shouldUnlink = listener.onAccountRemotelyDisconnected();
                if (shouldUnlink) {
                    // The unlink uses the currently linked connection type with the stored login
                    // and password, and passes this controller to receive the unlink result.
                    ConnectionHelper.AccountConnectionType type = _connectionHelper.getLinkedAccountConnectionType();
                    _connectionHelper.unlinkDeviceWithUser(getLinkedLogin(), getLinkedPassword(), type, KioskKitController.this);
                }
            }
        });
    }

    /*
     * Keeps a local database cache of per-user remote data, such as reading history and favorite
     * titles, in step with a server connection, and turns in-app purchase callbacks into kiosk
     * purchase listener calls. Every write goes to the database first, then either to the connection
     * or, when offline, into a per-type SharedPreferences set of JSON strings.
     * synchronizeRemoteUserData pulls server changes and then replays those queued writes. The
     * per-type last-sync time is kept in the same "KioskKitPreferences" file as the queue, so clearing
     * it together with the rows forces a full refetch. Sync listeners are told about each pull whether
     * it succeeded or failed.
     *
     * The nested purchase validators read _context, _connectionErrorFactory and this class's purchase
     * helpers, so those must be ready before any purchase callback arrives.
     */

    /**
     * Calls listeners in registration order while holding the lock. A null connectionError is
     * passed on unchanged.
     */
    private void dispatchRemoteUserDataSynchronized(RemoteUserDataInfo.Types type, @Nullable ConnectionError connectionError) {
        synchronized (_remoteUserDataSyncListeners) {
            for (KioskKitRemoteUserDataSynchronisationListener listener : _remoteUserDataSyncListeners) {
                listener.onRemoteUserDataSynchronized(type, connectionError);
            }
        }
    }

    /**
     * Each info is wrapped with its type into a RemoteUserData row before being stored, so the
     * type column is always set from the argument and not from the info.
     */
    protected void putRemoteUserDatas(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<RemoteUserDataInfo> userDatas) {
        Collection<RemoteUserData> dbObjs = new ArrayList<>();
        for (RemoteUserDataInfo userDataInfo : userDatas) {
            dbObjs.add(new RemoteUserData(type, userDataInfo));
        }
        // Stored before the connection check, so cache reads see the new values whatever happens
        // to the push.
        _dataController.getRemoteUserDataDao().createOrUpdate(dbObjs);

        // When offline the same infos are serialized into the pending set for this type, to be
        // picked up later by retryEnqueuedRemoteUserData.
        if (isConnected()) {
            _connectionHelper.putRemoteUserData(type, userDatas);
        } else {
            enqueueRemoteUserDataCollection(type, userDatas);
        }
    }

    /**
     * Getter for the cached remote user data of the given type, newest first.
     * The listener is called before this method returns; on a database error it receives a null result.
     *
     * @param type type of user data to request.
     * @param offset result offset, ignored if not positive.
     * @param limit result limit, ignored if not positive.
     * @param listener called with the retrieved user data.
     */
    public void getAllRemoteUserDataFromDatabase(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @NonNull KioskKitRemoteUserDataRetrievedListener listener) {
        Collection<RemoteUserData> userDatas;
        try {

            QueryBuilder<RemoteUserData, String> queryBuilder = _dataController.getRemoteUserDataDao().queryBuilder();

            // Zero or negative means no bound, so callers pass -1 to get every row; for example
            // offset 20 and limit 10 return the 21st to 30th newest rows.
            if (limit > 0) {
                queryBuilder.limit(Long.valueOf(limit));
            }

            if (offset > 0) {
                queryBuilder.offset(Long.valueOf(offset));
            }

            Where<RemoteUserData, String> where = queryBuilder.where();
            where.eq("type", type);
            // Descending order puts the newest timestamp first, so the offset counts back from the
            // most recent entry.
            queryBuilder.orderBy("timestamp", false);
            userDatas = queryBuilder.query();

            // Runs on the caller's thread before the method returns.
            listener.onUserDataRetrieved(type, offset, limit, ConnectionError.NO_ERROR, userDatas);
        } catch (Exception e) {
            e.printStackTrace();
            // The error argument is the same as on success, so callers detect failure by the null
            // collection only.
            listener.onUserDataRetrieved(type, offset, limit, ConnectionError.NO_ERROR, null);
        }
    }

    /**
     * Getter for the cached remote user data of the given type associated with the given key.
     * The listener is called before this method returns; on a database error it receives a null result.
     *
     * @param type type of user data to request.
     * @param key key of the wanted remote user data.
     * @param listener called with the retrieved user data.
     */
    public void getRemoteUserDataFromDatabaseByKey(@NonNull RemoteUserDataInfo.Types type, String key, @NonNull KioskKitRemoteUserDataRetrievedListener listener) {
        Collection<RemoteUserData> userDatas;
        try {
            QueryBuilder<RemoteUserData, String> queryBuilder = _dataController.getRemoteUserDataDao().queryBuilder();
            // The where clause fixes a single type, so grouping by type yields at most one row.
            queryBuilder.groupBy("type");
            Where<RemoteUserData, String> where = queryBuilder.where();
            where.eq("type", type).and().eq("key", key);
            userDatas = queryBuilder.query();
            // -1 for offset and limit tells the listener that no paging was applied.
            listener.onUserDataRetrieved(type, -1, -1, ConnectionError.NO_ERROR, userDatas);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onUserDataRetrieved(type, -1, -1, ConnectionError.NO_ERROR, null);
        }
    }

    /**
     * The suffix comes from type.getCCKey(), so each type has its own pending queue. Two types
     * with the same CC key would share one queue.
     */
    private String getSharedPrefKeyForPendingRemoteUserData(@NonNull RemoteUserDataInfo.Types type) {
        return "PendingRemoteUserDataKey_" + type.getCCKey();
    }

    /**
     * Same per-type scheme as the pending key, but with a separate prefix, so the sync time and
     * the queue never overwrite each other.
     */
    private String getSharedPrefKeyForLastRemoteUserDataSync(@NonNull RemoteUserDataInfo.Types type) {
        return "LastRemoteUserDataSyncKey_" + type.getCCKey();
    }

    protected void synchronizeRemoteUserData(@NonNull RemoteUserDataInfo.Types type) {

        final String sharedRefKey = getSharedPrefKeyForLastRemoteUserDataSync(type);

        final SharedPreferences preferences = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        // 0 when the type was never synced or was cleared by clearAndSynchronizeRemoteUserData, so
        // the first request asks for everything since time 0.
        Long lastDate = preferences.getLong(sharedRefKey, 0);

        requestRemoteUserDataSince(type, lastDate, new KioskKitRemoteUserDataRetrievedListener() {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @Nullable ConnectionError connectionError, @Nullable Collection<RemoteUserData> userData) {

                // Only a non-null result with a NoError error updates the cache and the timestamp.
                // A null error counts as failure, so the stored time stays put and the next call
                // asks for the same range again.
                if (userData != null && connectionError != null && connectionError.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
                    _dataController.getRemoteUserDataDao().createOrUpdate(userData);
                    // Records the server-relative time when the response is handled, not when the
                    // request was made.
                    preferences.edit().putLong(sharedRefKey, getRelativeUTC()).apply();
                }

                // Sent on every outcome, with the error exactly as received.
                dispatchRemoteUserDataSynchronized(type, connectionError);
            }
        });
    }

    /**
     * Reading history is pulled incrementally from its last sync time. Favorites are fetched in
     * full, with -1 and -1, and replace the local set, so favorites removed elsewhere also
     * disappear here. The pending queue of every type is replayed afterwards.
     */
    public void synchronizeRemoteUserData() {
        synchronizeRemoteUserData(RemoteUserDataInfo.Types.READING_HISTORY);

        requestAllRemoteUserData(RemoteUserDataInfo.Types.FAVORITE_TITLE, -1, -1, new KioskKitRemoteUserDataRetrievedListener() {

            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @Nullable ConnectionError connectionError, @Nullable Collection<RemoteUserData> userData) {

                if (userData != null && connectionError != null && connectionError.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
                    // Delete-then-insert makes the cache mirror the server list. It runs only on
                    // success, so a failed fetch leaves the existing favorites untouched.
                    _dataController.getRemoteUserDataDao().delete("type", RemoteUserDataInfo.Types.FAVORITE_TITLE);
                    _dataController.getRemoteUserDataDao().createOrUpdate(userData);
                }

                dispatchRemoteUserDataSynchronized(RemoteUserDataInfo.Types.FAVORITE_TITLE, connectionError);
            }
        });

        // Walks every enum value, so a type with nothing queued is simply skipped inside
        // retryEnqueuedRemoteUserData.
        for (RemoteUserDataInfo.Types type : RemoteUserDataInfo.Types.values()) {
            retryEnqueuedRemoteUserData(type);
        }
    }

    /**
     * Duplicates are allowed, and a listener added twice is called twice per dispatch.
     */
    public void addRemoteUserDataSynchronisationListener(KioskKitRemoteUserDataSynchronisationListener listener) {
        synchronized (_remoteUserDataSyncListeners) {
            _remoteUserDataSyncListeners.add(listener);
        }
    }

    /**
     * List.remove drops only the first matching registration.
     */
    public void removeRemoteUserDataSynchronisationListener(KioskKitRemoteUserDataSynchronisationListener listener) {
        synchronized (_remoteUserDataSyncListeners) {
            _remoteUserDataSyncListeners.remove(listener);
        }
    }

    /**
     * Removes every cached row and last-sync time for every type, then resyncs from time 0.
     * Pending offline writes are not touched and are replayed by the sync.
     */
    public void clearAndSynchronizeRemoteUserData() {
        SharedPreferences.Editor prefsEditor = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE).edit();

        for (RemoteUserDataInfo.Types type : RemoteUserDataInfo.Types.values()) {
            _dataController.getRemoteUserDataDao().delete("type", type);
            // apply updates the in-memory preferences at once, so the following
            // synchronizeRemoteUserData already reads 0 for each type.
            prefsEditor.remove(getSharedPrefKeyForLastRemoteUserDataSync(type)).apply();
        }

        synchronizeRemoteUserData();
    }

    /**
     * Adds each info as a JSON string to the existing set for its type, so identical JSON
     * collapses into one entry. An entry that fails to serialize is logged and skipped while the
     * others are still stored.
     */
    private void enqueueRemoteUserDataCollection(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<RemoteUserDataInfo> userData) {
        String sharedRefKey = getSharedPrefKeyForPendingRemoteUserData(type);
        SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        // Copied, as the set returned by the preferences must not be modified.
        Set<String> pendingUserDatasSet = new TreeSet<String>(prefs.getStringSet(sharedRefKey, new TreeSet<String>()));

        // One builder is reused, and setLength(0) empties it before each entry.
        StringBuilder attrBuilder = new StringBuilder();

        for (RemoteUserDataInfo info : userData) {
            attrBuilder.setLength(0);
            try {
                RemoteUserDataInfo.toJSON(attrBuilder, info);
                pendingUserDatasSet.add(attrBuilder.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Writes the new set instance built above, which replaces the stored set with the union of
        // the old and new entries.
        prefs.edit().putStringSet(sharedRefKey, pendingUserDatasSet).apply();
    }

    private void retryEnqueuedRemoteUserData(@NonNull RemoteUserDataInfo.Types type) {
        String sharedRefKey = getSharedPrefKeyForPendingRemoteUserData(type);
        SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        // Read-only use, so the returned set is iterated without copying.
        Set<String> pendingUserDatasSet = prefs.getStringSet(sharedRefKey, new TreeSet<String>());

        // All entries are parsed before anything is pushed. If one fails to parse, the exception
        // skips the push and the removal, so the queue is left as it was.
        if (!pendingUserDatasSet.isEmpty()) {
            try {
                Collection<RemoteUserDataInfo> pendingUserDatas = new ArrayList<>(pendingUserDatasSet.size());
                for (String elementJson : pendingUserDatasSet) {
                    pendingUserDatas.add(RemoteUserDataInfo.fromJSON(elementJson));
                }

                // Goes through the normal write path, so replayed entries are stored in the cache
                // as well as pushed or queued.
                putRemoteUserDatas(type, pendingUserDatas);

                // Reached only when parsing and putRemoteUserDatas finished without an exception.
                prefs.edit().remove(sharedRefKey).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes all remote user datas associated with the given keys.
     *
     * @param type type of user data to delete.
     * @param keys a collection of keys to delete.
     */
    public void deleteRemoteUserDataByKeys(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<String> keys) {
        try {
            // The local delete matches on the key column only. The type argument is used only for
            // the connection call.
            SuperDao<RemoteUserData, String>.Deleter deleter = _dataController.getRemoteUserDataDao().buildDeleter("key", true);
            for (String key : keys) {
                deleter.delete(key);
            }
            // Committed once, after every key has been passed to the deleter.
            deleter.commit();
        } catch (Exception e) {
            // A local delete failure is logged, and the server delete below still runs.
            e.printStackTrace();
        }

        _connectionHelper.deleteRemoteUserDataByKeys(type, keys);
    }

    /**
     * Deletes all remote user data for the given key.
     *
     * @param type  type of user data to delete.
     * @param key a key of the remote user data to delete.
     */
    public void deleteRemoteUserDataByKey(@NonNull RemoteUserDataInfo.Types type, @NonNull final String key) {
        // An anonymous ArrayList subclass with an instance initializer builds a one-element list,
        // which is why key must be final.
        final Collection<String> keys = new ArrayList<String>(1){{add(key);}};
        deleteRemoteUserDataByKeys(type, keys);
    }

    public long getServerTimeOffset() {
        return _connectionHelper.getServerTimeOffset();
    }

    /**
     * Used as the timestamp for stored entries and for last-sync marks, so all of them share the
     * connection helper's clock.
     */
    public long getRelativeUTC() {
        return _connectionHelper.getRelativeUTC();
    }

    /**
     * Fetches the current entry for the issue, merges the new reading position into its metadata
     * and stores the result as a single READING_HISTORY entry keyed by issue ID.
     */
    public void logRemoteReadingHistoryForSource(@NonNull final ReadingHistoryData readingHistoryData) {
        // Captured before the request, so the merge uses the moment of reading, while the stored
        // record carries the time at which the response was handled.
        final long dataTimeStamp = getRelativeUTC();
        requestRemoteUserDataByKey(RemoteUserDataInfo.Types.READING_HISTORY, readingHistoryData.getIssueID(), new KioskKitRemoteUserDataRetrievedListener() {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @Nullable ConnectionError connectionError, @Nullable Collection<RemoteUserData> userData) {

                String oldMetadata = null;
                // A null or empty result leaves oldMetadata null, so the merge starts from no
                // prior history.
                if (userData != null && userData.size() > 0) {
                    oldMetadata = userData.iterator().next().getMetadata();
                }

                String newMetadata = RemoteUserData.mergeReadingHistoryMetaData(oldMetadata, readingHistoryData, dataTimeStamp);

                Collection<RemoteUserDataInfo> userDatas = new ArrayList<>();
                userDatas.add(new RemoteUserDataInfo(readingHistoryData.getIssueID(), newMetadata, getRelativeUTC()));

                // On NoConnectionError the merged entry is only queued and the local write is
                // skipped. Every other outcome, including other error types and a null error, goes
                // through putRemoteUserDatas.
                if (connectionError != null && connectionError.getType().equals(ConnectionError.ConnectionErrorType.NoConnectionError)) {
                    enqueueRemoteUserDataCollection(RemoteUserDataInfo.Types.READING_HISTORY, userDatas);
                } else {
                    putRemoteUserDatas(RemoteUserDataInfo.Types.READING_HISTORY, userDatas);
                }
            }
        });
    }

    /**
     * Matches the row by its id and the READING_HISTORY type. sourceID is used only when reading
     * the metadata. Returns null when no row exists or the query throws.
     */
    @Nullable
    public ReadingHistoryData.LocationInfos getLastSourceLocationFromDatabase(String issueID, String sourceID) {

        try {
            QueryBuilder<RemoteUserData, String> queryBuilder = _dataController.getRemoteUserDataDao().queryBuilder();
            Where<RemoteUserData, String> where = queryBuilder.where();
            where.idEq(issueID).and().eq("type", RemoteUserDataInfo.Types.READING_HISTORY);

            RemoteUserData remoteUserData = queryBuilder.queryForFirst();

            if (remoteUserData != null) {
                return RemoteUserData.getLastSourceLocationFromMetadata(remoteUserData.getMetadata(), sourceID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same lookup as getLastSourceLocationFromDatabase, but reads the cross location from the
     * metadata with no source filter.
     */
    @Nullable
    public String getLastCrossLocationFromDatabase(String issueID) {

        try {
            QueryBuilder<RemoteUserData, String> queryBuilder = _dataController.getRemoteUserDataDao().queryBuilder();
            Where<RemoteUserData, String> where = queryBuilder.where();
            where.idEq(issueID).and().eq("type", RemoteUserDataInfo.Types.READING_HISTORY);

            RemoteUserData remoteUserData = queryBuilder.queryForFirst();

            if (remoteUserData != null) {
                return RemoteUserData.getLastCrossLocationFromMetadata(remoteUserData.getMetadata());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * True only when a FAVORITE_TITLE row with that key exists. A SQLException is logged and
     * yields false.
     */
    public boolean checkFavoriteTitleFromDatabase(String favoriteTitleID) {
        boolean result = false;

        try {
            QueryBuilder<RemoteUserData, String> queryBuilder = _dataController.getRemoteUserDataDao().queryBuilder();
            queryBuilder.groupBy("type");
            Where<RemoteUserData, String> where = queryBuilder.where();
            where.eq("type", RemoteUserDataInfo.Types.FAVORITE_TITLE).and().eq("key", favoriteTitleID);

            result = queryBuilder.queryForFirst() != null;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void activateFavoriteTitleByID(@NonNull String titleID) {
        // Stamped with the current server-relative time and passed null as the last argument.
        putRemoteUserData(RemoteUserDataInfo.Types.FAVORITE_TITLE, titleID, getRelativeUTC(), null);
    }

    public void deactivateFavoriteTitleByID(@NonNull String titleID) {
        // Goes through the key delete, so both the cache row and the server entry are removed.
        deleteRemoteUserDataByKey(RemoteUserDataInfo.Types.FAVORITE_TITLE, titleID);
    }

    /**
     * Wraps each row in a ReadingHistoryEntry, keeping the newest-first order. A null result is
     * passed on as null.
     */
    public void getAllReadingHistoryFromDatabase(int offset, int limit, @NonNull final KioskKitReadingHistoryEntryListener listener) {
        getAllRemoteUserDataFromDatabase(RemoteUserDataInfo.Types.READING_HISTORY, offset, limit, new KioskKitRemoteUserDataRetrievedListener() {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int offset, int limit, @Nullable ConnectionError connectionError, @Nullable Collection<RemoteUserData> userData) {
                if (userData == null) {
                    listener.onUserDataRetrieved(offset, limit, null);
                } else {
                    List<ReadingHistoryEntry> entries = new ArrayList<>(userData.size());
                    for (RemoteUserData userData1 : userData) {
                        entries.add(new ReadingHistoryEntry(userData1));
                    }
                    listener.onUserDataRetrieved(offset, limit, entries);
                }
            }
        });
    }

    /**
     * Hands a purchase that needs validation to addProductToCurrentAccount, then reports the
     * success or failure callbacks to _purchaseListener with the subscription title.
     */
    private class InnAppSubscriptionValidator implements InAppManager.InAppBillingPurchaseListener {

        private String _purchaseRequestId;
        private String _title;
        private KioskKitPurchaseListener _purchaseListener;

        /**
         * Only the title and the listener are stored; the id argument is not kept.
         */
        public InnAppSubscriptionValidator(String id, String subscriptionTitle, KioskKitPurchaseListener purchaseListener) {
            _title = subscriptionTitle;
            _purchaseListener = purchaseListener;
        }

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
            addProductToCurrentAccount(purchaseData, _purchaseListener);
            // Returns false after handing the purchase on, in every case.
            return false;
        }

        @Override
        public void onInAppPurchaseValidated(final String productId, final String purchaseId) {
            // Success is reported through the listener built by createOnSubscriptionAddedListener,
            // carrying the stored title, the product id and a NoError error.
            createOnSubscriptionAddedListener(_purchaseListener).onSubscriptionAdded(_title, productId,_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError), _purchaseRequestId);
        }

        @Override
        public void onInAppPurchaseError(int inAppPurchaseError, String additionalInfo, boolean errorMessageAlreadyShown) {
            // Code 2 maps to SubscriptionAlreadyBoughtError, 4 to InAppProductSkuError and 3 to
            // UserCancelNoError. Any other value, for example 7, maps to ActionFailedError.
            ConnectionError error;
            if (inAppPurchaseError == 2) {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError);
            } else if (inAppPurchaseError == 4) {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
            } else if (inAppPurchaseError == 3) {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
            } else {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            }

            // The extra info is attached whatever the code, before the failure is reported.
            error.setAditionalMessage(additionalInfo);
            _purchaseListener.onPurchaseFailed(_purchaseRequestId, error, errorMessageAlreadyShown);
        }
    }

    /**
     * Same flow as the subscription validator, but keyed by issue id, and with its own mapping for
     * the issue error codes.
     */
    private class InnAppIssueValidator implements InAppManager.InAppBillingPurchaseListener {

        private String _purchaseRequestId;
        private String _issueId;
        private KioskKitPurchaseListener _purchaseListener;

        public InnAppIssueValidator(String issueId, KioskKitPurchaseListener purchaseListener) {
            _issueId = issueId;
            _purchaseListener = purchaseListener;
        }

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
            addProductToCurrentAccount(purchaseData, _purchaseListener);
            return false;
        }

        @Override
        public void onInAppPurchaseValidated(final String productId, final String purchaseId) {
            final ConnectionError error = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
            // The listener is built with the request id and true as its third argument, then told
            // that the stored issue was added.
            createOnIssueAddedListener(_purchaseRequestId, _purchaseListener, true).onIssueAdded(_issueId, error, _purchaseRequestId);
        }

        @Override
        public void onInAppPurchaseError(int inAppPurchaseError, String additionalInfo, boolean errorMessageAlreadyShown) {
            // Code 2 maps to IssueAlreadyBoughtError, 4 to InAppProductSkuError, 3 to
            // UserCancelNoError and 5 to ConsumableAlreadyBoughtError. Every other value maps to
            // ActionFailedError.
            ConnectionError error;
            if (inAppPurchaseError == 2) {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError);
            } else if (inAppPurchaseError == 4) {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
            } else if (inAppPurchaseError == 3) {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
            } else if (inAppPurchaseError == 5) {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError);
            } else {
                error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            }

            error.setAditionalMessage(additionalInfo);
            _purchaseListener.onPurchaseFailed(_purchaseRequestId, error, errorMessageAlreadyShown);
        }
    }

    /**
     * Kinds of issue request.
     */
    protected enum ControllerIssueRequestType {
        /**
         * Each constant carries a distinct number from 1 to 4, which getControllerIssueRequestType
         * maps back to the constant.
         */
        ControllerIssueRequestAll(1),
        ControllerIssueRequestLast(2),
        ControllerIssueRequestMonth(3),
        ControllerIssueRequestYear(4);

        private int _issueRequest;

        ControllerIssueRequestType(int issueRequest) {
            _issueRequest = issueRequest;
        }

        /**
         * Returns the stored number of the constant, for example 3 for
         * ControllerIssueRequestMonth.
         */
        public int getConnectionError() {
            return _issueRequest;
        }

        /**
         * Unknown numbers such as 0 or 9 fall back to ControllerIssueRequestAll, so a round trip
         * through the stored number holds only for 1 to 4.
         */
        public static ControllerIssueRequestType getControllerIssueRequestType(int issueRequest) {
            ControllerIssueRequestType controllerIssueRequestType = ControllerIssueRequestAll;
            switch (issueRequest) {
                case 1:
                    controllerIssueRequestType = ControllerIssueRequestAll;
                    break;
                case 2:
                    controllerIssueRequestType = ControllerIssueRequestLast;
                    break;
                case 3:
                    controllerIssueRequestType = ControllerIssueRequestMonth;
                    break;
                case 4:
                    controllerIssueRequestType = ControllerIssueRequestYear;
                    break;
            }
            return controllerIssueRequestType;
        }
    }
}
