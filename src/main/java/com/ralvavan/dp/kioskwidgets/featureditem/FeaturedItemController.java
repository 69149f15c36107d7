package com.ralvavan.dp.kioskwidgets.featureditem;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.KioskKitController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Controller that allows to get and update Featured items and allows listener to get informed when an update is made
 *
 * @deprecated Use {@link com.ralvavan.dp.kioskwidgets.featureditem.FeaturedItemsController}
 */
@Deprecated
public class FeaturedItemController
{
    /**
     * 15 * 60 * 1000 = 900000 ms, so a key is fetched from the server at most once every 15
     * minutes. The field is public and not final, so callers can change the window for all keys.
     */
    public static long DELAY_BETWEEN_TWO_REQUESTS_IN_MS = 15 * 60 * 1000;
    private static String LOG_TAG = "FeaturedItemController";

    /**
     * Lazily created. getInstance has no locking, so it assumes calls from a single thread.
     */
    private static FeaturedItemController sInstance;

    /**
     * Retrieve the singleton of the FeaturedItemController
     *
     * @return the feature item controller
     */
    public static final FeaturedItemController getInstance()
    {
        if (sInstance == null)
            sInstance = new FeaturedItemController();
        return sInstance;
    }

    /**
     * Private constructor
     */
    private FeaturedItemController(){}

    /**
     * List of listener added
     */
    private List<FeaturedItemControllerListener> _featuredItemsControllerListeners = new ArrayList<>();

    /**
     * Hashmap containing in memory featured items
     */
    private HashMap<String, List<FeaturedItem>> _featuredItems = new HashMap<>();
    /**
     * Hashmap containing a set of String to identify when each request was made if need to make a new request
     */
    private HashMap<String, Long> _requestsDelay = new HashMap<>();

    /**
     * Add a listener to let it be informed when the featured items has been retrieved
     *
     * @param featuredItemControllerListener listener to be informed when the featured items has been retrieved
     */
    public void addFeaturedItemControllerListener(FeaturedItemControllerListener featuredItemControllerListener)
    {
        // Adding the same listener twice is ignored, so it is notified only once per retrieval.
        if (!_featuredItemsControllerListeners.contains(featuredItemControllerListener))
            _featuredItemsControllerListeners.add(featuredItemControllerListener);
    }

    /**
     * Remove the featured item controller listener
     *
     * @param featuredItemControllerListener the listener to remove
     */
    public void removeFeaturedItemControllerListener(FeaturedItemControllerListener featuredItemControllerListener)
    {
        _featuredItemsControllerListeners.remove(featuredItemControllerListener);
    }

    /**
     * Get the featured items specified by a key
     *
     * @param context context
     * @param key     the set identifier
     * @return a list of featured items
     */
    public List<FeaturedItem> getFeaturedItems(Context context, String key)
    {
        final List<FeaturedItem> res = new ArrayList<>();
        // Returns a new list, so callers can modify it without touching the cache. An unknown key
        // gives an empty list, never null.
        if (_featuredItems.containsKey(key))
        {
            res.addAll(_featuredItems.get(key));
        }
        return res;
    }

    /**
     * Request the featured items set specified by a key.
     *
     * @param context context
     * @param key     the set identifier
     */
    public void requestFeaturedItems(final Context context, final String key)
    {
        // Inside the 15-minute window, listeners get the cached list with no network call.
        if (!needUpdate(key))
        {
            // Every registered listener is notified, not only the caller, and the list passed is
            // the cached instance itself.
            performFeaturedItemsRetrieved(_featuredItems.get(key));
            return;
        }
        KioskKitController.getInstance(context).requestFeaturedItems(
                key,
                Locale.getDefault().getLanguage(),
                new OnConnectionHelperFeaturedItemsListener()
                {
                    @Override
                    public void onGetFeaturedItems(List<FeaturedItem> result, ConnectionError error)
                    {
                        // On any error nothing is cached and no listener is called, so the next
                        // request for this key goes to the server again.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                        {
                            Log.i(LOG_TAG,
                                    "Featured items retrieved (" + key + " : " +
                                            result.size() + " item" + (result.size() > 1 ? "s)" : ")"));
                            // Set the new featured item for the newsstand
                            _featuredItems.put(key, result);
                            // The timestamp is set only after a successful fetch, so failed
                            // requests never start the delay window. uptimeMillis stops while the
                            // device sleeps, so sleep time does not count toward the 15 minutes.
                            _requestsDelay.put(key, SystemClock.uptimeMillis());
                            performFeaturedItemsRetrieved(result);

                        }
                    }
                });
    }

    /**
     * Check if need to update the Featured Items
     *
     * @param key the featured items set id identifier
     * @return true if need to update the set of featured items, false if not
     */
    private boolean needUpdate(String key)
    {
        boolean res = true;
        // An empty or null key is never throttled and always reaches the server. A key with no
        // recorded success also needs an update. Example: stored at 1000, now 500000 gives 499000
        // < 900000, so no update.
        if (!TextUtils.isEmpty(key) && _requestsDelay.containsKey(key) && SystemClock.uptimeMillis() - _requestsDelay.get(key) < DELAY_BETWEEN_TWO_REQUESTS_IN_MS)
        {
            Log.w(LOG_TAG, "Doesn't need update, request already made " + (SystemClock.uptimeMillis() - _requestsDelay.get(key)) + "ms ago.");
            res = false;
        }
        return res;
    }

    /**
     * Internal method that notifies the listeners the featured items have been retrieved
     *
     * @param featuredItems the featured items retrieved
     */
    private void performFeaturedItemsRetrieved(List<FeaturedItem> featuredItems)
    {
        // This is a for-each over a copy of the list, so a listener may add or remove a listener
        // during the callback.
        for (FeaturedItemControllerListener listener: new ArrayList<>(_featuredItemsControllerListeners))
            listener.onFeaturedItemRetrieved(featuredItems);
    }

    /**
     * Listener of the Controller
     */
    public interface FeaturedItemControllerListener
    {
        /**
         * Called when the featured items list has been retrieved
         *
         * @param featuredItems the features items list
         */
        void onFeaturedItemRetrieved(List<FeaturedItem> featuredItems);
    }
}
