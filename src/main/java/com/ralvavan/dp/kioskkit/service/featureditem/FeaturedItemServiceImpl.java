/*
 * Loads featured items for a key on behalf of the current user through two paths, both keyed by a
 * task id built from the key and the user's crypted mail. getFeaturedItemsWithKey reads from the
 * caches or the controller on an AsyncTask, while requestFeaturedItemsWithKey asks the controller
 * to fetch items for the device language. Both paths merge overlapping calls: listeners collect in
 * a per-task list, a running list stops a second launch for the same task id, and every waiting
 * listener is notified once before the list is dropped. A successful request fills the item and
 * query caches that later get calls reuse.
 */
package com.ralvavan.dp.kioskkit.service.featureditem;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.service.featureditem.interfaces.FeaturedItemServiceInterface;
import com.ralvavan.dp.kioskkit.service.featureditem.listener.FeaturedItemServiceListener;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.cache.CacheRequestTimer;
import com.ralvavan.utils.cache.CacheService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeaturedItemServiceImpl implements FeaturedItemServiceInterface {

    private Context _context;

    private KioskKitController _kkController;

    //Id FeaturedItem, FeaturedItem
    private CacheService<String, FeaturedItem> _featuredItemsCache;

    //FeaturedItem_Key CryptedMail, List<FeaturedItem Id>
    private CacheService<String, List<String>> _featuredItemsQueriesCache;

    /**
     * Task ids whose AsyncTask in getFeaturedItemsWithKey is in flight; while an id is here, new
     * calls only add their listener.
     */
    private List<String> _featuredItemsDBIsRunning;
    /**
     * Task ids with a requestFeaturedItemsWithKey call waiting for its controller callback.
     */
    private List<String> _featuredItemsRequestIsRunning;
    /**
     * Listeners waiting per task id, with one map per path. CopyOnWriteArrayList lets a stop call
     * or a listener remove entries while the notification loop iterates over a snapshot.
     */
    private HashMap<String, CopyOnWriteArrayList<FeaturedItemServiceListener>> _featuredItemsDBServiceListener;
    private HashMap<String, CopyOnWriteArrayList<FeaturedItemServiceListener>> _featuredItemsRequestServiceListener;
    /**
     * Records task ids after a successful request, for hasFeaturedItemsAlreadyBeenRequested.
     */
    private CacheRequestTimer<String> _featuredItemsRequestedList;

    public FeaturedItemServiceImpl(Context context) {
        _context = context;

        _kkController = KioskKitController.getInstance(_context);
        _featuredItemsCache = new CacheService<>(100);
        _featuredItemsQueriesCache = new CacheService<>(10);
        _featuredItemsDBIsRunning = new ArrayList<>();
        _featuredItemsRequestIsRunning = new ArrayList<>();
        _featuredItemsRequestedList = new CacheRequestTimer<>();
        _featuredItemsDBServiceListener = new HashMap<>();
        _featuredItemsRequestServiceListener = new HashMap<>();
    }


    @Override
    public void getFeaturedItemsWithKey(@NonNull final String key, FeaturedItemServiceListener featuredItemServiceListener) {

        // Reads getUserData without a null check, so user data must exist; the same holds for
        // every other public method here.
        final String taskId = getTaskId(key, _kkController.getUserData().getCryptedMail());

        CopyOnWriteArrayList<FeaturedItemServiceListener> featuredItemServiceListenerList = _featuredItemsDBServiceListener.get(taskId);
        if (featuredItemServiceListenerList == null) {
            featuredItemServiceListenerList = new CopyOnWriteArrayList<>();
            _featuredItemsDBServiceListener.put(taskId, featuredItemServiceListenerList);
        }

        // The listener is added even when the task is already running, so a caller arriving
        // mid-run gets that run's result. A listener already in the list is not added again, so it
        // is notified once.
        if (!featuredItemServiceListenerList.contains(featuredItemServiceListener)) {
            featuredItemServiceListenerList.add(featuredItemServiceListener);
        }

        // Checked before the AsyncTask is built; a new AsyncTask is created on every call but
        // executed only when no task for this id is running.
        boolean isRunning = _featuredItemsDBIsRunning.contains(taskId);

        AsyncTask<Void, Void, Void> newAt = new AsyncTask<Void, Void, Void>() {

            private List<FeaturedItem> _featuredItemList = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {


                // A query-cache hit rebuilds the list from the stored ids; a miss loads the full
                // list for the key and fills both caches. For example, after a successful request
                // stored ids [a, b], this branch returns those items from the caches or store
                // without calling getFeaturedItems.
                List<String> featuredItemIds = _featuredItemsQueriesCache.get(taskId);
                if (featuredItemIds == null) {
                    _featuredItemList = _kkController.getFeaturedItems(key);
                    featuredItemIds = new ArrayList<>();
                    for (FeaturedItem featuredItem : _featuredItemList){
                        featuredItemIds.add(featuredItem.getId());
                        _featuredItemsCache.put(featuredItem.getId(), featuredItem);
                    }
                    _featuredItemsQueriesCache.put(taskId, featuredItemIds);
                } else {

                    _featuredItemList = new ArrayList<>();
                    setFeaturedItemListFromFeaturedItemIdsFromDBAndCache(featuredItemIds, _featuredItemList);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // Runs on the main thread after doInBackground. Listeners get a null error, and
                // both the listener list and the running mark are dropped so the next call starts
                // a fresh task.
                List<FeaturedItemServiceListener> featuredItemServiceListenerList = _featuredItemsDBServiceListener.get(taskId);
                if (featuredItemServiceListenerList != null) {
                    for (FeaturedItemServiceListener featuredItemServiceListener : featuredItemServiceListenerList) {
                        if (featuredItemServiceListener != null)
                            featuredItemServiceListener.onRequestFeaturedItemsWithKeyGot(_featuredItemList, null);
                    }

                    _featuredItemsDBServiceListener.remove(taskId);
                }
                _featuredItemsDBIsRunning.remove(taskId);
            }
        };

        if (!isRunning) {
            _featuredItemsDBIsRunning.add(taskId);
            newAt.execute();
        }
    }

    /**
     * Items are taken from the cache where present and from the store otherwise, and are returned
     * in featuredItemIds order. The store is queried even when every item was cached.
     */
    private void setFeaturedItemListFromFeaturedItemIdsFromDBAndCache(List<String> featuredItemIds, List<FeaturedItem> featuredItemList) {

        HashMap<String, FeaturedItem> featuredItemsById = new HashMap<>();
        Set<String> featuredItemIdsListNotInCache = new HashSet<>();
        for (String featuredItemId : featuredItemIds) {
            FeaturedItem featuredItem = _featuredItemsCache.get(featuredItemId);
            if (featuredItem != null) {
                featuredItemsById.put(featuredItemId, featuredItem);
            } else {
                featuredItemIdsListNotInCache.add(featuredItemId);
            }
        }

        List<FeaturedItem> featuredItemListFromDB = _kkController.getFeaturedItemsWithIds(featuredItemIdsListNotInCache);
        for(FeaturedItem featuredItemFromDB : featuredItemListFromDB){
            _featuredItemsCache.put(featuredItemFromDB.getId(), featuredItemFromDB);
            featuredItemsById.put(featuredItemFromDB.getId(), featuredItemFromDB);
        }
        // An id found in neither the cache nor the store is skipped: ids [a, b, c] with a cached,
        // b in the store and c in neither give [a, b]. An id listed twice appears twice.
        for (String featuredItemId : featuredItemIds) {
            FeaturedItem featuredItem = featuredItemsById.get(featuredItemId);
            if (featuredItem != null) {
                featuredItemList.add(featuredItem);
            }
        }
    }

    @Override
    public void requestFeaturedItemsWithKey(final String key, final FeaturedItemServiceListener featuredItemServiceListener) {

        final String taskId = getTaskId(key, _kkController.getUserData().getCryptedMail());

        CopyOnWriteArrayList<FeaturedItemServiceListener> featuredItemServiceListenerList = _featuredItemsRequestServiceListener.get(taskId);
        if (featuredItemServiceListenerList == null) {
            featuredItemServiceListenerList = new CopyOnWriteArrayList<>();
            _featuredItemsRequestServiceListener.put(taskId, featuredItemServiceListenerList);
        }

        if (!featuredItemServiceListenerList.contains(featuredItemServiceListener)) {
            featuredItemServiceListenerList.add(featuredItemServiceListener);
        }

        boolean isRunning = _featuredItemsRequestIsRunning.contains(taskId);

        // The Runnable runs directly on the calling thread, not on a new thread; any asynchrony
        // comes from the controller call.
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // The language is the default locale's language code, for example "en". It is not
                // part of the task id, so the cached ids for a key are shared across languages.
                _kkController.requestFeaturedItems(key, Locale.getDefault().getLanguage(), new KioskKitFeaturedItemListener() {
                    @Override
                    public void onFeaturedItemsRetrieved(@NonNull String key, @NonNull String language, @NonNull List<FeaturedItem> featuredItems, @NonNull ConnectionError error) {
                        // Only a NoError result updates the caches and marks the task as
                        // requested. On any other error the listeners are still notified with the
                        // error and the returned list.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                            List<String> featuredItemIds = new ArrayList<>();
                            for(FeaturedItem featuredItem : featuredItems){
                                featuredItemIds.add(featuredItem.getId());
                                _featuredItemsCache.put(featuredItem.getId(), featuredItem);
                            }
                            _featuredItemsQueriesCache.put(taskId, featuredItemIds);
                            _featuredItemsRequestedList.add(taskId);
                        }

                        List<FeaturedItemServiceListener> featuredItemsServiceListenerList = _featuredItemsRequestServiceListener.get(taskId);
                        if (featuredItemsServiceListenerList != null) {
                            for (FeaturedItemServiceListener featuredItemServiceListener : featuredItemsServiceListenerList) {
                                if (featuredItemServiceListener != null)
                                    featuredItemServiceListener.onRequestFeaturedItemsWithKeyGot(featuredItems, error);
                            }

                            _featuredItemsRequestServiceListener.remove(taskId);
                        }

                        // The running mark is cleared only inside this callback, so until the
                        // controller calls back, later calls for this task id only add their
                        // listener.
                        _featuredItemsRequestIsRunning.remove(taskId);
                    }
                });
            }
        };

        if (!isRunning) {
            _featuredItemsRequestIsRunning.add(taskId);
            task.run();
        }
    }

    @Override
    public void stopGetFeaturedItemsWithId(@NonNull String key, FeaturedItemServiceListener featuredItemServiceListener) {

        String taskId = getTaskId(key, _kkController.getUserData().getCryptedMail());

        // Removes just this listener from the pending list; the running task still completes,
        // fills the caches and notifies any remaining listeners.
        List<FeaturedItemServiceListener> featuredItemServiceListenerList = _featuredItemsDBServiceListener.get(taskId);
        if (featuredItemServiceListenerList != null) {
            featuredItemServiceListenerList.remove(featuredItemServiceListener);
        }
    }

    @Override
    public void stopRequestFeaturedItemWithId(@NonNull String key, FeaturedItemServiceListener featuredItemServiceListener) {

        String taskId = getTaskId(key, _kkController.getUserData().getCryptedMail());

        List<FeaturedItemServiceListener> featuredItemServiceListenerList = _featuredItemsRequestServiceListener.get(taskId);
        if (featuredItemServiceListenerList != null) {
            featuredItemServiceListenerList.remove(featuredItemServiceListener);
        }
    }


    @Override
    public boolean hasFeaturedItemsAlreadyBeenRequested(@NonNull String key) {
        String taskId = getTaskId(key, _kkController.getUserData().getCryptedMail());

        // True only while the timer holds this task id as up to date. Ids are added only after a
        // successful request, never by getFeaturedItemsWithKey.
        return _featuredItemsRequestedList.isUpToDate(taskId);
    }

    /**
     * Joins the given values with a space, so a key paired with two different users' crypted mails
     * yields two task ids.
     */
    private String getTaskId(Object... objItems) {
        return StringUtils.join(objItems, " ");
    }
}
