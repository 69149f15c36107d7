package com.ralvavan.dp.kioskwidgets.manager.issue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.callbacks.Callback;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackLimited;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackSearch;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;
import com.ralvavan.dp.kioskkit.service.issue.listener.IssueServiceListener;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.issue.listener.IssueManagerRequestListener;
import com.ralvavan.dp.kioskwidgets.memory.MemoryController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.dp.kioskwidgets.push.TaskInfoPushFactory;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.interfaces.OnReaderFinish;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.cache.CacheService;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>This class manages issues from KioskKit.</p>
 * <p>
 * This class manages issue downloading, reading and purchasing.
 */
public class IssueManagerImpl extends KioskController implements IssueManagerInterface {

    //Constants
    protected static final String LOG_TAG = "IssuePresenter";

    protected static String APP_ISSUES_FIRST_LAUNCH_PREFS = "appIssuesFirstLaunchPrefs";
    protected static String APP_ISSUES_FIRST_LAUNCH_KEY = "appIssuesFirstLaunchKey";

    public static final String METADATAS_KEY_SOURCE_ID = "SourceId";
    public static final String METADATAS_KEY_ISSUE_ID = "IssueId";
    public static final String METADATAS_KEY_UNIQUE_ID = "ZaveId";

    public static final String READER_EXTRA_READING_HISTORY = "ExtraOptionReadingHistoryData";
    public static final String READER_EXTRA_EDUCATION_DATA = "READER_EXTRA_EDUCATION_DATA";
    public static final String READER_EXTRA_ANNOTATION_DATA = "READER_EXTRA_ANNOTATION_DATA";
    public static final String READER_EXTRA_USER_DATA = "READER_EXTRA_USER_DATA";
    public static final String READER_EXTRA_ISSUE_DATA = "READER_EXTRA_ISSUE_DATA";
    /**
     * This will allow KioskCore to check folders at old case (example : with "BBK2014-01.aim") path to determine if file is already downloaded
     */
    public static boolean CHECK_LEGACY_FOLDER = true;

    private static final String SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER = "issue_controller_last_issue_version_number";

    /**
     * Diagonal of connected device;
     */
    static float _deviceDiagonalInches = -1f;

    //Connector
    protected IssueServiceInterface _issueService;

    //Listener
    protected CopyOnWriteArrayList<IssueManagerListener> _issueManagerListeners = new CopyOnWriteArrayList<>();

    //Member
    protected CacheService<String, IssueKiosk> _issueKiosksCache;
    protected TaskInfoPushFactory _taskInfoFactory;

    protected boolean _registerSDCard = false;
    protected boolean _registerConnectivity = false;
    protected BroadcastReceiver _connectivityReceiver;
    protected BroadcastReceiver _sdCardReceiver;

    protected OnReaderCalledListener _readerCalledListener;

    private boolean _issueByIdInCacheAlreadyGot;
    private boolean _purchasedIssuesInCacheAlreadyGot;

    @Override
    public void setIssueService(IssueServiceInterface issueService) {
        // The service can be set only once. Later calls only print a stack trace and keep the
        // first service.
        if (_issueService == null) {
            this._issueService = issueService;
        } else {
            new RuntimeException("KioskKit Issue Service " + String.valueOf(issueService.getClass()) + " has already been set. Set this service only once when application is starting.").printStackTrace();
        }
    }

    public IssueServiceInterface getIssueService() {
        return this._issueService;
    }

    /**
     * Constructor.
     *
     * @param context Activity.
     */
    public IssueManagerImpl(Context context) {
        super(context);

        // The cache keys are issue IDs.
        _issueKiosksCache = new CacheService<String, IssueKiosk>(3000, -1L);
        _connectivityReceiver = null;
        _sdCardReceiver = null;
    }

    @Override
    public void initialize(Context context, OnReaderCalledListener readerCalledListener, KioskDialogListener dialogListener) {
        // The application context is kept, so this long-lived manager does not hold on to an
        // activity.
        this._context = context.getApplicationContext();

        //Register actions and receivers
        _readerCalledListener = readerCalledListener;

        bindListeners();
        setKioskDialogListener(dialogListener);
    }

    public void releaseInstance() {
        removeListeners();
        unregisterBroadcastReceivers();
    }

    @Override
    public void onStart() {
        // bindListeners is also called in initialize. Every onStart adds the listeners again, and
        // onStop removes them.
        bindListeners();
        registerBroadcastReceivers();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        // Listeners and receivers are released at each stop and registered again in onStart.
        releaseInstance();
    }

    public void removeListeners() {
        ZaveDownloadManager.getInstance(_context).removeListener(this);
        MemoryController.getInstance(_context).removeMemoryUpdateListener(this);
    }

    public void bindListeners() {
        ZaveDownloadManager.getInstance(_context).addListener(this);
        MemoryController.getInstance(_context).addMemoryUpdateListener(this);
    }

    protected void onReaderCalled(Activity readerActivity, IssueKiosk issueKiosk, String sourceId, String zaveId, String dataPath, Map<String, Object> readerExtras) {
        if (_readerCalledListener != null) {
            _readerCalledListener.onReaderCalled(readerActivity, issueKiosk, sourceId, zaveId, dataPath, readerExtras);
        }
    }

    /**
     * Returns a TaskInfo for the issue from the TaskInfo factory, or null if no factory is set.
     *
     * @param issueKiosk IssueKiosk
     * @return TaskInfo
     */
    protected TaskInfo getTaskInfoDownloader(IssueKiosk issueKiosk, boolean getFirstPartInfoOnly) {
        // Returns null when no factory is set. The download then starts without a task info.
        return _taskInfoFactory != null ? _taskInfoFactory.getTaskInfo(issueKiosk, _context) : null;
    }

    /**
     * Set the factory of TaskInfo
     *
     * @param taskInfoFactory TaskInfoPushFactory
     */
    @Override
    public void setTaskInfoFactory(TaskInfoPushFactory taskInfoFactory) {
        this._taskInfoFactory = taskInfoFactory;
    }

    /**
     * <p>Takes a list of issue, wraps them to IssueKiosk when not present in cache, update existing IssueKiosk in cache, and performs asynchronous binding.</p>
     *
     * @param issueList    List of issue to add to cache.
     * @param performBinds currently unused, binding is always performed.
     * @return List of IssueKiosk from input list and corresponding IssueKiosk from cache.
     */
    @NonNull
    protected List<IssueKiosk> updateAndGetIssueKiosksFromCache(@NonNull List<Issue> issueList, boolean performBinds) {
        List<IssueKiosk> issueKiosks = new ArrayList<>();
        // A null list yields an empty list, never null, which keeps the @NonNull return contract.
        if (issueList != null) {
            IssueKiosk issueKiosk;
            for (Issue issue : issueList) {
                issueKiosk = getIssueKioskFromCache(issue);

                if (issueKiosk == null) {
                    issueKiosk = new IssueKiosk(issue);
                } else {
                    issueKiosk.updateFromIssue(issue);
                }
                issueKiosks.add(issueKiosk);
                _issueKiosksCache.put(issueKiosk.getId(), issueKiosk);

                // The binded flag is cleared after the put, so a cached instance that was reused
                // is bound again by the async pass below.
                issueKiosk.setBinded(false);
            }
            // All collected kiosks are bound in one batch after the loop, rather than one at a
            // time.
            IssueKioskUtils.asyncBindIssue(_context, issueKiosks);
        }

        return issueKiosks;
    }

    /**
     * <p>Takes an issue, wraps it to IssueKiosk when not present in cache, update existing IssueKiosk in cache, and performs asynchronous binding.</p>
     *
     * @param performBinds currently unused, binding is always performed.
     * @param issue        issue to add to cache.
     * @return the IssueKiosk corresponding to the issue, or the cached one (null if none) when the issue is null.
     */
    @Nullable
    protected IssueKiosk updateAndGetIssueKioskFromCache(@NonNull Issue issue, boolean performBinds) {
        IssueKiosk issueKiosk = getIssueKioskFromCache(issue);

        // For a null issue, the cache lookup above has already returned null, so null is returned
        // and the cache is left untouched.
        if (issue != null) {

            if (issueKiosk == null) {
                issueKiosk = new IssueKiosk(issue);
            } else {
                // update IssueKiosk from issue. In case the issue is already in the cache, make sure we keep the needed informations.
                issueKiosk.updateFromIssue(issue);
            }

            issueKiosk.setBinded(false);

            IssueKioskUtils.asyncBindIssue(_context, issueKiosk);

            _issueKiosksCache.put(issueKiosk.getId(), issueKiosk);
        }
        return issueKiosk;
    }

    /**
     * Returns the {@link IssueKiosk} corresponding to the issue ID.
     *
     * @param issue Issue
     * @return IssueKiosk
     */
    @Nullable
    public IssueKiosk getIssueKioskFromCache(@NonNull Issue issue) {
        return issue != null ? _issueKiosksCache.get(issue.getId()) : null;
    }

    /**
     * Returns the {@link IssueKiosk} corresponding to the issue ID.
     *
     * @param issueId the issue ID
     * @return IssueKiosk
     */
    public IssueKiosk getIssueKioskFromCache(@NonNull String issueId) {
        return _issueKiosksCache.get(issueId);
    }

    /**
     * Call the Kiosk (in online or offline mode) to retrieve an Collection of {@link IssueKiosk} according to a title ID.
     *
     * @param titleID                    The title id
     * @param issueManagerRequestListener IssueManagerRequestListener
     */
    @Override
    public void retrieveIssuesForTitleId(@NonNull final String titleID, final IssueManagerRequestListener issueManagerRequestListener) {
        retrieveIssuesForTitleId(titleID, issueManagerRequestListener, false, true);
    }


    /***
     * Call the Kiosk (online first, then offline) to retrieve an Collection of {@link IssueKiosk} according to a title ID.
     *
     * @param titleID                    The title id
     * @param issueManagerRequestListener IssueManagerRequestListener
     * @param forceRequest               specify if request should be performed no matter if it has already been performed
     * @param autoBinding                specify if binding should be performed asynchronously automatically for this issue, false if not. (implies updating cache)
     */
    @Override
    public void retrieveIssuesForTitleId(@NonNull final String titleID, final IssueManagerRequestListener issueManagerRequestListener,
                                         final boolean forceRequest, final boolean autoBinding) {
        IssueServiceListener listener = new IssueServiceListener() {
            private boolean _issuesFromTitleAlreadyNotified = false;

            @Override
            public void onRequestIssueGot(@Nullable Issue issue, @Nullable Map<String, Object> requestInfo, @Nullable ConnectionError error) {
                // Nothing to do
            }

            @Override
            public void onRequestIssuesGot(@NonNull List<Issue> issues, @Nullable Map<String, Object> rawContent, @Nullable ConnectionError error) {
                List<IssueKiosk> issueKiosks = updateAndGetIssueKiosksFromCache(issues, autoBinding);

                if (error != null && error.getType() != ConnectionError.ConnectionErrorType.NoError) {
                    // We got an error
                    if (!_issuesFromTitleAlreadyNotified) {
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKiosksForTitleGot(titleID, issueKiosks, rawContent, error);
                        }
                    }
                } else {
                    // If error is null, it means CACHED query, so check if it has been already requested once.
                    // Otherwise it is a server response, so the request has already been performed.
                    boolean alreadyRequested = true;
                    if (error == null) {
                        alreadyRequested = _issueService.hasIssuesForTitleAlreadyBeenRequested(titleID) && !forceRequest;
                    }

                    // An empty cached result is held back while a server request is still to come,
                    // so the caller is not told "no issues" before the server has answered. Once
                    // something has been reported, a later server error is swallowed by the flag
                    // checked above.
                    if (!issueKiosks.isEmpty() || alreadyRequested) {
                        _issuesFromTitleAlreadyNotified = true;
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKiosksForTitleGot(titleID, issueKiosks, rawContent, error);
                        }
                    }

                    // This listener is passed again so the server response comes back into this
                    // method with a non-null error and ends the loop.
                    if (!alreadyRequested) {
                        _issueService.requestIssuesForTitleId(titleID, this);
                    }
                }


            }
        };

        _issueService.getIssuesForTitleId(titleID, listener);
    }


    /***
     * Call the Kiosk (online first, then offline) to retrieve an Collection of {@link IssueKiosk} according to a title ID.
     *
     * @param titleId                    The title id
     * @param issueManagerRequestListener IssueManagerRequestListener
     * @param limit                      the limit for the result size
     */
    @Override
    public void retrieveIssuesForTitleIdAndLimit(@NonNull final String titleId, final IssueManagerRequestListener issueManagerRequestListener, final int limit) {
        retrieveIssuesForTitleIdAndLimit(titleId, issueManagerRequestListener, limit, true);
    }

    /***
     * Call the Kiosk (online first, then offline) to retrieve an Collection of {@link IssueKiosk} according to a title ID.
     *
     * @param titleId                    The title id
     * @param issueManagerRequestListener IssueManagerRequestListener
     * @param limit                      the limit for the result size
     * @param autoBinding                specify if binding should be performed asynchronously automatically for this issue, false if not. (implies updating cache)
     */
    @Override
    public void retrieveIssuesForTitleIdAndLimit(@NonNull final String titleId, final IssueManagerRequestListener issueManagerRequestListener, final int limit, final boolean autoBinding) {
        IssueServiceListener listener = new IssueServiceListener() {
            private boolean _issuesFromTitleAlreadyNotified = false;

            @Override
            public void onRequestIssueGot(@Nullable Issue issue, @Nullable Map<String, Object> requestInfo, @Nullable ConnectionError error) {
                // Nothing to do
            }

            @Override
            public void onRequestIssuesGot(@NonNull List<Issue> issues, @Nullable Map<String, Object> rawContent, @Nullable ConnectionError error) {
                List<IssueKiosk> issueKiosks = updateAndGetIssueKiosksFromCache(issues, autoBinding);

                if (error != null && error.getType() != ConnectionError.ConnectionErrorType.NoError) {
                    // We got an error
                    if (!_issuesFromTitleAlreadyNotified) {
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKiosksForTitleGot(titleId, issueKiosks, rawContent, error);
                        }
                    }
                } else {
                    // Unlike the other retrieval paths, this check ignores whether the error is
                    // null and has no forceRequest. The server response is therefore judged by the
                    // same "already requested" test as the cached pass.
                    boolean alreadyRequested = _issueService.hasIssuesForTitleAlreadyBeenRequested(titleId, limit, 0);

                    if (!issueKiosks.isEmpty() || alreadyRequested) {
                        _issuesFromTitleAlreadyNotified = true;
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKiosksForTitleGot(titleId, issueKiosks, rawContent, error);
                        }
                    }

                    if (!alreadyRequested) {
                        _issueService.requestIssuesForTitleId(titleId, this, limit, 0);
                    }
                }
            }
        };
        _issueService.getIssuesForTitleIdWithLimit(titleId, limit, 0, listener);
    }

    /**
     * Call the Kiosk (in online or offline mode) to retrieve an Collection of {@link IssueKiosk} according to a category ID.
     *
     * @param categoryId                 The id of the category
     * @param issueManagerRequestListener IssueManagerRequestListener
     */
    @Override
    public void retrieveIssuesForCategoryId(@NonNull final String categoryId, final IssueManagerRequestListener issueManagerRequestListener) {
        retrieveIssuesForCategoryId(categoryId, issueManagerRequestListener, false, true);
    }


    /**
     * Call the Kiosk (in online or offline mode) to retrieve an Collection of {@link IssueKiosk} according to a category ID.
     *
     * @param categoryId                 The id of the category
     * @param limit                      the limit for the result size
     * @param issueManagerRequestListener IssueManagerRequestListener
     */
    @Override
    public void retrieveIssuesForCategoryId(@NonNull final String categoryId, int limit, IssueManagerRequestListener issueManagerRequestListener) {
        retrieveIssuesForCategoryId(categoryId, 0, limit, issueManagerRequestListener);
    }

    /**
     * Call the Kiosk (in online or offline mode) to retrieve an Collection of {@link IssueKiosk} according to a category ID.
     *
     * @param categoryId                 The id of the category
     * @param offset                     ignored, the request always starts at the first element
     * @param limit                      the limit for the result size
     * @param issueManagerRequestListener IssueManagerRequestListener
     */
    @Override
    public void retrieveIssuesForCategoryId(@NonNull final String categoryId, int offset, int limit, final IssueManagerRequestListener issueManagerRequestListener) {
        retrieveIssuesForCategoryId(categoryId, null, 0, limit, issueManagerRequestListener, false, true);
    }

    /**
     * Call the Kiosk (in online or offline mode) to retrieve an Collection of {@link IssueKiosk} according to a category ID.
     *
     * @param categoryId                 The id of the category
     * @param offset                     ignored, the request always starts at the first element
     * @param limit                      the limit for the result size
     * @param issueManagerRequestListener IssueManagerRequestListener
     * @param autoBinding                specify if binding should be performed asynchronously automatically for this issue, false if not. (implies updating cache)
     */
    @Override
    public void retrieveIssuesForCategoryId(@NonNull final String categoryId, int offset, int limit, final boolean autoBinding, final IssueManagerRequestListener issueManagerRequestListener) {
        retrieveIssuesForCategoryId(categoryId, null, 0, limit, issueManagerRequestListener, false, autoBinding);
    }

    /**
     * Retrieve an Collection of {@link IssueKiosk} according to a category ID, online first then offline.
     *
     * @param categoryID                 The id of the category
     * @param issueManagerRequestListener IssueManagerRequestListener
     * @param forceRequest               ignored, the request is never forced
     * @param autoBinding                ignored, automatic binding is always requested
     */
    public void retrieveIssuesForCategoryId(@NonNull final String categoryID, final IssueManagerRequestListener issueManagerRequestListener, final boolean forceRequest, final boolean autoBinding) {
        // forceRequest and autoBinding are not passed on, and the limit becomes 0.
        retrieveIssuesForCategoryId(categoryID, null, 0, 0, issueManagerRequestListener, false, true);
    }

    /**
     * Retrieve an Collection of {@link IssueKiosk} according to a category ID, online first then offline.
     *
     * @param categoryID                 The id of the category
     * @param issueFieldsMap             The map of field names to include in the result
     * @param offset                     the offset for the result from the first element
     * @param limit                      the limit for the result size
     * @param issueManagerRequestListener IssueManagerRequestListener
     * @param forceRequest               specify if request should be performed no matter if it has already been performed
     * @param autoBinding                specify if binding should be performed asynchronously automatically for this issue, false if not. (implies updating cache)
     */
    public void retrieveIssuesForCategoryId(@NonNull final String categoryID, @Nullable final Map<String, Object> issueFieldsMap, final int offset, final int limit, @Nullable final IssueManagerRequestListener issueManagerRequestListener, final boolean forceRequest, final boolean autoBinding) {
        IssueServiceListener listener = new IssueServiceListener() {
            private boolean _issuesForCategoryAlreadyNotified = false;

            @Override
            public void onRequestIssueGot(@Nullable Issue issue, @Nullable Map<String, Object> requestInfo, @Nullable ConnectionError error) {
                // Nothing to do
            }

            @Override
            public void onRequestIssuesGot(@NonNull List<Issue> issues, @Nullable Map<String, Object> rawContent, @Nullable ConnectionError error) {
                List<IssueKiosk> issueKiosks = updateAndGetIssueKiosksFromCache(issues, autoBinding);

                if (error != null && error.getType() != ConnectionError.ConnectionErrorType.NoError) {
                    if (!_issuesForCategoryAlreadyNotified) {
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKiosksForCategoryGot(categoryID, issueKiosks, rawContent, error);
                        }
                    }
                } else {
                    boolean alreadyRequested = true;
                    if (error == null) {
                        alreadyRequested = _issueService.hasIssuesForCategoryAlreadyBeenRequested(categoryID, limit) && !forceRequest;
                    }
                    if (!issueKiosks.isEmpty() || alreadyRequested) {
                        _issuesForCategoryAlreadyNotified = true;
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKiosksForCategoryGot(categoryID, issueKiosks, rawContent, error);
                        }
                    }

                    if (!alreadyRequested) {
                        _issueService.requestIssuesForCategory(categoryID, issueFieldsMap, offset, limit, false, this);
                    }
                }
            }
        };

        _issueService.getIssuesForCategory(categoryID, issueFieldsMap, offset, limit, false, listener);
    }

    /**
     * Call the Kiosk (in online or offline mode) to retrieve an Collection of {@link IssueKiosk} according to a collection
     * of issues ID.
     * The issues will be merged with the issues present in the Data Base
     *
     * @param issuesIDs                  The issues IDs
     * @param issueManagerRequestListener IssueManagerRequestListener
     */
    @Override
    public void retrieveIssuesByIds(@NonNull final List<String> issuesIDs, final IssueManagerRequestListener issueManagerRequestListener) {
        retrieveIssuesByIds(issuesIDs, issueManagerRequestListener, false, true);
    }


    /**
     * Call the Kiosk (in online mode then offline mode) to retrieve an Collection of {@link IssueKiosk} according to a collection
     * of issues ID.
     * The issues will be merged with the issues present in the Data Base
     *
     * @param issuesIDs                  The issues IDs
     * @param issueManagerRequestListener IssueManagerRequestListener
     * @param forceRequest               specify if request should be forced no matter if it has already been performed
     * @param autoBinding                specify if binding should be performed asynchronously automatically for this issue, false if not. (implies updating cache)
     */
    public void retrieveIssuesByIds(@NonNull final List<String> issuesIDs, final IssueManagerRequestListener issueManagerRequestListener, final boolean forceRequest, final boolean autoBinding) {

        IssueServiceListener listener = new IssueServiceListener() {
            private boolean _issuesByIdsAlreadyNotified = false;

            @Override
            public void onRequestIssueGot(Issue issue, @Nullable Map<String, Object> rawContent, ConnectionError error) {
                // Nothing to do
            }

            @Override
            public void onRequestIssuesGot(@NonNull List<Issue> issues, @Nullable Map<String, Object> rawContent, ConnectionError error) {
                List<IssueKiosk> issueKiosks = updateAndGetIssueKiosksFromCache(issues, autoBinding);

                if (error != null && error.getType() != ConnectionError.ConnectionErrorType.NoError) {

                    // We got an error
                    if (!_issuesByIdsAlreadyNotified) {
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKiosksGot(issueKiosks, rawContent, error);
                        }
                    }

                } else {
                    // If error is null, it means CACHED query, so check if it has been already requested once.
                    // Otherwise it is a server response, so the request has already been performed.
                    boolean alreadyRequested = true;
                    if (error == null) {
                        alreadyRequested = _issueService.hasIssuesAlreadyBeenRequested(issuesIDs) && !forceRequest;
                    }

                    if (!issueKiosks.isEmpty() || alreadyRequested) {
                        _issuesByIdsAlreadyNotified = true;
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKiosksGot(issueKiosks, rawContent, error);
                        }
                    }

                    if (!alreadyRequested) {
                        _issueService.requestIssuesWithIds(issuesIDs, this);
                    }
                }
            }
        };

        _issueService.getIssuesWithIds(issuesIDs, listener);
    }

    /**
     * Call the Kiosk to retrieve an {@link IssueKiosk} according to an issue ID.
     *
     * @param issueID                    The issue id
     * @param issueManagerRequestListener IssueManagerRequestListener
     */
    @Override
    public void retrieveIssueById(@NonNull final String issueID, final IssueManagerRequestListener issueManagerRequestListener) {
        retrieveIssueById(issueID, issueManagerRequestListener, false, true);
    }

    /**
     * Call the Kiosk (in online mode then offline mode) to retrieve an {@link IssueKiosk} according to an issue ID.
     *
     * @param issueID                    The issue id
     * @param issueManagerRequestListener IssueManagerRequestListener
     * @param forceRequest               specify if request should be forced no matter if it has already been performed
     * @param autoBinding                specify if binding should be performed asynchronously automatically for this issue, false if not. (implies updating cache)
     */
    public void retrieveIssueById(@NonNull final String issueID, final IssueManagerRequestListener issueManagerRequestListener, final boolean forceRequest, final boolean autoBinding) {
        retrieveIssueById(issueID, issueManagerRequestListener, forceRequest, autoBinding, false);
    }

    /**
     * Call the Kiosk (in online mode then offline mode) to retrieve an {@link IssueKiosk} according to an issue ID.
     *
     * @param issueID                    The issue id
     * @param issueManagerRequestListener IssueManagerRequestListener
     * @param forceRequest               specify if request should be forced no matter if it has already been performed
     * @param autoBinding                specify if binding should be performed asynchronously automatically for this issue, false if not. (implies updating cache)
     * @param notifyAtProcessEnd         specify if notification should occur when all services have been called (both cache and remote), false if when only cache data is available.
     */
    @Override
    public void retrieveIssueById(@NonNull final String issueID, final IssueManagerRequestListener issueManagerRequestListener, final boolean forceRequest, final boolean autoBinding, final boolean notifyAtProcessEnd) {

        IssueServiceListener listener = new IssueServiceListener() {
            private boolean _issueByIdAlreadyNotified = false;

            @Override
            public void onRequestIssueGot(Issue issue, @Nullable Map<String, Object> rawContent, ConnectionError error) {
                IssueKiosk issueKiosk = updateAndGetIssueKioskFromCache(issue, autoBinding);

                if (error != null && error.getType() != ConnectionError.ConnectionErrorType.NoError) {
                    // We got an error
                    if ((!_issueByIdAlreadyNotified || notifyAtProcessEnd)) {
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKioskGot(issueKiosk, rawContent, error);
                        }
                    }

                } else {
                    // If error is null, it means CACHED query, so check if it has been already requested once.
                    // Otherwise it is a server response, so the request has already been performed.
                    boolean alreadyRequested = true;
                    if (error == null) {
                        alreadyRequested = _issueService.hasIssueAlreadyBeenRequested(issueID) && !forceRequest;
                    }

                    if (issueKiosk != null || alreadyRequested) {
                        _issueByIdAlreadyNotified = true;
                        // When notifyAtProcessEnd is true, a cached hit that will still be
                        // followed by a server request is not reported. The caller hears only once
                        // the server answers or no request will follow. Without that flag, the
                        // cached result is reported right away.
                        if (((error != null) || !notifyAtProcessEnd || alreadyRequested)) {
                            if (issueManagerRequestListener != null) {
                                issueManagerRequestListener.onRequestIssueKioskGot(issueKiosk, rawContent, error);
                            }
                        }
                    }

                    if (!alreadyRequested) {
                        _issueService.requestIssueWithId(issueID, this);
                    }
                }
            }

            @Override
            public void onRequestIssuesGot(@NonNull List<Issue> issues, @Nullable Map<String, Object> rawContent, ConnectionError error) {
            }
        };

        _issueService.getIssueWithId(issueID, listener);
    }

    /**
     * Retrieve an Collection of {@link IssueKiosk} of the current user library.
     *
     * @param issueManagerRequestListener The {@link IssueManagerRequestListener}
     */
    public void retrieveIssueInLibrary(final IssueManagerRequestListener issueManagerRequestListener) {
        retrieveIssueInLibrary(-1, -1, null, issueManagerRequestListener, false, true);
    }

    /**
     * Retrieve an Collection of {@link IssueKiosk} of the current user library.
     *
     * @param limit                      the limit of returned {@Link IssueKiosk} ( -1 for no limit )
     * @param offset                     the offset from which the list of {@Link IssueKiosk} will be retrieved
     * @param issueFields                The map of field names to include in the result
     * @param issueManagerRequestListener The {@link IssueManagerRequestListener}
     * @param forceRequest               specify if request should be performed no matter if it has already been performed
     * @param autoBinding                specify if binding should be performed asynchronously automatically for this issue, false if not. (implies updating cache)
     */
    @Override
    public void retrieveIssueInLibrary(final int limit, final int offset, final Map<String, Object> issueFields, final IssueManagerRequestListener issueManagerRequestListener, final boolean forceRequest, final boolean autoBinding) {
        IssueServiceListener listener = new IssueServiceListener() {
            private boolean _issuesInLibraryAlreadyNotified = false;

            @Override
            public void onRequestIssueGot(Issue issue, @Nullable Map<String, Object> rawContent, ConnectionError error) {

            }

            @Override
            public void onRequestIssuesGot(@NonNull List<Issue> issues, @Nullable Map<String, Object> rawContent, ConnectionError error) {
                List<IssueKiosk> issueKiosks = updateAndGetIssueKiosksFromCache(issues, autoBinding);

                if (error != null && error.getType() != ConnectionError.ConnectionErrorType.NoError) {
                    // We got an error
                    if (!_issuesInLibraryAlreadyNotified) {
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKiosksGot(issueKiosks, rawContent, error);
                        }
                    }
                } else {
                    // If error is null, it means CACHED query, so check if it has been already requested once.
                    // Otherwise it is a server response, so the request has already been performed.
                    boolean alreadyRequested = true;
                    if (error == null) {
                        alreadyRequested = _issueService.hasIssuesFromUserLibraryAlreadyBeenRequested(limit, offset) && !forceRequest;
                    }

                    if (!issueKiosks.isEmpty() || alreadyRequested) {
                        _issuesInLibraryAlreadyNotified = true;
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKiosksGot(issueKiosks, rawContent, error);
                        }
                    }

                    if (!alreadyRequested) {
                        _issueService.requestIssuesFromUserLibrary(limit, offset, issueFields, this);
                    }
                }


            }
        };

        _issueService.getIssuesFromUserLibrary(limit, offset, issueFields, listener);
    }

    /**
     * Retrieve an Collection of {@link IssueKiosk} of all the purchased issues for the current user.
     *
     * @param issueManagerRequestListener The {@link IssueManagerRequestListener}
     */
    public void retrievePurchasedIssues(final IssueManagerRequestListener issueManagerRequestListener) {
        retrievePurchasedIssues(-1, -1, null, issueManagerRequestListener, false, true);
    }

    /**
     * Retrieve an Collection of {@link IssueKiosk} of all the purchased issues for the current user.
     *
     * @param limit                      the limit of returned {@Link IssueKiosk} ( -1 for no limit )
     * @param offset                     the offset from which the list of {@Link IssueKiosk} will be retrieved
     * @param issueFields                The map of field names to include in the result
     * @param issueManagerRequestListener The {@link IssueManagerRequestListener}
     * @param forceRequest               specify if request should be performed no matter if it has already been performed
     * @param autoBinding                specify if binding should be performed asynchronously automatically for this issue, false if not. (implies updating cache)
     */
    @Override
    public void retrievePurchasedIssues(final int limit, final int offset, final Map<String, Object> issueFields, final IssueManagerRequestListener issueManagerRequestListener, final boolean forceRequest, final boolean autoBinding) {
        IssueServiceListener listener = new IssueServiceListener() {
            private boolean _purchasedIssuesAlreadyNotified = false;

            @Override
            public void onRequestIssueGot(Issue issue, @Nullable Map<String, Object> rawContent, ConnectionError error) {

            }

            @Override
            public void onRequestIssuesGot(@NonNull List<Issue> issues, @Nullable Map<String, Object> rawContent, ConnectionError error) {
                List<IssueKiosk> issueKiosks = updateAndGetIssueKiosksFromCache(issues, autoBinding);

                if (error != null && error.getType() != ConnectionError.ConnectionErrorType.NoError) {
                    // We got an error
                    if (!_purchasedIssuesAlreadyNotified) {
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKiosksGot(issueKiosks, rawContent, error);
                        }
                    }
                } else {
                    // If error is null, it means CACHED query, so check if it has been already requested once.
                    // Otherwise it is a server response, so the request has already been performed.
                    boolean alreadyRequested = true;
                    if (error == null) {
                        alreadyRequested = _issueService.hasIssuesPurchasedAlreadyBeenRequested(limit, offset) && !forceRequest;
                    }

                    if (!issueKiosks.isEmpty() || alreadyRequested) {
                        _purchasedIssuesAlreadyNotified = true;
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKiosksGot(issueKiosks, rawContent, error);
                        }
                    }

                    if (!alreadyRequested) {
                        _issueService.requestPurchasedIssues(limit, offset, issueFields, this);
                    }
                }

            }
        };

        _issueService.getPurchasedIssues(limit, offset, issueFields, listener);
    }


    @Override
    public void retrievePurchasedIssuesFiltered(final int limit,
                                                final int offset,
                                                @Nullable final Map<String, Object> issueFields,
                                                @Nullable final PurchasedIssueFilter filter,
                                                @Nullable final PurchasedIssueOrder order,
                                                final boolean clearDifferences,
                                                final IssueManagerRequestListener issueManagerRequestListener,
                                                final boolean forceRequest,
                                                final boolean autoBinding) {
        IssueServiceListener listener = new IssueServiceListener() {
            private boolean _purchasedIssuesAlreadyNotified = false;

            @Override
            public void onRequestIssueGot(Issue issue, @Nullable Map<String, Object> rawContent, ConnectionError error) {

            }

            @Override
            public void onRequestIssuesGot(@NonNull List<Issue> issues, @Nullable Map<String, Object> rawContent, ConnectionError error) {
                List<IssueKiosk> issueKiosks = updateAndGetIssueKiosksFromCache(issues, autoBinding);

                if (error != null && error.getType() != ConnectionError.ConnectionErrorType.NoError) {
                    // We got an error
                    if (!_purchasedIssuesAlreadyNotified) {
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKiosksGot(issueKiosks, rawContent, error);
                        }
                    }
                } else {
                    // If error is null, it means CACHED query, so check if it has been already requested once.
                    // Otherwise it is a server response, so the request has already been performed.
                    boolean alreadyRequested = true;
                    if (error == null) {
                        alreadyRequested = _issueService.hasIssuesPurchasedAlreadyBeenRequested(limit, offset, filter, order, clearDifferences) && !forceRequest;
                    }

                    if (!issueKiosks.isEmpty() || alreadyRequested) {
                        _purchasedIssuesAlreadyNotified = true;
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKiosksGot(issueKiosks, rawContent, error);
                        }
                    }

                    if (!alreadyRequested) {
                        _issueService.requestPurchasedIssues(limit, offset, issueFields, filter, order, clearDifferences, this);
                    }
                }

            }
        };

        _issueService.getPurchasedIssues(limit, offset, issueFields, filter, order, listener);
    }


    @Override
    public void retrieveIssuesWithTerm(final String term, final IssueManagerRequestListener issueManagerRequestListener) {
        retrieveIssuesWithTerm(term, null, issueManagerRequestListener, false, true);
    }

    @Override
    public void retrieveIssuesWithTerm(final String term, final Map<String, Object> issueFields, final IssueManagerRequestListener issueManagerRequestListener, final boolean forceRequest, final boolean autoBinding) {
        IssueServiceListener listener = new IssueServiceListener() {
            boolean queryAlreadyRequested = false;

            @Override
            public void onRequestIssueGot(Issue issue, @Nullable Map<String, Object> rawContent, ConnectionError error) {

            }

            @Override
            public void onRequestIssuesGot(@NonNull List<Issue> issues, @Nullable Map<String, Object> rawContent, ConnectionError error) {
                List<IssueKiosk> issueKiosks = updateAndGetIssueKiosksFromCache(issues, autoBinding);

                if (error != null && error.getType() != ConnectionError.ConnectionErrorType.NoError) {
                    // We got an error
                    if (issueManagerRequestListener != null) {
                        issueManagerRequestListener.onRequestIssueKiosksGot(issueKiosks, rawContent, error);
                    }
                } else {
                    // If error is null, it means CACHED query, so check if it has been already requested once.
                    // Otherwise it is a server response, so the request has already been performed.
                    boolean alreadyRequested = true;
                    if (error == null) {
                        alreadyRequested = _issueService.hasIssuesWithTermAlreadyBeenRequested(term, issueFields) && !forceRequest;
                    }

                    // queryAlreadyRequested is never set in this listener, so it never changes the
                    // outcome here.
                    if (!issueKiosks.isEmpty() || alreadyRequested || queryAlreadyRequested) {
                        if (issueManagerRequestListener != null) {
                            issueManagerRequestListener.onRequestIssueKiosksGot(issueKiosks, rawContent, error);
                        }
                    }


                    if (!alreadyRequested) {
                        _issueService.requestIssuesWithSearchTerm(term, issueFields, this);
                    }
                }

            }
        };
        _issueService.getIssuesWithSearchTerm(term, listener);
    }

    @Override
    public void retrieveLibraryIssuesWithTerm(final String term, final IssueManagerRequestListener issueManagerRequestListener) {
        retrieveLibraryIssuesWithTerm(term, null, issueManagerRequestListener, false, true);
    }

    @Override
    public void retrieveLibraryIssuesWithTerm(final String term, final Map<String, Object> issueFields, final IssueManagerRequestListener issueManagerRequestListener, final boolean forceRequest, final boolean autoBinding) {
        IssueServiceListener listener = new IssueServiceListener() {

            @Override
            public void onRequestIssueGot(Issue issue, @Nullable Map<String, Object> rawContent, ConnectionError error) {

            }

            @Override
            public void onRequestIssuesGot(@NonNull List<Issue> issues, @Nullable Map<String, Object> rawContent, ConnectionError error) {
                List<IssueKiosk> issueKiosks = updateAndGetIssueKiosksFromCache(issues, autoBinding);

                // Every response is forwarded as it is, errors included, and no follow-up server
                // request is made.
                if (issueManagerRequestListener != null) {
                    issueManagerRequestListener.onRequestIssueKiosksGot(issueKiosks, rawContent, error);
                }
            }
        };

        _issueService.getLibraryIssuesWithSearchTerm(term, listener);
    }

    /**
     * Synchronize all the cached issues of the title with the issues from the dataBase
     *
     * @param issueManagerRequestListener The {@link IssueManagerRequestListener}
     */
    public void synchroniseIssueKiosksFromDataBase(final IssueManagerRequestListener issueManagerRequestListener) {
        synchroniseIssueKiosksFromDataBase(issueManagerRequestListener, true);
    }

    /**
     * Launches a request to the server in order to retrieve the sources.
     *
     * @param issue          the {@link Issue}
     * @param sourceId       the ID of the source for which we are trying to retrieve the potentially missing URL.
     * @param sourceListener the callback for the result.
     */
    public void retrievedSourcesForIssueGot(@NonNull final Issue issue, @NonNull final String sourceId,
                                            @Nullable final KioskKitSourceListener sourceListener) {
        _issueService.requestSourceForIssue(issue, sourceId, sourceListener);
    }

    /**
     * Synchronize all the cached issues of the title with the issues from the dataBase.
     * Does nothing by default, subclasses may override it.
     *
     * @param issueManagerRequestListener The {@link IssueManagerRequestListener}
     * @param autoBinding                 specify if binding should be performed asynchronously automatically for this issue, false if not. (implies updating cache)
     */
    public void synchroniseIssueKiosksFromDataBase(final IssueManagerRequestListener issueManagerRequestListener, final boolean autoBinding) {

    }

    protected void saveIssue(@NonNull Issue issue, boolean keepOldReadValues) {
        _issueService.saveIssue(issue, keepOldReadValues);
    }

    /**
     * Performs check on issue sources, according to whether the source URL is null or not.
     * If it is null, checks remotely whether the server provides the information. Otherwise, download the source.
     *
     * @param issueKiosk the {@link IssueKiosk}
     * @param sourceId   the {@link Source} ID to check and possibly download.
     */
    protected void checkSourceAndDownload(@NonNull final IssueKiosk issueKiosk, @NonNull final String sourceId) {
        SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
        if (sourceKiosk != null) {
            if (TextUtils.isEmpty(sourceKiosk.getUrl())) {
                performLockUserInterface(true);
                retrievedSourcesForIssueGot(issueKiosk, sourceId, new KioskKitSourceListener() {
                    @Override
                    public void onSourceRetrieved(Issue issue, Source source, ConnectionError error) {
                        performLockUserInterface(false);
                        // The UI is unlocked whether or not the request succeeded. Only a
                        // successful retrieval continues to the download.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            IssueKiosk retrievedIssue = updateAndGetIssueKioskFromCache(issue, true);
                            if (retrievedIssue != null) {
                                performDownload(retrievedIssue, sourceId);
                            }
                        }
                    }
                });
            } else {
                performDownload(issueKiosk, sourceId);
            }
        }
    }


    /**
     * Downloads a source.
     *
     * @param issueKiosk the issue kiosk
     * @param sourceId   the source ID
     */
    protected void performDownload(@NonNull final IssueKiosk issueKiosk, @NonNull final String sourceId) {
        SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
        if (sourceKiosk != null) {
            if (!TextUtils.isEmpty(sourceKiosk.getHash())) {
                // The hash is stored per issue and source before downloading. onCanceled and
                // onExceptionOccurred reset it later.
                SettingsManager.addIssueHash(_context, issueKiosk.getId(), sourceId, sourceKiosk.getHash());
            }

            ZaveDownloadManager zaveDownloadManager = ZaveDownloadManager.getInstance(_context);
            String zaveId = IssueKioskUtils.getZaveId(issueKiosk, sourceId);
            // save the source version
            saveLastVersionNumber(_context, issueKiosk, sourceKiosk);
            // Download issue if not already downloaded.
            if (!zaveDownloadManager.isDownloaded(zaveId)) {
                // The UI is seeded with the manager's current progress, so resuming a partial
                // download does not show 0.
                sourceKiosk.setDownloadStarted(false);
                sourceKiosk.setDownloading(true);
                sourceKiosk.setGlobalDownloadProgress(zaveDownloadManager.getGlobalProgress(zaveId));
                sourceKiosk.setFirstPartDownloadProgress(zaveDownloadManager.getFirstPartProgress(zaveId));

                performIssueUpdated(issueKiosk);

                // The boolean tells whether this source is a preview. getTaskInfoDownloader
                // accepts it but does not read it.
                TaskInfo taskInfo = getTaskInfoDownloader(issueKiosk, issueKiosk.getSourceKiosk(sourceId).getType() == SourceInfo.SourceType.PREVIEW);
                HashMap<String, Object> metadatas = new HashMap<>();
                // These metadata keys are how the download callbacks below find the issue and the
                // source again, since the callbacks only receive the task's metas.
                metadatas.put(METADATAS_KEY_ISSUE_ID, issueKiosk.getId());
                metadatas.put(METADATAS_KEY_SOURCE_ID, sourceId);
                ZaveDownloadManager.ZaveType zaveType = sourceKiosk.getKind() == SourceInfo.SourceKind.MULTI_PART ? ZaveDownloadManager.ZaveType.MULTIPART : ZaveDownloadManager.ZaveType.SINGLEPART;
                zaveDownloadManager.getZave(_context, zaveId, sourceKiosk.getUrl(), sourceKiosk.getDRM(), taskInfo, zaveType, null, null, sourceKiosk.getParts(), metadatas);

            } else {
                sourceKiosk.setGlobalDownloadProgress(IssueKioskUtils.DOWNLOAD_COMPLETED);
                sourceKiosk.setFirstPartDownloadProgress(IssueKioskUtils.DOWNLOAD_COMPLETED);
                sourceKiosk.setReadable(true);
                sourceKiosk.setDownloadStarted(false);
                sourceKiosk.setDownloaded(true);

                performIssueUpdated(issueKiosk);
            }

        }
    }

    /**
     * Launches the reader for a source of the issue, preparing the reader extras and the reading history data.
     *
     * @param activity Activity
     * @param issueKiosk IssueKiosk
     * @param sourceId String
     */
    protected void launchReader(@NonNull final Activity activity, @NonNull IssueKiosk issueKiosk, @NonNull String sourceId, @Nullable Map<String, Object> readerExtras) {

        SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
        if (sourceKiosk != null) {
            if (readerExtras == null) {
                readerExtras = new HashMap<>();
            }
            // Only CONTENT sources mark the issue as read. Opening a preview leaves the read state
            // unchanged.
            if (sourceKiosk.getType() == SourceInfo.SourceType.CONTENT) {
                //Set the reading date
                Date readDate = new Date();
                issueKiosk.setReadDate(readDate);
                issueKiosk.setRead(true);
                //Save the readDate
                saveIssue(issueKiosk, false);
            }

            /*
             * Check the legacy folder if required
             */
            boolean isZaveDownloadedForLegacyFolder = false;
            String aimPathForLegacyFolder = null;
            if (CHECK_LEGACY_FOLDER) {
                // Legacy folders are named after the issue ID, with "-preview" appended for
                // preview sources.
                String legacyId = issueKiosk.getId() + (((issueKiosk.getSourceKiosk(sourceId).getType() == SourceInfo.SourceType.PREVIEW) ? "-preview" : ""));
                aimPathForLegacyFolder = KioskConstants.buildLegacyIssueFilePath(activity, legacyId);
                isZaveDownloadedForLegacyFolder = ZaveDownloadManager.getInstance(activity).isDownloaded(legacyId, aimPathForLegacyFolder);
            }

            /*
             * Check the new folder organisation
             */
            String zaveId = IssueKioskUtils.getZaveId(issueKiosk, sourceId);
            String aimFilePath = ZaveDownloadManager.getInstance(activity).getFinalDestPath(zaveId);
            // check if is already downloaded
            boolean isDownloaded = ZaveDownloadManager.getInstance(activity).isDownloaded(zaveId);


            boolean isBeingDownloaded = ZaveDownloadManager.getInstance(activity).getTaskFromZaveId(zaveId) != null;

            boolean dowloadAfter = (sourceKiosk.getKind() == SourceInfo.SourceKind.MULTI_PART);


            // A multi-part source can be read while it is still downloading, so the rest is
            // fetched in the background. This happens only if nothing exists in either folder and
            // no task for this zave ID is running.
            if (!isZaveDownloadedForLegacyFolder && dowloadAfter && !isDownloaded && !isBeingDownloaded) {
                download(activity, issueKiosk, sourceId);
            }

            if (_kkController.getEducationData() != null) {
                readerExtras.put(READER_EXTRA_EDUCATION_DATA, _kkController.getEducationData());
            }

            if (_kkController.getAnnotationData() != null) {
                readerExtras.put(READER_EXTRA_ANNOTATION_DATA, _kkController.getAnnotationData());
            }

            if (_kkController.getUserData() != null) {
                readerExtras.put(READER_EXTRA_USER_DATA, _kkController.getUserData());
            }

            /*
             * Put Zave ID and Issue data into the reader extras
             */
            readerExtras.put(METADATAS_KEY_UNIQUE_ID, zaveId);
            readerExtras.put(READER_EXTRA_ISSUE_DATA, issueKiosk);

            /*
             * Prepare metadatas for reading history
             */

            ReadingHistoryData logsData = new ReadingHistoryData();
            String issueId = issueKiosk.getId();
            ReadingHistoryData.LocationInfos lastLocation = _kkController.getLastSourceLocationFromDatabase(issueId, sourceId);
            String lastCrossLocation = _kkController.getLastCrossLocationFromDatabase(issueId);
            logsData.prepareForReaderLaunch(issueId, sourceId, _kkController.getRelativeUTC(), lastLocation, lastCrossLocation);

            readerExtras.put(READER_EXTRA_READING_HISTORY, logsData);

            if (activity.isFinishing()) {
                return;
            }

            //Intercept reading history informations in order to send it to the server
            DispatchListenersManager.getInstance().addListener(OnReaderFinish.class, new OnReaderFinish() {
                @Override
                public void onReaderFinish(Intent resultIntent) {
                    // The one-shot listener unregisters itself first, so a later reader finish is
                    // not attributed to this launch.
                    DispatchListenersManager.getInstance().removeListener(OnReaderFinish.class, this);
                    if (resultIntent.hasExtra(READER_EXTRA_READING_HISTORY)) {
                        ReadingHistoryData returnLogsData = (ReadingHistoryData) resultIntent.getExtras().getSerializable(READER_EXTRA_READING_HISTORY);
                        if (returnLogsData != null) {
                            _kkController.logRemoteReadingHistoryForSource(returnLogsData);
                            // After the history is sent, the cached reading history is invalidated
                            // so the next retrieval sees the new entries.
                            _issueService.invalidateReadingHistoryCache();
                        }
                    }
                }
            });

            if (!(activity.isFinishing())) {
                // The reader receives the legacy path when the issue was found in the legacy
                // folder, otherwise the path computed from the current zave ID. Nothing is
                // launched if the activity is already finishing.
                onReaderCalled(activity, issueKiosk, sourceId, zaveId, isZaveDownloadedForLegacyFolder ? aimPathForLegacyFolder : aimFilePath, readerExtras);
            }
        }
    }

    @Override
    public void read(@NonNull final Activity activity, @NonNull final IssueKiosk issueKiosk, @NonNull final String sourceId, @Nullable final Map<String, Object> readerExtras) {
        SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
        if (sourceKiosk != null) {
            if (TextUtils.isEmpty(sourceKiosk.getUrl())) {
                performLockUserInterface(true);
                retrievedSourcesForIssueGot(issueKiosk, sourceId, new KioskKitSourceListener() {
                    @Override
                    public void onSourceRetrieved(Issue issue, Source source, ConnectionError error) {
                        // The UI lock is released whether or not an issue comes back. Only a
                        // retrieved issue continues to the reader.
                        performLockUserInterface(false);
                        IssueKiosk retrievedIssue = updateAndGetIssueKioskFromCache(issue, true);
                        if (retrievedIssue != null) {
                            internalRead(activity, retrievedIssue, sourceId, readerExtras);
                        }
                    }
                });
            } else {
                internalRead(activity, issueKiosk, sourceId, readerExtras);
            }
        }
    }

    protected void internalRead(@NonNull final Activity activity, @NonNull final IssueKiosk issueKiosk, @NonNull final String sourceId, @Nullable final Map<String, Object> readerExtras) {
        SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
        if (sourceKiosk != null) {

            int lastOldVersion = loadLastVersionNumber(activity, issueKiosk, sourceKiosk);
            // -1 means no version was saved for this zave ID, so a source never downloaded through
            // performDownload is never treated as a new version. Example: saved 3 and current 4
            // gives true; saved -1 and current 4 gives false.
            boolean isNewVersion = lastOldVersion != -1 && sourceKiosk.getVersion() > lastOldVersion;

            // For a multi-part source that is not fully downloaded, the old parts are deleted and
            // the download restarts without asking. Mixing parts from two versions is avoided this
            // way.
            if (isNewVersion && sourceKiosk.getKind() == SourceInfo.SourceKind.MULTI_PART && !sourceKiosk.isDownloaded()) {
                // delete the old files and download again if the source isn't downloaded yet
                deleteZave(issueKiosk, sourceId, new OnDeletedListener() {
                    @Override
                    public void onDeleted() {
                        download(activity, issueKiosk, sourceId);
                    }

                });
            } else if (isNewVersion && Internet.checkInternetConnection(activity)) {
                // offer the choice to download the new version
                showUpdateVersionDialog(activity, issueKiosk, sourceId, readerExtras);
            } else {
                // launch the reader
                launchReader(activity, issueKiosk, sourceId, readerExtras);
            }

        }
    }


    @Override
    public void cancelDownload(@NonNull final Context context, @NonNull final IssueKiosk issueKiosk, @Nullable final String sourceId) {

        // With a null or unknown sourceId, the best CONTENT source is used.
        Source source = issueKiosk.getSourceKiosk(sourceId);

        if (source == null) {
            source = IssueKioskUtils.getBestSource(context, issueKiosk, SourceInfo.SourceType.CONTENT);
        }

        if (source != null) {

            String zaveId = IssueKioskUtils.getZaveId(issueKiosk, (source.getId()));
            long taskId = ZaveDownloadManager.getInstance(context).getDownloadTaskIdForZaveId(zaveId);
            final String sourceIdCopy = source.getId();
            TasksManagerProxy.getInstance(context).find(taskId, new TasksManagerProxy.SearchTaskRequestListener() {
                @Override
                public void onTaskRequestReturned(Task<?, ?, ?> res) {
                    if (res != null) {
                        // The cancelling flag is set only once the task is found. The final state
                        // reset happens later, in onCanceled or onExceptionOccurred.
                        res.head().cancel(false);
                        // sourceIdCopy holds the resolved source's ID, not the possibly null
                        // argument, so a fallback source can still be found.
                        issueKiosk.getSourceKiosk(sourceIdCopy).setDownloadCancelling(true);
                        performIssueUpdated(issueKiosk);
                    }
                }
            });
        }
    }

    @Override
    public void download(@NonNull final Context context, @NonNull final IssueKiosk issueKiosk, @Nullable final String sourceId) {

        Source source = issueKiosk.getSourceKiosk(sourceId);

        if (source == null) {
            source = IssueKioskUtils.getBestSource(context, issueKiosk, SourceInfo.SourceType.CONTENT);
        }

        if (source != null) {

            boolean isInternetAvailable = Internet.checkInternetConnection(context);
            // Downloads need mounted external storage first, then connectivity. Each failure shows
            // its own dialog instead of starting.
            boolean isSDCardAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

            if (isSDCardAvailable) {
                if (isInternetAvailable) {
                    checkSourceAndDownload(issueKiosk, source.getId());
                } else {
                    onConnectivityAvailable(false);
                }
            } else {
                onSDCardAvailable(false);
            }

        }
    }


    @Override
    public void buy(@NonNull final Activity context, @NonNull final IssueKiosk issueKiosk) {
        // DEFAULT PARAMS
        buy(context, issueKiosk, SourceInfo.SourceType.CONTENT, SourceInfo.SourceFormatType.AVEMAG);
    }

    public void buy(@NonNull final Activity context, @NonNull final IssueKiosk issueKiosk, @NonNull final SourceInfo.SourceType sourceType, @NonNull final SourceInfo.SourceFormatType sourceFormatType) {
        buy(context, issueKiosk, sourceType, sourceFormatType, null);
    }

    @Override
    public void buy(@NonNull final Activity context, @NonNull final IssueKiosk issueKiosk, @NonNull final SourceInfo.SourceType sourceType, @NonNull final SourceInfo.SourceFormatType sourceFormatType, @NonNull final KioskKitPurchaseListener listener) {
        // BUY Product
        performLockUserInterface(true);
        _issueService.buyIssue(context, issueKiosk, null, new KioskKitPurchaseListener() {
            @Override
            public void onPurchaseCompleted(String requestId, String productId) {
                //Invalidate cache
                invalidateCaches();
                //Remove previews
                for (Source issueSourceKiosk : issueKiosk.getSources()) {
                    // Previews are deleted once the full content is owned.
                    if (issueSourceKiosk.getType() == SourceInfo.SourceType.PREVIEW) {
                        //delete the source
                        deleteZave(issueKiosk, issueSourceKiosk.getId(), null);
                    }
                }

                //Notify Success
                onPurchaseSuccess(requestId, productId, issueKiosk, sourceType, sourceFormatType);

                //Send information
                if (listener != null) {
                    listener.onPurchaseCompleted(requestId, productId);
                }

            }

            @Override
            public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown) {
                IssueManagerImpl.this.onPurchaseFailed(context, requestId, error, errorMessageAlreadyShown, issueKiosk);
                if (listener != null) {
                    listener.onPurchaseFailed(requestId, error, errorMessageAlreadyShown);
                }
            }
        });
    }

    public void deleteZave(@NonNull final IssueKiosk issueKiosk, @NonNull final String sourceId, @Nullable final OnDeletedListener onDeletedListener) {
        if (issueKiosk.getSourceKiosk(sourceId) != null) {
            // The deleting flag is set and observers are notified before the background work
            // starts, so the UI can reflect the deletion at once.
            issueKiosk.getSourceKiosk(sourceId).setDeleting(true);
            performIssueUpdated(issueKiosk);
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // File removal runs off the main thread. The state reset and the callback run on
                // it in onPostExecute.
                FileUtils.deleteDirectory(ZaveDownloadManager.getInstance(_context).getFinalDestPath(IssueKioskUtils.getZaveId(issueKiosk, sourceId)));
                if (CHECK_LEGACY_FOLDER) {
                    // Both legacy folders, for the full issue and for its preview, are removed
                    // whichever source was targeted.
                    FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context, issueKiosk.getId()));
                    FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context, issueKiosk.getId() + "-preview"));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (issueKiosk.getSourceKiosk(sourceId) != null) {
                    issueKiosk.getSourceKiosk(sourceId).setDownloaded(false);
                    issueKiosk.getSourceKiosk(sourceId).setReadable(false);
                    issueKiosk.getSourceKiosk(sourceId).setGlobalDownloadProgress(IssueKioskUtils.DOWNLOAD_START);
                    issueKiosk.getSourceKiosk(sourceId).setFirstPartDownloadProgress(IssueKioskUtils.DOWNLOAD_START);
                    issueKiosk.getSourceKiosk(sourceId).setDeleting(false);
                }
                performIssueUpdated(issueKiosk);

                if (onDeletedListener != null) {
                    // The callback runs only after the files are gone. Callers rely on this to
                    // start a fresh download.
                    onDeletedListener.onDeleted();
                }
            }
        }.execute(null, null, null);
    }

    public void deleteZave(@NonNull final List<SourceKiosk> sources, @Nullable final OnDeletedListener onDeletedListener) {
        // A null or empty list does nothing, and the callback is not invoked.
        if (sources != null && !sources.isEmpty()) {
            for (final SourceKiosk currentSource : sources) {
                currentSource.setDeleting(true);
                performIssueUpdated(currentSource.getIssue().getId());
            }
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    for (SourceKiosk currentSource : sources) {
                        FileUtils.deleteDirectory(ZaveDownloadManager.getInstance(_context).getFinalDestPath(IssueKioskUtils.getZaveId(currentSource.getIssue(), currentSource.getId())));
                        if (CHECK_LEGACY_FOLDER) {
                            FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context, currentSource.getIssue().getId()));
                            FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context, (currentSource.getIssue().getId() + "-preview")));
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    for (SourceKiosk currentSource : sources) {
                        currentSource.setDownloaded(false);
                        currentSource.setReadable(false);
                        currentSource.setGlobalDownloadProgress(IssueKioskUtils.DOWNLOAD_START);
                        currentSource.setFirstPartDownloadProgress(IssueKioskUtils.DOWNLOAD_START);
                        currentSource.setDeleting(false);
                        performIssueUpdated(currentSource.getIssue().getId());
                    }

                    if (onDeletedListener != null) {
                        onDeletedListener.onDeleted();
                    }
                }
            }.execute(null, null, null);
        }
    }

    @Override
    public void deleteZaves(@NonNull IssueKiosk issueKiosk) {
        for (Source source : issueKiosk.getSources()) {
            deleteZave(issueKiosk, source.getId(), null);
        }
    }

    @Override
    public void acquiredFromSubscription(@NonNull final IssueKiosk issueKiosk) {

        IssueServiceListener issueServiceListener = new IssueServiceListener() {
            @Override
            public void onRequestIssueGot(Issue issue, @Nullable Map<String, Object> rawContent, ConnectionError error) {
                // Only the acquired flag is copied from the server issue. true keeps the stored
                // read values.
                if (issue == null) {
                    return;
                }
                issueKiosk.setAcquired(issue.isAcquired());
                saveIssue(issueKiosk, true);
                performIssueUpdated(issueKiosk);
            }

            @Override
            public void onRequestIssuesGot(@NonNull List<Issue> issues, @Nullable Map<String, Object> rawContent, ConnectionError error) {
                // do nothing, on IssueGot is enough
            }
        };

        _issueService.requestIssueWithId(issueKiosk.getId(), issueServiceListener);
    }

    /**
     * Save the last version number for the source.
     *
     * @param context    Context
     * @param issue      Issue
     * @param sourceInfo SourceInfo
     */
    public static void saveLastVersionNumber(@NonNull final Context context, @NonNull final Issue issue, @NonNull final SourceInfo sourceInfo) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The key is the zave ID, so the saved version is tracked per issue and per source.
        editor.putInt(IssueKioskUtils.getZaveId(issue, sourceInfo.getId()), sourceInfo.getVersion());
        editor.apply();
    }

    /**
     * Load the last version number for the source
     *
     * @param context    Context
     * @param issue      Issue
     * @param sourceInfo SourceInfo
     * @return int, -1 if the version number is not present
     */
    public static int loadLastVersionNumber(@NonNull final Context context, @NonNull final Issue issue, @NonNull final SourceInfo sourceInfo) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);
        return prefs.getInt(IssueKioskUtils.getZaveId(issue, sourceInfo.getId()), -1);
    }

    /**
     * Save the last version number for the source.
     *
     * @param context Context
     * @param issue   Issue
     * @param source  Source
     */
    public static void saveLastVersionNumber(@NonNull final Context context, @NonNull final Issue issue, @NonNull final Source source) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(IssueKioskUtils.getZaveId(issue, source.getId()), source.getVersion());
        editor.apply();
    }

    /**
     * Load the last version number for the source
     *
     * @param context Context
     * @param issue   Issue
     * @param source  Source
     * @return int, -1 if the version number is not present
     */
    public static int loadLastVersionNumber(@NonNull final Context context, @NonNull final Issue issue, @NonNull final Source source) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);
        return prefs.getInt(IssueKioskUtils.getZaveId(issue, source.getId()), -1);
    }

    /**
     * <p>Prompts an information dialog instructing the user that a new version of the issue is/(are?) available.</p>
     * <p>Triggers pre-deletion of source files, and download of new source files if user confirms. Otherwise, launch reader.</p>
     *
     * @param activity     the {@link android.app.Activity}
     * @param readerExtras additional parameters to pass to the reader.
     * @param issueKiosk   the {@link IssueKiosk}
     * @param sourceId     the {@link Source} ID
     */
    protected void showUpdateVersionDialog(@NonNull final Activity activity, @NonNull final IssueKiosk issueKiosk,
                                           @NonNull final String sourceId, @Nullable final Map<String, Object> readerExtras) {
        performShowInfoDialog(android.R.drawable.ic_dialog_alert, _context.getString(R.string.afdpkw_dialog_title_information),
                _context.getString(R.string.a_new_version_is_now_available__would_you_like_to_update_it__),
                new DialogUtils.SimpleQuestionListener() {
                    @Override
                    public void dialogResponse(boolean yes, Object extra) {
                        if (yes) {
                            // We download only if the user choose to download the
                            // update
                            deleteZave(issueKiosk, sourceId, new OnDeletedListener() {
                                @Override
                                public void onDeleted() {
                                    download(activity, issueKiosk, sourceId);
                                }

                            });
                        } else {
                            launchReader(activity, issueKiosk, sourceId, readerExtras);
                        }
                    }

                    @Override
                    public void dialogCancelled(Object extras) {
                        // nothing to do
                    }
                });
    }

    public void bindResources() {
        // Does nothing by default, subclasses may override it to bind resources.
    }

    public void bindIssues(@NonNull List<IssueKiosk> issueKiosks) {
        IssueKioskUtils.asyncBindIssue(_context, issueKiosks);
    }

    protected void resetDownloadState(@NonNull IssueKiosk issueKiosk, @NonNull String sourceId) {
        SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
        String zaveId = IssueKioskUtils.getZaveId(issueKiosk, sourceId);
        if (sourceKiosk != null) {
            sourceKiosk.setDownloadStarted(false);
            sourceKiosk.setDownloading(false);
            sourceKiosk.setDownloadCancelling(false);

            // Multi-part progress is read back from the download manager, because parts already
            // fetched survive a cancel. Single-part state is reset to zero.
            if (sourceKiosk.getKind() == SourceInfo.SourceKind.MULTI_PART) {
                sourceKiosk.setGlobalDownloadProgress(ZaveDownloadManager.getInstance(_context).getGlobalProgress(zaveId));
                sourceKiosk.setFirstPartDownloadProgress(ZaveDownloadManager.getInstance(_context).getFirstPartProgress(zaveId));
                sourceKiosk.setDownloaded(ZaveDownloadManager.getInstance(_context).isDownloaded(zaveId));
                sourceKiosk.setReadable(ZaveDownloadManager.getInstance(_context).isFirstPartDownloaded(zaveId));
            } else {
                sourceKiosk.setGlobalDownloadProgress(IssueKioskUtils.DOWNLOAD_START);
                sourceKiosk.setFirstPartDownloadProgress(IssueKioskUtils.DOWNLOAD_START);
                sourceKiosk.setDownloaded(false);
                sourceKiosk.setReadable(false);
            }
        }
        performIssueUpdated(issueKiosk);
    }

    protected void onPurchaseSuccess(String requestId, @NonNull final String productId, @NonNull IssueKiosk issueKiosk,
                                     @NonNull final SourceInfo.SourceType sourceToDownload, @NonNull SourceInfo.SourceFormatType formatType) {
        // The cached instance is the one updated, so observers bound to it are notified even if
        // the caller passed another copy.
        IssueKiosk purchasedIssueKiosk = getIssueKioskFromCache(issueKiosk.getId());

        // The UI is unlocked even when the issue is not in the cache.
        performLockUserInterface(false);
        if (purchasedIssueKiosk != null) {
            purchasedIssueKiosk.setBuying(false);
            purchasedIssueKiosk.setAcquired(true);
            //Save the purchased issueKiosk as acquired
            saveIssue(purchasedIssueKiosk, true);
            //Notify
            performIssueUpdated(purchasedIssueKiosk);
        }
    }

    protected void onPurchaseFailed(@NonNull Activity activity, String requestId, ConnectionError ralvavanError, boolean errorHasAlreadyBeenShown, IssueKiosk issue) {
        performLockUserInterface(false);
        IssueKiosk issueKiosk = null;

        if (issue != null) {
            issueKiosk = getIssueKioskFromCache(issue.getId());
        }

        if (issueKiosk != null) {
            issueKiosk.setBuying(false);
            saveIssue(issueKiosk, true);
        }

        // For an already-bought consumable, the user is offered a retry through buy with default
        // parameters. No dialog is shown if the error was already displayed or the activity is
        // finishing.
        if (ralvavanError.getType() == ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError && issue != null) {
            if (!errorHasAlreadyBeenShown && !activity.isFinishing()) {
                String dialogTitle = activity.getString(R.string.error);
                String dialogText = activity.getString(R.string.an_error_occurred_during_google_play_startup__do_you_want_to_retry_);
                String positiveText = activity.getString(android.R.string.yes);
                String negativeText = activity.getString(android.R.string.no);

                DialogUtils.SimpleQuestionListener dialogListener = new DialogUtils.SimpleQuestionListener() {
                    @Override
                    public void dialogResponse(boolean dialogResponse, Object extras) {
                        if (dialogResponse) {
                            buy(activity, issue);
                        }
                    }

                    @Override
                    public void dialogCancelled(Object extras) {

                    }
                };

                DialogUtils.showSimpleQuestionDial(activity, R.style.ThemeLightAlertDialog, 0, dialogTitle, dialogText, positiveText, negativeText, dialogListener, null);
            }
        } else if (ralvavanError.getType() == ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError) {
            // if the user has already bought this issue, you must manage this case inside your view
            Log.w("IssuePresenter", "You must manage the 'IssueAlreadyBoughtError' inside your view");
        }
    }

    @Override
    public void onFirstPartCompleted(String taskId, HashMap<String, Object> metas, boolean result) {
        // A missing key yields an empty ID. The cache lookup then fails and nothing is updated.
        String issueId = CollectionsUtils.optStringFromMap(metas, METADATAS_KEY_ISSUE_ID, "");
        String sourceId = CollectionsUtils.optStringFromMap(metas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issueKiosk = getIssueKioskFromCache(issueId);

        if (issueKiosk != null) {
            SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);

            if (sourceKiosk != null) {
                // Completing the first part makes a multi-part source readable before the whole
                // download finishes.
                sourceKiosk.setReadable(true);
                sourceKiosk.setFirstPartDownloadProgress(IssueKioskUtils.DOWNLOAD_COMPLETED);
            }
        }
        performIssueUpdated(issueKiosk);

    }


    @Override
    public void onProgressChanged(String id, HashMap<String, Object> metas, int globalProgress, int firstPartProgress) {
        String issueId = CollectionsUtils.optStringFromMap(metas, METADATAS_KEY_ISSUE_ID, "");
        String sourceId = CollectionsUtils.optStringFromMap(metas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issueKiosk = getIssueKioskFromCache(issueId);
        if (issueKiosk != null) {
            SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);

            if (sourceKiosk != null) {
                sourceKiosk.setDownloadStarted(true);
                sourceKiosk.setDownloading(true);
                sourceKiosk.setFirstPartDownloadProgress(firstPartProgress);
                sourceKiosk.setGlobalDownloadProgress(globalProgress);
            }
        }

        performIssueUpdated(issueKiosk);

    }

    @Override
    public void onCanceled(String id, HashMap<String, Object> metas) {
        String issueId = CollectionsUtils.optStringFromMap(metas, METADATAS_KEY_ISSUE_ID, "");
        String sourceId = CollectionsUtils.optStringFromMap(metas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issueKiosk = getIssueKioskFromCache(issueId);

        if (issueKiosk != null && issueKiosk.getSourceKiosk(sourceId) != null && issueKiosk.getSourceKiosk(sourceId).getKind() == SourceInfo.SourceKind.MULTI_PART) {

            // For multi-part sources the stored hash is cleared with an empty string, while
            // onExceptionOccurred stores null.
            SettingsManager.addIssueHash(_context, issueId, sourceId, "");
        }

        if (issueKiosk != null) {
            resetDownloadState(issueKiosk, sourceId);
        }
    }

    @Override
    public void onCompleted(String id, HashMap<String, Object> metas) {
        String issueId = CollectionsUtils.optStringFromMap(metas, METADATAS_KEY_ISSUE_ID, "");
        String sourceId = CollectionsUtils.optStringFromMap(metas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issueKiosk = getIssueKioskFromCache(issueId);

        if (issueKiosk != null) {
            SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);

            if (sourceKiosk != null) {
                sourceKiosk.setDownloadStarted(false);
                sourceKiosk.setDownloading(false);
                sourceKiosk.setDownloadCancelling(false);
                sourceKiosk.setFirstPartDownloadProgress(IssueKioskUtils.DOWNLOAD_COMPLETED);
                sourceKiosk.setGlobalDownloadProgress(IssueKioskUtils.DOWNLOAD_COMPLETED);
                sourceKiosk.setDownloaded(true);
                sourceKiosk.setReadable(true);
            }
        }
        performIssueUpdated(issueKiosk);

    }

    @Override
    public void onExceptionOccurred(String id, HashMap<String, Object> metas, Exception ex) {
        String issueId = CollectionsUtils.optStringFromMap(metas, METADATAS_KEY_ISSUE_ID, "");
        String sourceId = CollectionsUtils.optStringFromMap(metas, METADATAS_KEY_SOURCE_ID, "");
        //Retrieve the issueKiosk and reset the state

        IssueKiosk issueKiosk = getIssueKioskFromCache(issueId);

        if (issueKiosk != null) {
            SettingsManager.addIssueHash(_context, issueId, sourceId, null);

            resetDownloadState(issueKiosk, sourceId);
        }

        //Display an error if the exception is not a cancellation
        if (ex != null && !(ex instanceof CancellationException)) {
            ConnectionError connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.IssueNotFoundError);
            performIssuesErrorOccurred(connectionError);
        }
    }

    @Override
    public void onMemoryUpdateIssue() {
        // A null listener is passed, so the synchronisation result is not reported to anyone.
        synchroniseIssueKiosksFromDataBase(null);
    }


    /**
     * A null issue is ignored, so the download callbacks can call this without checking the lookup
     * result.
     */
    protected void performIssueUpdated(@NonNull final IssueKiosk issueKiosk) {
        if (issueKiosk != null) {
            issueKiosk.notifyObservers();
        }
    }

    protected void performIssueUpdated(@NonNull final String issueID) {
        getIssueKioskFromCache(issueID).notifyObservers();
    }

    //Listener method
    protected void performIssuesErrorOccurred(ConnectionError connectionError) {
        // The copy-on-write list lets listeners unregister during dispatch without a
        // ConcurrentModificationException.
        for (IssueManagerListener listener : _issueManagerListeners) {
            listener.onIssuesErrorOccurred(connectionError);
        }
    }

    protected void performLockUserInterface(boolean lock) {
        for (IssueManagerListener listener : _issueManagerListeners) {
            listener.onLockUserInterface(lock);
        }
    }

    //Receivers
    private void registerBroadcastReceivers() {
        if (!_registerSDCard) {
            registerSDReceiver();
        }

        if (!_registerConnectivity) {
            registerConnectivityReceiver();
        }
    }

    protected void unregisterBroadcastReceivers() {
        unregisterSDCardReceiver();
        unregisterConnectivityReceiver();
    }

    protected void onConnectivityAvailable(boolean isConnectivity) {
        if (!isConnectivity) {
            performShowInfoDialog(android.R.drawable.ic_dialog_alert, _context.getResources().getString(R.string.no_connection), _context.getResources().getString(R.string.no_network__please_try_again), null);
        }
    }

    private void registerConnectivityReceiver() {
        if (!_registerConnectivity) {
            // The flag is set before registering, so a failed registration is not retried by later
            // onStart calls.
            _registerConnectivity = true;
            IntentFilter intentFilterConnectivity = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

            try {
                _context.registerReceiver(_connectivityReceiver, intentFilterConnectivity);
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgException", e.toString());
            }
        }
    }

    private void unregisterConnectivityReceiver() {
        if (_connectivityReceiver != null && _registerConnectivity) {
            try {
                _context.unregisterReceiver(_connectivityReceiver);
                // The flags are cleared only after a successful unregister. After a failure they
                // stay set and block re-registration.
                _registerConnectivity = false;
                _connectivityReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgException", e.toString());
            }
        }
    }

    protected void onSDCardAvailable(boolean isSDCard) {
        if (!isSDCard) {
            performShowInfoDialog(android.R.drawable.ic_dialog_alert, _context.getString(R.string.error), _context.getString(android.R.string.no), null);
        }
    }

    private void registerSDReceiver() {
        // The receiver is created lazily, because unregister nulls it and onStart needs a new one.
        if (_sdCardReceiver == null) {
            _sdCardReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                }
            };
        }

        if (!_registerSDCard) {
            _registerSDCard = true;
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            // Media broadcasts carry a file: URI, and without this scheme the filter would match
            // none of them.
            intentFilter.addDataScheme("file");

            try {
                _context.registerReceiver(_sdCardReceiver, intentFilter);
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgException", e.toString());
            }
        }
    }

    private void unregisterSDCardReceiver() {
        if (_sdCardReceiver != null && _registerSDCard) {
            try {
                _context.unregisterReceiver(_sdCardReceiver);
                _registerSDCard = false;
                _sdCardReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgException", e.toString());
            }
        }
    }

    public interface IssueManagerListener {
        void onIssuesErrorOccurred(ConnectionError ralvavanError);

        void onLockUserInterface(boolean lock);
    }

    public interface OnReaderCalledListener {
        void onReaderCalled(Activity activity, IssueKiosk issueKiosk, String sourceId, String zaveId, String dataPath, Map<String, Object> readerExtras);
    }

    public interface OnDeletedListener {
        void onDeleted();
    }

    @Override
    public void invalidateRequestCache() {
        _issueService.invalidateRequestCache();
    }

    @Override
    public void invalidateQueriesCache() {
        _issueService.invalidateQueriesCache();
    }

    @Override
    public void invalidateCaches() {
        invalidateRequestCache();
        invalidateQueriesCache();
    }

    @Override
    public void setReadDialogListener(KioskDialogListener kioskDialogListener) {
        setKioskDialogListener(kioskDialogListener);
    }

    // region Callback methods
    @Override
    public void retrieveIssueKiosk(@NonNull String issueId, int inputFlags, @NonNull final Callback<IssueKiosk> callback) {
        // A single ID is wrapped into a list and routed through the list retrieval.
        final List<String> issueIds = Arrays.asList(issueId);
        retrieveIssueKioskList(issueIds, inputFlags, new CallbackByIDs<IssueKiosk>() {
            @Override
            public void callback(@Nullable List<IssueKiosk> result, int outputFlags, @NonNull List<String> ids, @NonNull ConnectionError error) {
                callback.callback(result, outputFlags, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskList(@NonNull final List<String> issueIds, final int inputFlags, @NonNull final CallbackByIDs<IssueKiosk> callback) {
        _issueService.retrieveIssues(issueIds, inputFlags, new CallbackByIDs<Issue>() {
            @Override
            public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull List<String> ids, @NonNull ConnectionError error) {
                // The caller gets back its own requested IDs, not the ids reported by the service.
                callback.callback(transformAndBind(result, inputFlags), outputFlags, issueIds, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListForTitle(@NonNull String titleId, int inputFlags, @NonNull final Callback<IssueKiosk> callback) {
        _issueService.retrieveIssuesForTitle(titleId, inputFlags, new Callback<Issue>() {
            @Override
            public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(result, inputFlags), outputFlags, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListForTitle(@NonNull String titleId, int inputFlags, int limit, int offset, @NonNull final CallbackLimited<IssueKiosk> callback) {
        _issueService.retrieveIssuesForTitle(titleId, inputFlags, limit, offset, new CallbackLimited<Issue>() {
            @Override
            public void callback(@Nullable List<Issue> result, int outputFlags, int limit, int offset, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(result, inputFlags), outputFlags, limit, offset, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListForCategory(@NonNull String categoryId, int inputFlags, @NonNull final CallbackLimited<IssueKiosk> callback) {
        retrieveIssueKioskListForCategory(categoryId, inputFlags, -1, -1, null, new CallbackLimited<IssueKiosk>() {
            @Override
            public void callback(@Nullable List<IssueKiosk> result, int outputFlags, int limit, int offset, @NonNull ConnectionError error) {
                callback.callback(result, outputFlags, limit, offset, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListForCategory(@NonNull String categoryId, int inputFlags, int limit, int offset, @Nullable Map<String, Object> issueFieldsMap, @NonNull final CallbackLimited<IssueKiosk> callback) {
        _issueService.retrieveIssuesForCategory(categoryId, inputFlags, limit, offset, issueFieldsMap, new CallbackLimited<Issue>() {
            @Override
            public void callback(@Nullable List<Issue> result, int outputFlags, int limit, int offset, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(result, inputFlags), outputFlags, limit, offset, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListFromUserLibrary(int inputFlags, int limit, int offset, @Nullable Map<String, Object> issueFieldsMap, @NonNull final CallbackLimited<IssueKiosk> callback) {
        _issueService.retrieveIssuesFromUserLibrary(inputFlags, limit, offset, issueFieldsMap, new CallbackLimited<Issue>() {
            @Override
            public void callback(@Nullable List<Issue> result, int outputFlags, int limit, int offset, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(result, inputFlags), outputFlags, limit, offset, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListPurchased(int inputFlags, @Nullable Map<String, Object> issueFieldsMap, @NonNull final Callback<IssueKiosk> callback) {
        _issueService.retrieveIssuesPurchased(inputFlags, issueFieldsMap, new Callback<Issue>() {
            @Override
            public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(result, inputFlags), outputFlags, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListPurchased(int inputFlags, int limit, int offset, @Nullable Map<String, Object> issueFieldsMap, @Nullable PurchasedIssueFilter filter, @Nullable PurchasedIssueOrder order, @NonNull final CallbackLimited<IssueKiosk> callback) {
        _issueService.retrieveIssuesPurchased(inputFlags, limit, offset, issueFieldsMap, filter, order, new CallbackLimited<Issue>() {
            @Override
            public void callback(@Nullable List<Issue> result, int outputFlags, int limit, int offset, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(result, inputFlags), outputFlags, limit, offset, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListWithSearchTerm(String searchTerm, int inputFlags, @Nullable Map<String, Object> issueFieldsMap, @NonNull final CallbackSearch<IssueKiosk> callback) {
        _issueService.retrieveIssuesWithSearchTerm(searchTerm, inputFlags, issueFieldsMap, new CallbackSearch<Issue>() {
            @Override
            public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull String searchTerm, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(result, inputFlags), outputFlags, searchTerm, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListBySearchTerm(String searchTerm, int inputFlags, @NonNull final CallbackSearch<IssueKiosk> callback) {
        _issueService.retrieveIssuesWithSearchTerm(searchTerm, inputFlags, null, new CallbackSearch<Issue>() {
            @Override
            public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull String searchTerm, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(result, inputFlags), outputFlags, searchTerm, error);
            }
        });
    }

    @Override
    public void retrieveLatestIssuesKioskForTitleIDs(@NonNull final List<String> titleIDs, int limit, int offset, @Nullable Date beforeDate, boolean groupByTitleId, int numberByTitleId, final int filterOutputFlags, @NonNull final CallbackByIDs<IssueKiosk> callback) {
        _issueService.retrieveLatestIssuesForTitleIDs(titleIDs, limit, offset, beforeDate, groupByTitleId, numberByTitleId, filterOutputFlags, new CallbackByIDs<Issue>() {
            @Override
            public void callback(@Nullable List<Issue> result, int outputFlags, @NonNull List<String> ids, @NonNull ConnectionError error) {
                // The caller's title IDs are echoed back, and filterOutputFlags is used for the
                // binding decision.
                callback.callback(transformAndBind(result, filterOutputFlags), outputFlags, titleIDs, error);
            }
        });
    }

    @Override
    public void retrieveReadingHistory(int inputFlags, int limit, int offset, @NonNull final CallbackLimited<ReadingHistoryEntry> callback) {
        _issueService.retrieveReadingHistory(inputFlags, limit, offset, new CallbackLimited<ReadingHistoryEntry>() {
            @Override
            public void callback(@Nullable List<ReadingHistoryEntry> result, int outputFlags, int limit, int offset, @NonNull ConnectionError error) {
                callback.callback(result, outputFlags, limit, offset, error);
            }
        });
    }

    @Override
    public void deleteReadingHistoryEntries(@NonNull List<String> ids) {
        _issueService.deleteReadingHistoryEntries(ids);
    }

    // endregion

    // region Utils methods

    @Nullable
    private List<IssueKiosk> transformAndBind(List<Issue> result, int outputFlags) {
        // A null or empty result gives null rather than an empty list.
        return result != null && !result.isEmpty() ? updateAndGetIssueKiosksFromCache(result, (outputFlags & 0x200) > 0) : null;
    }

    // endregion
}
