/*
 * Gives callers lists of Issue objects, and single issues, from the local database through the
 * KioskKitController or from the remote service, and keeps the results in memory so repeated
 * questions are cheaper. The get* methods read the database on an AsyncTask, the request* methods
 * start a controller network call and wait for its listener, and the retrieve* methods build a
 * Scheduler job that has both a database half (runDB) and a network half (runWS). Every call first
 * turns its parameters into a task id string. That id keys a listener list, a running marker and,
 * for most calls, an id-only query cache, so identical concurrent calls share one fetch and are
 * all notified together. Query caches store only issue ids, which are resolved through the shared
 * per-issue cache and then the database. The request timers back the has*AlreadyBeenRequested
 * checks, and the invalidate* methods reset the timers, the query caches or the schedulers.
 */
package com.ralvavan.dp.kioskkit.service.issue;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitReadingHistoryEntryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.callbacks.Callback;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackLimited;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackSearch;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorCriteria;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorUtil;
import com.ralvavan.dp.kioskkit.model.comparator.IssueComparator;
import com.ralvavan.dp.kioskkit.service.Scheduler;
import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;
import com.ralvavan.dp.kioskkit.service.issue.listener.IssueServiceListener;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.cache.CacheRequestTimer;
import com.ralvavan.utils.cache.CacheService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class IssueServiceImpl implements IssueServiceInterface {
    /**
     * Log tag, used only by the error logs in requestIssuesForCategory when the category call
     * answers with something other than issues.
     */
    private static final String TAG = "IssueServiceImpl";

    /**
     * Used only in the constructor to obtain the controller singleton; buyIssue uses the context
     * passed by its own caller, not this one.
     */
    private Context _context;

    /**
     * All database reads, network requests, purchases and saves go through this controller; the
     * service adds caching, call merging and listener fan-out around it.
     */
    private KioskKitController _kkController;

    //Cache Manager
    private CacheService<String, Issue> _issuesCache;
    /**
     * Query caches map a task id to the ordered list of issue ids that a title, category, library,
     * purchase or search query returned. Only ids are stored, so a hit is turned back into Issue
     * objects through _issuesCache and, for ids missing there, the database.
     */
    private CacheService<String, List<String>> _issuesFromTitleQueriesCache;
    private CacheService<String, List<String>> _issuesFromCategoryQueriesCache;
    private CacheService<String, List<String>> _issuesFromLibraryQueriesCache;
    private CacheService<String, List<String>> _issuesPurchasedQueriesCache;
    private CacheService<String, List<String>> _issuesPurchasedFilteredQueriesCache;
    private CacheService<String, List<String>> _issuesWithTermQueriesCache;
    /**
     * Task ids of get* database reads currently in flight, one list per query kind. An id is added
     * just before its AsyncTask is executed and removed in onPostExecute, so any call with the
     * same id in between only registers its listener.
     */
    private List<String> _issueDBIsRunning;
    private List<String> _issuesDBIsRunning;
    private List<String> _issuesFromTitleDBIsRunning;
    private List<String> _issuesFromCategoryDBIsRunning;
    private List<String> _issuesFromLibraryDBIsRunning;
    private List<String> _issuesPurchasedDBIsRunning;
    private List<String> _issuesWithTermDBIsRunning;
    private List<String> _libraryIssuesWithTermDBIsRunning;
    /**
     * Task ids of request* network calls in flight. An id stays here until the controller listener
     * fires; if the listener never fires, every later call with that id only adds a listener and
     * no new request is sent.
     */
    private List<String> _issueRequestIsRunning;
    private List<String> _issuesRequestIsRunning;
    private List<String> _issuesFromTitleRequestIsRunning;
    private List<String> _issuesFromCategoryRequestIsRunning;
    private List<String> _issuesFromLibraryRequestIsRunning;
    private List<String> _issuesPurchasedFilteredRequestIsRunning;
    private List<String> _issuesWithTermRequestIsRunning;


    //Cache for tracking executed requests
    private CacheRequestTimer<String> _issueRequestedList;
    /**
     * Record task ids of network calls that finished with NoError. The has*AlreadyBeenRequested
     * methods ask these with isUpToDate, and invalidateRequestCache clears them all.
     */
    private CacheRequestTimer<String> _issuesRequestedList;
    private CacheRequestTimer<String> _issuesFromTitleRequestedList;
    private CacheRequestTimer<String> _issuesFromCategoryRequestedList;
    private CacheRequestTimer<String> _issuesFromLibraryRequestedList;
    private CacheRequestTimer<String> _issuesPurchasedFilteredRequestedList;
    private CacheRequestTimer<String> _issuesWithTermRequestedList;

    //Service Listener
    private HashMap<String, CopyOnWriteArrayList<IssueServiceListener>> _issueDBServiceListener;
    /**
     * For each task id, the listeners waiting for that fetch. A CopyOnWriteArrayList lets stop*
     * remove a listener while onPostExecute or a controller callback is iterating. Each list is
     * removed from its map after it is notified, so the next call with that id starts a fresh
     * list.
     */
    private HashMap<String, CopyOnWriteArrayList<IssueServiceListener>> _issuesDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<IssueServiceListener>> _issuesFromTitleDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<IssueServiceListener>> _issuesFromCategoryDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<IssueServiceListener>> _issuesFromLibraryDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<IssueServiceListener>> _issuesPurchasedDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<IssueServiceListener>> _issuesWithTermDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<IssueServiceListener>> _libraryIssuesWithTermDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<IssueServiceListener>> _issueRequestServiceListener;
    private HashMap<String, CopyOnWriteArrayList<IssueServiceListener>> _issuesRequestServiceListener;
    private HashMap<String, CopyOnWriteArrayList<IssueServiceListener>> _issuesFromTitleRequestServiceListener;
    private HashMap<String, CopyOnWriteArrayList<IssueServiceListener>> _issuesFromCategoryRequestServiceListener;
    private HashMap<String, CopyOnWriteArrayList<IssueServiceListener>> _issuesFromLibraryRequestServiceListener;
    private HashMap<String, CopyOnWriteArrayList<IssueServiceListener>> _issuesPurchasedFilteredRequestServiceListener;
    private HashMap<String, CopyOnWriteArrayList<IssueServiceListener>> _issuesWithTermRequestServiceListener;

    /**
     * scheduler to manage ReadingHistory
     */
    Scheduler<CallbackLimited<ReadingHistoryEntry>, List<ReadingHistoryEntry>> _retrieveReadingHistoryScheduler = new Scheduler<>();

    /**
     * scheduler to manage retrieveIssuesWithSearchTerm
     */
    Scheduler<CallbackSearch<Issue>, List<Issue>> _retrieveIssuesWithSearchTermScheduler = new Scheduler<>();

    /**
     * scheduler to manage retrieveIssues
     */
    Scheduler<CallbackByIDs<Issue>, List<Issue>> _retrieveIssuesScheduler = new Scheduler<>();

    /**
     * scheduler to manage retrieveIssuesForTitle
     */
    Scheduler<Callback<Issue>, List<Issue>> _retrieveIssuesForTitleScheduler = new Scheduler<>();

    /**
     * scheduler to manage retrieveLatestIssuesForTitleIDs
     */
    Scheduler<CallbackByIDs<Issue>, List<Issue>> _retrieveLatestIssuesForTitleIDsScheduler = new Scheduler<>();

    /**
     * scheduler to manage retrieveIssuesForTitle with limit
     */
    Scheduler<CallbackLimited<Issue>, List<Issue>> _retrieveIssuesWithIDAndLimitScheduler = new Scheduler<>();

    /**
     * Issue Service Controller. <br />
     * The IssueServiceController will sync Issue from database in cache or WebService
     *
     * @param context Context of application
     */
    public IssueServiceImpl(Context context) {
        _context = context;
        // The controller is obtained once here and reused by every method, including for
        // getUserData().getCryptedMail(), which most task ids include so that a different user
        // yields different keys.
        _kkController = KioskKitController.getInstance(_context);

        // Keyed by issue id and shared by every path: database reads, network responses and
        // query-cache lookups all put into it and read from it.
        _issuesCache = new CacheService<String, Issue>(3000); //never cleared by the invalidate methods

        // Each id-only query cache is given the argument 10, against 3000 for the per-issue cache.
        // invalidateQueriesCache clears all six.
        _issuesFromTitleQueriesCache = new CacheService<String, List<String>>(10);
        _issuesFromCategoryQueriesCache = new CacheService<String, List<String>>(10);
        _issuesFromLibraryQueriesCache = new CacheService<String, List<String>>(10);
        _issuesPurchasedQueriesCache = new CacheService<String, List<String>>(10);
        _issuesPurchasedFilteredQueriesCache = new CacheService<String, List<String>>(10);
        _issuesWithTermQueriesCache = new CacheService<String, List<String>>(10);

        // Plain ArrayLists; contains, add and remove are called from the calling thread and from
        // onPostExecute or controller callbacks.
        _issueDBIsRunning = new ArrayList<String>();
        _issuesDBIsRunning = new ArrayList<String>();
        _issuesFromTitleDBIsRunning = new ArrayList<String>();
        _issuesFromCategoryDBIsRunning = new ArrayList<String>();
        _issuesFromLibraryDBIsRunning = new ArrayList<String>();
        _issuesPurchasedDBIsRunning = new ArrayList<String>();
        _issuesWithTermDBIsRunning = new ArrayList<String>();
        _libraryIssuesWithTermDBIsRunning = new ArrayList<String>();

        _issueRequestIsRunning = new ArrayList<String>();
        _issuesRequestIsRunning = new ArrayList<String>();
        _issuesFromTitleRequestIsRunning = new ArrayList<String>();
        _issuesFromCategoryRequestIsRunning = new ArrayList<String>();
        _issuesFromLibraryRequestIsRunning = new ArrayList<String>();
        _issuesPurchasedFilteredRequestIsRunning = new ArrayList<String>();
        _issuesWithTermRequestIsRunning = new ArrayList<String>();

        // One timer per network request kind; getIssueWithId-style database reads have no timer.
        _issueRequestedList = new CacheRequestTimer<String>();
        _issuesRequestedList = new CacheRequestTimer<String>();
        _issuesFromTitleRequestedList = new CacheRequestTimer<String>();
        _issuesFromCategoryRequestedList = new CacheRequestTimer<String>();
        _issuesFromLibraryRequestedList = new CacheRequestTimer<String>();
        _issuesPurchasedFilteredRequestedList = new CacheRequestTimer<String>();
        _issuesWithTermRequestedList = new CacheRequestTimer<String>();

        // Database-path and request-path listener maps are kept apart even where the task id
        // formula is the same, so a database read and a network call for the same query never
        // notify each other's listeners.
        _issueDBServiceListener = new HashMap<String, CopyOnWriteArrayList<IssueServiceListener>>();
        _issuesDBServiceListener = new HashMap<String, CopyOnWriteArrayList<IssueServiceListener>>();
        _issuesFromTitleDBServiceListener = new HashMap<String, CopyOnWriteArrayList<IssueServiceListener>>();
        _issuesFromCategoryDBServiceListener = new HashMap<String, CopyOnWriteArrayList<IssueServiceListener>>();
        _issuesFromLibraryDBServiceListener = new HashMap<String, CopyOnWriteArrayList<IssueServiceListener>>();
        _issuesPurchasedDBServiceListener = new HashMap<String, CopyOnWriteArrayList<IssueServiceListener>>();
        _issuesWithTermDBServiceListener = new HashMap<String, CopyOnWriteArrayList<IssueServiceListener>>();
        _libraryIssuesWithTermDBServiceListener = new HashMap<String, CopyOnWriteArrayList<IssueServiceListener>>();

        _issueRequestServiceListener = new HashMap<String, CopyOnWriteArrayList<IssueServiceListener>>();
        _issuesRequestServiceListener = new HashMap<String, CopyOnWriteArrayList<IssueServiceListener>>();
        _issuesFromTitleRequestServiceListener = new HashMap<String, CopyOnWriteArrayList<IssueServiceListener>>();
        _issuesFromCategoryRequestServiceListener = new HashMap<String, CopyOnWriteArrayList<IssueServiceListener>>();
        _issuesFromLibraryRequestServiceListener = new HashMap<String, CopyOnWriteArrayList<IssueServiceListener>>();
        _issuesPurchasedFilteredRequestServiceListener = new HashMap<String, CopyOnWriteArrayList<IssueServiceListener>>();
        _issuesWithTermRequestServiceListener = new HashMap<String, CopyOnWriteArrayList<IssueServiceListener>>();
    }

    /*****************************************************************/
    /******************         DATABASE            ******************/
    /*****************************************************************/

    /**
     * @{inheritDoc}
     */
    @Override
    public void saveIssue(@NonNull final Issue issue, final boolean keepOldReadValues) {
        // Runs the save on a background AsyncTask and returns at once, with no callback. Only the
        // controller is called; _issuesCache keeps whatever instance it already held for this id.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                _kkController.saveIssue(issue, keepOldReadValues);
                return null;
            }
        }.execute();
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void buyIssue(@NonNull Context context, @NonNull Issue issue, @Nullable Map<String, Object> issueFields, @Nullable KioskKitPurchaseListener purchaseListener) {
        // Passes straight through to the controller with the caller's context; nothing is cached
        // or merged here.
        _kkController.buyIssue(context, issue, issueFields, purchaseListener);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void requestSourceForIssue(@NonNull Issue issue, @NonNull String sourceId, @Nullable KioskKitSourceListener sourceListener) {
        // Passes straight through; the source listener receives the controller's answer directly.
        _kkController.requestSourceForIssue(issue, sourceId, sourceListener);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void getIssueWithId(@NonNull final String issueId, IssueServiceListener issueServiceListener) {
        // Fast path: a cached issue is delivered synchronously on the calling thread, with no task
        // id, listener registration or AsyncTask.
        Issue issue = _issuesCache.get(issueId);
        if (issue == null) {
            // The key combines the issue id with the user's crypted mail, so two users asking for
            // the same issue do not share a pending read.
            final String taskId = getTaskId(issueId, _kkController.getUserData().getCryptedMail());

            // Creates the waiting list for this task id on first use; later callers with the same
            // id reuse it.
            CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _issueDBServiceListener.get(taskId);
            if (issueServiceListenerList == null) {
                issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
                _issueDBServiceListener.put(taskId, issueServiceListenerList);
            }

            // The same listener passed twice is notified once. A null listener can be stored; it
            // is skipped when notifying.
            if (!issueServiceListenerList.contains(issueServiceListener)) {
                issueServiceListenerList.add(issueServiceListener);
            }

            // Read before the task is built. If a read with this id is already in flight, the new
            // AsyncTask below is never executed and this caller is served by the one already
            // running.
            boolean isRunning = _issueDBIsRunning.contains(taskId);

            // The AsyncTask object is created on every call but only executed when no read with
            // this id is running.
            AsyncTask<Void, Void, Void> newAt = new AsyncTask<Void, Void, Void>() {
                private Issue _issue;

                @Override
                protected Void doInBackground(Void... params) {
                    // The cache is checked again on the background thread because another path may
                    // have stored the issue between the first check and this point.
                    _issue = _issuesCache.get(issueId);
                    if (_issue == null) {
                        _issue = _kkController.getIssue(issueId);
                        // Whatever the controller returned is stored under the issue id, so the
                        // next getIssueWithId can use the synchronous path.
                        _issuesCache.put(issueId, _issue);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // onPostExecute runs on the main thread. The list is looked up again rather
                    // than captured, so listeners added by later callers while the read ran are
                    // included and ones taken out by stopGetIssueWithId are not.
                    List<IssueServiceListener> issueServiceListenerList = _issueDBServiceListener.get(taskId);
                    if (issueServiceListenerList != null) {
                        for (IssueServiceListener issueServiceListener : issueServiceListenerList) {
                            if (issueServiceListener != null) {
                                issueServiceListener.onRequestIssueGot(_issue, null, null);
                            }
                        }

                        // Removing the list after notification ends this fetch; a later call with
                        // the same id starts a new list and a new read.
                        _issueDBServiceListener.remove(taskId);
                    }

                    // Clearing the marker here, after notification, lets the next call with this
                    // task id launch a fresh read.
                    _issueDBIsRunning.remove(taskId);
                }
            };

            // The marker is set before execute so a second call made before onPostExecute sees the
            // read as running.
            if (!isRunning) {
                _issueDBIsRunning.add(taskId);
                newAt.execute();
            }
        } else {
            // On a cache hit a null listener is simply ignored.
            if (issueServiceListener != null) {
                issueServiceListener.onRequestIssueGot(issue, null, null);
            }
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void getIssuesWithIds(@NonNull final List<String> issueIds, IssueServiceListener issueServiceListener) {
        // The key is built from the whole id list, so the same ids in another order, or with a
        // duplicate, form a different task id and a separate read.
        final String taskId = getTaskId(issueIds, _kkController.getUserData().getCryptedMail());

        CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _issuesDBServiceListener.get(taskId);
        if (issueServiceListenerList == null) {
            issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
            _issuesDBServiceListener.put(taskId, issueServiceListenerList);
        }

        if (!issueServiceListenerList.contains(issueServiceListener)) {
            issueServiceListenerList.add(issueServiceListener);
        }

        boolean isRunning = _issuesDBIsRunning.contains(taskId);

        AsyncTask<Void, Void, Void> newAt = new AsyncTask<Void, Void, Void>() {
            private List<Issue> _issueList = new ArrayList<Issue>();

            @Override
            protected Void doInBackground(Void... params) {
                // Uses the default-sort variant, so listeners get cached and database issues
                // merged and sorted by publication date and then name.
                setIssueListFromIssueIdsFromDBAndCache(issueIds, _issueList);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                List<IssueServiceListener> issueServiceListenerList = _issuesDBServiceListener.get(taskId);
                if (issueServiceListenerList != null) {
                    for (IssueServiceListener issueServiceListener : issueServiceListenerList) {
                        if (issueServiceListener != null) {
                            issueServiceListener.onRequestIssuesGot(_issueList, null, null);
                        }
                    }

                    _issuesDBServiceListener.remove(taskId);
                }

                _issuesDBIsRunning.remove(taskId);
            }
        };

        if (!isRunning) {
            _issuesDBIsRunning.add(taskId);
            newAt.execute();
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void getIssuesForTitleId(@NonNull final String titleId, IssueServiceListener issueServiceListener) {
        // -1, -1 stands for no limit and no offset; stopGetIssuesForTitleId and
        // requestIssuesForTitleId without a limit build the same key.
        final String taskId = getTaskId(titleId, -1, -1, _kkController.getUserData().getCryptedMail());

        CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _issuesFromTitleDBServiceListener.get(taskId);
        if (issueServiceListenerList == null) {
            issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
            _issuesFromTitleDBServiceListener.put(taskId, issueServiceListenerList);
        }

        if (!issueServiceListenerList.contains(issueServiceListener)) {
            issueServiceListenerList.add(issueServiceListener);
        }

        boolean isRunning = _issuesFromTitleDBIsRunning.contains(taskId);
        AsyncTask<Void, Void, Void> newAt = new AsyncTask<Void, Void, Void>() {
            private List<Issue> _issueList;

            @Override
            protected Void doInBackground(Void... params) {
                // On a miss the controller is queried and every issue is cached; on a hit the
                // stored ids are resolved through the issue cache and the database.
                List<String> issueIds = _issuesFromTitleQueriesCache.get(taskId);
                if (issueIds == null) {
                    // The full issue list for the title comes from the database, in the
                    // controller's order; this branch does not sort it.
                    _issueList = _kkController.getIssueForTitleWithId(titleId);
                    issueIds = new ArrayList<String>();
                    for (Issue issue : _issueList) {
                        issueIds.add(issue.getId());
                        _issuesCache.put(issue.getId(), issue);
                    }

                    // Ids are stored in the order the controller returned them, but a later hit
                    // goes through the default sort, so a hit and a miss can deliver different
                    // orders.
                    _issuesFromTitleQueriesCache.put(taskId, issueIds);
                } else {
                    _issueList = new ArrayList<Issue>();
                    // The ids may have been stored by requestIssuesForTitleId, whose key matches
                    // this one when limit and offset are equal.
                    setIssueListFromIssueIdsFromDBAndCache(issueIds, _issueList);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                List<IssueServiceListener> issueServiceListenerList = _issuesFromTitleDBServiceListener.get(taskId);
                if (issueServiceListenerList != null) {
                    for (IssueServiceListener issueServiceListener : issueServiceListenerList) {
                        if (issueServiceListener != null) {
                            issueServiceListener.onRequestIssuesGot(_issueList, null, null);
                        }
                    }

                    _issuesFromTitleDBServiceListener.remove(taskId);
                }

                _issuesFromTitleDBIsRunning.remove(taskId);
            }
        };

        if (!isRunning) {
            _issuesFromTitleDBIsRunning.add(taskId);
            newAt.execute();
        }
    }

    /**
     * @{inheritDoc}
     */

    @Override
    public void getIssuesForTitleIdWithLimit(@NonNull final String titleId, final int limit, final int offset, IssueServiceListener issueServiceListener) {
        // Uses the same listener map, running list and query cache as getIssuesForTitleId; only
        // limit and offset in the key keep the two apart. Calling this with -1, -1 builds the same
        // key as the unlimited method.
        final String taskId = getTaskId(titleId, limit, offset, _kkController.getUserData().getCryptedMail());

        CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _issuesFromTitleDBServiceListener.get(taskId);
        if (issueServiceListenerList == null) {
            issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
            _issuesFromTitleDBServiceListener.put(taskId, issueServiceListenerList);
        }

        if (!issueServiceListenerList.contains(issueServiceListener)) {
            issueServiceListenerList.add(issueServiceListener);
        }

        boolean isRunning = _issuesFromTitleDBIsRunning.contains(taskId);
        AsyncTask<Void, Void, Void> newAt = new AsyncTask<Void, Void, Void>() {
            private List<Issue> _issueList;

            @Override
            protected Void doInBackground(Void... params) {
                List<String> issueIds = _issuesFromTitleQueriesCache.get(taskId);
                if (issueIds == null) {
                    // Only the limit reaches the database query; the offset affects the task id
                    // and the cache key but not which rows are read.
                    _issueList = _kkController.getIssueForTitleWithIdAndlimit(titleId, limit);
                    issueIds = new ArrayList<String>();
                    for (Issue issue : _issueList) {
                        issueIds.add(issue.getId());
                        _issuesCache.put(issue.getId(), issue);
                    }

                    _issuesFromTitleQueriesCache.put(taskId, issueIds);
                } else {
                    _issueList = new ArrayList<Issue>();
                    setIssueListFromIssueIdsFromDBAndCache(issueIds, _issueList);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                List<IssueServiceListener> issueServiceListenerList = _issuesFromTitleDBServiceListener.get(taskId);
                if (issueServiceListenerList != null) {
                    for (IssueServiceListener issueServiceListener : issueServiceListenerList) {
                        if (issueServiceListener != null) {
                            issueServiceListener.onRequestIssuesGot(_issueList, null, null);
                        }
                    }

                    _issuesFromTitleDBServiceListener.remove(taskId);
                }

                _issuesFromTitleDBIsRunning.remove(taskId);
            }
        };

        if (!isRunning) {
            _issuesFromTitleDBIsRunning.add(taskId);
            newAt.execute();
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void getIssuesForCategory(@NonNull final String categoryId, @Nullable final Map<String, Object> issueFields, final int offset, final int limit, final boolean getCategories, @Nullable IssueServiceListener issueServiceListener) {
        // The key holds category id, limit and mail, not offset or issueFields, so calls that
        // differ only in those share one read and one cached id list. stopGetIssuesForCategory
        // builds the same key.
        final String taskId = getTaskId(categoryId, limit, _kkController.getUserData().getCryptedMail());

        CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _issuesFromCategoryDBServiceListener.get(taskId);
        if (issueServiceListenerList == null) {
            issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
            _issuesFromCategoryDBServiceListener.put(taskId, issueServiceListenerList);
        }

        if (!issueServiceListenerList.contains(issueServiceListener)) {
            issueServiceListenerList.add(issueServiceListener);
        }

        boolean isRunning = _issuesFromCategoryDBIsRunning.contains(taskId);
        AsyncTask<Void, Void, Void> newAt = new AsyncTask<Void, Void, Void>() {
            private List<Issue> _issueList = new ArrayList<Issue>();

            @Override
            protected Void doInBackground(Void... params) {
                List<String> issueIds = _issuesFromCategoryQueriesCache.get(taskId);
                if (issueIds == null) {
                    // The controller returns ids directly here, so the issues themselves are
                    // fetched afterwards through the shared resolver.
                    issueIds = _kkController.getIssuesIdsForCategoryFromDatabase(categoryId, limit);
                    _issuesFromCategoryQueriesCache.put(taskId, issueIds);
                }

                // false keeps the category's id order instead of applying the date-and-name sort,
                // both on a first read and on a cache hit.
                setIssueListFromIssueIdsFromDBAndCache(issueIds, _issueList, false);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                List<IssueServiceListener> issueServiceListenerList = _issuesFromCategoryDBServiceListener.get(taskId);
                if (issueServiceListenerList != null) {
                    for (IssueServiceListener issueServiceListener : issueServiceListenerList) {
                        if (issueServiceListener != null) {
                            issueServiceListener.onRequestIssuesGot(_issueList, null, null);
                        }
                    }

                    _issuesFromCategoryDBServiceListener.remove(taskId);
                }

                _issuesFromCategoryDBIsRunning.remove(taskId);
            }
        };

        if (!isRunning) {
            _issuesFromCategoryDBIsRunning.add(taskId);
            newAt.execute();
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void getIssuesFromUserLibrary(final int limit, final int offset, final Map<String, Object> issueFields, IssueServiceListener issueServiceListener) {
        // The key is limit, offset and mail, but the database call below takes neither limit nor
        // offset, so each page key caches the full in-library list.
        final String taskId = getTaskId(limit, offset, _kkController.getUserData().getCryptedMail());

        CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _issuesFromLibraryDBServiceListener.get(taskId);
        if (issueServiceListenerList == null) {
            issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
            _issuesFromLibraryDBServiceListener.put(taskId, issueServiceListenerList);
        }

        if (!issueServiceListenerList.contains(issueServiceListener)) {
            issueServiceListenerList.add(issueServiceListener);
        }

        boolean isRunning = _issuesFromLibraryDBIsRunning.contains(taskId);
        AsyncTask<Void, Void, Void> newAt = new AsyncTask<Void, Void, Void>() {
            private List<Issue> _issueList;

            @Override
            protected Void doInBackground(Void... params) {
                List<String> issueIds = _issuesFromLibraryQueriesCache.get(taskId);
                if (issueIds == null) {
                    // requestIssuesFromUserLibrary writes the same key into this query cache, so
                    // after a network fetch this path resolves the network's ids instead of
                    // querying the library.
                    _issueList = _kkController.getInLibraryIssues();
                    issueIds = new ArrayList<String>();
                    for (Issue issue : _issueList) {
                        issueIds.add(issue.getId());
                        _issuesCache.put(issue.getId(), issue);
                    }

                    _issuesFromLibraryQueriesCache.put(taskId, issueIds);
                } else {
                    _issueList = new ArrayList<Issue>();
                    setIssueListFromIssueIdsFromDBAndCache(issueIds, _issueList);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                List<IssueServiceListener> issueServiceListenerList = _issuesFromLibraryDBServiceListener.get(taskId);
                if (issueServiceListenerList != null) {
                    for (IssueServiceListener issueServiceListener : issueServiceListenerList) {
                        if (issueServiceListener != null) {
                            issueServiceListener.onRequestIssuesGot(_issueList, null, null);
                        }
                    }

                    _issuesFromLibraryDBServiceListener.remove(taskId);
                }

                _issuesFromLibraryDBIsRunning.remove(taskId);
            }
        };

        if (!isRunning) {
            _issuesFromLibraryDBIsRunning.add(taskId);
            newAt.execute();
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void getPurchasedIssues(final int limit, final int offset, final Map<String, Object> issueFields, IssueServiceListener issueServiceListener) {
        // Forwards with no filter and no order, which gives the same task id as the full overload
        // called with null for both.
        getPurchasedIssues(limit, offset, issueFields, null, null, issueServiceListener);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void getPurchasedIssues(final int limit, final int offset, @Nullable final Map<String, Object> issueFields, @Nullable final PurchasedIssueFilter filter, @Nullable final PurchasedIssueOrder order, @Nullable IssueServiceListener issueServiceListener) {
        // Filter and order enter the key through their hashCode, and null when absent. For example
        // limit 20, offset 0, no filter and no order give a key made of 20, 0, the mail, null and
        // null, while passing a filter replaces the first null with that filter's hash code.
        final String taskId = getTaskId(limit, offset, _kkController.getUserData().getCryptedMail(), filter != null ? filter.hashCode() : null, order != null ? order.hashCode() : null);

        CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _issuesPurchasedDBServiceListener.get(taskId);
        if (issueServiceListenerList == null) {
            issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
            _issuesPurchasedDBServiceListener.put(taskId, issueServiceListenerList);
        }

        if (!issueServiceListenerList.contains(issueServiceListener)) {
            issueServiceListenerList.add(issueServiceListener);
        }

        boolean isRunning = _issuesPurchasedDBIsRunning.contains(taskId);
        AsyncTask<Void, Void, Void> newAt = new AsyncTask<Void, Void, Void>() {
            private List<Issue> _issueList;

            @Override
            protected Void doInBackground(Void... params) {
                List<String> issueIds = _issuesPurchasedQueriesCache.get(taskId);
                if (issueIds == null) {
                    // The ints are boxed as Long for the controller, in the order offset then
                    // limit, which is the reverse of this method's parameter order.
                    _issueList = _kkController.getPurchasedIssues(filter, order, new Long(offset), new Long(limit));
                    issueIds = new ArrayList<String>();
                    for (Issue issue : _issueList) {
                        issueIds.add(issue.getId());
                        _issuesCache.put(issue.getId(), issue);
                    }

                    _issuesPurchasedQueriesCache.put(taskId, issueIds);
                } else {
                    _issueList = new ArrayList<Issue>();
                    setIssueListFromIssueIdsFromDBAndCache(issueIds, _issueList);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                List<IssueServiceListener> issueServiceListenerList = _issuesPurchasedDBServiceListener.get(taskId);
                if (issueServiceListenerList != null) {
                    for (IssueServiceListener issueServiceListener : issueServiceListenerList) {
                        if (issueServiceListener != null) {
                            issueServiceListener.onRequestIssuesGot(_issueList, null, null);
                        }
                    }

                    _issuesPurchasedDBServiceListener.remove(taskId);
                }

                _issuesPurchasedDBIsRunning.remove(taskId);
            }
        };

        if (!isRunning) {
            _issuesPurchasedDBIsRunning.add(taskId);
            newAt.execute();
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void getLibraryIssuesWithSearchTerm(final String searchTerm, IssueServiceListener issueServiceListener) {
        // The key is "library" plus the term and a null; it has no user mail, so the same term
        // shares one pending search whatever the user. The prefix keeps it apart from
        // getIssuesWithSearchTerm keys.
        final String taskId = getTaskId("library" + searchTerm, null);

        CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _libraryIssuesWithTermDBServiceListener.get(taskId);
        if (issueServiceListenerList == null) {
            issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
            _libraryIssuesWithTermDBServiceListener.put(taskId, issueServiceListenerList);
        }

        if (!issueServiceListenerList.contains(issueServiceListener)) {
            issueServiceListenerList.add(issueServiceListener);
        }

        boolean isRunning = _libraryIssuesWithTermDBIsRunning.contains(taskId);
        AsyncTask<Void, Void, Void> newAt = new AsyncTask<Void, Void, Void>() {
            private List<Issue> _issueList;

            @Override
            protected Void doInBackground(Void... params) {
                // No query cache and no per-issue caching on this path: every non-merged call runs
                // the library search again and the returned issues are not stored in _issuesCache.
                _issueList = _kkController.performLibraryIssuesSearchWithTerm(searchTerm);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                List<IssueServiceListener> issueServiceListenerList = _libraryIssuesWithTermDBServiceListener.get(taskId);
                if (issueServiceListenerList != null) {
                    for (IssueServiceListener issueServiceListener : issueServiceListenerList) {
                        if (issueServiceListener != null) {
                            issueServiceListener.onRequestIssuesGot(_issueList, null, null);
                        }
                    }

                    _libraryIssuesWithTermDBServiceListener.remove(taskId);
                }

                _libraryIssuesWithTermDBIsRunning.remove(taskId);
            }
        };

        if (!isRunning) {
            _libraryIssuesWithTermDBIsRunning.add(taskId);
            newAt.execute();
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void getIssuesWithSearchTerm(final String searchTerm, IssueServiceListener issueServiceListener) {
        // Built as the term plus null, which is the same formula requestIssuesWithSearchTerm uses
        // for its database key, so a network search fills the query cache that this method reads.
        final String taskId = getTaskId(searchTerm, null);

        CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _issuesWithTermDBServiceListener.get(taskId);
        if (issueServiceListenerList == null) {
            issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
            _issuesWithTermDBServiceListener.put(taskId, issueServiceListenerList);
        }

        if (!issueServiceListenerList.contains(issueServiceListener)) {
            issueServiceListenerList.add(issueServiceListener);
        }

        boolean isRunning = _issuesWithTermDBIsRunning.contains(taskId);
        AsyncTask<Void, Void, Void> newAt = new AsyncTask<Void, Void, Void>() {
            private List<Issue> _issueList;

            @Override
            protected Void doInBackground(Void... params) {
                List<String> issueIds = _issuesWithTermQueriesCache.get(taskId);
                if (issueIds == null) {
                    // On a miss the local search result is cached issue by issue and its ids are
                    // stored in search order; a later hit returns them date-and-name sorted
                    // instead.
                    _issueList = _kkController.performLocalSearchWithTerm(searchTerm);
                    issueIds = new ArrayList<String>();
                    for (Issue issue : _issueList) {
                        issueIds.add(issue.getId());
                        _issuesCache.put(issue.getId(), issue);
                    }

                    _issuesWithTermQueriesCache.put(taskId, issueIds);
                } else {
                    _issueList = new ArrayList<Issue>();
                    setIssueListFromIssueIdsFromDBAndCache(issueIds, _issueList);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                List<IssueServiceListener> issueServiceListenerList = _issuesWithTermDBServiceListener.get(taskId);
                if (issueServiceListenerList != null) {
                    for (IssueServiceListener issueServiceListener : issueServiceListenerList) {
                        if (issueServiceListener != null) {
                            issueServiceListener.onRequestIssuesGot(_issueList, null, null);
                        }
                    }

                    _issuesWithTermDBServiceListener.remove(taskId);
                }

                _issuesWithTermDBIsRunning.remove(taskId);
            }
        };

        if (!isRunning) {
            _issuesWithTermDBIsRunning.add(taskId);
            newAt.execute();
        }
    }

    /**
     * Shortcut used by every get* path except the category one: resolve ids and apply the default
     * sort.
     */
    private void setIssueListFromIssueIdsFromDBAndCache(List<String> issueIds, List<Issue> issueList) {
        setIssueListFromIssueIdsFromDBAndCache(issueIds, issueList, true);
    }

    /**
     * For internal use only. Will get Issues from Database and keep track of already retrieved issues.
     * Without the default sort, the result keeps the order of issueIds.
     */
    private void setIssueListFromIssueIdsFromDBAndCache(List<String> issueIds, List<Issue> issueList, boolean applyDefaultSort) {
        // Ids not found in memory are gathered into a set so the database is queried once per
        // distinct id, even if the input repeats an id.
        Set<String> issueIdsListNotInCache = new HashSet<String>();
        Issue issue;
        for (String issueId : issueIds) {
            // Null and empty ids are skipped, so they never reach the cache or the database.
            if (!TextUtils.isEmpty(issueId)) {
                issue = _issuesCache.get(issueId);
                if (issue != null) {
                    issueList.add(issue);
                } else {
                    issueIdsListNotInCache.add(issueId);
                }
            }
        }

        List<Issue> issueListFromDB;
        // The unsorted path calls the two-argument controller method with null; the default path
        // calls the one-argument form.
        if (!applyDefaultSort) {
            issueListFromDB = _kkController.getIssuesWithIds(issueIdsListNotInCache, null);
        } else {
            issueListFromDB = _kkController.getIssuesWithIds(issueIdsListNotInCache);
        }

        // Issues read from the database are put in the shared cache so the next resolution of the
        // same ids is served from memory.
        for (Issue issueFromDB : issueListFromDB) {
            _issuesCache.put(issueFromDB.getId(), issueFromDB);
        }
        issueList.addAll(issueListFromDB);

        // Cache hits come first and database issues after them, so without this sort or the
        // reorder below the output order would depend on what was cached.
        if (applyDefaultSort) {
            Collections.sort(issueList, ComparatorUtil.getComparator(
                    new ComparatorCriteria(IssueComparator.PUBLICATION_DATE_SORT, false),
                    new ComparatorCriteria(IssueComparator.NAME_SORT, true)));
        } else {
            // Rebuilds the list in the order of issueIds by copying it, clearing it and walking
            // the ids. Example: ids [a, b, c] with a and c cached give [a, c, b] after the merge,
            // and the loops turn it into [a, b, c]. An id with no issue found is dropped. The
            // nested loops cost ids times issues comparisons.
            List<Issue> issueListCopy = new ArrayList<Issue>();
            issueListCopy.addAll(issueList);
            issueList.clear();

            // Outer loop over the requested ids fixes the output order; the inner loop adds every
            // copy entry whose id matches.
            for (int i = 0; i < issueIds.size(); i++) {
                for (int j = 0; j < issueListCopy.size(); j++) {
                    if (issueListCopy.get(j).getId().equals(issueIds.get(i))) {
                        issueList.add(issueListCopy.get(j));
                    }
                }
            }
        }
    }

    /*****************************************************************/
    /******************         REQUEST             ******************/
    /*****************************************************************/

    /**
     * @{inheritDoc}
     */
    @Override
    public void requestIssueWithId(final String issueId, IssueServiceListener issueServiceListener) {
        // Same key formula as getIssueWithId, but kept in the request maps, so a pending database
        // read and a pending network call for one issue run and notify separately.
        final String taskId = getTaskId(issueId, _kkController.getUserData().getCryptedMail());

        CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _issueRequestServiceListener.get(taskId);
        if (issueServiceListenerList == null) {
            issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
            _issueRequestServiceListener.put(taskId, issueServiceListenerList);
        }

        if (!issueServiceListenerList.contains(issueServiceListener)) {
            issueServiceListenerList.add(issueServiceListener);
        }

        boolean isRunning = _issueRequestIsRunning.contains(taskId);
        // Not posted to a thread: task.run() executes on the calling thread and only starts the
        // controller request. The work ends in the controller listener, whenever that is called.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<String> issueIdList = new ArrayList<String>();
                issueIdList.add(issueId);
                // The single id is wrapped in a list because the controller only offers a
                // list-based request.
                _kkController.requestIssuesById(issueIdList, null, new KioskKitIssuesListener() {
                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                        Issue issueGot = null;
                        // Only the first returned issue is used; an empty or null list gives null.
                        if (issues != null && issues.size() > 0) {
                            issueGot = issues.get(0);
                        }

                        // Caching and the requested mark happen only on NoError; on any other
                        // error the listeners below are still called, with the error.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            _issuesCache.put(issueId, issueGot);
                            // Marks this task id as done for hasIssueAlreadyBeenRequested.
                            _issueRequestedList.add(taskId);
                        }

                        // Each listener receives the issue (possibly null) together with the
                        // controller's error.
                        List<IssueServiceListener> issueServiceListenerList = _issueRequestServiceListener.get(taskId);
                        if (issueServiceListenerList != null) {
                            for (IssueServiceListener issueServiceListener : issueServiceListenerList) {
                                if (issueServiceListener != null) {
                                    issueServiceListener.onRequestIssueGot(issueGot, null, error);
                                }
                            }

                            _issueRequestServiceListener.remove(taskId);
                        }

                        // Cleared last, so a call made from inside a listener above still sees the
                        // request as running and only registers.
                        _issueRequestIsRunning.remove(taskId);
                    }
                });
            }
        };

        // The running mark is added before run(), so if the controller answers synchronously the
        // mark is removed in the listener and not left behind.
        if (!isRunning) {
            _issueRequestIsRunning.add(taskId);
            task.run();
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void requestIssuesWithIds(final List<String> issueIds, IssueServiceListener issueServiceListener) {
        // Key from the ordered id list and mail, identical to the getIssuesWithIds formula but
        // kept in separate maps.
        final String taskId = getTaskId(issueIds, _kkController.getUserData().getCryptedMail());

        CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _issuesRequestServiceListener.get(taskId);
        if (issueServiceListenerList == null) {
            issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
            _issuesRequestServiceListener.put(taskId, issueServiceListenerList);
        }

        if (!issueServiceListenerList.contains(issueServiceListener)) {
            issueServiceListenerList.add(issueServiceListener);
        }

        boolean isRunning = _issuesRequestIsRunning.contains(taskId);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _kkController.requestIssuesById(issueIds, null, new KioskKitIssuesListener() {
                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                        // On NoError every returned issue is cached and the request is marked
                        // done; the query caches are not touched by this method.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            for (Issue issue : issues) {
                                _issuesCache.put(issue.getId(), issue);
                            }
                            _issuesRequestedList.add(taskId);
                        }

                        // Issues are sorted in place by publication date and then name before
                        // listeners see them, on success or failure.
                        if (issues != null) {
                            Collections.sort(issues, ComparatorUtil.getComparator(new ComparatorCriteria(IssueComparator.PUBLICATION_DATE_SORT, false), new ComparatorCriteria(IssueComparator.NAME_SORT, true)));
                        }

                        List<IssueServiceListener> issuesServiceListenerList = _issuesRequestServiceListener.get(taskId);
                        if (issuesServiceListenerList != null) {
                            for (IssueServiceListener issueServiceListener : issuesServiceListenerList) {
                                if (issueServiceListener != null) {
                                    issueServiceListener.onRequestIssuesGot(issues, null, error);
                                }
                            }

                            _issuesRequestServiceListener.remove(taskId);
                        }

                        _issuesRequestIsRunning.remove(taskId);
                    }
                });
            }
        };

        if (!isRunning) {
            _issuesRequestIsRunning.add(taskId);
            task.run();
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void requestIssuesForTitleId(final String titleId, IssueServiceListener issueServiceListener) {
        requestIssuesForTitleId(titleId, issueServiceListener, -1, -1);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void requestIssuesForTitleId(final String titleId, IssueServiceListener issueServiceListener, final int limit, final int offset) {
        // Key is title, limit, offset and mail, the same formula as getIssuesForTitleIdWithLimit
        // and getIssuesForTitleId, so the ids stored below become that database path's cached
        // answer.
        final String taskId = getTaskId(titleId, limit, offset, _kkController.getUserData().getCryptedMail());

        CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _issuesFromTitleRequestServiceListener.get(taskId);
        if (issueServiceListenerList == null) {
            issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
            _issuesFromTitleRequestServiceListener.put(taskId, issueServiceListenerList);
        }
        if (!issueServiceListenerList.contains(issueServiceListener)) {
            issueServiceListenerList.add(issueServiceListener);
        }

        boolean isRunning = _issuesFromTitleRequestIsRunning.contains(taskId);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The two nulls are passed before the listener, and limit and offset after the
                // false flag.
                _kkController.requestIssuesForTitleWithId(titleId, null, null, new KioskKitIssuesListener() {
                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            List<String> issueIds = new ArrayList<String>();
                            for (Issue issue : issues) {
                                issueIds.add(issue.getId());
                                _issuesCache.put(issue.getId(), issue);
                            }

                            // Writes the returned ids under this task id into the title query
                            // cache that the get* title methods read, so a later database read for
                            // the same title, limit and offset resolves these ids instead of
                            // querying the title.
                            _issuesFromTitleQueriesCache.put(taskId, issueIds);
                            _issuesFromTitleRequestedList.add(taskId);
                        }

                        if (issues != null) {
                            Collections.sort(issues, ComparatorUtil.getComparator(new ComparatorCriteria(IssueComparator.PUBLICATION_DATE_SORT, false), new ComparatorCriteria(IssueComparator.NAME_SORT, true)));
                        }

                        List<IssueServiceListener> issuesServiceListenerList = _issuesFromTitleRequestServiceListener.get(taskId);
                        if (issuesServiceListenerList != null) {
                            for (IssueServiceListener issueServiceListener : issuesServiceListenerList) {
                                if (issueServiceListener != null) {
                                    issueServiceListener.onRequestIssuesGot(issues, null, error);
                                }
                            }

                            _issuesFromTitleRequestServiceListener.remove(taskId);
                        }

                        _issuesFromTitleRequestIsRunning.remove(taskId);
                    }
                }, false, limit, offset);
            }
        };

        if (!isRunning) {
            _issuesFromTitleRequestIsRunning.add(taskId);
            task.run();
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void requestIssuesForCategory(final String categoryId, final Map<String, Object> issueFields, final int offset, final int limit, final boolean getCategories, IssueServiceListener issueServiceListener) {
        // Same formula as getIssuesForCategory, without offset, so the ids stored below are what
        // that database path later resolves for this category and limit.
        final String taskId = getTaskId(categoryId, limit, _kkController.getUserData().getCryptedMail());

        CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _issuesFromCategoryRequestServiceListener.get(taskId);
        if (issueServiceListenerList == null) {
            issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
            _issuesFromCategoryRequestServiceListener.put(taskId, issueServiceListenerList);
        }

        if (!issueServiceListenerList.contains(issueServiceListener)) {
            issueServiceListenerList.add(issueServiceListener);
        }

        boolean isRunning = _issuesFromCategoryRequestIsRunning.contains(taskId);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Issues only: the ISSUE item type is requested and the many category and title
                // callbacks below are treated as mismatches.
                _kkController.requestItemsForCategory(categoryId, issueFields, offset, limit, getCategories, ConnectionHelper.CategoryItemsType.ISSUE, new KioskKitCategoriesListener() {
                    @Override
                    public void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            List<String> issueIds = new ArrayList<String>();
                            for (Issue issue : issues) {
                                issueIds.add(issue.getId());
                                _issuesCache.put(issue.getId(), issue);
                            }

                            _issuesFromCategoryQueriesCache.put(taskId, issueIds);
                            _issuesFromCategoryRequestedList.add(taskId);
                        }

                        // Every handled callback, success or not, ends in
                        // finalizeIssuesFromCategoryRequest, which notifies listeners and clears
                        // the running mark.
                        finalizeIssuesFromCategoryRequest(issues, error, taskId);
                    }

                    @Override
                    public void onNoItems(ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            // A null is stored under the key when the service reports no items;
                            // what a later get() of that key returns decides whether
                            // getIssuesForCategory queries the database again.
                            _issuesFromCategoryQueriesCache.put(taskId, null);
                            _issuesFromCategoryRequestedList.add(taskId);
                        }

                        finalizeIssuesFromCategoryRequest(null, error, taskId);
                    }

                    @Override
                    public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
                        // A category list where issues were expected is logged; with NoError it is
                        // still cached as null and marked requested, and the listeners get an
                        // empty list.
                        Log.e(TAG, "requestIssuesForCategory : Expected Issue but Category List got");
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            _issuesFromCategoryQueriesCache.put(taskId, null);
                            _issuesFromCategoryRequestedList.add(taskId);
                        }

                        finalizeIssuesFromCategoryRequest(null, error, taskId);
                    }

                    @Override
                    public void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error) {
                        Log.e(TAG, "requestIssuesForCategory : Expected Issue but Category List got");
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            _issuesFromCategoryQueriesCache.put(taskId, null);
                            _issuesFromCategoryRequestedList.add(taskId);
                        }

                        finalizeIssuesFromCategoryRequest(null, error, taskId);
                    }

                    @Override
                    public void onRequestSubcategoriesGot(String categoryId, List<Category> categories, ConnectionError error) {
                        Log.e(TAG, "requestIssuesForCategory : Expected Issue but Category List got");
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            _issuesFromCategoryQueriesCache.put(taskId, null);
                            _issuesFromCategoryRequestedList.add(taskId);
                        }

                        finalizeIssuesFromCategoryRequest(null, error, taskId);
                    }

                    @Override
                    public void onRequestSubcategoriesPersisted(String categoryId, List<Category> categories, ConnectionError error) {
                        Log.e(TAG, "requestIssuesForCategory : Expected Issue but Category List got");
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            _issuesFromCategoryQueriesCache.put(taskId, null);
                            _issuesFromCategoryRequestedList.add(taskId);
                        }

                        finalizeIssuesFromCategoryRequest(null, error, taskId);
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
                        Log.e(TAG, "requestIssuesForCategory : Expected Issue but Title List got");
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            _issuesFromCategoryQueriesCache.put(taskId, null);
                            _issuesFromCategoryRequestedList.add(taskId);
                        }

                        finalizeIssuesFromCategoryRequest(null, error, taskId);
                    }

                    // This callback does nothing, so if it were the only one called, the task
                    // would stay marked as running and its listeners would wait.
                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
                        Log.e(TAG, "requestIssuesForCategory : Expected Issue but Title List and Category List got");
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            _issuesFromCategoryQueriesCache.put(taskId, null);
                            _issuesFromCategoryRequestedList.add(taskId);
                        }

                        finalizeIssuesFromCategoryRequest(null, error, taskId);
                    }

                    // Ignored; like the persisted-issues callback it neither notifies listeners
                    // nor clears the running mark.
                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> metadatasValues, ConnectionError error) {

                    }

                    @Override
                    public void onError(ConnectionError error) {
                        // A plain error is not cached and not marked as requested, so the same
                        // category can be requested again right away.
                        finalizeIssuesFromCategoryRequest(null, error, taskId);
                    }

                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> issuesInfo, ConnectionError error) {

                    }
                });
            }
        };

        if (!isRunning) {
            _issuesFromCategoryRequestIsRunning.add(taskId);
            task.run();
        }
    }

    /**
     * Shared ending for every requestIssuesForCategory callback: notify waiting listeners, drop
     * their list, then clear the running mark.
     */
    private void finalizeIssuesFromCategoryRequest(List<Issue> issues, ConnectionError error, String taskId) {
        List<IssueServiceListener> issuesServiceListenerList = _issuesFromCategoryRequestServiceListener.get(taskId);
        if (issuesServiceListenerList != null) {
            for (IssueServiceListener issueServiceListener : issuesServiceListenerList) {
                if (issueServiceListener != null) {
                    // A null result becomes an empty list the first time a listener is about to be
                    // notified, so listeners never receive null from this path.
                    if (issues == null) {
                        issues = new ArrayList<Issue>();
                    }
                    issueServiceListener.onRequestIssuesGot(issues, null, error);
                }
            }

            _issuesFromCategoryRequestServiceListener.remove(taskId);
        }

        _issuesFromCategoryRequestIsRunning.remove(taskId);
    }


    /**
     * @{inheritDoc}
     */
    @Override
    public void requestIssuesFromUserLibrary(final int limit, final int offset, final Map<String, Object> issueFields, IssueServiceListener issueServiceListener) {
        // Same key as getIssuesFromUserLibrary, so the ids stored below replace that database read
        // for the same limit and offset.
        final String taskId = getTaskId(limit, offset, _kkController.getUserData().getCryptedMail());

        CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _issuesFromLibraryRequestServiceListener.get(taskId);
        if (issueServiceListenerList == null) {
            issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
            _issuesFromLibraryRequestServiceListener.put(taskId, issueServiceListenerList);
        }

        if (!issueServiceListenerList.contains(issueServiceListener)) {
            issueServiceListenerList.add(issueServiceListener);
        }

        boolean isRunning = _issuesFromLibraryRequestIsRunning.contains(taskId);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // limit, offset and issueFields go to the controller; the answer arrives through
                // onIssuesUpdated.
                _kkController.requestUserLibrary(limit, offset, issueFields, new KioskKitIssuesListener() {
                    @Override
                    public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            List<String> issueIds = new ArrayList<String>();
                            for (Issue issue : issues) {
                                issueIds.add(issue.getId());
                                _issuesCache.put(issue.getId(), issue);
                            }

                            // Ids are cached in the network's order, while listeners below receive
                            // the list after the date-and-name sort.
                            _issuesFromLibraryQueriesCache.put(taskId, issueIds);
                            _issuesFromLibraryRequestedList.add(taskId);
                        }

                        if (issues != null) {
                            Collections.sort(issues, ComparatorUtil.getComparator(new ComparatorCriteria(IssueComparator.PUBLICATION_DATE_SORT, false), new ComparatorCriteria(IssueComparator.NAME_SORT, true)));
                        }

                        List<IssueServiceListener> issuesServiceListenerList = _issuesFromLibraryRequestServiceListener.get(taskId);
                        if (issuesServiceListenerList != null) {
                            for (IssueServiceListener issueServiceListener : issuesServiceListenerList) {
                                if (issueServiceListener != null) {
                                    issueServiceListener.onRequestIssuesGot(issues, null, error);
                                }
                            }

                            _issuesFromLibraryRequestServiceListener.remove(taskId);
                        }

                        _issuesFromLibraryRequestIsRunning.remove(taskId);
                    }
                });
            }
        };

        if (!isRunning) {
            _issuesFromLibraryRequestIsRunning.add(taskId);
            task.run();
        }
    }


    /**
     * @{inheritDoc}
     */
    @Override
    public void requestPurchasedIssues(final int limit, final int offset, final Map<String, Object> issueFields, IssueServiceListener issueServiceListener) {
        // The short form always asks for clearDifferences, so its key ends with the 0 suffix.
        requestPurchasedIssues(limit, offset, issueFields, null, null, true, issueServiceListener);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void requestPurchasedIssues(final int limit, final int offset, final Map<String, Object> issueFields, @Nullable final PurchasedIssueFilter filter, @Nullable final PurchasedIssueOrder order, final boolean clearDifferences, IssueServiceListener issueServiceListener) {
        // The boolean is appended to the joined key as a trailing digit: 0 when clearDifferences
        // is true, 1 when false. So the same page with and without clearDifferences forms two task
        // ids and two network calls.
        final String taskId = getTaskId(limit, offset, _kkController.getUserData().getCryptedMail(), filter != null ? filter.hashCode() : null, order != null ? order.hashCode() : null) + (clearDifferences ? 0 : 1);

        CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _issuesPurchasedFilteredRequestServiceListener.get(taskId);
        if (issueServiceListenerList == null) {
            issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
            _issuesPurchasedFilteredRequestServiceListener.put(taskId, issueServiceListenerList);
        }

        if (!issueServiceListenerList.contains(issueServiceListener)) {
            issueServiceListenerList.add(issueServiceListener);
        }

        boolean isRunning = _issuesPurchasedFilteredRequestIsRunning.contains(taskId);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _kkController.requestPurchasedIssuesFiltered(limit, offset, issueFields, filter, order, clearDifferences, new OnKioskKitIssuesListRetrievedListener() {
                    @Override
                    public void onIssuesRetrieved(List<Issue> issuesList, HashMap<String, Object> requestInfo, ConnectionError error) {
                        // Unlike the other request paths, a null error is treated as success here.
                        if (error == null || error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            List<String> issueIds = new ArrayList<String>();
                            for (Issue issue : issuesList) {
                                issueIds.add(issue.getId());
                                _issuesCache.put(issue.getId(), issue);
                            }
                            // A second key without the clearDifferences digit, built from filter
                            // and order as passed, so both clearDifferences variants store their
                            // ids under the same query-cache entry.
                            String taskIdDB = getTaskId(limit, offset, _kkController.getUserData().getCryptedMail(), filter, order);

                            _issuesPurchasedFilteredQueriesCache.put(taskIdDB, issueIds);
                            // The requested mark uses the full task id with the digit, matching
                            // hasIssuesPurchasedAlreadyBeenRequested.
                            _issuesPurchasedFilteredRequestedList.add(taskId);
                        }

                        if (issuesList != null) {
                            Collections.sort(issuesList, ComparatorUtil.getComparator(new ComparatorCriteria(IssueComparator.PUBLICATION_DATE_SORT, false), new ComparatorCriteria(IssueComparator.NAME_SORT, true)));
                        }

                        List<IssueServiceListener> issuesServiceListenerList = _issuesPurchasedFilteredRequestServiceListener.get(taskId);
                        if (issuesServiceListenerList != null) {
                            for (IssueServiceListener issueServiceListener : issuesServiceListenerList) {
                                if (issueServiceListener != null) {
                                    // Only this request path hands the controller's requestInfo
                                    // map to listeners; the others pass null.
                                    issueServiceListener.onRequestIssuesGot(issuesList, requestInfo, error);
                                }
                            }

                            _issuesPurchasedFilteredRequestServiceListener.remove(taskId);
                        }

                        _issuesPurchasedFilteredRequestIsRunning.remove(taskId);
                    }
                });
            }
        };

        if (!isRunning) {
            _issuesPurchasedFilteredRequestIsRunning.add(taskId);
            task.run();
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void requestIssuesWithSearchTerm(final String searchTerm, final Map<String, Object> issueFields, IssueServiceListener issueServiceListener) {
        // Search keys hold the term and issueFields but not the user mail, so the same term with
        // the same fields is shared whatever the user.
        final String taskId = getTaskId(searchTerm, issueFields);

        CopyOnWriteArrayList<IssueServiceListener> issueServiceListenerList = _issuesWithTermRequestServiceListener.get(taskId);
        if (issueServiceListenerList == null) {
            issueServiceListenerList = new CopyOnWriteArrayList<IssueServiceListener>();
            _issuesWithTermRequestServiceListener.put(taskId, issueServiceListenerList);
        }

        if (!issueServiceListenerList.contains(issueServiceListener)) {
            issueServiceListenerList.add(issueServiceListener);
        }

        boolean isRunning = _issuesWithTermRequestIsRunning.contains(taskId);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _kkController.requestIssuesWithSearchTerm(searchTerm, issueFields, new KioskKitIssuesSearchListener() {
                    @Override
                    public void onIssuesWithSearchTermRetrieved(List<Issue> issues, String searchTerm, ConnectionError error) {
                        if (error == null || error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            List<String> issueIds = new ArrayList<String>();
                            for (Issue issue : issues) {
                                issueIds.add(issue.getId());
                                _issuesCache.put(issue.getId(), issue);
                            }
                            // Stored under the term-plus-null key that getIssuesWithSearchTerm
                            // uses, so a network search fills that method's query cache whatever
                            // issueFields were sent.
                            String taskIdDB = getTaskId(searchTerm, null);

                            _issuesWithTermQueriesCache.put(taskIdDB, issueIds);
                            _issuesWithTermRequestedList.add(taskId);
                        }

                        if (issues != null) {
                            // Search results use their own order: title bundle id criterion first,
                            // then publication date, unlike the date-then-name order of the other
                            // request paths.
                            Collections.sort(issues, ComparatorUtil.getComparator(new ComparatorCriteria(IssueComparator.TITLE_BUNDLE_ID_SORT, true), new ComparatorCriteria(IssueComparator.PUBLICATION_DATE_SORT, false)));
                        }

                        List<IssueServiceListener> issuesServiceListenerList = _issuesWithTermRequestServiceListener.get(taskId);
                        if (issuesServiceListenerList != null) {
                            for (IssueServiceListener issueServiceListener : issuesServiceListenerList) {
                                if (issueServiceListener != null) {
                                    issueServiceListener.onRequestIssuesGot(issues, null, error);
                                }
                            }

                            _issuesWithTermRequestServiceListener.remove(taskId);
                        }

                        _issuesWithTermRequestIsRunning.remove(taskId);
                    }
                });
            }
        };

        if (!isRunning) {
            _issuesWithTermRequestIsRunning.add(taskId);
            task.run();
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void stopGetIssueWithId(@NonNull String issueId, IssueServiceListener issueServiceListener) {
        // Only detaches the listener from the pending database read; the read still runs, caches
        // its result and clears its running mark.
        String taskId = getTaskId(issueId, _kkController.getUserData().getCryptedMail());
        List<IssueServiceListener> issueServiceListenerList = _issueDBServiceListener.get(taskId);
        if (issueServiceListenerList != null)
            issueServiceListenerList.remove(issueServiceListener);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void stopGetIssuesWithIds(@NonNull List<String> issueIds, IssueServiceListener issueServiceListener) {
        String taskId = getTaskId(issueIds, _kkController.getUserData().getCryptedMail());
        List<IssueServiceListener> issueServiceListenerList = _issuesDBServiceListener.get(taskId);
        if (issueServiceListenerList != null)
            issueServiceListenerList.remove(issueServiceListener);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void stopGetIssuesForTitleId(@NonNull String titleId, IssueServiceListener issueServiceListener) {
        // Uses the -1, -1 key, so it only reaches listeners of the unlimited getIssuesForTitleId;
        // listeners of getIssuesForTitleIdWithLimit with real limits are not found here.
        String taskId = getTaskId(titleId, -1, -1, _kkController.getUserData().getCryptedMail());
        List<IssueServiceListener> issueServiceListenerList = _issuesFromTitleDBServiceListener.get(taskId);
        if (issueServiceListenerList != null)
            issueServiceListenerList.remove(issueServiceListener);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void stopGetIssuesForCategory(@NonNull String categoryId, int limit, IssueServiceListener issueServiceListener) {
        // Matches the getIssuesForCategory key, which has no offset, so the limit given here must
        // equal the one used when registering.
        String taskId = getTaskId(categoryId, limit, _kkController.getUserData().getCryptedMail());
        List<IssueServiceListener> issueServiceListenerList = _issuesFromCategoryDBServiceListener.get(taskId);
        if (issueServiceListenerList != null)
            issueServiceListenerList.remove(issueServiceListener);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void stopRequestIssueWithId(@NonNull String issueId, IssueServiceListener issueServiceListener) {
        String taskId = getTaskId(issueId, _kkController.getUserData().getCryptedMail());
        List<IssueServiceListener> issueServiceListenerList = _issueRequestServiceListener.get(taskId);
        if (issueServiceListenerList != null)
            issueServiceListenerList.remove(issueServiceListener);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void stopRequestIssuesWithIds(@NonNull List<String> issueIds, IssueServiceListener issueServiceListener) {
        String taskId = getTaskId(issueIds, _kkController.getUserData().getCryptedMail());
        List<IssueServiceListener> issueServiceListenerList = _issuesRequestServiceListener.get(taskId);
        if (issueServiceListenerList != null)
            issueServiceListenerList.remove(issueServiceListener);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void stopRequestIssuesForTitleId(@NonNull String titleId, IssueServiceListener issueServiceListener) {
        // The no-limit form delegates with -1, -1, matching requestIssuesForTitleId called without
        // a limit.
        stopRequestIssuesForTitleId(titleId, -1, -1, issueServiceListener);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void stopRequestIssuesForTitleId(@NonNull String titleId, int limit, int offset, IssueServiceListener issueServiceListener) {
        String taskId = getTaskId(titleId, limit, offset, _kkController.getUserData().getCryptedMail());
        List<IssueServiceListener> issueServiceListenerList = _issuesFromTitleRequestServiceListener.get(taskId);
        if (issueServiceListenerList != null)
            issueServiceListenerList.remove(issueServiceListener);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void stopRequestIssuesForCategory(@NonNull String categoryId, int limit, IssueServiceListener issueServiceListener) {
        String taskId = getTaskId(categoryId, limit, _kkController.getUserData().getCryptedMail());
        List<IssueServiceListener> issueServiceListenerList = _issuesFromCategoryRequestServiceListener.get(taskId);
        if (issueServiceListenerList != null)
            issueServiceListenerList.remove(issueServiceListener);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean hasIssueAlreadyBeenRequested(@NonNull String issueId) {
        // True only if a requestIssueWithId for this issue and user finished with NoError and the
        // timer still considers that entry up to date.
        String taskId = getTaskId(issueId, _kkController.getUserData().getCryptedMail());
        return _issueRequestedList.isUpToDate(taskId);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean hasIssuesAlreadyBeenRequested(@NonNull List<String> issueIds) {
        String taskId = getTaskId(issueIds, _kkController.getUserData().getCryptedMail());
        return _issuesRequestedList.isUpToDate(taskId);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean hasIssuesForTitleAlreadyBeenRequested(String titleId) {
        // The no-limit form checks the -1, -1 key written by requestIssuesForTitleId without a
        // limit.
        return hasIssuesForTitleAlreadyBeenRequested(titleId, -1, -1);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean hasIssuesForTitleAlreadyBeenRequested(String titleId, int limit, int offset) {
        String taskId = getTaskId(titleId, limit, offset, _kkController.getUserData().getCryptedMail());
        return _issuesFromTitleRequestedList.isUpToDate(taskId);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean hasIssuesForCategoryAlreadyBeenRequested(@NonNull String categoryId, int limit) {
        String taskId = getTaskId(categoryId, limit, _kkController.getUserData().getCryptedMail());
        return _issuesFromCategoryRequestedList.isUpToDate(taskId);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean hasIssuesFromUserLibraryAlreadyBeenRequested(int limit, int offset) {
        String taskId = getTaskId(limit, offset, _kkController.getUserData().getCryptedMail());
        return _issuesFromLibraryRequestedList.isUpToDate(taskId);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean hasIssuesPurchasedAlreadyBeenRequested(int limit, int offset) {
        // Assumes no filter, no order and clearDifferences true, matching the short
        // requestPurchasedIssues overload.
        return hasIssuesPurchasedAlreadyBeenRequested(limit, offset, null, null, true);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean hasIssuesPurchasedAlreadyBeenRequested(int limit, int offset, @Nullable PurchasedIssueFilter filter, @Nullable PurchasedIssueOrder order, boolean clearDifferences) {
        // Must rebuild exactly the key of requestPurchasedIssues, including the hash codes and the
        // trailing 0 or 1, or it never finds the mark.
        String taskId = getTaskId(limit, offset, _kkController.getUserData().getCryptedMail(), filter != null ? filter.hashCode() : null, order != null ? order.hashCode() : null) + (clearDifferences ? 0 : 1);
        return _issuesPurchasedFilteredRequestedList.isUpToDate(taskId);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean hasIssuesWithTermAlreadyBeenRequested(String searchTerm, Map<String, Object> issueFields) {
        String taskId = getTaskId(searchTerm, issueFields);
        return _issuesWithTermRequestedList.isUpToDate(taskId);
    }

    @Override
    public void invalidateRequestCache() {
        // Only the "already requested" marks and the schedulers' request records are cleared;
        // query caches, _issuesCache and pending listeners stay as they are.
        _issueRequestedList.clear();
        _issuesRequestedList.clear();
        _issuesFromTitleRequestedList.clear();
        _issuesFromCategoryRequestedList.clear();
        _issuesFromLibraryRequestedList.clear();
        _issuesPurchasedFilteredRequestedList.clear();
        _issuesWithTermRequestedList.clear();

        // Each Scheduler is asked to forget its request records as well, so retrieve* calls are
        // treated as not yet requested.
        _retrieveIssuesScheduler.clearRequestsCache();
        _retrieveIssuesForTitleScheduler.clearRequestsCache();
        _retrieveIssuesWithIDAndLimitScheduler.clearRequestsCache();
        _retrieveIssuesWithSearchTermScheduler.clearRequestsCache();
        _retrieveLatestIssuesForTitleIDsScheduler.clearRequestsCache();
        _retrieveReadingHistoryScheduler.clearRequestsCache();
    }

    @Override
    public void invalidateQueriesCache() {
        // Clears the id lists but not _issuesCache, so the next get* call queries the database for
        // ids again and then resolves them mostly from memory.
        _issuesFromTitleQueriesCache.clear();
        _issuesFromCategoryQueriesCache.clear();
        _issuesFromLibraryQueriesCache.clear();
        _issuesPurchasedQueriesCache.clear();
        _issuesPurchasedFilteredQueriesCache.clear();
        _issuesWithTermQueriesCache.clear();

        _retrieveIssuesScheduler.clearQueriesCache();
        _retrieveIssuesForTitleScheduler.clearQueriesCache();
        _retrieveIssuesWithIDAndLimitScheduler.clearQueriesCache();
        _retrieveIssuesWithSearchTermScheduler.clearQueriesCache();
        _retrieveLatestIssuesForTitleIDsScheduler.clearQueriesCache();
        _retrieveReadingHistoryScheduler.clearQueriesCache();
    }

    @Override
    public void invalidateReadingHistoryCache() {
        // Clears the reading-history scheduler's cache through clearCache, the same call
        // deleteReadingHistoryEntries makes after a deletion.
        _retrieveReadingHistoryScheduler.clearCache();
    }

    @Override
    public void retrieveIssues(@NonNull List<String> issueIds, int inputFlags, @NonNull CallbackByIDs<Issue> cb) {
        // The "retrieveIssues" prefix keeps these keys apart from other jobs on other schedulers;
        // the ordered id list and mail complete the key.
        String taskId = getTaskId("retrieveIssues", issueIds, _kkController.getUserData().getCryptedMail());
        Scheduler<CallbackByIDs<Issue>, List<Issue>>.Job job = Objects.requireNonNull(_retrieveIssuesScheduler).new Job(taskId, inputFlags) {
            @Override
            public void runDB(int flagsToNotify) {
                // The ids are copied into a set because the controller's database method takes a
                // Set, which also drops duplicates.
                Set<String> issueIdSet = new HashSet<>();
                for (String issueId : issueIds) {
                    issueIdSet.add(issueId);
                }
                List<Issue> issueList = _kkController.getIssuesWithIds(issueIdSet);
                // The database half always reports NO_ERROR, even if no issue is found.
                cacheAndNotify(issueList, flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(int flagsToNotify) {
                _kkController.requestIssuesById(issueIds, null, new KioskKitIssuesPaginatedListener() {
                    @Override
                    public void onIssuesUpdated(Title titleParent, List<Issue> issuesGotFromTitle, boolean moreToLoad, ConnectionError error) {
                        // FLAG_MORE_TO_LOAD is OR'ed into the flags only when the paginated
                        // callback says more pages exist; the other flags pass through unchanged.
                        cacheAndNotify(issuesGotFromTitle, moreToLoad ? flagsToNotify | Callback.FLAG_MORE_TO_LOAD : flagsToNotify, error);
                    }

                    @Override
                    public void onIssuesUpdated(Title titleParent, List<Issue> issuesGotFromTitle, ConnectionError error) {
                        cacheAndNotify(issuesGotFromTitle, flagsToNotify, error);
                    }
                });
            }

            @Override
            public void notifyCB(CallbackByIDs<Issue> cb, List<Issue> list, int flagsToNotify, @NonNull ConnectionError error) {
                // Adapts the result to CallbackByIDs by adding the requested id list, as given by
                // the caller.
                cb.callback(list, flagsToNotify, issueIds, error);
            }
        };
        // The Scheduler receives the task id, flags, job and callback; deciding whether runDB,
        // runWS or both run is left to it.
        _retrieveIssuesScheduler.schedule(taskId, inputFlags, job, cb);
    }

    @Override
    public void retrieveIssuesForTitle(@NonNull String titleId, int inputFlags, @NonNull Callback<Issue> cb) {
        // Same prefix as the limited overload but without limit and offset, and it uses a
        // different scheduler, so the two never collide.
        String taskId = getTaskId("retrieveIssuesForTitle", titleId, _kkController.getUserData().getCryptedMail());
        Scheduler<Callback<Issue>, List<Issue>>.Job job = Objects.requireNonNull(_retrieveIssuesForTitleScheduler).new Job(taskId, inputFlags) {
            @Override
            public void runDB(int flagsToNotify) {
                List<Issue> issueList = _kkController.getIssueForTitleWithId(titleId);
                cacheAndNotify(issueList, flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(int flagsToNotify) {
                // This two-argument form with false is the unlimited title request.
                _kkController.requestIssuesForTitleWithId(titleId, new KioskKitIssuesPaginatedListener() {
                    @Override
                    public void onIssuesUpdated(Title titleParent, List<Issue> issuesGotFromTitle, boolean moreToLoad, ConnectionError error) {
                        cacheAndNotify(issuesGotFromTitle, moreToLoad ? flagsToNotify | Callback.FLAG_MORE_TO_LOAD : flagsToNotify, error);
                    }

                    @Override
                    public void onIssuesUpdated(Title titleParent, List<Issue> issuesGotFromTitle, ConnectionError error) {
                        cacheAndNotify(issuesGotFromTitle, flagsToNotify, error);
                    }
                }, false);
            }

            @Override
            public void notifyCB(Callback<Issue> cb, List<Issue> list, int flagsToNotify, @NonNull ConnectionError error) {
                cb.callback(list, flagsToNotify, error);
            }
        };
        _retrieveIssuesForTitleScheduler.schedule(taskId, inputFlags, job, cb);
    }

    @Override
    public void retrieveIssuesForTitle(@NonNull String titleId, int inputFlags, int limit, int offset, @NonNull CallbackLimited<Issue> cb) {
        // Limit and offset are part of the key, so each page of a title is its own job on the
        // limited scheduler.
        String taskId = getTaskId("retrieveIssuesForTitle", titleId, limit, offset, _kkController.getUserData().getCryptedMail());
        Scheduler<CallbackLimited<Issue>, List<Issue>>.Job job = Objects.requireNonNull(_retrieveIssuesWithIDAndLimitScheduler).new Job(taskId, inputFlags) {
            @Override
            public void runDB(int flagsToNotify) {
                // Only the limit reaches the database query; the offset only distinguishes the job
                // and is reported back to the callback.
                List<Issue> issueList = _kkController.getIssueForTitleWithIdAndlimit(titleId, limit);
                cacheAndNotify(issueList, flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(int flagsToNotify) {
                _kkController.requestIssuesForTitleWithId(titleId, null, null, new KioskKitIssuesPaginatedListener() {
                    @Override
                    public void onIssuesUpdated(Title titleParent, List<Issue> issuesGotFromTitle, boolean moreToLoad, ConnectionError error) {
                        cacheAndNotify(issuesGotFromTitle, moreToLoad ? flagsToNotify | Callback.FLAG_MORE_TO_LOAD : flagsToNotify, error);
                    }

                    @Override
                    public void onIssuesUpdated(Title titleParent, List<Issue> issuesGotFromTitle, ConnectionError error) {
                        cacheAndNotify(issuesGotFromTitle, flagsToNotify, error);
                    }
                }, false, limit, offset);
            }

            @Override
            public void notifyCB(CallbackLimited<Issue> cb, List<Issue> list, int flagsToNotify, @NonNull ConnectionError error) {
                cb.callback(list, flagsToNotify, limit, offset, error);
            }
        };
        _retrieveIssuesWithIDAndLimitScheduler.schedule(taskId, inputFlags, job, cb);
    }

    @Override
    public void retrieveIssuesForCategory(@NonNull String categoryId, int inputFlags, int limit, int offset, @Nullable Map<String, Object> issueFieldsMap, @NonNull CallbackLimited<Issue> cb) {
        // runDB reads the issues linked to the category, up to limit; offset is not used there.
        String taskId = getTaskId("retrieveIssuesForCategory", categoryId, limit, offset, issueFieldsMap, _kkController.getUserData().getCryptedMail());
        // Shares the limited scheduler with title pages, library and purchases; the
        // "retrieveIssuesForCategory" prefix and issueFieldsMap keep the keys distinct.
        Scheduler<CallbackLimited<Issue>, List<Issue>>.Job job = Objects.requireNonNull(_retrieveIssuesWithIDAndLimitScheduler).new Job(taskId, inputFlags) {
            @Override
            public void runDB(int flagsToNotify) {
                List<Issue> issueList = _kkController.getIssuesForCategoryFromDatabase(categoryId, limit);
                cacheAndNotify(issueList, flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(int flagsToNotify) {
                // false turns off the subcategory part, and the ISSUE type asks for issues only.
                _kkController.requestItemsForCategory(categoryId, issueFieldsMap, offset, limit, false, ConnectionHelper.CategoryItemsType.ISSUE, new KioskKitCategoriesListener() {
                    @Override
                    public void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
                        // The listener's error is passed on with the issues, so a failing status
                        // on this callback reaches the scheduler.
                        cacheAndNotify(issues, flagsToNotify, error);
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
                        // Titles or categories where issues were expected become a BadParameter
                        // error with a null list.
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesForCategory : Expected IssueList but got categories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesForCategory : Expected IssueList but got categories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestSubcategoriesGot(String categoryId, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesForCategory : Expected IssueList but got categories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
                        // irrelevant here
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesForCategory : Expected IssueList but got categories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesForCategory : Expected IssueList but got categories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestSubcategoriesPersisted(String categoryId, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesForCategory : Expected IssueList but got categories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> metadatasValues, ConnectionError error) {
                        // irrelevant here
                    }

                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> issuesMetadata, ConnectionError completionINfo) {
                        // irrelevant here
                    }

                    @Override
                    public void onError(ConnectionError error) {
                        cacheAndNotify(null, flagsToNotify, error);
                    }

                    @Override
                    public void onNoItems(ConnectionError error) {
                        // An empty answer with NoError is turned into a BadParameter error, so the
                        // callback sees a failure rather than an empty success; any other error is
                        // passed on as it came.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            ConnectionError e2 = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesForCategory : Expected IssueList but got no items");
                            cacheAndNotify(null, flagsToNotify, e2);
                        } else
                            cacheAndNotify(null, flagsToNotify, error);
                    }
                });
            }

            @Override
            public void notifyCB(CallbackLimited<Issue> cb, List<Issue> list, int flagsToNotify, @NonNull ConnectionError error) {
                cb.callback(list, flagsToNotify, limit, offset, error);
            }
        };
        _retrieveIssuesWithIDAndLimitScheduler.schedule(taskId, inputFlags, job, cb);
    }

    @Override
    public void retrieveIssuesFromUserLibrary(int inputFlags, int limit, int offset, @Nullable Map<String, Object> issueFieldsMap, @NonNull CallbackLimited<Issue> cb) {
        // The key includes limit, offset and issueFieldsMap, but runDB reads the whole library
        // without them, so every page key gets the same database list.
        String taskId = getTaskId("retrieveIssuesFromUserLibrary", limit, offset, issueFieldsMap, _kkController.getUserData().getCryptedMail());
        Scheduler<CallbackLimited<Issue>, List<Issue>>.Job job = Objects.requireNonNull(_retrieveIssuesWithIDAndLimitScheduler).new Job(taskId, inputFlags) {
            @Override
            public void runDB(int flagsToNotify) {
                List<Issue> issueListFromLibrary = _kkController.getInLibraryIssues();
                // Un set d'issues de taille vide ne devrait pas être une réponse positive
                if (issueListFromLibrary != null && !issueListFromLibrary.isEmpty()) {
                    cacheAndNotify(issueListFromLibrary, flagsToNotify, ConnectionError.NO_ERROR);
                } else {
                    // The null or empty list is still passed on, now with a BadParameter error, so
                    // the callback receives both.
                    cacheAndNotify(issueListFromLibrary, flagsToNotify, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesFromUserLibrary : Expected IssueList but got no items"));
                }
            }

            @Override
            public void runWS(int flagsToNotify) {
                _kkController.requestUserLibrary(limit, offset, issueFieldsMap, new KioskKitIssuesPaginatedListener() {
                    @Override
                    public void onIssuesUpdated(Title titleParent, List<Issue> issuesGotFromTitle, boolean moreToLoad, ConnectionError error) {
                        cacheAndNotify(issuesGotFromTitle, moreToLoad ? flagsToNotify | Callback.FLAG_MORE_TO_LOAD : flagsToNotify, error);
                    }

                    @Override
                    public void onIssuesUpdated(Title titleParent, List<Issue> issuesGotFromTitle, ConnectionError error) {
                        cacheAndNotify(issuesGotFromTitle, flagsToNotify, error);
                    }
                });
            }

            @Override
            public void notifyCB(CallbackLimited<Issue> cb, List<Issue> list, int flagsToNotify, @NonNull ConnectionError error) {
                cb.callback(list, flagsToNotify, limit, offset, error);
            }
        };
        _retrieveIssuesWithIDAndLimitScheduler.schedule(taskId, inputFlags, job, cb);
    }

    @Override
    public void retrieveIssuesPurchased(int inputFlags, @Nullable Map<String, Object> issueFieldsMap, @NonNull final Callback<Issue> cb) {
        // Adapts a plain Callback by wrapping it in a CallbackLimited that drops limit and offset;
        // -1, -1 and no filter or order are sent.
        retrieveIssuesPurchased(inputFlags, -1, -1, issueFieldsMap, null, null, new CallbackLimited<Issue>() {
            @Override
            public void callback(@Nullable List<Issue> items, int flags, int limit, int offset, @NonNull ConnectionError error) {
                cb.callback(items, flags, error);
            }
        });
    }

    @Override
    public void retrieveIssuesPurchased(int inputFlags, int limit, int offset, @Nullable Map<String, Object> issueFieldsMap, @Nullable PurchasedIssueFilter filter, @Nullable PurchasedIssueOrder order, @NonNull CallbackLimited<Issue> cb) {
        // Filter and order enter the key as hash codes or null; the fields map and mail complete
        // it.
        String taskId = getTaskId("retrieveIssuesPurchased", limit, offset, issueFieldsMap, filter != null ? filter.hashCode() : null, order != null ? order.hashCode() : null, _kkController.getUserData().getCryptedMail());
        Scheduler<CallbackLimited<Issue>, List<Issue>>.Job job = Objects.requireNonNull(_retrieveIssuesWithIDAndLimitScheduler).new Job(taskId, inputFlags) {
            @Override
            public void runDB(int flagsToNotify) {
                // For example with limit 20, a result of 20 issues sets FLAG_MORE_TO_LOAD and 13
                // does not. With limit -1, as sent by the short overload, the size can never equal
                // the limit, so the flag is never set from the database.
                List<Issue> issuesPurchased = _kkController.getPurchasedIssues(filter, order, Long.valueOf(offset), Long.valueOf(limit));
                // a full page from the database means more results may be available
                if (issuesPurchased != null && !issuesPurchased.isEmpty() && issuesPurchased.size() == limit) {
                    cacheAndNotify(issuesPurchased, flagsToNotify | Callback.FLAG_MORE_TO_LOAD, ConnectionError.NO_ERROR);
                } else {
                    cacheAndNotify(issuesPurchased, flagsToNotify, ConnectionError.NO_ERROR);
                }
            }

            @Override
            public void runWS(int flagsToNotify) {
                // clearDifferences is taken from the caller's inputFlags, not from the flags the
                // scheduler passes to runWS.
                _kkController.requestPurchasedIssuesFiltered(limit, offset, issueFieldsMap, filter, order, (inputFlags & Callback.FLAG_OPTION_CLEAR_DIFFERENCES) > 0, new OnKioskKitIssuesListRetrievedListener() {
                    @Override
                    public void onIssuesRetrieved(List<Issue> issuesList, HashMap<String, Object> requestInfo, ConnectionError error) {
                        boolean moreToLoad = false;

                        // More to load is read from requestInfo only when the "MoreToLoad" key is
                        // present; otherwise the flags are sent without it.
                        if (requestInfo != null && requestInfo.containsKey("MoreToLoad")) {
                            moreToLoad = (boolean) requestInfo.get("MoreToLoad");
                        }
                        cacheAndNotify(issuesList, moreToLoad ? flagsToNotify | Callback.FLAG_MORE_TO_LOAD : flagsToNotify, error);
                    }
                });
            }

            @Override
            public void notifyCB(CallbackLimited<Issue> cb, List<Issue> list, int flagsToNotify, @NonNull ConnectionError error) {
                cb.callback(list, flagsToNotify, limit, offset, error);
            }
        };
        _retrieveIssuesWithIDAndLimitScheduler.schedule(taskId, inputFlags, job, cb);
    }

    @Override
    public void retrieveIssuesWithSearchTerm(final String searchTerm, final int inputFlags, @Nullable Map<String, Object> issueFieldsMap, @NonNull CallbackSearch<Issue> cb) {
        // Unlike requestIssuesWithSearchTerm, this key includes the user mail and a prefix, so it
        // never matches the request-path search keys.
        String taskId = getTaskId("retrieveIssuesWithSearchTerm", searchTerm, issueFieldsMap, _kkController.getUserData().getCryptedMail());
        Scheduler<CallbackSearch<Issue>, List<Issue>>.Job job = Objects.requireNonNull(_retrieveIssuesWithSearchTermScheduler).new Job(taskId, inputFlags) {
            @Override
            public void runDB(int flagsToNotify) {
                // Uses performLocalIssueSearchWithTerm, not the performLocalSearchWithTerm call of
                // getIssuesWithSearchTerm.
                List<Issue> _issueListSearched = _kkController.performLocalIssueSearchWithTerm(searchTerm);
                // Un set d'issues de taille vide ne devrait pas être une réponse positive
                if (_issueListSearched != null && !_issueListSearched.isEmpty()) {
                    cacheAndNotify(_issueListSearched, flagsToNotify, ConnectionError.NO_ERROR);
                } else {
                    cacheAndNotify(_issueListSearched, flagsToNotify, new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveIssuesWithSearchTerm : Expected IssueList but got no items"));
                }
            }

            @Override
            public void runWS(int flagsToNotify) {
                _kkController.requestIssuesWithSearchTerm(searchTerm, issueFieldsMap, new KioskKitIssuesSearchListener() {
                    @Override
                    public void onIssuesWithSearchTermRetrieved(List<Issue> issueList, String searchTerm, ConnectionError error) {
                        // The network result and error go to the scheduler as received; an empty
                        // list with NoError is not turned into an error here, unlike runDB.
                        cacheAndNotify(issueList, flagsToNotify, error);
                    }
                });
            }

            @Override
            public void notifyCB(CallbackSearch<Issue> cb, List<Issue> list, int flagsToNotify, @NonNull ConnectionError error) {
                cb.callback(list, flagsToNotify, searchTerm, error);
            }
        };
        _retrieveIssuesWithSearchTermScheduler.schedule(taskId, inputFlags, job, cb);
    }

    @Override
    public void retrieveLatestIssuesForTitleIDs(@NonNull List<String> titleIDs, final int limit, final int offset, @Nullable final Date beforeDate, final boolean groupByTitle, final int numberOfIssuesByTitle, final int inputFlags, @NonNull final CallbackByIDs<Issue> cb) {
        // The key holds the title ids, paging, date and grouping options but no user mail, so
        // identical calls share a job whatever the user.
        final String taskId = getTaskId("retrieveLatestIssuesForTitleIDs", titleIDs, limit, offset, beforeDate, groupByTitle, numberOfIssuesByTitle);
        // Duplicate title ids are dropped once here, and both halves send a fresh ArrayList built
        // from this set, so their title order follows the HashSet and not the caller's list.
        final Set<String> titleIDsWithoutOccurrence = new HashSet<>(titleIDs);

        final Scheduler<CallbackByIDs<Issue>, List<Issue>>.Job job = Objects.requireNonNull(_retrieveLatestIssuesForTitleIDsScheduler).new Job(taskId, inputFlags) {
            @Override
            public void runDB(int flagsToNotify) {
                List<Issue> results = _kkController.getLatestIssuesFromTitleIDsInDB(new ArrayList<>(titleIDsWithoutOccurrence), limit, offset, beforeDate, groupByTitle, numberOfIssuesByTitle);
                // qu'il y ai des éléments en db ou non, on est pas sur d'être en condition de
                // faire la requête puisqu'elle nécessite un titleID, on se contente donc de
                // mettre en cache et de notifier.
                cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(int flagsToNotify) {
                _kkController.requestLatestIssueForTitleIDs(new ArrayList<>(titleIDsWithoutOccurrence), limit, offset, beforeDate, groupByTitle, numberOfIssuesByTitle, new KioskKitTitleIssuesPaginatedListener() {
                    @Override
                    public void onTitlesLatestIssuesGot(List<Title> titles, List<Issue> allIssues, boolean moreToLoad, ConnectionError error) {
                        // The moreToLoad value from the listener is not used; only the issues and
                        // the error are passed on.
                        cacheAndNotify(allIssues, flagsToNotify, error);
                    }
                }, false);
            }

            @Override
            public void notifyCB(CallbackByIDs<Issue> cb, List<Issue> list, int flagsToNotify, @NonNull ConnectionError error) {
                // The callback gets the caller's original list, duplicates included, not the
                // deduplicated set that was queried.
                cb.callback(list, flagsToNotify, titleIDs, error);
            }
        };
        _retrieveLatestIssuesForTitleIDsScheduler.schedule(taskId, inputFlags, job, cb);
    }

    @Override
    public void retrieveReadingHistory(int inputFlags, final int limit, final int offset, @NonNull final CallbackLimited<ReadingHistoryEntry> cb) {
        // Reading-history keys are only the prefix, limit and offset, with no user mail.
        final String taskId = getTaskId("retrieveReadingHistory", limit, offset);

        final Scheduler<CallbackLimited<ReadingHistoryEntry>, List<ReadingHistoryEntry>>.Job retrieveReadingHistory = Objects.requireNonNull(_retrieveReadingHistoryScheduler).new Job(taskId, inputFlags) {
            @Override
            public void runDB(int flagsToNotify) {
                // The database call takes offset before limit, the reverse of this method's
                // parameters.
                _kkController.getAllReadingHistoryFromDatabase(offset, limit, new KioskKitReadingHistoryEntryListener() {
                    @Override
                    public void onUserDataRetrieved(int offset, int limit, @Nullable List<ReadingHistoryEntry> result) {
                        cacheAndNotify(result, flagsToNotify, ConnectionError.NO_ERROR);
                    }
                });
            }

            @Override
            public void runWS(int flagsToNotify) {
                _kkController.requestAllRemoteUserData(RemoteUserDataInfo.Types.READING_HISTORY, offset, limit, new KioskKitRemoteUserDataRetrievedListener() {
                    @Override
                    public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types remoteType, int offset, int limit, @NonNull ConnectionError error, @Nullable Collection<RemoteUserData> result) {
                        // With NoError, a null result is reported as null with NO_ERROR; otherwise
                        // each RemoteUserData is wrapped in a new ReadingHistoryEntry, keeping the
                        // collection's iteration order.
                        if (error.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
                            if (result == null) {
                                cacheAndNotify(null, flagsToNotify, ConnectionError.NO_ERROR);
                            } else {
                                List<ReadingHistoryEntry> transformed = new ArrayList<>(result.size());
                                for (RemoteUserData data : result) {
                                    transformed.add(new ReadingHistoryEntry(data));
                                }
                                cacheAndNotify(transformed, flagsToNotify, ConnectionError.NO_ERROR);
                            }
                        } else {
                            // On failure no entries are passed on, only the error.
                            cacheAndNotify(null, flagsToNotify, error);
                        }
                    }
                });
            }

            @Override
            public void notifyCB(CallbackLimited<ReadingHistoryEntry> cb, List<ReadingHistoryEntry> list, int flagsToNotify, @NonNull ConnectionError error) {
                cb.callback(list, flagsToNotify, limit, offset, error);
            }
        };

        _retrieveReadingHistoryScheduler.schedule(taskId, inputFlags, retrieveReadingHistory, cb);
    }

    @Override
    public void deleteReadingHistoryEntries(@NonNull List<String> ids) {
        // The deletion is handed to the controller with no completion callback.
        _kkController.deleteRemoteUserDataByKeys(RemoteUserDataInfo.Types.READING_HISTORY, ids);
        // The reading-history cache is cleared right after the delete call is made, so the next
        // retrieveReadingHistory does not reuse entries cached before the deletion.
        _retrieveReadingHistoryScheduler.clearCache();
    }

    /**
     * Generate a task Id to prevent requesting same information multiple times.
     *
     * @param objItems Parameters to calculate a task id
     */
    private String getTaskId(Object... objItems) {
        // Every task id is built here: all parts, including nulls, numbers and lists, are passed
        // to StringUtils.join with a single space as separator, so two calls get the same key only
        // when every part is the same, in the same order.
        return StringUtils.join(objItems, " ");
    }
}
