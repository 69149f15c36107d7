/*
 * Routes in-app purchase results to the account service through ConnectionHelper, choosing between
 * adding an issue, adding a subscription or restoring a transaction from what the PurchaseData
 * carries. Subscription purchases are first written to a pending list in SharedPreferences as Gson
 * JSON, which later calls load, prune or wipe. A push registration id is stored together with the
 * app's version code and is only returned while that version is unchanged. The rest reads
 * categories, issues and titles through the DAOs of KioskKitDataController, joining through the
 * CategoryIssue and CategoryTitle link tables. All preference and helper access goes through
 * _context, and restores run on one static handler.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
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
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.comparator.CategoryIssueComparator;
import com.ralvavan.dp.kioskkit.model.comparator.CategoryTitleComparator;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorCriteria;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorUtil;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.SafeHandler;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener of connection, demo, helper-initialisation and library-display callbacks; of these,
 * only onProductAdded is implemented in this class body.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Global switch for the verbose Log.i and Log.d traces below; the Log.w result lines are
     * written whatever its value.
     */
    public static boolean LOG_ENABLE = false;

    /**
     * One handler shared by every instance, created once at class load; restoreTransaction posts
     * its service call on it.
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    /**
     * Used for every SharedPreferences lookup, for the version-code check and as the argument to
     * ConnectionHelper.getInstance and ConnectionErrorFactory.getInstance.
     */
    private Context _context;
    /**
     * Source of the Category, CategoryIssue, CategoryTitle, Issue and Title DAOs used by the query
     * methods.
     */
    private final KioskKitDataController _dataController;
    /**
     * Called directly by addSubscription, where the other purchase paths fetch
     * ConnectionHelper.getInstance(_context) instead.
     */
    private ConnectionHelper _connectionHelper;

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
    @Override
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

            for(CategoryIssue ct : categoryIssueList) {
                if(this.isIssueAvailable(ct.getIssue())){
                    issueIds.add(ct.getIssue().getId());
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
}
