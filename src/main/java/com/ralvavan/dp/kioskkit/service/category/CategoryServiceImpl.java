/*
 * Serves Category objects from an in-memory cache, from the local database through
 * KioskKitController on AsyncTask background threads, and from web requests answered by controller
 * callbacks. The get and request methods coalesce identical calls. Each builds a task id from its
 * arguments and adds the listener to a per-id list. It starts work only when that id is not in the
 * matching running list, and on completion notifies the non-null listeners still registered before
 * dropping the id. Query caches map task ids to ordered category id lists resolved through the
 * shared category cache, timers record successful web fetches, and the retrieve methods hand
 * equivalent work to Scheduler jobs.
 */
package com.ralvavan.dp.kioskkit.service.category;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoryListener;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackLimited;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackSearch;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.comparator.CategoryComparator;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorCriteria;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorUtil;
import com.ralvavan.dp.kioskkit.service.Scheduler;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.dp.kioskkit.service.category.listener.CategoryServiceListener;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.cache.CacheRequestTimer;
import com.ralvavan.utils.cache.CacheService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every state group below is keyed by a task id string. For one call shape, the get, request, stop
 * and has methods must therefore build identical ids from the same arguments, or a stop will miss
 * its listener and a has check will miss its record.
 */
public class CategoryServiceImpl implements CategoryServiceInterface {

    private static final String TAG =  CategoryServiceImpl.class.getSimpleName();

    /**
     * Prefix for database-side root category keys. requestAllRootCategories also writes its
     * results under a key built with this prefix, so a later getAllRootCategories with the same
     * offset and limit finds them in the query cache.
     */
    private static final String GET_ALL_ROOT_CATEGORIES_METHOD_NAME = "getAllRootCategories";
    /**
     * Prefix for web-side root category keys, used by the running list, listener map, requested
     * timer and the matching stop and has methods. It is kept apart from the database-side prefix
     * so the two paths never share a running flag or a listener list.
     */
    private static final String REQUEST_ALL_ROOT_CATEGORIES_METHOD_NAME = "requestAllRootCategories";
    /**
     * Prefix combined with the requested id list to key the running list and listener map of
     * getCategoriesWithIdList.
     */
    private static final String GET_ROOT_CATEGORIES_BY_ID_LIST_METHOD_NAME = "getCategoriesByIdList";
    /**
     * The navigation menu key is this constant alone, so at most one menu request is in flight and
     * concurrent callers share its result.
     */
    private static final String REQUEST_CATEGORIES_FOR_NAVIGATION_MENU_METHOD_NAME = "requestCategoriesForNavigationMenu";

    /**
     * Singleton obtained in the constructor; every database read and web request in this class
     * goes through it.
     */
    private KioskKitController _kkController;

    // ComponentsCache
    private CacheService<String, Category> _categoriesCache;
    /**
     * Query caches map a task id to the ordered ids a query returned. The Category objects
     * themselves live only in _categoriesCache, so a stored id list counts as a hit only when each
     * of its ids still resolves there.
     */
    private CacheService<String, List<String>> _allRootCategoriesQueriesCache;
    private CacheService<String, List<String>> _subcategoriesFromCategoryQueriesCache;
    private CacheService<String, List<String>> _categoriesWithTermQueriesCache;

    // ComponentsDBRequestIsRunning
    private List<String> _categoryDBIsRunning;
    /**
     * Task ids whose AsyncTask database read is in flight. An id is added just before execute and
     * removed at the end of onPostExecute, after the listeners have been notified.
     */
    private List<String> _allRootCategoriesDBIsRunning;
    private List<String> _subcategoriesFromCategoryDBIsRunning;
    private List<String> _categoriesWithIdListDBIsRunning;
    private List<String> _categoriesWithTermDBIsRunning;

    // ComponentsRequestIsRunning
    private List<String> _categoryRequestIsRunning;
    /**
     * Task ids with a web request in flight. An id is added before the request runs and removed in
     * the controller callback once the waiting listeners have been told.
     */
    private List<String> _allRootCategoriesRequestIsRunning;
    private List<String> _subcategoriesFromCategoryRequestIsRunning;
    private List<String> _categoriesWithTermRequestIsRunning;
    private List<String> _categoriesForMenuRequestIsRunning;

    // ComponentsRequestedList
    private CacheRequestTimer<String> _categoryRequestedList;
    /**
     * Records task ids of web fetches that finished with NoError. The has methods query them
     * through isUpToDate, and invalidateRequestCache clears them.
     */
    private CacheRequestTimer<String> _allRootCategoriesRequestedList;
    private CacheRequestTimer<String> _subcategoriesFromCategoryRequestedList;
    private CacheRequestTimer<String> _categoriesForMenuRequestedList;
    private CacheRequestTimer<String> _categoriesWithTermRequestedList;

    // ServiceListeners
    private HashMap<String, CopyOnWriteArrayList<CategoryServiceListener>> _categoryDBServiceListener;
    /**
     * Listeners waiting on a database task, per task id. CopyOnWriteArrayList lets a stop method
     * remove a listener while a completion loop iterates, without a
     * ConcurrentModificationException; the contains check before add keeps one entry per listener.
     */
    private HashMap<String, CopyOnWriteArrayList<CategoryServiceListener>> _allRootCategoriesDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<CategoryServiceListener>> _subcategoriesFromCategoryDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<CategoryServiceListener>> _categoriesWithIdListDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<CategoryServiceListener>> _categoriesWithTermDBServiceListener;

    /**
     * Same arrangement for web requests. These maps are separate from the database ones, so a
     * listener waiting on a get is not called when a request with the same task id completes.
     */
    private HashMap<String, CopyOnWriteArrayList<CategoryServiceListener>> _categoryRequestServiceListener;
    private HashMap<String, CopyOnWriteArrayList<CategoryServiceListener>> _allRootCategoriesRequestServiceListener;
    private HashMap<String, CopyOnWriteArrayList<CategoryServiceListener>> _subcategoriesFromCategoryRequestServiceListener;
    private HashMap<String, CopyOnWriteArrayList<CategoryServiceListener>> _categoriesWithTermRequestServiceListener;
    private HashMap<String, CopyOnWriteArrayList<CategoryServiceListener>> _categoriesForMenuRequestServiceListener;

    private Context _context;

    // Schedulers
    Scheduler<CallbackSearch<Category>, List<Category>> _retrieveCategoriesBySearchTerm = new Scheduler<>();
    /**
     * One Scheduler per retrieve operation, with the search scheduler declared just above. Each
     * receives jobs keyed by its method's task id and is reset by both invalidate methods.
     */
    Scheduler<CallbackLimited<Category>, List<Category>> _retrieveSubcategoriesInCategoryScheduler = new Scheduler<>();
    Scheduler<CallbackLimited<Category>, List<Category>> _retrieveAllRootCategoriesScheduler = new Scheduler<>();
    Scheduler<CallbackByIDs<Category>, List<Category>> _retrieveCategoryByIDsScheduler = new Scheduler<>();

    /**
     * Creates every cache, running list, timer and listener map empty; no data is loaded until a
     * get, request or retrieve method is called.
     */
    public CategoryServiceImpl(Context context) {
        // Retrieve KioskKitController
        _context = context;
        _kkController = KioskKitController.getInstance(_context);

        // Init ComponentCache
        _categoriesCache = new CacheService<>(3000);
        _allRootCategoriesQueriesCache = new CacheService<>(5);
        _subcategoriesFromCategoryQueriesCache = new CacheService<>(10);
        _categoriesWithTermQueriesCache = new CacheService<>(10);

        // Init ComponentsDBRequestIsRunning
        _categoryDBIsRunning = new ArrayList<>();
        _allRootCategoriesDBIsRunning = new ArrayList<>();
        _subcategoriesFromCategoryDBIsRunning = new ArrayList<>();
        _categoriesWithIdListDBIsRunning = new ArrayList<>();
        _categoriesWithTermDBIsRunning = new ArrayList<>();

        // Init ComponentsRequestIsRunning
        _categoryRequestIsRunning = new ArrayList<>();
        _allRootCategoriesRequestIsRunning = new ArrayList<>();
        _subcategoriesFromCategoryRequestIsRunning = new ArrayList<>();
        _categoriesWithTermRequestIsRunning = new ArrayList<>();
        _categoriesForMenuRequestIsRunning = new ArrayList<>();

        // Init ComponentsRequestedList
        _categoryRequestedList = new CacheRequestTimer<>();
        _allRootCategoriesRequestedList = new CacheRequestTimer<>();
        _subcategoriesFromCategoryRequestedList = new CacheRequestTimer<>();
        _categoriesForMenuRequestedList = new CacheRequestTimer<>();
        _categoriesWithTermRequestedList = new CacheRequestTimer<>();

        // Init ServiceListeners
        _categoryDBServiceListener = new HashMap<>();
        _allRootCategoriesDBServiceListener = new HashMap<>();
        _subcategoriesFromCategoryDBServiceListener = new HashMap<>();
        _categoriesWithIdListDBServiceListener = new HashMap<>();
        _categoriesWithTermDBServiceListener = new HashMap<>();

        _categoryRequestServiceListener = new HashMap<>();
        _allRootCategoriesRequestServiceListener = new HashMap<>();
        _subcategoriesFromCategoryRequestServiceListener = new HashMap<>();
        _categoriesWithTermRequestServiceListener = new HashMap<>();
        _categoriesForMenuRequestServiceListener = new HashMap<>();
    }

    // Category retrieval from database

    @Override
    public void getCategoryWithId(@NonNull final String categoryId, CategoryServiceListener categoryServiceListener) {
        // The raw category id serves as task id. requestCategoryWithId uses separate maps, so the
        // two paths do not collide.
        final String taskId = categoryId;
        // A cache hit answers synchronously, before this method returns; a miss always answers
        // later from onPostExecute.
        Category category = _categoriesCache.get(categoryId);
        if (category == null) {
            // Add delegate to listeners list
            CopyOnWriteArrayList<CategoryServiceListener> categoryServiceListenerList = _categoryDBServiceListener.get(taskId);
            // The first waiter for this id creates the list, and later callers for the same id
            // join it.
            if (null == categoryServiceListenerList){
                categoryServiceListenerList = new CopyOnWriteArrayList<>();
                _categoryDBServiceListener.put(taskId, categoryServiceListenerList);
            }
            if (!categoryServiceListenerList.contains(categoryServiceListener)){
                categoryServiceListenerList.add(categoryServiceListener);
            }

            // Call to the DB
            final boolean isRunning = _categoryDBIsRunning.contains(taskId);
            AsyncTask<Void, Void, Void> newAt =  new AsyncTask<Void, Void, Void>() {

                // Result carried from doInBackground to onPostExecute.
                private Category _category;

                @Override
                protected Void doInBackground(Void... params) {
                    // The cache is checked again on the background thread because an earlier task
                    // for this id, or another path, may have stored the category in the meantime.
                    _category = _categoriesCache.get(categoryId);
                    if (null == _category){
                        // Stores the database result so the next call for this id can be answered
                        // from the cache.
                        _category = _kkController.getCategoryWithIdFromDatabase(categoryId);
                        _categoriesCache.put(categoryId, _category);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The map is read at completion, not captured at launch. Listeners added by
                    // callers that found the task running are therefore included, and those
                    // removed by stopGetCategoryWithId are not.
                    List<CategoryServiceListener> categoryServiceListenerList = _categoryDBServiceListener.get(taskId);
                    if (null != categoryServiceListenerList) {
                        for (int i=0 ; i<categoryServiceListenerList.size() ; i++){
                            CategoryServiceListener listener = categoryServiceListenerList.get(i);
                            if (null != listener) {
                                // Database reads report a null error; the web paths pass on the
                                // controller's ConnectionError.
                                listener.onRequestCategoryByIdGot(_category, null);
                            }
                        }
                        // Dropping the entry after notifying means a listener is called once per
                        // task, and the next call for this id starts a new list.
                        _categoryDBServiceListener.remove(taskId);
                    }
                    _categoryDBIsRunning.remove(taskId);
                }
            };
            // Only the first caller for an id launches the task. The flag is set before execute,
            // so a second call made before the task finishes sees it as running.
            if (!isRunning){
                _categoryDBIsRunning.add(taskId);
                newAt.execute();
            }
        } else {
            if (null != categoryServiceListener) {
                categoryServiceListener.onRequestCategoryByIdGot(category, null);
            }
        }
    }

    @Override
    public void getCategoriesWithIdList(@NonNull final List<String> categoryIdList, CategoryServiceListener categoryServiceListener) {
        final String taskId = getTaskId(GET_ROOT_CATEGORIES_BY_ID_LIST_METHOD_NAME, categoryIdList);
        // getCategoryListFromCache never returns null and skips ids missing from the cache, so
        // equal sizes mean every requested id was found. For example, three ids with one not
        // cached give two categories, and the call falls through to the database.
        List<Category> categoryList = getCategoryListFromCache(categoryIdList);
        if (categoryList != null && categoryList.size() == categoryIdList.size()) {
            if (null != categoryServiceListener) {
                categoryServiceListener.onRequestCategoriesGot(categoryList, null);
            }
        } else {
            // Add delegate to listeners list
            CopyOnWriteArrayList<CategoryServiceListener> categoryServiceListenerList = _categoriesWithIdListDBServiceListener.get(taskId);
            if (null == categoryServiceListenerList){
                categoryServiceListenerList = new CopyOnWriteArrayList<>();
                _categoriesWithIdListDBServiceListener.put(taskId, categoryServiceListenerList);
            }
            if (!categoryServiceListenerList.contains(categoryServiceListener)){
                categoryServiceListenerList.add(categoryServiceListener);
            }

            // Call to the DB
            final boolean isRunning = _categoriesWithIdListDBIsRunning.contains(taskId);
            AsyncTask<Void, Void, Void> newAt =  new AsyncTask<Void, Void, Void>() {

                // Starts empty because setCategoryListFromCategoryIdsFromDBAndCache appends into
                // it rather than returning a new list.
                private List<Category> _categoryList = new ArrayList<>();

                @Override
                protected Void doInBackground(Void... params) {
                    // Fills the list in requested order from the cache and the database. Unlike
                    // the other get methods, there is no query cache here, only the shared
                    // category cache.
                    setCategoryListFromCategoryIdsFromDBAndCache(categoryIdList, _categoryList);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    List<CategoryServiceListener> categoryServiceListenerList = _categoriesWithIdListDBServiceListener.get(taskId);
                    if (null != categoryServiceListenerList) {
                        // A for-each over a CopyOnWriteArrayList iterates a snapshot, so a stop
                        // call made during notification does not change this pass.
                        for (CategoryServiceListener categoryServiceListener : categoryServiceListenerList){
                            if (null != categoryServiceListener) {
                                categoryServiceListener.onRequestCategoriesGot(_categoryList, null);
                            }
                        }
                        _categoriesWithIdListDBServiceListener.remove(taskId);
                    }
                    _categoriesWithIdListDBIsRunning.remove(taskId);
                }
            };
            if (!isRunning){
                _categoriesWithIdListDBIsRunning.add(taskId);
                newAt.execute();
            }
        }
    }

    @Override
    public void getAllRootCategories(final int offset, final int limit, CategoryServiceListener categoryServiceListener) {
        // Offset and limit both enter the key. For example, offset 0 with limit 20 and offset 20
        // with limit 20 are separate entries, even though the database call below uses only limit.
        final String taskId = getTaskId(GET_ALL_ROOT_CATEGORIES_METHOD_NAME, offset, limit);

        // A null id list means the query was never cached, so the size comparison is skipped and
        // the database path runs. An empty cached list is a hit that returns no categories, since
        // both sizes are zero.
        List<String> categoryIds = _allRootCategoriesQueriesCache.get(taskId);
        List<Category> categoryList = getCategoryListFromCache(categoryIds);
        if (categoryIds != null && categoryList.size() == categoryIds.size()) {
            if (null != categoryServiceListener) {
                categoryServiceListener.onRequestCategoriesGot(categoryList, null);
            }
        } else {
            // Add delegate to listeners list
            CopyOnWriteArrayList<CategoryServiceListener> categoryServiceListenerList = _allRootCategoriesDBServiceListener.get(taskId);
            if (null == categoryServiceListenerList){
                categoryServiceListenerList = new CopyOnWriteArrayList<>();
                _allRootCategoriesDBServiceListener.put(taskId, categoryServiceListenerList);
            }
            if (!categoryServiceListenerList.contains(categoryServiceListener)){
                categoryServiceListenerList.add(categoryServiceListener);
            }

            // Call to the DB
            final boolean isRunning = _allRootCategoriesDBIsRunning.contains(taskId);
            AsyncTask<Void, Void, Void> newAt =  new AsyncTask<Void, Void, Void>() {

                private List<Category> _categoryList = new ArrayList<>();

                @Override
                protected Void doInBackground(Void... params) {
                    // Rechecked on the background thread, because another task or
                    // requestAllRootCategories may have stored the ids since the call began.
                    List<String> categoryIds = _allRootCategoriesQueriesCache.get(taskId);
                    if (null == categoryIds) {
                        // Only limit reaches the database query. The ids of the result are stored
                        // below under this task id, so the next identical call is a cache hit.
                        _categoryList = _kkController.getAllRootCategories(limit);
                        categoryIds = new ArrayList<>();
                        for (Category category : _categoryList) {
                            categoryIds.add(category.getId());
                            // Every fetched category also enters the shared cache, which the
                            // stored id list relies on when it is resolved later.
                            _categoriesCache.put(category.getId(), category);
                        }
                        _allRootCategoriesQueriesCache.put(taskId, categoryIds);
                    } else {
                        // The ids are known but some categories are no longer cached, so the
                        // missing ones are reloaded by id and the stored order is kept.
                        setCategoryListFromCategoryIdsFromDBAndCache(categoryIds, _categoryList);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    List<CategoryServiceListener> categoryServiceListenerList = _allRootCategoriesDBServiceListener.get(taskId);
                    if (null != categoryServiceListenerList) {
                        for (CategoryServiceListener categoryServiceListener : categoryServiceListenerList){
                            if (null != categoryServiceListener) {
                                categoryServiceListener.onRequestCategoriesGot(_categoryList, null);
                            }
                        }
                        _allRootCategoriesDBServiceListener.remove(taskId);
                    }
                    _allRootCategoriesDBIsRunning.remove(taskId);
                }
            };
            if (!isRunning){
                _allRootCategoriesDBIsRunning.add(taskId);
                newAt.execute();
            }
        }
    }

    @Override
    public void getSubcategoriesForCategory(@NonNull final String categoryId, final int offset, final int limit, CategoryServiceListener categoryServiceListener) {
        // Public entry with no issue fields and getCategories set to true; the result goes to
        // onRequestSubcategoriesGot rather than onRequestCategoriesGot.
        getSubcategoriesForCategory(categoryId, null, offset, limit, true, categoryServiceListener);
    }

    public void getSubcategoriesForCategory(@NonNull final String categoryId, Map<String, Object> issueFields, final int offset, final int limit, boolean getCategories, final CategoryServiceListener categoryServiceListener) {
        // The key is the category id and limit only, matching requestSubcategoriesForCategory,
        // stopGetSubcategoriesForCategory and hasSubcategoriesForCategoryAlreadyBeenRequested.
        // Offset does not enter it, so two calls differing only in offset share one entry.
        final String taskId = getTaskId(categoryId, limit);

        List<String> categoryIds = _subcategoriesFromCategoryQueriesCache.get(taskId);
        List<Category> categoryList = getCategoryListFromCache(categoryIds);
        if (categoryIds != null && categoryList.size() == categoryIds.size()) {
            if (null != categoryServiceListener) {
                categoryServiceListener.onRequestSubcategoriesGot(categoryList, null);
            }
        } else {
            // Add delegate to listeners list
            CopyOnWriteArrayList<CategoryServiceListener> categoryServiceListenerList = _subcategoriesFromCategoryDBServiceListener.get(taskId);
            if (null == categoryServiceListenerList) {
                categoryServiceListenerList = new CopyOnWriteArrayList<>();
                _subcategoriesFromCategoryDBServiceListener.put(taskId, categoryServiceListenerList);
            }
            if (!categoryServiceListenerList.contains(categoryServiceListener)) {
                categoryServiceListenerList.add(categoryServiceListener);
            }

            // Call to the DB
            final boolean isRunning = _subcategoriesFromCategoryDBIsRunning.contains(taskId);
            AsyncTask<Void, Void, Void> newAt =  new AsyncTask<Void, Void, Void>() {

                private List<Category> _categoryList = new ArrayList<>();

                @Override
                protected Void doInBackground(Void... params) {
                    List<String> categoryIds = _subcategoriesFromCategoryQueriesCache.get(taskId);
                    if (null == categoryIds) {
                        // Queried with category id and limit. The ids stored below are shared with
                        // the web path, which writes to this same query cache key.
                        _categoryList = _kkController.getSubcategoriesForCategoryFromDatabase(categoryId, limit);
                        categoryIds = new ArrayList<>();
                        for (Category category : _categoryList) {
                            categoryIds.add(category.getId());
                            _categoriesCache.put(category.getId(), category);
                        }
                        _subcategoriesFromCategoryQueriesCache.put(taskId, categoryIds);
                    } else {
                        // Same repair as in getAllRootCategories: missing categories are reloaded
                        // by id, keeping the stored order.
                        setCategoryListFromCategoryIdsFromDBAndCache(categoryIds, _categoryList);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    List<CategoryServiceListener> categoryServiceListenerList = _subcategoriesFromCategoryDBServiceListener.get(taskId);
                    if (null != categoryServiceListenerList) {
                        for (CategoryServiceListener categoryServiceListener : categoryServiceListenerList){
                            if (null != categoryServiceListener) {
                                // Listeners receive onRequestSubcategoriesGot with a null error
                                // from this database path.
                                categoryServiceListener.onRequestSubcategoriesGot(_categoryList, null);
                            }
                        }
                        _subcategoriesFromCategoryDBServiceListener.remove(taskId);
                    }
                    _subcategoriesFromCategoryDBIsRunning.remove(taskId);
                }
            };
            if (!isRunning){
                _subcategoriesFromCategoryDBIsRunning.add(taskId);
                newAt.execute();
            }
        }
    }

    @Override
    public void getCategoriesWithSearchTerm(final String searchTerm, final Map<String, Object> categoryFields, CategoryServiceListener categoryServiceListener) {
        // Unlike the other get methods, there is no synchronous cache check. The listener is
        // always answered from onPostExecute, even when the query cache already holds the ids.
        final String taskId = getTaskId(searchTerm, categoryFields);

        // Add delegate to listeners list
        CopyOnWriteArrayList<CategoryServiceListener> categoryServiceListenerList = _categoriesWithTermDBServiceListener.get(taskId);
        if (null == categoryServiceListenerList){
            categoryServiceListenerList = new CopyOnWriteArrayList<>();
            _categoriesWithTermDBServiceListener.put(taskId, categoryServiceListenerList);
        }
        if (!categoryServiceListenerList.contains(categoryServiceListener)){
            categoryServiceListenerList.add(categoryServiceListener);
        }

        // Call to the DB
        final boolean isRunning = _categoriesWithTermDBIsRunning.contains(taskId);
        AsyncTask<Void, Void, Void> newAt =  new AsyncTask<Void, Void, Void>() {

            private List<Category> _categoryList = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                // This key equals the one requestCategoriesWithSearchTerm writes after a
                // successful web search, so a prior web result is reused here.
                List<String> categoryIds = _categoriesWithTermQueriesCache.get(taskId);
                if (null == categoryIds) {
                    // The local search receives only the term; the field map affects the key, not
                    // the query.
                    _categoryList = _kkController.performLocalCategorySearchWithTerm(searchTerm);
                    categoryIds = new ArrayList<>();
                    for (Category category : _categoryList) {
                        categoryIds.add(category.getId());
                        _categoriesCache.put(category.getId(), category);
                    }
                    _categoriesWithTermQueriesCache.put(taskId, categoryIds);
                } else {
                    setCategoryListFromCategoryIdsFromDBAndCache(categoryIds, _categoryList);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                List<CategoryServiceListener> categoryServiceListenerList = _categoriesWithTermDBServiceListener.get(taskId);
                if (null != categoryServiceListenerList) {
                    for (CategoryServiceListener categoryServiceListener : categoryServiceListenerList){
                        if (null != categoryServiceListener) {
                            categoryServiceListener.onRequestCategoriesGot(_categoryList, null);
                        }
                    }
                    _categoriesWithTermDBServiceListener.remove(taskId);
                }
                _categoriesWithTermDBIsRunning.remove(taskId);
            }
        };
        if (!isRunning){
            _categoriesWithTermDBIsRunning.add(taskId);
            newAt.execute();
        }
    }

    /**
     * Returns an empty list for null ids and skips ids not in the cache, never inserting
     * placeholders. Callers compare sizes to detect gaps; for example, ids [a, b, c] with b not
     * cached yield [a, c].
     */
    public List<Category> getCategoryListFromCache(List<String> categoryIds) {
        List<Category> categoryList = new ArrayList<>();
        if (null != categoryIds) {
            for (String categoryId : categoryIds) {
                Category category = _categoriesCache.get(categoryId);
                if (category != null) {
                    categoryList.add(category);
                }
            }
        }
        return categoryList;
    }

    /**
     * Appends the categories for the given ids to the caller's list in id order. Cached ones are
     * added in one pass, then one database call fetches the rest, and each of those is inserted at
     * its own index.
     */
    private void setCategoryListFromCategoryIdsFromDBAndCache(List<String> categoryIds, List<Category> categoryList) {
        // A set, so an id that appears twice in the input is fetched only once.
        Set<String> categoryIdsListNotInCache = new HashSet<>();
        for (String categoryId : categoryIds) {
            Category category = _categoriesCache.get(categoryId);
            if (category != null) {
                categoryList.add(category);
            } else {
                categoryIdsListNotInCache.add(categoryId);
            }
        }
        // Called even when every id was cached, in which case the set passed is empty.
        List<Category> categoryListFromDB = _kkController.getCategoriesWithIds(categoryIdsListNotInCache);
        for (Category categoryFromDB : categoryListFromDB) {
            _categoriesCache.put(categoryFromDB.getId(), categoryFromDB);
            // The index in the requested ids, clamped to the current size. With ids [a, b, c] and
            // a and c cached, the list is [a, c]; b has index 1 and min(2, 1) is 1, giving [a, b,
            // c]. If only a is cached and the database returns c then b, c goes in at min(1, 2) =
            // 1 and b at min(2, 1) = 1, again [a, b, c].
            int positionToAdd = Math.min(categoryList.size(), categoryIds.indexOf(categoryFromDB.getId()));
            // indexOf gives -1 for a returned id that was not requested; such a category is still
            // cached but not added to the list.
            if (positionToAdd >= 0) {
                // We should always add the category to the list but just in case of bad data in database
                categoryList.add(positionToAdd, categoryFromDB);
            }
        }
    }

    // Category retrieval from webservices

    @Override
    public void requestCategoryWithId(final String categoryId, final CategoryServiceListener categoryServiceListener) {
        // The raw id is the key, matching stopRequestCategoryWithId and
        // hasCategoryAlreadyBeenRequested.
        final String taskId = categoryId;

        // Add delegate to listeners list
        CopyOnWriteArrayList<CategoryServiceListener> categoryServiceListenerList = _categoryRequestServiceListener.get(taskId);
        if (null == categoryServiceListenerList){
            categoryServiceListenerList = new CopyOnWriteArrayList<>();
            _categoryRequestServiceListener.put(taskId, categoryServiceListenerList);
        }
        if (!categoryServiceListenerList.contains(categoryServiceListener)){
            categoryServiceListenerList.add(categoryServiceListener);
        }

        // We check if a request just already launched
        final boolean isRunning = _categoryRequestIsRunning.contains(taskId);

        // Call to the KioskKitController
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The result arrives through the listener. Clearing the running flag depends on
                // the controller calling onRequestCategoryByIdGot for this request; the persisted
                // callback does nothing.
                _kkController.requestCategoryByID(categoryId, new KioskKitCategoryListener() {
                    @Override
                    public void onRequestCategoryByIdGot(Category category, ConnectionError error) {
                        // The error must be non-null here. Only NoError caches the category and
                        // marks the id as requested, so after a failure
                        // hasCategoryAlreadyBeenRequested stays false and a retry fetches again.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            _categoriesCache.put(categoryId, category);
                            _categoryRequestedList.add(taskId);
                        }

                        List<CategoryServiceListener> categoryServiceListenerList = _categoryRequestServiceListener.get(taskId);
                        if (null != categoryServiceListenerList) {
                            for (CategoryServiceListener categoryServiceListener : categoryServiceListenerList){
                                if (null != categoryServiceListener) {
                                    // Waiting listeners get the category and the error on success
                                    // and failure alike.
                                    categoryServiceListener.onRequestCategoryByIdGot(category, error);
                                }
                            }
                            _categoryRequestServiceListener.remove(taskId);
                        }
                        _categoryRequestIsRunning.remove(taskId);
                    }

                    @Override
                    public void onRequestCategoryByIdPersisted(Category category, ConnectionError error) {
                        // nothing
                    }
                });
            }
        };
        if (!isRunning) {
            // The flag is set before run. If the controller calls back synchronously, the
            // callback's remove then finds it; in the opposite order the id would stay marked as
            // running.
            _categoryRequestIsRunning.add(taskId);
            // Invokes the Runnable directly on the calling thread; no thread is started here, so
            // any asynchrony comes from the controller.
            task.run();
        }
    }

    @Override
    public void requestAllRootCategories(final int offset, final int limit, final CategoryServiceListener categoryServiceListener) {
        // Web-side key, kept apart from the database-side key so the two paths have separate
        // running flags and listeners.
        final String taskId = getTaskId(REQUEST_ALL_ROOT_CATEGORIES_METHOD_NAME, offset, limit);

        // Add delegate to listeners list
        CopyOnWriteArrayList<CategoryServiceListener> categoryServiceListenerList = _allRootCategoriesRequestServiceListener.get(taskId);
        if (null == categoryServiceListenerList){
            categoryServiceListenerList = new CopyOnWriteArrayList<>();
            _allRootCategoriesRequestServiceListener.put(taskId, categoryServiceListenerList);
        }
        if (!categoryServiceListenerList.contains(categoryServiceListener)){
            categoryServiceListenerList.add(categoryServiceListener);
        }

        // We check if a request just already launched
        final boolean isRunning = _allRootCategoriesRequestIsRunning.contains(taskId);

        // Call to the KioskKitController
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _kkController.requestAllCategories(offset, limit, new KioskKitCategoriesListener() {

                    @Override
                    public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            List<String> categoryIds = new ArrayList<>();
                            for (Category category : categories) {
                                categoryIds.add(category.getId());
                                _categoriesCache.put(category.getId(), category);
                            }

                            // The same key that getAllRootCategories builds for this offset and
                            // limit. The database path can therefore answer the next identical
                            // call from the query cache, as long as the categories are still
                            // cached.
                            String taskDBId = getTaskId(GET_ALL_ROOT_CATEGORIES_METHOD_NAME, offset, limit);
                            _allRootCategoriesQueriesCache.put(taskDBId, categoryIds);

                            // The requested mark uses the web-side key, which
                            // hasAllRootCategoriesAlreadyBeenRequested rebuilds.
                            _allRootCategoriesRequestedList.add(taskId);
                        }

                        List<CategoryServiceListener> categoriesServiceListenerList = _allRootCategoriesRequestServiceListener.get(taskId);
                        if (null != categoriesServiceListenerList) {
                            for (CategoryServiceListener categoryServiceListener : categoriesServiceListenerList){
                                if (null != categoryServiceListener) {
                                    // Listeners receive the list as the controller delivered it,
                                    // unsorted, together with the error.
                                    categoryServiceListener.onRequestCategoriesGot(categories, error);
                                }
                            }
                            _allRootCategoriesRequestServiceListener.remove(taskId);
                        }
                        _allRootCategoriesRequestIsRunning.remove(taskId);
                    }

                    @Override
                    public void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error) {
                        // nothing
                    }

                    @Override
                    public void onError(ConnectionError error) {
                    }

                    @Override
                    public void onNoItems(ConnectionError connectionError) {
                    }

                    @Override
                    public void onRequestSubcategoriesGot(String categoryId, List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onRequestSubcategoriesPersisted(String categoryId, List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> metadatasValues, ConnectionError error) {

                    }

                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> categoriesInfo, ConnectionError error) {

                    }
                });
            }
        };
        if (!isRunning) {
            _allRootCategoriesRequestIsRunning.add(taskId);
            task.run();
        }
    }

    @Override
    public void requestSubcategoriesForCategory(final String categoryId, final int offset, final int limit, final CategoryServiceListener categoryServiceListener) {
        // Public entry without issue fields. Offset and limit go to the controller, while the key
        // uses only the category id and limit.
        requestSubcategoriesForCategory(categoryId, null, offset, limit, categoryServiceListener);
    }

    public void requestSubcategoriesForCategory(final String categoryId, Map<String, Object> issueFields, final int offset, final int limit, final CategoryServiceListener categoryServiceListener) {
        // Same key as getSubcategoriesForCategory, so the id list stored below primes the database
        // path.
        final String taskId = getTaskId(categoryId, limit);

        // Add delegate to listeners list
        CopyOnWriteArrayList<CategoryServiceListener> categoryServiceListenerList = _subcategoriesFromCategoryRequestServiceListener.get(taskId);
        if (null == categoryServiceListenerList){
            categoryServiceListenerList = new CopyOnWriteArrayList<>();
            _subcategoriesFromCategoryRequestServiceListener.put(taskId, categoryServiceListenerList);
        }
        if (!categoryServiceListenerList.contains(categoryServiceListener)){
            categoryServiceListenerList.add(categoryServiceListener);
        }

        // We check if a request just already launched
        final boolean isRunning = _subcategoriesFromCategoryRequestIsRunning.contains(taskId);

        // Call to the KioskKitController
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Asks for subcategory items. The outcome returns through
                // onRequestSubcategoriesGot, onError or onNoItems, and each of these ends in
                // finalizeSubcategoriesFromCategoryRequest.
                _kkController.requestItemsForCategory(categoryId, issueFields, offset, limit, true, ConnectionHelper.CategoryItemsType.SUBCATEGORY, new KioskKitCategoriesListener() {
                    @Override
                    public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
                    }

                    @Override
                    public void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error) {
                    }

                    @Override
                    public void onRequestSubcategoriesGot(String categoryId, List<Category> categories, ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            // Ids are collected before the sort below, so the query cache keeps
                            // the order the controller delivered while listeners receive a
                            // name-sorted list.
                            List<String> categoryIds = new ArrayList<>();
                            for (Category category : categories) {
                                categoryIds.add(category.getId());
                                _categoriesCache.put(category.getId(), category);
                            }
                            _subcategoriesFromCategoryQueriesCache.put(taskId, categoryIds);
                            _subcategoriesFromCategoryRequestedList.add(taskId);
                        }

                        if (null != categories) {
                            // Sorts the controller's list in place with the NAME_SORT comparator
                            // from ComparatorUtil. This also runs on failure whenever a list is
                            // present.
                            Collections.sort(categories, ComparatorUtil.getComparator(new ComparatorCriteria(CategoryComparator.NAME_SORT, true)));
                        }

                        finalizeSubcategoriesFromCategoryRequest(categories, error, taskId);
                    }

                    @Override
                    public void onRequestSubcategoriesPersisted(String categoryId, List<Category> categories, ConnectionError error) {
                    }

                    @Override
                    public void onError(ConnectionError error) {
                        // A transport error clears the running flag and hands listeners a null
                        // list with the error.
                        finalizeSubcategoriesFromCategoryRequest(null, error, taskId);
                    }

                    @Override
                    public void onNoItems(ConnectionError error) {
                        // An empty result with NoError stores null under the key and marks the
                        // request done, so hasSubcategoriesForCategoryAlreadyBeenRequested reports
                        // true; listeners still receive a null list.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            _subcategoriesFromCategoryQueriesCache.put(taskId, null);
                            _subcategoriesFromCategoryRequestedList.add(taskId);
                        }
                        finalizeSubcategoriesFromCategoryRequest(null, error, taskId);
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> metadatasValues, ConnectionError error) {

                    }

                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> categoriesInfo, ConnectionError error) {

                    }
                });
            }
        };
        if (!isRunning) {
            _subcategoriesFromCategoryRequestIsRunning.add(taskId);
            task.run();
        }
    }

    @Override
    public void requestCategoriesForNavigationMenu(final CategoryServiceListener categoryServiceListener) {
        // The key is the operation name alone, so every caller shares one in-flight menu request
        // and one requested record.
        final String taskId = getTaskId(REQUEST_CATEGORIES_FOR_NAVIGATION_MENU_METHOD_NAME);

        // Add delegate to listeners list
        CopyOnWriteArrayList<CategoryServiceListener> categoryServiceListenerList = _categoriesForMenuRequestServiceListener.get(taskId);
        if (null == categoryServiceListenerList){
            categoryServiceListenerList = new CopyOnWriteArrayList<>();
            _categoriesForMenuRequestServiceListener.put(taskId, categoryServiceListenerList);
        }
        if (!categoryServiceListenerList.contains(categoryServiceListener)){
            categoryServiceListenerList.add(categoryServiceListener);
        }

        // We check if a request just already launched
        final boolean isRunning = _categoriesForMenuRequestIsRunning.contains(taskId);

        // Call to the KioskKitController
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _kkController.requestCategoriesForNavigationMenu(new KioskKitCategoriesListener() {
                    @Override
                    public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            List<String> categoryIds = new ArrayList<>();
                            // Menu categories go only to the shared cache. No query cache entry is
                            // kept, so only _categoriesForMenuRequestedList records the fetch.
                            for (Category category : categories) {
                                categoryIds.add(category.getId());
                                _categoriesCache.put(category.getId(), category);
                            }
                            _categoriesForMenuRequestedList.add(taskId);
                        }

                        List<CategoryServiceListener> categoriesServiceListenerList = _categoriesForMenuRequestServiceListener.get(taskId);
                        if (null != categoriesServiceListenerList) {
                            for (CategoryServiceListener categoryServiceListener : categoriesServiceListenerList){
                                if (null != categoryServiceListener) {
                                    // Listeners receive the categories as delivered, with the
                                    // controller's error.
                                    categoryServiceListener.onRequestCategoriesGot(categories, error);
                                }
                            }
                            _categoriesForMenuRequestServiceListener.remove(taskId);
                        }
                        _categoriesForMenuRequestIsRunning.remove(taskId);
                    }

                    @Override
                    public void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error) {
                        // nothing
                    }

                    @Override
                    public void onError(ConnectionError error) {
                    }

                    @Override
                    public void onNoItems(ConnectionError connectionError) {
                    }

                    @Override
                    public void onRequestSubcategoriesGot(String categoryId, List<Category> categories, ConnectionError error) {
                    }

                    @Override
                    public void onRequestSubcategoriesPersisted(String categoryId, List<Category> categories, ConnectionError error) {
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> metadatasValues, ConnectionError error) {

                    }

                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> categoriesInfo, ConnectionError error) {

                    }
                });
            }
        };
        if (!isRunning) {
            _categoriesForMenuRequestIsRunning.add(taskId);
            task.run();
        }
    }

    @Override
    public void requestCategoriesWithSearchTerm(final String searchTerm, final Map<String, Object> categoryFields, final CategoryServiceListener categoryServiceListener) {
        // Built from the same arguments as in getCategoriesWithSearchTerm, giving the same key
        // string that its query cache uses.
        final String taskId = getTaskId(searchTerm, categoryFields);

        // Add delegate to listeners list
        CopyOnWriteArrayList<CategoryServiceListener> categoryServiceListenerList = _categoriesWithTermRequestServiceListener.get(taskId);
        if (null == categoryServiceListenerList){
            categoryServiceListenerList = new CopyOnWriteArrayList<>();
            _categoriesWithTermRequestServiceListener.put(taskId, categoryServiceListenerList);
        }
        if (!categoryServiceListenerList.contains(categoryServiceListener)){
            categoryServiceListenerList.add(categoryServiceListener);
        }

        // We check if a request just already launched
        final boolean isRunning = _categoriesWithTermRequestIsRunning.contains(taskId);

        // Call to the KioskKitController
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _kkController.requestCategoriesWithSearchTerm(searchTerm, categoryFields, new KioskKitCategoriesSearchListener() {

                    @Override
                    public void onCategoriesWithSearchTermRetrieved(List<Category> categories, String searchTerm, ConnectionError error) {
                        List<Category> categoriesWithTerm = categories;
                        List<String> categoryIds = new ArrayList<>();
                        // A null error counts as success here, unlike the other request callbacks,
                        // which read error.getType() directly.
                        if (error == null || error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            for (Category category : categoriesWithTerm) {
                                categoryIds.add(category.getId());
                                _categoriesCache.put(category.getId(), category);
                            }

                            if (null != categoriesWithTerm) {
                                // Sorted in place after the ids were collected, so the query cache
                                // keeps the delivered order while listeners get the sorted list.
                                Collections.sort(categoriesWithTerm, ComparatorUtil.getComparator(new ComparatorCriteria(CategoryComparator.NAME_SORT, true)));
                            }

                            // Rebuilt from the same arguments, so it equals taskId; it names the
                            // query cache slot that getCategoriesWithSearchTerm reads.
                            String taskDBId = getTaskId(searchTerm, categoryFields);
                            _categoriesWithTermQueriesCache.put(taskDBId, categoryIds);

                            _categoriesWithTermRequestedList.add(taskId);
                        }

                        List<CategoryServiceListener> categoryServiceListenerList = _categoriesWithTermRequestServiceListener.get(taskId);
                        if (null != categoryServiceListenerList) {
                            for (CategoryServiceListener categorySL : categoryServiceListenerList){
                                if (null != categorySL) {
                                    // Listeners receive the sorted list on success and the list as
                                    // delivered on failure.
                                    categorySL.onRequestCategoriesGot(categoriesWithTerm, error);
                                }
                            }
                            _categoriesWithTermRequestServiceListener.remove(taskId);
                        }
                        _categoriesWithTermRequestIsRunning.remove(taskId);
                    }
                });
            }
        };
        if (!isRunning) {
            _categoriesWithTermRequestIsRunning.add(taskId);
            task.run();
        }
    }

    /**
     * Common completion for the three subcategory outcomes. It notifies the non-null waiting
     * listeners, drops the listener entry, then clears the running flag so the next call for this
     * key issues a new request.
     */
    private void finalizeSubcategoriesFromCategoryRequest(List<Category> categories, ConnectionError error, String taskId) {
        List<CategoryServiceListener> categoriesServiceListenerList = _subcategoriesFromCategoryRequestServiceListener.get(taskId);
        if (null != categoriesServiceListenerList) {
            for (CategoryServiceListener categoryServiceListener : categoriesServiceListenerList) {
                if (null != categoryServiceListener) {
                    categoryServiceListener.onRequestSubcategoriesGot(categories, error);
                }
            }
            _subcategoriesFromCategoryRequestServiceListener.remove(taskId);
        }
        _subcategoriesFromCategoryRequestIsRunning.remove(taskId);
    }

    // Stop delegates

    @Override
    public void stopGetCategoryWithId(@NonNull String categoryId, CategoryServiceListener categoryServiceListener) {
        // Removes one listener from the waiting list but leaves the database task running. Because
        // completion reads the map afresh, the removed listener is not called; an emptied list
        // stays mapped until the task ends.
        String taskId = categoryId;
        List<CategoryServiceListener> categoryServiceListenerList = _categoryDBServiceListener.get(taskId);
        if (null != categoryServiceListenerList) {
            categoryServiceListenerList.remove(categoryServiceListener);
        }
    }

    @Override
    public void stopGetAllRootCategories(int offset, int limit, CategoryServiceListener categoryServiceListener) {
        // Uses the database-side prefix, matching getAllRootCategories; the request-side stop uses
        // the other prefix.
        String taskId = getTaskId(GET_ALL_ROOT_CATEGORIES_METHOD_NAME, offset, limit);
        List<CategoryServiceListener> categoryServiceListenerList = _allRootCategoriesDBServiceListener.get(taskId);
        if (null != categoryServiceListenerList) {
            categoryServiceListenerList.remove(categoryServiceListener);
        }
    }

    @Override
    public void stopGetSubcategoriesForCategory(@NonNull String categoryId, int limit, CategoryServiceListener categoryServiceListener) {
        // Takes limit but no offset, matching the key of getSubcategoriesForCategory.
        String taskId = getTaskId(categoryId, limit);
        List<CategoryServiceListener> categoryServiceListenerList = _subcategoriesFromCategoryDBServiceListener.get(taskId);
        if (null != categoryServiceListenerList) {
            categoryServiceListenerList.remove(categoryServiceListener);
        }
    }

    @Override
    public void stopGetCategoriesWithSearchTerm(String searchTerm, Map<String, Object> categoryFields, CategoryServiceListener categoryServiceListener) {
        String taskId = getTaskId(searchTerm, categoryFields);
        List<CategoryServiceListener> categoryServiceListenerList = _categoriesWithTermDBServiceListener.get(taskId);
        if (null != categoryServiceListenerList) {
            categoryServiceListenerList.remove(categoryServiceListener);
        }
    }

    @Override
    public void stopRequestCategoryWithId(@NonNull String categoryId, CategoryServiceListener categoryServiceListener) {
        String taskId = categoryId;
        List<CategoryServiceListener> categoryServiceListenerList = _categoryRequestServiceListener.get(taskId);
        if (null != categoryServiceListenerList) {
            categoryServiceListenerList.remove(categoryServiceListener);
        }
    }

    @Override
    public void stopRequestAllRootCategories(int offset, int limit, CategoryServiceListener categoryServiceListener) {
        String taskId = getTaskId(REQUEST_ALL_ROOT_CATEGORIES_METHOD_NAME, offset, limit);
        List<CategoryServiceListener> categoryServiceListenerList = _allRootCategoriesRequestServiceListener.get(taskId);
        if (null != categoryServiceListenerList) {
            categoryServiceListenerList.remove(categoryServiceListener);
        }
    }

    @Override
    public void stopRequestSubcategoriesForCategory(@NonNull String categoryId, int limit, CategoryServiceListener categoryServiceListener) {
        String taskId = getTaskId(categoryId, limit);
        List<CategoryServiceListener> categoryServiceListenerList = _subcategoriesFromCategoryRequestServiceListener.get(taskId);
        if (null != categoryServiceListenerList) {
            categoryServiceListenerList.remove(categoryServiceListener);
        }
    }

    @Override
    public void stopRequestCategoriesWithSearchTerm(String searchTerm, Map<String, Object> categoryFields, CategoryServiceListener categoryServiceListener) {
        String taskId = getTaskId(searchTerm, categoryFields);
        List<CategoryServiceListener> categoryServiceListenerList = _categoriesWithTermRequestServiceListener.get(taskId);
        if (null != categoryServiceListenerList) {
            categoryServiceListenerList.remove(categoryServiceListener);
        }
    }

    // Should we Request

    @Override
    public boolean hasCategoryAlreadyBeenRequested(@NonNull String categoryId) {
        // Raw category id, matching the mark that requestCategoryWithId adds on success.
        return _categoryRequestedList.isUpToDate(categoryId);
    }

    @Override
    public boolean hasAllRootCategoriesAlreadyBeenRequested(int offset, int limit) {
        // Web-side key, the one requestAllRootCategories marks; the offset must match as well as
        // the limit.
        String taskId = getTaskId(REQUEST_ALL_ROOT_CATEGORIES_METHOD_NAME, offset, limit);
        return _allRootCategoriesRequestedList.isUpToDate(taskId);
    }

    @Override
    public boolean hasSubcategoriesForCategoryAlreadyBeenRequested(@NonNull String categoryId, int limit) {
        String taskId = getTaskId(categoryId, limit);
        return _subcategoriesFromCategoryRequestedList.isUpToDate(taskId);
    }

    @Override
    public boolean hasCategoriesForNavigationMenuAlreadyBeenRequested() {
        String taskId = getTaskId(REQUEST_CATEGORIES_FOR_NAVIGATION_MENU_METHOD_NAME);
        // The menu has a single key, so this answers for every caller alike.
        return _categoriesForMenuRequestedList.isUpToDate(taskId);
    }

    @Override
    public boolean hasCategoriesWithSearchTermAlreadyBeenRequested(String searchTerm, Map<String, Object> categoryFields) {
        // The field map is part of the key, so the same term with other fields counts as not yet
        // requested.
        String taskId = getTaskId(searchTerm, categoryFields);
        return _categoriesWithTermRequestedList.isUpToDate(taskId);
    }

    @Override
    public void retrieveCategoriesByIDs(@NonNull final List<String> categoryIds, final int inputFlags, @NonNull final CallbackByIDs<Category> callback) {
        final String taskId = getTaskId("retrieveCategoriesByIDs", categoryIds);
        // A copy taken now and returned to the callback as the requested ids. The callback reports
        // the list as it stood at call time, even if the caller later changes its own list.
        final List<String> categoryIDs = new ArrayList<>();
        categoryIDs.addAll(categoryIds);

        // The Job subclass supplies three steps: runDB reads locally, runWS asks the web service,
        // and notifyCB adapts a result to this callback's signature. Both run methods report
        // through cacheAndNotify and pass flagsToNotify on unchanged; which steps run for given
        // inputFlags is up to Scheduler.
        Scheduler<CallbackByIDs<Category>, List<Category>>.Job retrieveCategoryByIDs = _retrieveCategoryByIDsScheduler.new Job(taskId, inputFlags) {
            @Override
            public void runDB(int flagsToNotify) {
                List<Category> results = new ArrayList<>();
                // Database results come back in the requested order and are always reported with
                // NO_ERROR.
                setCategoryListFromCategoryIdsFromDBAndCache(categoryIds, results);
                cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // Fetches the same ids from the web; only onRequestCategoriesGot carries a usable
                // result.
                _kkController.requestCategoriesByIDs(categoryIds, new KioskKitCategoriesListener() {
                    @Override
                    public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
                        if (null != categories) {
                            // Web results are sorted by name in place, so their order can differ
                            // from the requested order of the database path.
                            Collections.sort(categories, ComparatorUtil.getComparator(new ComparatorCriteria(CategoryComparator.NAME_SORT, true)));
                        }
                        cacheAndNotify(categories, flagsToNotify, error);
                    }

                    @Override
                    public void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error) {
                    }


                    @Override
                    public void onRequestSubcategoriesGot(String categoryId, List<Category> categories, ConnectionError error) {
                        // Any callback other than the plain category ones is treated as a
                        // mismatched response. The job reports a null result with a BadParameter
                        // error describing what arrived.
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveCategoriesByIDs : Expected categories but got subcategories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestSubcategoriesPersisted(String categoryId, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveCategoriesByIDs : Expected categories but got subcategories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveCategoriesByIDs : Expected categories but got issues and subcategories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveCategoriesByIDs : Expected categories but got titles and subcategories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveCategoriesByIDs : Expected categories but got issues and subcategories persisted");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveCategoriesByIDs : Expected categories but got titles and subcategories persisted");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onError(ConnectionError error) {
                        // The controller's error is not forwarded; a BadParameter error with this
                        // message replaces it.
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveCategoriesByIDs : Expected categories but just got an error");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onNoItems(ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveCategoriesByIDs : Expected categories but just got no items error");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> metadatasValues, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveCategoriesByIDs : Expected categories but got metadata values");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> issuesInfo, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveCategoriesByIDs : Expected categories but got issues metadata");
                        cacheAndNotify(null, flagsToNotify, e);
                    }
                });
            }

            @Override
            public void notifyCB(CallbackByIDs<Category> callback, List<Category> result, int outputFlags, @NonNull ConnectionError error) {
                callback.callback(result, outputFlags, categoryIDs, error);
            }
        };
        // Hands the job and the callback to the scheduler under this task id.
        _retrieveCategoryByIDsScheduler.schedule(taskId, inputFlags, retrieveCategoryByIDs, callback);
    }

    @Override
    public void retrieveAllRootCategories(final int inputFlags, final int limit, final int offset, @NonNull final CallbackLimited<Category> callback) {
        // The key lists limit before offset and uses its own prefix; only this scheduler uses it.
        final String taskId = getTaskId("retrieveAllRootCategories", limit, offset);

        Scheduler<CallbackLimited<Category>, List<Category>>.Job retrieveAllRootCategories = _retrieveAllRootCategoriesScheduler.new Job(taskId, inputFlags) {
            @Override
            public void runDB(int flagsToNotify) {
                // The database query takes only limit; the results are sorted by name, as the web
                // results are below.
                List<Category> results = _kkController.getAllRootCategories(limit);

                if (null != results) {
                    Collections.sort(results, ComparatorUtil.getComparator(new ComparatorCriteria(CategoryComparator.NAME_SORT, true)));
                }

                cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // The same controller call as requestAllRootCategories, but the outcome goes to
                // cacheAndNotify rather than to waiting listeners.
                _kkController.requestAllCategories(offset, limit, new KioskKitCategoriesListener() {
                    @Override
                    public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
                        if (null != categories) {
                            Collections.sort(categories, ComparatorUtil.getComparator(new ComparatorCriteria(CategoryComparator.NAME_SORT, true)));
                        }
                        cacheAndNotify(categories, flagsToNotify, error);
                    }

                    @Override
                    public void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error) {

                    }

                    @Override
                    public void onError(ConnectionError error) {
                        cacheAndNotify(null, flagsToNotify, error);
                    }

                    @Override
                    public void onNoItems(ConnectionError error) {
                        // An empty answer without a transport error becomes a BadParameter error;
                        // a real error is passed on unchanged.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveAllRootCategories : Expected categories but got no items");
                            cacheAndNotify(null, flagsToNotify, e);
                        } else {
                            cacheAndNotify(null, flagsToNotify, error);
                        }
                    }

                    @Override
                    public void onRequestSubcategoriesGot(String categoryId, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveAllRootCategories : Expected categories but got subcategories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestSubcategoriesPersisted(String categoryId, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveAllRootCategories : Expected categories but got subcategories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveAllRootCategories : Expected categories but got issues and subcategories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveAllRootCategories : Expected categories but got titles and subcategories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveAllRootCategories : Expected categories but got issues and subcategories persisted");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveAllRootCategories : Expected categories but got titles and subcategories persisted");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> metadatasValues, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveAllRootCategories : Expected categories but metadatasValues");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> issuesInfo, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveAllRootCategories : Expected categories but issuesInfo");
                        cacheAndNotify(null, flagsToNotify, e);
                    }
                });
            }

            @Override
            public void notifyCB(CallbackLimited<Category> callback, List<Category> results, int outputFlags, @NonNull ConnectionError error) {
                // The limit and offset from the call are echoed to the callback.
                callback.callback(results, outputFlags, limit, offset, error);
            }
        };
        _retrieveAllRootCategoriesScheduler.schedule(taskId, inputFlags, retrieveAllRootCategories, callback);
    }

    @Override
    public void retrieveSubcategoriesInCategory(@NonNull final String categoryID, final int inputFlags, final int limit, final int offset, @NonNull CallbackLimited<Category> callback) {
        retrieveSubcategoriesInCategory(categoryID, inputFlags, limit, offset, null, callback);
    }

    public void retrieveSubcategoriesInCategory(@NonNull final String categoryID, final int inputFlags, final int limit, final int offset, final Map<String, Object> issueFields, @NonNull CallbackLimited<Category> callback) {
        // The key includes category id, limit and offset, unlike the get and request subcategory
        // paths, which leave offset out.
        final String taskId = getTaskId("retrieveSubcategoriesInCategory", categoryID, limit, offset);

        Scheduler<CallbackLimited<Category>, List<Category>>.Job retrieveSubcategoriesInCategory = _retrieveSubcategoriesInCategoryScheduler.new Job(taskId, inputFlags) {
            @Override
            public void runDB(int flagsToNotify) {
                // Database results are passed on in the order the controller returns them,
                // unsorted, whereas web results are sorted by name.
                List<Category> results = _kkController.getSubcategoriesForCategoryFromDatabase(categoryID, limit);
                cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                _kkController.requestItemsForCategory(categoryID, issueFields, offset, limit, true, ConnectionHelper.CategoryItemsType.SUBCATEGORY, new KioskKitCategoriesListener() {
                    @Override
                    public void onRequestCategoriesGot(List<Category> categories, ConnectionError error) {
                        // Only onRequestSubcategoriesGot counts as a valid answer; a plain
                        // categories response is reported as a mismatch.
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveSubcategoriesInCategory : Expected categories but got subcategories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveSubcategoriesInCategory : Expected categories but got categories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestSubcategoriesGot(String categoryId, List<Category> categories, ConnectionError error) {
                        if (null != categories) {
                            Collections.sort(categories, ComparatorUtil.getComparator(new ComparatorCriteria(CategoryComparator.NAME_SORT, true)));
                        }
                        cacheAndNotify(categories, flagsToNotify, error);
                    }

                    // The persisted callback is ignored, so the job's report comes from
                    // onRequestSubcategoriesGot or the error callbacks.
                    @Override
                    public void onRequestSubcategoriesPersisted(String categoryId, List<Category> categories, ConnectionError error) {
                    }
                    @Override
                    public void onError(ConnectionError error) {
                        cacheAndNotify(null, flagsToNotify, error);
                    }

                    @Override
                    public void onNoItems(ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveSubcategoriesInCategory : Expected subcategories but got no items");
                            cacheAndNotify(null, flagsToNotify, e);
                        } else {
                            cacheAndNotify(null, flagsToNotify, error);
                        }
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveSubcategoriesInCategory : Expected subcategories but got issues and subcategories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveSubcategoriesInCategory : Expected subcategories but got titles and subcategories");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveSubcategoriesInCategory : Expected subcategories but got issues and subcategories persisted");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveSubcategoriesInCategory : Expected subcategories but got titles and subcategories persisted");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onMetadataValuesGot(HashMap<String, Object> metadatasValues, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveSubcategoriesInCategory : Expected subcategories but metadatasValues");
                        cacheAndNotify(null, flagsToNotify, e);
                    }

                    @Override
                    public void onIssuesMetadataGot(HashMap<String, Object> issuesInfo, ConnectionError error) {
                        ConnectionError e = new ConnectionError(ConnectionError.ConnectionErrorType.BadParameter, "retrieveSubcategoriesInCategory : Expected subcategories but issuesInfo");
                        cacheAndNotify(null, flagsToNotify, e);
                    }
                });
            }

            @Override
            public void notifyCB(CallbackLimited<Category> callback, List<Category> results, int outputFlags, @NonNull ConnectionError error) {
                callback.callback(results, outputFlags, limit, offset, error);
            }
        };
        _retrieveSubcategoriesInCategoryScheduler.schedule(taskId, inputFlags, retrieveSubcategoriesInCategory, callback);
    }

    @Override
    public void retrieveCategoriesBySearchTerm(@NonNull final String searchTerm, final int inputFlags, @NonNull final CallbackSearch<Category> callback) {
        // The key is the term alone; no field map takes part in this path.
        final String taskId = getTaskId("retrieveCategoriesBySearchTerm", searchTerm);

        Scheduler<CallbackSearch<Category>, List<Category>>.Job retrieveCategoriesBySearchTerm = _retrieveCategoriesBySearchTerm.new Job(taskId, inputFlags) {
            @Override
            public void runDB(int flagsToNotify) {
                List<Category> results = _kkController.performLocalCategorySearchWithTerm(searchTerm);
                cacheAndNotify(results, flagsToNotify, ConnectionError.NO_ERROR);
            }

            @Override
            public void runWS(final int flagsToNotify) {
                // The web search is sent with a null field map.
                _kkController.requestCategoriesWithSearchTerm(searchTerm, null, new KioskKitCategoriesSearchListener() {
                    @Override
                    public void onCategoriesWithSearchTermRetrieved(List<Category> categories, String searchTerms, ConnectionError error) {
                        // Results and error are forwarded unchanged and unsorted.
                        cacheAndNotify(categories, flagsToNotify, error);
                    }
                });
            }

            @Override
            public void notifyCB(CallbackSearch<Category> callback, List<Category> results, int outputFlags, @NonNull ConnectionError error) {
                callback.callback(results, outputFlags, searchTerm, error);
            }
        };
        _retrieveCategoriesBySearchTerm.schedule(taskId, inputFlags, retrieveCategoriesBySearchTerm, callback);
    }

    // Invalidate Cache

    @Override
    public void invalidateRequestCache(){
        // Clears only the records of completed web fetches, in both the timers and the schedulers,
        // so has methods report false and callers will request again. Cached categories and id
        // lists stay.
        _categoryRequestedList.clear();
        _allRootCategoriesRequestedList.clear();
        _subcategoriesFromCategoryRequestedList.clear();
        _categoriesForMenuRequestedList.clear();
        _categoriesWithTermRequestedList.clear();
        _retrieveCategoriesBySearchTerm.clearRequestsCache();
        _retrieveSubcategoriesInCategoryScheduler.clearRequestsCache();
        _retrieveAllRootCategoriesScheduler.clearRequestsCache();
        _retrieveCategoryByIDsScheduler.clearRequestsCache();
    }

    @Override
    public void invalidateQueriesCache(){
        // Drops cached categories and id lists, including the schedulers' query caches. Request
        // records stay, so a has method can still report true for data no longer held in memory.
        _categoriesCache.clear();
        _allRootCategoriesQueriesCache.clear();
        _subcategoriesFromCategoryQueriesCache.clear();
        _categoriesWithTermQueriesCache.clear();
        _retrieveCategoriesBySearchTerm.clearQueriesCache();
        _retrieveSubcategoriesInCategoryScheduler.clearQueriesCache();
        _retrieveAllRootCategoriesScheduler.clearQueriesCache();
        _retrieveCategoryByIDsScheduler.clearQueriesCache();
    }

    /**
     * Joins the arguments with a single space. Equal arguments therefore give equal keys, which
     * lets a get, request, stop and has call for the same category id and limit meet on one entry.
     */
    private String getTaskId(Object... objItems) {
        return StringUtils.join(objItems, " ");
    }
}
