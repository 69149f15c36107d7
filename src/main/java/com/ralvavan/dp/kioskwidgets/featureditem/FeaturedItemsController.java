/*
 * Keeps a per-key in-memory cache of featured items, filled either from the local store on a
 * background task or from the server through KioskKitController. Each public method swaps a null
 * or empty key for the default featured-item key before doing anything else. A per-key timestamp
 * of the last successful server response limits server requests to one per
 * DELAY_BETWEEN_TWO_REQUESTS_IN_MS. Inside that window, updateFeaturedItemsFromServer falls back
 * to updateFeaturedItemsFromDb, so the listener still gets a result. getFeaturedItemsFromCache
 * only reads what either path has already stored.
 */
package com.ralvavan.dp.kioskwidgets.featureditem;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FeaturedItemsController {

    /**
     * 15 * 60 * 1000 = 900000 ms, fifteen minutes; it is public and not final, and needUpdate
     * reads it on every call, so a new value takes effect at once.
     */
    public static long DELAY_BETWEEN_TWO_REQUESTS_IN_MS = 15 * 60 * 1000;
    private static String LOG_TAG = "FeaturedItemsController";

    private static FeaturedItemsController sInstance;

    /**
     * Retrieve the singleton of the FeaturedItemsController
     *
     * @return the feature items controller
     */
    public static FeaturedItemsController getInstance() {
        // Built on first call and reused; the timestamps and the cache live only in this one
        // instance and are lost with the process.
        if (sInstance == null)
            sInstance = new FeaturedItemsController();
        return sInstance;
    }

    /**
     * Private constructor
     */
    private FeaturedItemsController() {
    }

    /**
     * Key to the SystemClock.uptimeMillis() value of the last successful server response; it is
     * only written on success, so a failed request does not start the wait.
     */
    private HashMap<String, Long> _requestsDelay = new HashMap<>();
    /**
     * Key to the last list taken from the store or the server; every read and write locks on this
     * map.
     */
    private HashMap<String, List<FeaturedItem>> _featuredItemsCache = new HashMap<>();

    @NonNull
    public List<FeaturedItem> getFeaturedItemsFromCache(@NonNull final Context context, @Nullable String key) {

        if (TextUtils.isEmpty(key)) {
            key = KioskKitController.getInstance(context).getDefaultFeaturedItemKey();
        }

        // A fresh list is returned, so callers can change it without touching the cache; a key
        // with no entry yields an empty list.
        final List<FeaturedItem> result = new ArrayList<>();
        synchronized (_featuredItemsCache) {
            if (_featuredItemsCache.containsKey(key)) {
                result.addAll(_featuredItemsCache.get(key));
            }
        }

        return result;
    }

    public void updateFeaturedItemsFromDb(@NonNull final Context context, @Nullable String key, @Nullable final FeaturedItemListener listener) {

        if (TextUtils.isEmpty(key)) {
            key = KioskKitController.getInstance(context).getDefaultFeaturedItemKey();
        }

        final String featuredItemKey = key;
        new AsyncTask<Void, Void, Void>() {

            private List<FeaturedItem> featuredItems;

            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a background thread while the server callback writes the same plain
                // HashMap, so every access to the cache locks on it.
                synchronized (_featuredItemsCache) {
                    featuredItems = _featuredItemsCache.get(featuredItemKey);
                }

                // The store is read only when nothing is cached for the key, so a cached server
                // list takes priority over the stored copy.
                if (featuredItems == null) {
                    final List<FeaturedItem> dbItems = KioskKitController.getInstance(context).getFeaturedItems(featuredItemKey);
                    synchronized (_featuredItemsCache) {
                        // The key is checked again under the lock because the store read ran
                        // unlocked; a server list cached in the meantime is kept and returned
                        // instead of the store result.
                        featuredItems = _featuredItemsCache.get(featuredItemKey);
                        if (featuredItems == null) {
                            featuredItems = dbItems;
                            _featuredItemsCache.put(featuredItemKey, featuredItems);
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (listener != null) {
                    // onPostExecute runs on the main thread, so the listener gets its result
                    // there.
                    listener.onFeaturedItemRetrieved(featuredItems);
                }
            }
        }.execute();

    }

    public void updateFeaturedItemsFromServer(@NonNull final Context context, @Nullable String key, @Nullable final FeaturedItemListener listener) {

        if (TextUtils.isEmpty(key)) {
            key = KioskKitController.getInstance(context).getDefaultFeaturedItemKey();
        }

        final String featuredItemKey = key;

        // Example: last success at uptime 1,000,000 ms and a call at 1,500,000 gives 500,000 <
        // 900,000, so the cached or stored list is served; a call at 2,000,000 gives 1,000,000, so
        // a new request goes out.
        if (!needUpdate(featuredItemKey)) {
            updateFeaturedItemsFromDb(context, featuredItemKey, listener);
            return;
        }

        KioskKitController.getInstance(context).requestFeaturedItems(
                featuredItemKey,
                Locale.getDefault().getLanguage(),
                new KioskKitFeaturedItemListener() {
                    @Override
                    public void onFeaturedItemsRetrieved(@NonNull String featuredItemsIdentifier, @NonNull String language, @NonNull List<FeaturedItem> featuredItems, @NonNull ConnectionError error) {
                        // The cache and timestamp are stored under the identifier returned in the
                        // callback, which may differ from the requested key featuredItemKey.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            // Set the new featured item for the newsstand
                            _requestsDelay.put(featuredItemsIdentifier, SystemClock.uptimeMillis());
                            synchronized (_featuredItemsCache) {
                                _featuredItemsCache.put(featuredItemsIdentifier, featuredItems);
                            }

                            // On failure neither the timestamp nor the cache changes, so the next
                            // call requests again right away.
                            if (listener != null) {
                                listener.onFeaturedItemRetrieved(featuredItems);
                            }
                        }
                        else {
                            if (listener != null) {
                                listener.onFeaturedItemRequestFailed(error);
                            }

                        }
                    }
                }
        );
    }

    /**
     * Check if need to update the Featured Items
     *
     * @param key the featured items set id identifier
     * @return true if need to update the set of featured items, false if not
     */
    private boolean needUpdate(@NonNull String key) {
        boolean res = true;
        // An empty key or a key with no timestamp always needs an update.
        if (!TextUtils.isEmpty(key) && _requestsDelay.containsKey(key) && SystemClock.uptimeMillis() - _requestsDelay.get(key) < DELAY_BETWEEN_TWO_REQUESTS_IN_MS) {
            res = false;
        }
        return res;
    }

    /**
     * The store path only ever calls onFeaturedItemRetrieved; onFeaturedItemRequestFailed comes
     * only from a failed server request.
     */
    public interface FeaturedItemListener {
        void onFeaturedItemRetrieved(@NonNull List<FeaturedItem> featuredItems);

        void onFeaturedItemRequestFailed(@NonNull ConnectionError error);
    }
}
