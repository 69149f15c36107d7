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
 */
package com.ralvavan.dp.kioskkit;

import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.ActionFailedError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.NoConnectionError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.NoError;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.NoTransactionsToRestore;
import static com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType.UserCancelNoError;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.RestorePurchasesListener;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManager.InAppItemType;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.LocationUtils;
import com.ralvavan.utils.SafeHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provide all the method needed to manage the Newsstand sessions.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener
{
    /**
     * If true, all the Titles are requested again after a transactions restoration and when the session data is refreshed.
     *
     * @deprecated
     */
    @Deprecated
    public static boolean REQUEST_ALL_TITLES = false;

    /**
     * Prefix of the SharedPreferences entries used to cache the featured items.
     */
    public static String FEATURED_ITEM_CACHE_FOLDER_NAME = "featured-V2";

    /**
     * An instance of Handler.
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    /**
     * Adds issues directly to the current account on paths that skip the store:
     * subscription-acquirable issues, free issues, and testers who bypass the store.
     */
    private ConnectionHelper _connectionHelper;
    /**
     * Never reassigned, so it also serves as the monitor that keeps getAllFeaturedItem reads and
     * deleteFeaturedItems deletes from interleaving.
     */
    private final KioskKitDataController _dataController;

    /**
     * May be null; isPushSupported then reports false instead of calling it.
     */
    private PushManager _pushManager;
    /**
     * May be null; every purchase and restore path checks it first and reports an
     * ActionFailedError with the store-configuration message when it is missing.
     */
    private InAppManager _inAppManager;
    /**
     * Source of the ConnectionError values that the purchase and restore methods return or pass to
     * listeners.
     */
    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * Monitor shared only by the deprecated initRestoreSync / waitRestoreTransactionSync /
     * incrTransactionRestoredSync trio; it guards the three fields below.
     */
    private Object _restoreInProgressLock = new Object();
    /**
     * Set to true at the start of restoreInAppTransactions and cleared on every ending path,
     * always before the final onAllTransactionsRestored callback is posted.
     */
    private AtomicBoolean _isTransactionsRestoring = new AtomicBoolean(false);
    /**
     * Count of transactions finished in the deprecated sync scheme; compared against
     * _restoreTransactionTotal to decide whether a waiter must block.
     */
    private int _restoreTransactionIndex = 0;
    private int _restoreTransactionTotal = 0;
    /**
     * Holds the error from the most recent transaction reported through
     * incrTransactionRestoredSync; reset to NoError by initRestoreSync.
     */
    private ConnectionError _restoreConnectiontError = null;
    /**
     * Used for SharedPreferences access and for loading localized error and dialog strings.
     */
    private Context _context;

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
}
