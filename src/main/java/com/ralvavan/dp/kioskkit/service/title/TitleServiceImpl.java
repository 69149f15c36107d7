/*
 * Serves titles, and a few issue lookups, to callers through listeners or callbacks, with an
 * in-memory title cache in front of KioskKitController's database reads and web-service requests.
 * Each operation builds a task id by joining its arguments. Within one operation family that id
 * keys the listener queue, the in-flight list, the id-list query cache and the "already requested"
 * timer, so callers with equal arguments share one lookup and one notification. The get methods
 * read the database on an AsyncTask, unless the caches already answer. The request methods call
 * the service and, on success, refresh the caches that the get methods read, while the stop
 * methods only detach a listener. The retrieve methods hand a Job with a database and a service
 * variant to a per-operation Scheduler, and the invalidate methods clear the query caches and
 * request markers, both here and in those schedulers.
 */
package com.ralvavan.dp.kioskkit.service.title;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesSearchListener;
import com.ralvavan.dp.kioskkit.listener.callbacks.Callback;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackLimited;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackSearch;
import com.ralvavan.dp.kioskkit.listener.title.CallbackTitlesPaginated;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorCriteria;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorUtil;
import com.ralvavan.dp.kioskkit.model.comparator.TitleComparator;
import com.ralvavan.dp.kioskkit.service.Scheduler;
import com.ralvavan.dp.kioskkit.service.title.interfaces.TitleServiceInterface;
import com.ralvavan.dp.kioskkit.service.title.listener.TitleServiceListener;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.cache.CacheRequestTimer;
import com.ralvavan.utils.cache.CacheService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each operation family keeps parallel structures: a listener map, a running list, an id-list
 * query cache and a request timer, one set for the database path and one for the service path.
 * Adding a family means adding each of these and the matching invalidate lines.
 */
public class TitleServiceImpl implements TitleServiceInterface {

    private static final String TAG = "TitleServiceImpl";

    /**
     * Used only in the constructor, to obtain the controller.
     */
    private Context _context;
    /**
     * Source of every database read and service request in this class. It also supplies the user's
     * crypted mail, which several task ids include, so those keys differ per user.
     */
    private KioskKitController _kkController;

    /**
     * Title objects keyed by title id and shared by all families; it is built with 100 in the
     * constructor. The query caches below hold only ids, so a query hit still needs each of its
     * titles to be present here.
     */
    private CacheService<String, Title> _titlesCache;
    /**
     * Cache queries work only with ids.
     * queries of getTitleWithIds are not cached.
     */
    private CacheService<String, List<String>> _titlesFromCategoryQueriesCache;
    /**
     * Id lists keyed by the getAllTitles task id. requestAllTitles writes to the same key, so
     * after a successful service fetch, getAllTitles with matching arguments is served without a
     * database read.
     */
    private CacheService<String, List<String>> _allTitlesQueriesCache;
    /**
     * Id lists of local or service search results, keyed by search term plus field map.
     * getTitlesWithSearchTerm and requestTitlesWithSearchTerm both use this key form.
     */
    private CacheService<String, List<String>> _titlesWithTermQueriesCache;

    /**
     * Task ids whose database AsyncTask has been started but whose onPostExecute has not yet run;
     * a caller whose id is listed only adds its listener. getTitleWithId and getTitleWithIds share
     * this list.
     */
    private List<String> _titleDBIsRunning;
    /**
     * Database in-flight ids for the category family, keyed by category and limit.
     */
    private List<String> _titlesFromCategoryDBIsRunning;
    private List<String> _allTitlesDBIsRunning;
    private List<String> _titlesWithTermDBIsRunning;

    /**
     * Task ids of service requests waiting for their callback. An id stays here until the callback
     * runs, so repeated calls meanwhile only queue listeners and send nothing.
     */
    private List<String> _titleRequestIsRunning;
    private List<String> _titlesFromCategoryRequestIsRunning;
    private List<String> _allTitlesRequestIsRunning;
    private List<String> _titlesWithTermRequestIsRunning;


    /**
     * Keys of service requests that finished without error. The has...AlreadyBeenRequested methods
     * ask these through isUpToDate, and invalidateRequestCache clears them.
     */
    private CacheRequestTimer<String> _titleRequestedList;
    private CacheRequestTimer<String> _titlesFromCategoryRequestedList;
    private CacheRequestTimer<String> _allTitlesRequestedList;
    private CacheRequestTimer<String> _titlesWithTermRequestedList;


    /**
     * Listeners waiting on each pending database task, keyed by task id; the entry is removed
     * after notification. Iterating a CopyOnWriteArrayList works on a snapshot, so a stop call
     * during a notify loop does not throw.
     */
    private HashMap<String, CopyOnWriteArrayList<TitleServiceListener>> _titleDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<TitleServiceListener>> _titlesFromCategoryDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<TitleServiceListener>> _allTitlesDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<TitleServiceListener>> _titlesWithTermDBServiceListener;

    /**
     * Same queues for the service path. requestTitleWithId and requestTitleWithIds share
     * _titleRequestServiceListener.
     */
    private HashMap<String, CopyOnWriteArrayList<TitleServiceListener>> _titleRequestServiceListener;
    private HashMap<String, CopyOnWriteArrayList<TitleServiceListener>> _titlesFromCategoryRequestServiceListener;
    private HashMap<String, CopyOnWriteArrayList<TitleServiceListener>> _allTitlesRequestServiceListener;
    private HashMap<String, CopyOnWriteArrayList<TitleServiceListener>> _titlesWithTermRequestServiceListener;

    /**
     * First word of the all-titles keys. requestAllTitles also stores its id lists under keys that
     * begin with GET_ALL_TITLES_METHOD_NAME, so getAllTitles can find them.
     */
    private final static String GET_ALL_TITLES_METHOD_NAME = "getAllTitles";
    private final static String REQUEST_ALL_TITLES_METHOD_NAME = "requestAllTitles";

    /**
     * Only builds empty state and fetches the shared controller; nothing is loaded until a method
     * is called. The title cache is built with 100 and each query cache with 10.
     */
    public TitleServiceImpl(Context context) {
        _context = context;
        _kkController = KioskKitController.getInstance(_context);

        //Cache
        _titlesCache = new CacheService<String, Title>(100);
        _titlesFromCategoryQueriesCache = new CacheService<String, List<String>>(10);
        _allTitlesQueriesCache = new CacheService<String, List<String>>(10);
        _titlesWithTermQueriesCache = new CacheService<String, List<String>>(10);

        //"Is Running"
        _titleDBIsRunning = new ArrayList<String>();
        _titlesFromCategoryDBIsRunning = new ArrayList<String>();
        _allTitlesDBIsRunning = new ArrayList<String>();
        _titlesWithTermDBIsRunning = new ArrayList<String>();

        _titleRequestIsRunning = new ArrayList<String>();
        _titlesFromCategoryRequestIsRunning = new ArrayList<String>();
        _allTitlesRequestIsRunning = new ArrayList<String>();
        _titlesWithTermRequestIsRunning = new ArrayList<String>();

        //Requested List
        _titleRequestedList = new CacheRequestTimer<String>();
        _titlesFromCategoryRequestedList = new CacheRequestTimer<String>();
        _allTitlesRequestedList = new CacheRequestTimer<String>();
        _titlesWithTermRequestedList = new CacheRequestTimer<String>();
        //DB Listener list
        _titleDBServiceListener = new HashMap<String, CopyOnWriteArrayList<TitleServiceListener>>();
        _titlesFromCategoryDBServiceListener = new HashMap<String, CopyOnWriteArrayList<TitleServiceListener>>();
        _allTitlesDBServiceListener = new HashMap<String, CopyOnWriteArrayList<TitleServiceListener>>();
        _titlesWithTermDBServiceListener = new HashMap<String, CopyOnWriteArrayList<TitleServiceListener>>();

        //Request Listener list
        _titleRequestServiceListener = new HashMap<String, CopyOnWriteArrayList<TitleServiceListener>>();
        _titlesFromCategoryRequestServiceListener = new HashMap<String, CopyOnWriteArrayList<TitleServiceListener>>();
        _allTitlesRequestServiceListener = new HashMap<String, CopyOnWriteArrayList<TitleServiceListener>>();
        _titlesWithTermRequestServiceListener = new HashMap<String, CopyOnWriteArrayList<TitleServiceListener>>();
    }

    /**
     * Gets the desired Title from the cache, or else by calling getTitleWithId from KioskKitController.
     * The database lookup is made asynchronously.
     *
     * @param titleId  identifying the title coming from the database.
     * @param titleServiceListener listener called when the title is found
     */
    @Override
    public void getTitleWithId(@NonNull final String titleId, final TitleServiceListener titleServiceListener) {

        // Key is the title id plus the user's crypted mail, joined by a space. getUserData() is
        // dereferenced here, so it must return non-null before any call.
        final String taskId = getTaskId(titleId, _kkController.getUserData().getCryptedMail());

        // On a hit the else branch below delivers the title at once on the caller's thread,
        // without touching the listener map or starting a task.
        Title title = _titlesCache.get(titleId);

        if(title == null) {
            // The listener is queued even when a task is already running, so callers arriving
            // during a lookup are answered by that lookup. The contains() check keeps one listener
            // from being notified twice. A null listener is queued once and skipped when
            // notifying.
            CopyOnWriteArrayList<TitleServiceListener> titleServiceListenerList = _titleDBServiceListener.get(taskId);
            if (titleServiceListenerList == null) {
                titleServiceListenerList = new CopyOnWriteArrayList<>();
                _titleDBServiceListener.put(taskId, titleServiceListenerList);
            }
            if (!titleServiceListenerList.contains(titleServiceListener)) {
                titleServiceListenerList.add(titleServiceListener);
            }

            // Snapshot taken before the task is built. The task object is created either way but
            // started only when no task with this id is running.
            final boolean isRunning = _titleDBIsRunning.contains(taskId);

            AsyncTask<Void, Void, Void> newAt = new AsyncTask<Void, Void, Void>() {

                private Title _title;

                @Override
                protected Void doInBackground(Void... voids) {
                    // Cache checked again on the background thread, because an earlier task may
                    // have filled it since the caller's check. The controller's answer is cached
                    // and delivered as returned.
                    _title = _titlesCache.get(titleId);
                    if(_title == null) {
                        _title = _kkController.getTitleWithId(titleId);
                        _titlesCache.put(titleId, _title);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {

                    // onPostExecute runs on the UI thread. It notifies every listener queued under
                    // this id, including ones added after the task started, then drops the queue
                    // and the running mark so the next call starts afresh. The index loop reads
                    // the live list and rechecks its size on each pass.
                    List<TitleServiceListener> titleServiceListenerList = _titleDBServiceListener.get(taskId);
                    if (titleServiceListenerList != null) {
                        for (int i = 0; i < titleServiceListenerList.size(); i++) {
                            TitleServiceListener listener = titleServiceListenerList.get(i);
                            if (listener != null) {
                                listener.onRequestTitleGot(_title, null);

                            }
                        }
                        _titleDBServiceListener.remove(taskId);
                    }
                    _titleDBIsRunning.remove(taskId);
                }
            };

            // The mark is set before execute(), so a later call with the same id sees it and only
            // queues its listener.
            if (!isRunning) {
                _titleDBIsRunning.add(taskId);
                newAt.execute();
            }
        }
        else {
            if (titleServiceListener != null) {
                titleServiceListener.onRequestTitleGot(title, null);
            }
        }
    }

    /**
     * Gets the desired list of Titles from a list of {@link String} containing their Ids.
     *
     * @param titleIdList  ids of the titles to get
     */
    @Override
    public void getTitleWithIds(@NonNull final List<String> titleIdList, final TitleServiceListener titleServiceListener) {

        // Key is the id list plus the user's mail. This method shares the single-title listener
        // map and running list, told apart only by the task id.
        final String taskId = getTaskId(titleIdList, _kkController.getUserData().getCryptedMail());

        // getTitleListFromCache skips ids it cannot find, so a size mismatch means at least one
        // title is missing. For example, ids [a, b, c] with b evicted give 2 titles against 3 ids
        // and force the database path. A full hit is returned in titleIdList order.
        List<Title> titleList = getTitleListFromCache(titleIdList);

        if(titleList == null || titleList.size() != titleIdList.size()) {

            CopyOnWriteArrayList<TitleServiceListener> titleServiceListenerList = _titleDBServiceListener.get(taskId);
            if (titleServiceListenerList == null) {
                titleServiceListenerList = new CopyOnWriteArrayList<>();
                _titleDBServiceListener.put(taskId, titleServiceListenerList);
            }
            if (!titleServiceListenerList.contains(titleServiceListener)) {
                titleServiceListenerList.add(titleServiceListener);
            }

            final boolean isRunning = _titleDBIsRunning.contains(taskId);

            AsyncTask<Void, Void, Void> newAt = new AsyncTask<Void, Void, Void>() {

                private List<Title> _titleList;

                {
                    _titleList = new ArrayList<>();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    // Cached titles are reused and only missing ids are read from the database.
                    // The combined list gets the default creation-date-then-name sort, so this
                    // path's order can differ from the id order that a full cache hit returns.
                    setTitleListFromTitleIdsFromDBAndCache(titleIdList, _titleList);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    List<TitleServiceListener> titleServiceListenerList = _titleDBServiceListener.get(taskId);
                    if (titleServiceListenerList != null) {
                        for (TitleServiceListener titleServiceListener : titleServiceListenerList) {
                            if (titleServiceListener != null) {
                                titleServiceListener.onRequestTitlesGot(_titleList, null);
                            }
                        }
                        _titleDBServiceListener.remove(taskId);
                    }
                    _titleDBIsRunning.remove(taskId);
                }
            };

            if (!isRunning) {
                _titleDBIsRunning.add(taskId);
                newAt.execute();
            }
        }else {
            if (titleServiceListener != null) {
                titleServiceListener.onRequestTitlesGot(titleList, null);
            }
        }
    }

    /**
     * Gets all the Titles contained in the database.
     * This method automatically calls method {@link #getAllTitles(boolean, Long, Long, TitleServiceListener)}.
     * The parameter withPurchases is set to false, withLimit is set to -1L and offset is set to -1L
     *
     * @param titleServiceListener listener called when the titles are found
     */
    @Override
    public void getAllTitles(TitleServiceListener titleServiceListener) {
        getAllTitles(false, -1L, -1L, titleServiceListener);
    }

    /**
     * Gets the Titles contained in the cache or the database, sorted by name.
     * This call is made asynchronously.
     *
     * @param withPurchases true if you want to retrieve only titles with purchases.
     * @param withLimit maximum number of {@link Title} to be returned when withPurchases is true.
     * @param offset number of titles to skip when withPurchases is true.
     * @param titleServiceListener listener called when the titles are found
     */
    @Override
    public void getAllTitles(final boolean withPurchases, final Long withLimit, final Long offset, final TitleServiceListener titleServiceListener) {

        String taskId = "";

        // With purchases the key also carries the user's mail, making it per user. Its fifth part
        // is !withPurchases, always false in this branch, which matches the key requestAllTitles
        // writes. Example: (true, 20, 0) gives "getAllTitles true 20 0 false <mail>", while
        // (false, -1, -1) gives "getAllTitles false -1 -1".
        if(withPurchases) {
            taskId = getTaskId(GET_ALL_TITLES_METHOD_NAME, withPurchases, withLimit, offset, !withPurchases, _kkController.getUserData().getCryptedMail());
        }
        else {
            taskId = getTaskId(GET_ALL_TITLES_METHOD_NAME, withPurchases, withLimit, offset);
        }

        // A hit needs the cached id list and every one of its titles. The hit comes back in stored
        // id order, which is the controller's order, because ids are collected before the name
        // sort in the task.
        final List<String> titleIds = _allTitlesQueriesCache.get(taskId);

        final List<Title> titleList = getTitleListFromCache(titleIds);

        if(titleIds == null || titleList == null || titleList.size() != titleIds.size()) {

            CopyOnWriteArrayList<TitleServiceListener> titleServiceListenerList = _allTitlesDBServiceListener.get(taskId);
            if (titleServiceListenerList == null) {
                titleServiceListenerList = new CopyOnWriteArrayList<>();
                _allTitlesDBServiceListener.put(taskId, titleServiceListenerList);
            }
            if (!titleServiceListenerList.contains(titleServiceListener)) {
                titleServiceListenerList.add(titleServiceListener);
            }

            final boolean isRunning = _allTitlesDBIsRunning.contains(taskId);
            final String finalTaskId = taskId;
            AsyncTask<Void, Void, Void> newAt = new AsyncTask<Void, Void, Void>() {

                private List<Title> _titleList;

                {
                    _titleList = new ArrayList<Title>();
                }

                @Override
                protected Void doInBackground(Void... voids) {

                    // Checked again in the background, since another task may have stored ids
                    // under this key meanwhile.
                    List<String> _titleIds = _allTitlesQueriesCache.get(finalTaskId);

                    if(_titleIds == null) {
                        // Fresh fetch. withLimit and offset reach the controller only with
                        // purchases; without purchases getTitles() has no paging arguments. Each
                        // title is cached and the id list is stored under this task id.
                        if(withPurchases) {
                            _titleList = _kkController.getTitlesWithPurchases(withLimit, offset);
                        }
                        else {
                            _titleList = _kkController.getTitles();
                        }
                        _titleIds = new ArrayList<>();
                        for (Title title : _titleList) {
                            _titleIds.add(title.getId());
                            _titlesCache.put(title.getId(), title);
                        }
                        _allTitlesQueriesCache.put(finalTaskId, _titleIds);
                    }
                    else {
                        // Ids were cached but some titles were evicted, so the list is rebuilt
                        // from the cache plus the database.
                        setTitleListFromTitleIdsFromDBAndCache(_titleIds, _titleList);
                    }

                    // Name sort is applied in place for both branches, after any ids were stored,
                    // so a later cache hit does not follow this order.
                    if(!_titleList.isEmpty()) {
                        Collections.sort(_titleList, ComparatorUtil.getComparator(new ComparatorCriteria(TitleComparator.NAME_SORT)));
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    List<TitleServiceListener> titleServiceListenerList = _allTitlesDBServiceListener.get(finalTaskId);
                    if (titleServiceListenerList != null) {
                        for (TitleServiceListener titleServiceListener : titleServiceListenerList) {
                            if (titleServiceListener != null) {
                                titleServiceListener.onRequestTitlesGot(_titleList, null);
                            }
                        }
                        _allTitlesDBServiceListener.remove(finalTaskId);
                    }
                    _allTitlesDBIsRunning.remove(finalTaskId);
                }
            };


            if (!isRunning) {
                _allTitlesDBIsRunning.add(taskId);
                newAt.execute();
            }

        }else {
            // Cache hit delivered synchronously on the caller's thread.
            if (titleServiceListener != null) {
                titleServiceListener.onRequestTitlesGot(titleList, null);
            }
        }
    }

    /**
     * Gets the Titles associated to the category categoryId from the cache or the database,
     * in the order of their ids.
     * This call is made asynchronously.
     * Only categoryId and limit are used for the lookup.
     *
     * @param categoryId contains the id of the desired category.
     * @param issueFields not used
     * @param offset not used
     * @param limit maximum number of {@link Title} to be returned in the response.
     * @param getCategories not used
     * @param titleServiceListener is called when the list of titles is found
     */
    @Override
    public void getTitlesForCategory(@NonNull final String categoryId, final Map<String, Object> issueFields, final int offset, final int limit, boolean getCategories,  final TitleServiceListener titleServiceListener) {

        // Key is only category and limit, e.g. ("news", 10) gives "news 10". issueFields, offset
        // and getCategories change neither the key nor the database read, so calls differing only
        // in those share one result.
        final String taskId = getTaskId(categoryId, limit);

        final List<String> titleIds = _titlesFromCategoryQueriesCache.get(taskId);

        // Same hit rule as getAllTitles: the id list is cached and every title in it is still
        // cached.
        final List<Title> titleList = getTitleListFromCache(titleIds);

        if(titleIds == null || titleList == null || titleList.size() != titleIds.size()) {

            CopyOnWriteArrayList<TitleServiceListener> titleServiceListenerList = _titlesFromCategoryDBServiceListener.get(taskId);
            if (titleServiceListenerList == null) {
                titleServiceListenerList = new CopyOnWriteArrayList<>();
                _titlesFromCategoryDBServiceListener.put(taskId, titleServiceListenerList);
            }
            if (!titleServiceListenerList.contains(titleServiceListener)) {
                titleServiceListenerList.add(titleServiceListener);
            }

            final boolean isRunning = _titlesFromCategoryDBIsRunning.contains(taskId);

            AsyncTask<Void, Void, Void> newAt = new AsyncTask<Void, Void, Void>() {

                private List<Title> _titleList;

                {
                    _titleList = new ArrayList<Title>();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    // The first branch fetches and stores the ids; both branches then pass false,
                    // so the titles follow the database's id order instead of the default sort.
                    List<String> _titleIds = _titlesFromCategoryQueriesCache.get(taskId);

                    if(_titleIds == null) {
                        _titleIds = _kkController.getTitlesIdsForCategoryFromDatabase(categoryId, limit);
                        _titlesFromCategoryQueriesCache.put(taskId, _titleIds);

                        setTitleListFromTitleIdsFromDBAndCache(_titleIds, _titleList, false);
                    }
                    else {
                        setTitleListFromTitleIdsFromDBAndCache(_titleIds, _titleList, false);
                    }



                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    List<TitleServiceListener> titleServiceListenerList = _titlesFromCategoryDBServiceListener.get(taskId);
                    if (titleServiceListenerList != null) {
                        for (TitleServiceListener titleServiceListener : titleServiceListenerList) {
                            if (titleServiceListener != null) {
                                titleServiceListener.onRequestTitlesGot(_titleList, null);
                            }
                        }
                        _titlesFromCategoryDBServiceListener.remove(taskId);
                    }
                    _titlesFromCategoryDBIsRunning.remove(taskId);
                }
            };

            if (!isRunning) {
                _titlesFromCategoryDBIsRunning.add(taskId);
                newAt.execute();
            }
        }else {
            if (titleServiceListener != null) {
                titleServiceListener.onRequestTitlesGot(titleList,null);
            }
        }
    }

    /**
     * Get the cached titles from a list of title ids
     *
     * @param titleIds list of title ids
     */
    public List<Title> getTitleListFromCache(List<String> titleIds) {
        // Never returns null. A null id list gives an empty list, and ids without a cached title
        // are skipped, which callers detect by comparing sizes.
        List<Title> titleList = new ArrayList<Title>();

        if(titleIds != null) {
            for (String titleId : titleIds) {
                Title title = _titlesCache.get(titleId);
                if (title != null) {
                    titleList.add(title);
                }
            }
        }

        return titleList;
    }

    /**
     * Gets the Titles matching the search terms by a local search, or from the ids of a previous search.
     * This call is made asynchronously.
     *
     * @param searchTerms contains the name of the desired title(s)
     * @param titleFields only used to identify the query
     * @param titleServiceListener is called when the researched titles are found
     */
    @Override
    public void getTitlesWithSearchTerm(final String searchTerms, final Map<String, Object> titleFields, final TitleServiceListener titleServiceListener) {

        // There is no synchronous cache check here: even a cached result arrives through the
        // AsyncTask, so the listener is always called later, from onPostExecute. The field map is
        // part of the key although the local search uses only the term.
        final String taskId = getTaskId(searchTerms, titleFields);

        CopyOnWriteArrayList<TitleServiceListener> titleServiceListenerList = _titlesWithTermDBServiceListener.get(taskId);
        if (titleServiceListenerList == null) {
            titleServiceListenerList = new CopyOnWriteArrayList<>();
            _titlesWithTermDBServiceListener.put(taskId, titleServiceListenerList);
        }
        if (!titleServiceListenerList.contains(titleServiceListener)) {
            titleServiceListenerList.add(titleServiceListener);
        }

        final boolean isRunning = _titlesWithTermDBIsRunning.contains(taskId);


        AsyncTask<Void, Void, Void> newAt = new AsyncTask<Void, Void, Void>() {

            private List<Title> _titlesList;

            @Override
            protected Void doInBackground(Void... voids) {
                // The first search keeps the local search's own order, caches every title and
                // stores the ids. Later calls with the same key rebuild from those ids and get the
                // default creation-date-then-name sort instead.
                List<String> titleIds = _titlesWithTermQueriesCache.get(taskId);
                if(titleIds == null) {
                    _titlesList = _kkController.performLocalTitleSearchWithTerm(searchTerms);
                    titleIds = new ArrayList<>();
                    for(Title title : _titlesList) {
                        titleIds.add(title.getId());
                        _titlesCache.put(title.getId(), title);
                    }
                    _titlesWithTermQueriesCache.put(taskId, titleIds);
                }
                else {
                    _titlesList = new ArrayList<Title>();
                    setTitleListFromTitleIdsFromDBAndCache(titleIds, _titlesList);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Same completion as the other database tasks: all queued listeners get one list
                // instance, then the queue and running mark are dropped.
                List<TitleServiceListener> titleServiceListenerList = _titlesWithTermDBServiceListener.get(taskId);
                if (titleServiceListenerList != null) {
                    for (TitleServiceListener titleServiceListener : titleServiceListenerList) {
                        if (titleServiceListener != null) {
                            titleServiceListener.onRequestTitlesGot(_titlesList, null);
                        }
                    }
                    _titlesWithTermDBServiceListener.remove(taskId);
                }
                _titlesWithTermDBIsRunning.remove(taskId);
            }
        };


        if (!isRunning) {
            _titlesWithTermDBIsRunning.add(taskId);
            newAt.execute();
        }
    }

    /**
     * Default-sorted form, used by every caller except the category lookup.
     */
    private void setTitleListFromTitleIdsFromDBAndCache(List<String> titleIds, List<Title> titleList) {
        setTitleListFromTitleIdsFromDBAndCache(titleIds, titleList, true);
    }

    /**
     * Appends to the caller's list rather than returning one: cached titles first, then the ones
     * the controller returns for the missing ids, each of which is cached. Missing ids go into a
     * Set, so an id listed twice is requested once.
     */
    private void setTitleListFromTitleIdsFromDBAndCache(List<String> titleIds, List<Title> titleList, boolean applyDefaultSort) {
        Set<String> titleIdsListNotInCache = new HashSet();
        for(String titleId : titleIds) {
            Title title = _titlesCache.get(titleId);
            if(title != null) {
                titleList.add(title);
            }
            else {
                titleIdsListNotInCache.add(titleId);
            }
        }

        List<Title> titleListFromDB;
        // Without the default sort, the two-argument controller call is made with null as its
        // second argument; with it, the one-argument form is used.
        if (!applyDefaultSort) {
            titleListFromDB = _kkController.getTitlesWithIds(titleIdsListNotInCache, null);
        } else {
            titleListFromDB = _kkController.getTitlesWithIds(titleIdsListNotInCache);
        }
        for(Title titleFromDB : titleListFromDB) {
            _titlesCache.put(titleFromDB.getId(), titleFromDB);
        }
        titleList.addAll(titleListFromDB);

        if(titleList != null) {
            if(applyDefaultSort) {
                // Default order: creation-date criterion built with false, then name built with
                // true.
                Collections.sort(titleList, ComparatorUtil.getComparator(new ComparatorCriteria(TitleComparator.CREATION_DATE_SORT, false), new ComparatorCriteria(TitleComparator.NAME_SORT, true)));
            } else {
                // Rebuilds the list in titleIds order by scanning the copy for each id, costing
                // ids × titles comparisons. Example: ids [c, a, b] with a cached and b, c from the
                // database give [a, b, c] before and [c, a, b] after. An id for which no title was
                // found is left out.
                List<Title> titleListCopy = new ArrayList<>();
                titleListCopy.addAll(titleList);
                titleList.clear();
                for(int i = 0; i < titleIds.size(); i++) {
                    for(int j = 0; j < titleListCopy.size(); j++) {
                        if(titleListCopy.get(j).getId().equals(titleIds.get(i))) {
                            titleList.add(titleListCopy.get(j));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void requestTitleWithId(final String titleId, final TitleServiceListener titleServiceListener) {

        // Same key text as getTitleWithId, but held in the request maps, so database and service
        // lookups for one title never share listeners.
        final String taskId = getTaskId(titleId, _kkController.getUserData().getCryptedMail());

        CopyOnWriteArrayList<TitleServiceListener> titleServiceListenerList = _titleRequestServiceListener.get(taskId);
        if (titleServiceListenerList == null) {
            titleServiceListenerList = new CopyOnWriteArrayList<>();
            _titleRequestServiceListener.put(taskId, titleServiceListenerList);
        }
        if (!titleServiceListenerList.contains(titleServiceListener)) {
            titleServiceListenerList.add(titleServiceListener);
        }

        final boolean isRunning = _titleRequestIsRunning.contains(taskId);

        // run() is called directly on the caller's thread; whether the answer comes later depends
        // on requestTitleByBundleId. Until onTitleUpdated fires, the id stays in the running list
        // and further calls only queue listeners.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _kkController.requestTitleByBundleId(titleId, new KioskKitTitleListener() {
                    @Override
                    public void onTitleUpdated(Title title, ConnectionError error) {
                        // error is read without a null check, so the controller must pass a
                        // non-null error. Only a successful answer is cached and marked as
                        // requested, but listeners get the title and error either way.
                        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            _titlesCache.put(titleId, title);
                            _titleRequestedList.add(taskId);
                        }
                        List<TitleServiceListener> titleServiceListenerList = _titleRequestServiceListener.get(taskId);
                        if (titleServiceListenerList != null) {
                            for (TitleServiceListener titleServiceListener : titleServiceListenerList) {
                                if (titleServiceListener != null) {
                                    titleServiceListener.onRequestTitleGot(title, error);
                                }
                            }
                            _titleRequestServiceListener.remove(taskId);
                        }
                        _titleRequestIsRunning.remove(taskId);
                    }

                    // This single-title request does not use list updates.
                    @Override
                    public void onTitlesUpdated(List<Title> titles, ConnectionError error) {

                    }
                });
            }
        };

        if (!isRunning) {
            _titleRequestIsRunning.add(taskId);
            task.run();
        }
    }

    @Override
    public void requestTitleWithIds(@NonNull final List<String> titleIdList, final TitleServiceListener titleServiceListener) {
        // Shares the listener map and running list of requestTitleWithId, keyed by the id list
        // plus the user's mail.
        final String taskId = getTaskId(titleIdList, _kkController.getUserData().getCryptedMail());

        CopyOnWriteArrayList<TitleServiceListener> titleServiceListenerList = _titleRequestServiceListener.get(taskId);
        if (titleServiceListenerList == null) {
            titleServiceListenerList = new CopyOnWriteArrayList<>();
            _titleRequestServiceListener.put(taskId, titleServiceListenerList);
        }
        if (!titleServiceListenerList.contains(titleServiceListener)) {
            titleServiceListenerList.add(titleServiceListener);
        }

        final boolean isRunning = _titleRequestIsRunning.contains(taskId);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // No per-id request is sent: the whole catalogue is requested with the same
                // defaults as requestAllTitles(listener), so this call joins any pending default
                // all-titles request. The answer is filtered to the wanted ids. A successful full
                // request also fills the title cache and the getAllTitles id list.
                requestAllTitles(false, -1, -1, true, new TitleServiceListener() {
                    @Override
                    public void onRequestTitleGot(@Nullable Title title, @Nullable ConnectionError error) {}

                    @Override
                    public void onRequestTitlesGot(@NonNull List<Title> titles, @Nullable ConnectionError error) {
                        // Filters a copy, so other listeners of the same request keep the full list.
                        titles = new ArrayList<Title>(titles);
                        Iterator<Title> it = titles.iterator();
                        while(it.hasNext()) {
                            // Kept titles stay in the catalogue's name order; ids that matched no
                            // title are simply absent.
                            if(!titleIdList.contains(it.next().getId())) {
                                it.remove();
                            }
                        }
                        // Marks the id-list key read by hasTitleIdsAlreadyBeenRequested; error
                        // must be non-null here too.
                        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            _titleRequestedList.add(taskId);
                        }
                        List<TitleServiceListener> titleServiceListenerList = _titleRequestServiceListener.get(taskId);
                        if (titleServiceListenerList != null) {
                            for (TitleServiceListener titleServiceListener : titleServiceListenerList) {
                                if (titleServiceListener != null) {
                                    titleServiceListener.onRequestTitlesGot(titles, error);
                                }
                            }
                            _titleRequestServiceListener.remove(taskId);
                        }
                        _titleRequestIsRunning.remove(taskId);
                    }
                });
            }

        };

        if (!isRunning) {
            _titleRequestIsRunning.add(taskId);
            task.run();
        }
    }

    @Override
    public void requestAllTitles(TitleServiceListener titleServiceListener) {
        // These defaults match stopRequestAllTitles(listener), hasAllTitleAlreadyBeenRequested()
        // and the call inside requestTitleWithIds.
        requestAllTitles(false, -1, -1, true, titleServiceListener);
    }

    @Override
    public void requestAllTitles(final boolean withPurchases, final int withLimit, final int offset, final boolean clearDifferences, final TitleServiceListener titleServiceListener) {

        String taskId;

        // Without purchases, clearDifferences is not part of the key, so (false, -1, -1, true) and
        // (false, -1, -1, false) both give "requestAllTitles false -1 -1". The second call then
        // joins the first, whose flag is the one sent. With purchases, the key holds the flag and
        // the user's mail.
        if(withPurchases) {
            taskId = getTaskId(REQUEST_ALL_TITLES_METHOD_NAME, withPurchases, withLimit, offset, clearDifferences, _kkController.getUserData().getCryptedMail());
        }
        else {
            taskId = getTaskId(REQUEST_ALL_TITLES_METHOD_NAME, withPurchases, withLimit, offset);
        }

        CopyOnWriteArrayList<TitleServiceListener> titleServiceListenerList = _allTitlesRequestServiceListener.get(taskId);
        if (titleServiceListenerList == null) {
            titleServiceListenerList = new CopyOnWriteArrayList<>();
            _allTitlesRequestServiceListener.put(taskId, titleServiceListenerList);
        }
        if (!titleServiceListenerList.contains(titleServiceListener)) {
            titleServiceListenerList.add(titleServiceListener);
        }

        final boolean isRunning = _allTitlesRequestIsRunning.contains(taskId);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                _kkController.requestAllTitlesFromService(withPurchases, withLimit, offset, clearDifferences, new TitleServiceListener() {
                    @Override
                    public void onRequestTitleGot(@Nullable Title title, @Nullable ConnectionError error) {}

                    @Override
                    public void onRequestTitlesGot(@NonNull List<Title> titles, @Nullable ConnectionError error) {

                        // error must be non-null. On success every title is cached and the ids are
                        // stored under the getAllTitles key for the same arguments, so a later
                        // getAllTitles(false, -1L, -1L, ...) is a cache hit. The request key is
                        // marked for hasAllTitleAlreadyBeenRequested.
                        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            List<String> _titleIds = new ArrayList<>();

                            for(Title title : titles) {
                                _titleIds.add(title.getId());
                                _titlesCache.put(title.getId(), title);
                            }

                            String taskDBId = "";

                            if(withPurchases) {
                                // Built exactly as in getAllTitles, including the fifth part
                                // !withPurchases, so the int and Long arguments give the same key
                                // text.
                                taskDBId = getTaskId(GET_ALL_TITLES_METHOD_NAME, withPurchases, withLimit, offset, !withPurchases, _kkController.getUserData().getCryptedMail());
                            }
                            else {
                                taskDBId = getTaskId(GET_ALL_TITLES_METHOD_NAME, withPurchases, withLimit, offset);
                            }

                            _allTitlesQueriesCache.put(taskDBId, _titleIds);
                            _allTitlesRequestedList.add(taskId);
                        }

                        if(titles != null) {
                            // Sorted in place after the ids were stored. The list passed to every
                            // listener, and the one requestTitleWithIds copies, is therefore in
                            // name order whenever it is non-null, even on failure.
                            Collections.sort(titles, ComparatorUtil.getComparator(new ComparatorCriteria(TitleComparator.NAME_SORT)));
                        }

                        List<TitleServiceListener> titleServiceListenerList = _allTitlesRequestServiceListener.get(taskId);
                        if (titleServiceListenerList != null) {
                            for (TitleServiceListener listener : titleServiceListenerList) {
                                if (listener != null) {
                                    listener.onRequestTitlesGot(titles, error);
                                }
                            }
                            _allTitlesRequestServiceListener.remove(taskId);
                        }
                        _allTitlesRequestIsRunning.remove(taskId);
                    }
                });
            }

        };

        if (!isRunning) {
            _allTitlesRequestIsRunning.add(taskId);
            task.run();
        }
    }

    @Override
    public void requestTitlesForCategory(final String categoryId, final Map<String, Object> issueFields, final int offset, final int limit, final boolean getCategories, final TitleServiceListener titleServiceListener) {

        // Same key as getTitlesForCategory, so a successful request stores the ids it reads.
        // issueFields, offset and getCategories are sent to the service but are not in the key.
        final String taskId = getTaskId(categoryId, limit);

        CopyOnWriteArrayList<TitleServiceListener> titleServiceListenerList = _titlesFromCategoryRequestServiceListener.get(taskId);
        if (titleServiceListenerList == null) {
            titleServiceListenerList = new CopyOnWriteArrayList<>();
            _titlesFromCategoryRequestServiceListener.put(taskId, titleServiceListenerList);
        }
        if (!titleServiceListenerList.contains(titleServiceListener)) {
            titleServiceListenerList.add(titleServiceListener);
        }

        final boolean isRunning = _titlesFromCategoryRequestIsRunning.contains(taskId);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _kkController.requestItemsForCategory(categoryId, issueFields, offset, limit, getCategories, ConnectionHelper.CategoryItemsType.TITLE, new KioskKitCategoriesListener() {


                    @Override
                    public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {

                        // Success caches the titles, stores their ids in service order and marks
                        // the request; finalize runs whatever the outcome.
                        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            List<String> _titleIds = new ArrayList<>();

                            for(Title title : titles) {
                                _titleIds.add(title.getId());
                                _titlesCache.put(title.getId(), title);
                            }

                            _titlesFromCategoryQueriesCache.put(taskId, _titleIds);
                            _titlesFromCategoryRequestedList.add(taskId);
                        }

                        finalizeTitlesFromCategoryRequest(titles, error, taskId);
                    }

                    @Override
                    public void onError(ConnectionError error) {
                        // Listeners receive a null list on failure.
                        finalizeTitlesFromCategoryRequest(null, error, taskId);
                    }

                    @Override
                    public void onNoItems(ConnectionError error) {
                        // An empty category with no error stores null as its id list and still
                        // counts as requested. Listeners receive null rather than an empty list.
                        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            _titlesFromCategoryQueriesCache.put(taskId, null);
                            _titlesFromCategoryRequestedList.add(taskId);
                        }
                        finalizeTitlesFromCategoryRequest(null, error, taskId);
                    }

                    @Override
                    public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
                        // Callbacks for other item types only log. They do not call finalize, so
                        // the listeners and running mark for this id are left in place.
                        Log.e(TAG, "requestTitlesForCategory : Expected Title but Category List got");
                    }

                    @Override
                    public void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error) {
                        Log.e(TAG, "requestTitlesForCategory : Expected Title but Category List got");
                    }
                    @Override
                    public void onRequestSubcategoriesGot(String categoryId, List<Category> categories, ConnectionError error) {
                        Log.e(TAG, "requestTitlesForCategory : Expected Title but Category List got");
                    }

                    @Override
                    public void onRequestSubcategoriesPersisted(String categoryId, List<Category> categories, ConnectionError error) {
                        Log.e(TAG, "requestTitlesForCategory : Expected Title but Category List got");
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
                        Log.e(TAG, "requestTitlesForCategory : Expected Title but Issue List and Category List got");
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
                        Log.e(TAG, "requestTitlesForCategory : Expected Title but Issue List and Category List got");
                    }

                    // Only the Got callback completes this request; the persisted notification
                    // does nothing.
                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> metadatasValues, ConnectionError error) {
                        //Not used
                    }

                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> issuesInfo, ConnectionError error) {
                        //Not used
                    }

                });
            }
        };

        if (!isRunning) {
            _titlesFromCategoryRequestIsRunning.add(taskId);
            task.run();
        }
    }

    private void finalizeTitlesFromCategoryRequest(List<Title> titles, ConnectionError error, String taskId) {
        // Common ending for the category request: notifies each queued listener with titles, which
        // may be null. It then clears the queue and the running mark so the next call sends a new
        // request.
        List<TitleServiceListener> titlesServiceListenerList = _titlesFromCategoryRequestServiceListener.get(taskId);
        if(titlesServiceListenerList != null) {
            for (TitleServiceListener titleServiceListener : titlesServiceListenerList) {
                if(titleServiceListener != null) {
                    titleServiceListener.onRequestTitlesGot(titles, error);
                }
            }
            _titlesFromCategoryRequestServiceListener.remove(taskId);
        }
        _titlesFromCategoryRequestIsRunning.remove(taskId);
    }

    @Override
    public void requestTitlesWithSearchTerm(final String searchTerms, final Map<String, Object> titleFields, final TitleServiceListener titleServiceListener) {

        // Same key as getTitlesWithSearchTerm, built from the term and field map.
        final String taskId = getTaskId(searchTerms, titleFields);

        CopyOnWriteArrayList<TitleServiceListener> titleServiceListenerList = _titlesWithTermRequestServiceListener.get(taskId);
        if (titleServiceListenerList == null) {
            titleServiceListenerList = new CopyOnWriteArrayList<>();
            _titlesWithTermRequestServiceListener.put(taskId, titleServiceListenerList);
        }
        if (!titleServiceListenerList.contains(titleServiceListener)) {
            titleServiceListenerList.add(titleServiceListener);
        }

        final boolean isRunning = _titlesWithTermRequestIsRunning.contains(taskId);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                _kkController.requestTitlesWithSearchTerm(searchTerms, titleFields, new KioskKitTitlesSearchListener() {
                    @Override
                    public void onTitlesWithSearchTermRetrieved(List<Title> titles, String searchTerm, ConnectionError error) {
                        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            List<String> _titleIds = new ArrayList<>();

                            for(Title title : titles) {
                                _titleIds.add(title.getId());
                                _titlesCache.put(title.getId(), title);
                            }

                            // The id list is stored under the term echoed by the callback plus the
                            // same field map, which is the key getTitlesWithSearchTerm reads. The
                            // requested mark uses the original key.
                            String taskInDB = getTaskId(searchTerm, titleFields);
                            _titlesWithTermQueriesCache.put(taskInDB, _titleIds);
                            _titlesWithTermRequestedList.add(taskId);
                        }
                        List<TitleServiceListener> titleServiceListenerList = _titlesWithTermRequestServiceListener.get(taskId);
                        if (titleServiceListenerList != null) {
                            for (TitleServiceListener titleServiceListener : titleServiceListenerList) {
                                if (titleServiceListener != null) {
                                    titleServiceListener.onRequestTitlesGot(titles, error);
                                }
                            }
                            _titlesWithTermRequestServiceListener.remove(taskId);
                        }
                        _titlesWithTermRequestIsRunning.remove(taskId);
                    }
                });
            }
        };

        if (!isRunning) {
            _titlesWithTermRequestIsRunning.add(taskId);
            task.run();
        }
    }

    @Override
    public void stopGetAllTitles(TitleServiceListener titleServiceListener) {
        // Defaults match getAllTitles(listener): the int -1 gives the same key text as the -1L
        // used there.
        stopGetAllTitles(false, -1, -1, titleServiceListener);
    }

    @Override
    public void stopGetTitleWithId(@NonNull String titleId, final TitleServiceListener titleServiceListener) {
        final String taskId = getTaskId(titleId, _kkController.getUserData().getCryptedMail());
        // Only detaches the listener from the pending queue. The lookup still runs and caches its
        // result; with no listener left, onPostExecute notifies nobody.
        List<TitleServiceListener> titleServiceListenerList = _titleDBServiceListener.get(taskId);
        if(titleServiceListenerList != null) {
            titleServiceListenerList.remove(titleServiceListener);
        }
    }

    @Override
    public void stopGetTitleWithIds(@NonNull List<String> titleIdList, final TitleServiceListener titleServiceListener) {
        final String taskId = getTaskId(titleIdList, _kkController.getUserData().getCryptedMail());
        List<TitleServiceListener> titleServiceListenerList = _titleDBServiceListener.get(taskId);
        if(titleServiceListenerList != null) {
            titleServiceListenerList.remove(titleServiceListener);
        }
    }

    @Override
    public void stopGetAllTitles(boolean withPurchases, int withLimit, int offset, final TitleServiceListener titleServiceListener) {
        String taskId;
        if(withPurchases) {
            // The key must be built exactly as getAllTitles builds it, including the always-false
            // fifth part, or the listener is not found and stays queued.
            taskId = getTaskId(GET_ALL_TITLES_METHOD_NAME, withPurchases, withLimit, offset, !withPurchases, _kkController.getUserData().getCryptedMail());
        }
        else {
            taskId = getTaskId(GET_ALL_TITLES_METHOD_NAME, withPurchases, withLimit, offset);
        }
        List<TitleServiceListener> titleServiceListenerList = _allTitlesDBServiceListener.get(taskId);
        if(titleServiceListenerList != null) {
            titleServiceListenerList.remove(titleServiceListener);
        }
    }

    @Override
    public void stopGetTitlesForCategory(@NonNull String categoryId, int limit, final TitleServiceListener titleServiceListener) {
        // Key is category and limit only, as in getTitlesForCategory, so the listener is detached
        // whatever offset it was queued with.
        String taskId = getTaskId(categoryId, limit);
        List<TitleServiceListener> titleServiceListenerList = _titlesFromCategoryDBServiceListener.get(taskId);
        if(titleServiceListenerList != null) {
            titleServiceListenerList.remove(titleServiceListener);
        }
    }

    @Override
    public void stopGetTitlesWithSearchTerm(final String searchTerms, final Map<String, Object> titleFields, final TitleServiceListener titleServiceListener) {
        String taskId = getTaskId(searchTerms, titleFields);
        List<TitleServiceListener> titleServiceListenerList = _titlesWithTermDBServiceListener.get(taskId);
        if(titleServiceListenerList != null) {
            titleServiceListenerList.remove(titleServiceListener);
        }
    }

    @Override
    public void stopRequestTitleWithId(@NonNull String titleId, TitleServiceListener titleServiceListener) {
        // Detaches only from the service queue; a listener waiting on the database lookup of the
        // same id is not affected.
        String taskId = getTaskId(titleId, _kkController.getUserData().getCryptedMail());
        List<TitleServiceListener> titleServiceListenerList = _titleRequestServiceListener.get(taskId);
        if(titleServiceListenerList != null) {
            titleServiceListenerList.remove(titleServiceListener);
        }
    }

    @Override
    public void stopRequestTitleWithIds(@NonNull List<String> titleIdList, final TitleServiceListener titleServiceListener) {
        String taskId = getTaskId(titleIdList, _kkController.getUserData().getCryptedMail());
        List<TitleServiceListener> titleServiceListenerList = _titleRequestServiceListener.get(taskId);
        if(titleServiceListenerList != null) {
            titleServiceListenerList.remove(titleServiceListener);
        }
    }

    @Override
    public void stopRequestAllTitles(TitleServiceListener titleServiceListener) {
        stopRequestAllTitles(false, -1, -1, true, titleServiceListener);
    }

    @Override
    public void stopRequestAllTitles(boolean withPurchases, int withLimit, int offset, boolean clearDifferences, final TitleServiceListener titleServiceListener) {
        String taskId;

        if(withPurchases) {
            // Key built as in requestAllTitles, with clearDifferences and the mail only when
            // withPurchases is true.
            taskId = getTaskId(REQUEST_ALL_TITLES_METHOD_NAME, withPurchases, withLimit, offset, clearDifferences, _kkController.getUserData().getCryptedMail());
        }
        else {
            taskId = getTaskId(REQUEST_ALL_TITLES_METHOD_NAME, withPurchases, withLimit, offset);
        }

        List<TitleServiceListener> titleServiceListenerList = _allTitlesRequestServiceListener.get(taskId);
        if(titleServiceListenerList != null) {
            titleServiceListenerList.remove(titleServiceListener);
        }
    }

    @Override
    public void stopRequestTitlesForCategory(@NonNull String categoriId, int limit, final TitleServiceListener titleServiceListener) {
        String taskId = getTaskId(categoriId, limit);
        List<TitleServiceListener> titleServiceListenerList = _titlesFromCategoryRequestServiceListener.get(taskId);
        if(titleServiceListenerList != null) {
            titleServiceListenerList.remove(titleServiceListener);
        }
    }

    @Override
    public void stopRequestTitlesWithSearchTerm(final String searchTerms, final Map<String, Object> titleFields, final TitleServiceListener titleServiceListener) {
        String taskId = getTaskId(searchTerms, titleFields);
        List<TitleServiceListener> titleServiceListenerList = _titlesWithTermRequestServiceListener.get(taskId);
        if(titleServiceListenerList != null) {
            titleServiceListenerList.remove(titleServiceListener);
        }
    }

    @Override
    public boolean hasTitleAlreadyBeenRequested(@NonNull String titleId) {
        String taskId = getTaskId(titleId, _kkController.getUserData().getCryptedMail());
        // True only if a request with this key finished without error and isUpToDate still counts
        // it; database reads through the get methods mark nothing.
        return _titleRequestedList.isUpToDate(taskId);
    }

    @Override
    public boolean hasTitleIdsAlreadyBeenRequested(@NonNull List<String> titleIdList) {
        String taskId = getTaskId(titleIdList, _kkController.getUserData().getCryptedMail());
        // Marked by requestTitleWithIds on success, not by requestTitleWithId.
        return _titleRequestedList.isUpToDate(taskId);
    }

    @Override
    public boolean hasAllTitleAlreadyBeenRequested() {
        // Same defaults as requestAllTitles(listener).
        return hasAllTitleAlreadyBeenRequested(false, -1, -1, true);
    }

    @Override
    public boolean hasAllTitleAlreadyBeenRequested(boolean withPurchases, int withLimit, int offset, boolean clearDifferences) {
        String taskId;

        if(withPurchases) {
            taskId = getTaskId(REQUEST_ALL_TITLES_METHOD_NAME, withPurchases, withLimit, offset, clearDifferences, _kkController.getUserData().getCryptedMail());
        }
        else {
            taskId = getTaskId(REQUEST_ALL_TITLES_METHOD_NAME, withPurchases, withLimit, offset);
        }

        return _allTitlesRequestedList.isUpToDate(taskId);
    }

    @Override
    public boolean hasTitlesForCategoryAlreadyBeenRequested(@NonNull String categoryId, int limit) {
        String taskId = getTaskId(categoryId, limit);
        // Marked by requestTitlesForCategory on success, including a category with no items.
        return _titlesFromCategoryRequestedList.isUpToDate(taskId);
    }

    @Override
    public boolean hasTitlesWithSearchTerm( String searchTerms, Map<String, Object> titleFields) {
        String taskId = getTaskId(searchTerms, titleFields);
        // Reads the marker set by a successful requestTitlesWithSearchTerm.
        return _titlesWithTermRequestedList.isUpToDate(taskId);
    }

    /**
     * One scheduler per retrieve operation. Each receives a Job and a callback under a task id;
     * their caches are separate from the ones above and are cleared by the invalidate methods.
     */
    private Scheduler<CallbackLimited<Title>, List<Title> > _retrieveTitlesScheduler = new Scheduler<>();

    @Override
    public void retrieveTitlesWithPurchases(int inputFlags, final int withLimit, final int offset, @NonNull CallbackLimited<Title> cb) {
        // Purchases variant: limit and offset reach both the database read and the service call.
        retrieveTitlesInternal(inputFlags, true, withLimit, offset, cb);
    };

    @Override
    public void retrieveTitles(int inputFlags, final int withLimit, final int offset, @NonNull CallbackLimited<Title> cb) {
        // Forwards with purchases off.
        retrieveTitles(inputFlags, false, withLimit, offset, cb);
    }

    private void retrieveTitles(int inputFlags, boolean withPurchases, final int withLimit, final int offset, @NonNull CallbackLimited<Title> cb) {
        retrieveTitlesInternal(inputFlags, false, withLimit, offset, cb);
    }

    private void retrieveTitlesInternal(int inputFlags, final boolean withPurchase, final int withLimit, final int offset, @NonNull CallbackLimited<Title> cb) {
        // Example: "retrieveTitlesLimited false 20 0".
        final String taskId = getTaskId("retrieveTitlesLimited", withPurchase, withLimit, offset);
        // Bit test on the caller's flags: if FLAG_OPTION_CLEAR_DIFFERENCES is set in inputFlags,
        // the service call gets true. The flag is not part of the key.
        final boolean clearDifferences = (inputFlags & Callback.FLAG_OPTION_CLEAR_DIFFERENCES) > 0;
        final Scheduler<CallbackLimited<Title>, List<Title>>.Job retrieveTitles= _retrieveTitlesScheduler
                .new Job(taskId, inputFlags) {
                    @Override
                    public void runDB(final int flagsToNotify) {
                        // The int limit and offset are boxed to Long for the controller. The
                        // result goes to the job's cacheAndNotify with no error.
                        List<Title> results = withPurchase ? _kkController.getTitlesWithPurchases(Long.valueOf(withLimit), Long.valueOf(offset)) : _kkController.getTitles(Long.valueOf(withLimit),  Long.valueOf(offset));
                        cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
                    }
                    @Override
                    public void runWS(final int flagsToNotify) {
                        _kkController.requestAllTitlesFromService(withPurchase, withLimit, offset, clearDifferences, new TitleServiceListener() {
                            @Override
                            public void onRequestTitleGot(@Nullable Title title, @Nullable ConnectionError error) {
                            }

                            @Override
                            public void onRequestTitlesGot(@NonNull List<Title> titles, @Nullable ConnectionError error) {
                                // A null error from the service is replaced by a NoError value,
                                // matching the @NonNull error that notifyCB declares.
                                error = error != null ? error :  new ConnectionError(ConnectionError.ConnectionErrorType.NoError, null);
                                cacheAndNotify(titles, flagsToNotify, error);
                            }
                        });
                    }
                    @Override
                    public void notifyCB(CallbackLimited<Title> cb, List<Title> result, int outputFlags, @NonNull ConnectionError error) {
                        // Passes limit and offset along so the callback knows which page it
                        // received.
                        cb.callback(result, outputFlags, withLimit, offset, error);
                    }
                };
        _retrieveTitlesScheduler.schedule(taskId, inputFlags, retrieveTitles, cb);
    }

    private Scheduler<CallbackSearch<Title>, List<Title> > _retrieveTitlesBySearchTermScheduler = new Scheduler<>();

    @Override
    public void retrieveTitlesBySearchTerm(@NonNull final String searchTerm, int inputFlags, @NonNull CallbackSearch<Title> cb) {
        // Key is the term only. runWS passes null field data, unlike requestTitlesWithSearchTerm,
        // which sends its map.
        final String taskId = getTaskId("retrieveTitlesBySearchTerm", searchTerm);
        final Scheduler<CallbackSearch<Title>, List<Title>>.Job retrieveTitlesBySearchTerm= _retrieveTitlesBySearchTermScheduler
                .new Job(taskId, inputFlags) {
                    @Override
                    public void runDB(int flagsToNotify) {
                        List<Title> results = _kkController.performLocalTitleSearchWithTerm(searchTerm);
                        cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
                    }

                    @Override
                    public void runWS(final int flagsToNotify) {
                        _kkController.requestTitlesWithSearchTerm(searchTerm, null, new KioskKitTitlesSearchListener() {
                            @Override
                            public void onTitlesWithSearchTermRetrieved(List<Title> titles, String searchTerms, ConnectionError error) {
                                cacheAndNotify(titles, flagsToNotify, error);
                            }
                        });
                    }

                    @Override
                    public void notifyCB(CallbackSearch<Title> cb, List<Title> result, int outputFlags, @NonNull ConnectionError error) {
                        cb.callback(result, outputFlags, searchTerm, error);
                    }
                };
        _retrieveTitlesBySearchTermScheduler.schedule(taskId, inputFlags, retrieveTitlesBySearchTerm, cb);
    }

    private Scheduler<CallbackByIDs<Title>, List<Title> > _retrieveTitlesInCategoryScheduler = new Scheduler<>();

    @Override
    public void retrieveTitlesInCategory(@NonNull final String categoryID, int inputFlags, @NonNull CallbackByIDs<Title> cb) {
        // The callback receives a one-element id list holding the category id.
        final String taskId = getTaskId("retrieveTitlesInCategory", categoryID);
        final List<String> categoriesID = new ArrayList<>(1);
        categoriesID.add(categoryID);
        final Scheduler<CallbackByIDs<Title>, List<Title>>.Job retrieveTitlesInCategory= _retrieveTitlesInCategoryScheduler
                .new Job(taskId, inputFlags) {
                    @Override
                    public void runDB(final int flagsToNotify) {
                        // -1 is passed as the limit to the database read.
                        List<Title> results = _kkController.getTitlesForCategoryFromDatabase(categoryID, -1);
                        cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
                    }

                    @Override
                    public void runWS(final int flagsToNotify) {
                        // Requested with offset and limit -1 and without categories. Answers of
                        // another item type end the job with a null result and a BadParameter
                        // error.
                        _kkController.requestItemsForCategory(categoryID, null, -1, -1, false, ConnectionHelper.CategoryItemsType.TITLE, new KioskKitCategoriesListener() {
                            @Override
                            public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
                                error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "requestTitlesForCategory : Expected Title category but got categories");
                                cacheAndNotify(null, flagsToNotify, error);
                            }

                            @Override
                            public void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error) {
                                error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "requestTitlesForCategory : Expected Title category but got categories");
                                cacheAndNotify(null, flagsToNotify, error);
                            }

                            @Override
                            public void onRequestSubcategoriesGot(String categoryId, List<Category> categories, ConnectionError error) {
                                error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "requestTitlesForCategory : Expected Title category but got subcategories");
                                cacheAndNotify(null, flagsToNotify, error);
                            }

                            @Override
                            public void onRequestSubcategoriesPersisted(String categoryId, List<Category> categories, ConnectionError error) {
                                error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "requestTitlesForCategory : Expected Title category but got subcategories");
                                cacheAndNotify(null, flagsToNotify, error);
                            }

                            @Override
                            public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
                                cacheAndNotify(titles, flagsToNotify, error);
                            }

                            // Ignored; titles are taken from the Got variant.
                            @Override
                            public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
                            }

                            @Override
                            public void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
                                error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "requestTitlesForCategory : Expected Title category but got issues and categories");
                                cacheAndNotify(null, flagsToNotify, error);
                            }

                            @Override
                            public void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
                                error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "requestTitlesForCategory : Expected Title category but got issues and categories");
                                cacheAndNotify(null, flagsToNotify, error);
                            }

                            @Override
                            public void onMetadataValuesGot(HashMap<String, Object> metadatasValues, ConnectionError error) {
                                //Not used
                            }

                            @Override
                            public void onIssuesMetadataGot(HashMap<String, Object> issuesInfo, ConnectionError error) {
                                //Not used
                            }

                            @Override
                            public void onNoItems(ConnectionError error) {
                                // No items without an error is also turned into BadParameter here,
                                // so an empty category does not reach the callback as a success.
                                // An incoming error is passed through unchanged.
                                if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                    error = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "requestTitlesForCategory : Expected Title category but got no items");
                                }
                                cacheAndNotify(null, flagsToNotify, error);
                            }

                            @Override
                            public void onError(ConnectionError error) {
                                cacheAndNotify(null, flagsToNotify, error);
                            }
                        });
                    }

                    @Override
                    public void notifyCB(CallbackByIDs<Title> cb, List<Title> result, int outputFlags, @NonNull ConnectionError error) {
                        cb.callback(result, outputFlags, categoriesID, error);
                    }
                };
        _retrieveTitlesInCategoryScheduler.schedule(taskId, inputFlags, retrieveTitlesInCategory, cb);
    }

    private Scheduler<CallbackByIDs<Issue>, List<Issue> > _retrieveLatestIssuesForTitleIDScheduler = new Scheduler<>();

    @Override
    public void retrieveLatestIssuesForTitleID(@NonNull final String titleID, @Nullable final Date fromDate, int inputFlags, @NonNull CallbackByIDs<Issue> cb) {
        // fromDate is part of the key and may be null, so calls for the same title with different
        // dates run as separate jobs.
        final String taskId = getTaskId("retrieveLatestIssuesForTitleID", titleID, fromDate);

        final List<String> titleIDs = new ArrayList<>(1);
        titleIDs.add(titleID);
        final Scheduler<CallbackByIDs<Issue>, List<Issue>>.Job retrieveLatestIssuesForTitleID= _retrieveLatestIssuesForTitleIDScheduler
                .new Job(taskId, inputFlags) {
                    @Override
                    public void runDB(final int flagsToNotify) {
                        List<Issue> results = _kkController.getLatestIssueForTitleWithIdFromDatabase(titleID, fromDate);
                        cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
                    }

                    @Override
                    public void runWS(final int flagsToNotify) {
                        _kkController.requestLatestIssueForTitleWithId(titleID, fromDate, new KioskKitIssuesListener() {
                            @Override
                            public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                                cacheAndNotify(issues, flagsToNotify, error);
                            }
                        }, false);
                    }

                    @Override
                    public void notifyCB(CallbackByIDs<Issue> cb, List<Issue> result, int outputFlags, @NonNull ConnectionError error) {
                        cb.callback(result, outputFlags, titleIDs, error);
                    }
                };
        _retrieveLatestIssuesForTitleIDScheduler.schedule(taskId, inputFlags, retrieveLatestIssuesForTitleID, cb);
    }

    private Scheduler<CallbackByIDs<Issue>, List<Issue> > _retrieveIssuesAndSourcesForTitleIDScheduler = new Scheduler<>();

    @Override
    public void retrieveIssueAndSourcesForTitleID(@NonNull final String titleID, int inputFlags, @NonNull CallbackByIDs<Issue> cb) {
        final String taskId = getTaskId("retrieveIssuesAndSourcesForTitleID", titleID);
        final List<String> titleIDs = new ArrayList<>(1);
        titleIDs.add(titleID);
        final Scheduler<CallbackByIDs<Issue>, List<Issue>>.Job retrieveIssuesAndSourcesForTitleID= _retrieveIssuesAndSourcesForTitleIDScheduler
                .new Job(taskId, inputFlags) {
                    @Override
                    public void runDB(final int flagsToNotify) {
                        // The database path reads at most one issue for the title.
                        List<Issue> results = _kkController.getIssueForTitleWithIdAndlimit(titleID, 1);
                        cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
                    }

                    @Override
                    public void runWS(final int flagsToNotify) {
                        _kkController.requestIssueAndSourceForTitle(titleID, new KioskKitIssueAndSourceListener() {
                            @Override
                            public void onIssueAndSourceRetrieved(Issue issue, SourceInfo sourceInfo, ConnectionError error) {
                                // The service path wraps the single issue in a list and drops
                                // sourceInfo, so the callback gets a one-element list whatever the
                                // outcome.
                                List<Issue> results = new ArrayList<>();
                                results.add(issue);
                                cacheAndNotify(results, flagsToNotify, error);
                            }
                        });
                    }

                    @Override
                    public void notifyCB(CallbackByIDs<Issue> cb, List<Issue> result, int outputFlags, @NonNull ConnectionError error) {
                        cb.callback(result, outputFlags, titleIDs, error);
                    }
                };
        _retrieveIssuesAndSourcesForTitleIDScheduler.schedule(taskId, inputFlags, retrieveIssuesAndSourcesForTitleID, cb);
    }

    @Override
    public void retrieveTitleByID(@NonNull String titleID, int inputFlags, @NonNull CallbackByIDs<Title> cb) {
        // Delegates, so calls by ID and by bundle ID share one scheduler and one key.
        retrieveTitleByBundleID(titleID, inputFlags, cb);
    }

    /**
     * Shared by retrieveTitleByID and retrieveTitleByBundleID.
     */
    private Scheduler<CallbackByIDs<Title>, List<Title> > _retrieveTitlesForBundleIDScheduler = new Scheduler<>();

    @Override
    public void retrieveTitleByBundleID(@NonNull final String bundleID, int inputFlags, @NonNull CallbackByIDs<Title> cb) {
        final String taskId = getTaskId("retrieveTitleByBundleID", bundleID);
        final List<String> bundleIDs = new ArrayList<>(1);
        bundleIDs.add(bundleID);
        final Scheduler<CallbackByIDs<Title>, List<Title>>.Job retrieveTitleByID= _retrieveTitlesForBundleIDScheduler
                .new Job(taskId, inputFlags) {
                    @Override
                    public void runDB(final int flagsToNotify) {
                        // A missing title gives an empty list rather than a null element.
                        Title res = _kkController.getTitleWithId(bundleID);
                        List<Title> results = new ArrayList<>();
                        if (res != null) {
                            results.add(res);
                        }
                        cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
                    }

                    @Override
                    public void runWS(final int flagsToNotify) {
                        _kkController.requestTitleByBundleId(bundleID, new KioskKitTitleListener() {
                            @Override
                            public void onTitleUpdated(Title title, ConnectionError error) {
                                // The service answer is always wrapped, so a null title becomes a
                                // one-element list holding null.
                                List<Title> results = new ArrayList<>();
                                results.add(title);
                                cacheAndNotify(results, flagsToNotify, error);
                            }

                            @Override
                            public void onTitlesUpdated(List<Title> titles, ConnectionError error) {

                            }
                        });
                    }

                    @Override
                    public void notifyCB(CallbackByIDs<Title> cb, List<Title> result, int outputFlags, @NonNull ConnectionError error) {
                        cb.callback(result, outputFlags, bundleIDs, error);
                    }
                };
        _retrieveTitlesForBundleIDScheduler.schedule(taskId, inputFlags, retrieveTitleByID, cb);
    }

    private Scheduler<CallbackByIDs<Title>, List<Title> > _retrieveTitlesByIDScheduler = new Scheduler<>();

    private Scheduler<CallbackByIDs<Title>, List<Title> > _retrieveTitlesByBundleIDsScheduler = new Scheduler<>();

    @Override
    public void retrieveTitlesByBundleIDs(@NonNull final List<String> bundleIDs, final boolean withPurchases, final int withLimit, final int offset, int inputFlags, @NonNull CallbackByIDs<Title> cb) {
        // Key includes the id list, purchases, limit and offset; clearDifferences comes from the
        // flags, as in retrieveTitlesInternal.
        final String taskId = getTaskId("retrieveTitlesByBundleIDs", bundleIDs, withPurchases, withLimit, offset);
        final boolean clearDifferences = (inputFlags & Callback.FLAG_OPTION_CLEAR_DIFFERENCES) > 0;
        final Scheduler<CallbackByIDs<Title>, List<Title>>.Job retrieveTitlesByBundleIDs= _retrieveTitlesByBundleIDsScheduler
                .new Job(taskId, inputFlags) {
                    @Override
                    public void runDB(final int flagsToNotify) {
                        List<Title> results = _kkController.getTitlesByBundleIDsFromDatabase(bundleIDs, withPurchases, withLimit, offset);
                        cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
                    }

                    @Override
                    public void runWS(final int flagsToNotify) {
                        _kkController.requestTitlesByBundleIDs(bundleIDs, withPurchases, withLimit, offset, clearDifferences, new CallbackTitlesPaginated() {
                            @Override
                            public void callback(List<Title> titlesPaginated, boolean moreToLoad, ConnectionError error) {
                                // moreToLoad ORs FLAG_MORE_TO_LOAD into the notified flags: flags
                                // 0 with moreToLoad true become FLAG_MORE_TO_LOAD, and with false
                                // they stay 0.
                                cacheAndNotify(titlesPaginated, moreToLoad ? flagsToNotify | Callback.FLAG_MORE_TO_LOAD : flagsToNotify, error);
                            }
                        });
                    }

                    @Override
                    public void notifyCB(CallbackByIDs<Title> cb, List<Title> result, int outputFlags, @NonNull ConnectionError error) {
                        cb.callback(result, outputFlags, bundleIDs, error);
                    }
                };
        _retrieveTitlesByBundleIDsScheduler.schedule(taskId, inputFlags, retrieveTitlesByBundleIDs, cb);
    }

    @Override
    public boolean isFavorite(@NonNull final String titleID) {
        // Read straight from the database; no cache is consulted.
        return _kkController.checkFavoriteTitleFromDatabase(titleID);
    }

    @Override
    public void setFavorite(@NonNull final String titleID, boolean favorite) {
         // Writes to the database only; no cached Title is updated here.
         if (favorite)
            _kkController.activateFavoriteTitleByID(titleID);
        else
            _kkController.deactivateFavoriteTitleByID(titleID);
    }

    @Override
    public void invalidateRequestCache() {
        // Clears only the "already requested" markers, here and in every scheduler. Cached id
        // lists and titles stay, so the get methods keep serving them.
        _titleRequestedList.clear();
        _allTitlesRequestedList.clear();
        _titlesFromCategoryRequestedList.clear();
        _titlesWithTermRequestedList.clear();

        _retrieveTitlesByBundleIDsScheduler.clearRequestsCache();
        _retrieveTitlesForBundleIDScheduler.clearRequestsCache();
        _retrieveTitlesByIDScheduler.clearRequestsCache();
        _retrieveIssuesAndSourcesForTitleIDScheduler.clearRequestsCache();
        _retrieveLatestIssuesForTitleIDScheduler.clearRequestsCache();
        _retrieveTitlesInCategoryScheduler.clearRequestsCache();
        _retrieveTitlesBySearchTermScheduler.clearRequestsCache();
        _retrieveTitlesScheduler.clearRequestsCache();
    }

    @Override
    public void invalidateQueriesCache() {
        // Clears the id-list caches, so the next get call misses and reads the database.
        // _titlesCache is not cleared here or in invalidateCaches, so cached titles are still
        // reused while rebuilding.
        _allTitlesQueriesCache.clear();
        _titlesFromCategoryQueriesCache.clear();
        _titlesWithTermQueriesCache.clear();

        _retrieveTitlesByBundleIDsScheduler.clearQueriesCache();
        _retrieveTitlesForBundleIDScheduler.clearQueriesCache();
        _retrieveTitlesByIDScheduler.clearQueriesCache();
        _retrieveIssuesAndSourcesForTitleIDScheduler.clearQueriesCache();
        _retrieveLatestIssuesForTitleIDScheduler.clearQueriesCache();
        _retrieveTitlesInCategoryScheduler.clearQueriesCache();
        _retrieveTitlesBySearchTermScheduler.clearQueriesCache();
        _retrieveTitlesScheduler.clearQueriesCache();
    }

    @Override
    public void invalidateCaches() {
        invalidateQueriesCache();
        invalidateRequestCache();
    }


    /**
     * Gets TaskIDs by joining the objects parameters with spaces.
     * @param objItems List of objects which will compose the request ID
     * @return Request ID
     */

    private String getTaskId(Object... objItems) {
        // Keys are compared as text, so arguments with the same text, such as -1 and -1L, produce
        // the same key. Argument order matters: ("a", 1) and (1, "a") differ.
        return StringUtils.join(objItems, " ");
    }

}
