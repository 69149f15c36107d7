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
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.product.ProductsInfoListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesPaginatedListener;
import com.ralvavan.dp.connection.listener.title.TitleListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesMapRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.product.ProductsBySku;
import com.ralvavan.dp.kioskkit.listener.title.CallbackTitlesPaginated;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.title.listener.TitleServiceListener;
import com.ralvavan.utils.BaseAsyncTask;
import com.j256.ormlite.stmt.QueryBuilder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Declared final. Through the four interfaces it implements, the controller can itself serve as a
 * connection-layer listener.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Static switch shared by the whole process, off by default. Here it only gates the two Log.e
     * calls, one for an empty title page and one for a null title.
     */
    public static boolean LOG_ENABLE = false;

    /**
     * Provides the title, issue, product and sku DAOs used for every database read here. It is
     * final, so it stays fixed for the controller's lifetime.
     */
    private final KioskKitDataController _dataController;
    /**
     * Every request Runnable uses this field without a null check, so it must be set before any
     * such Runnable runs.
     */
    private ConnectionHelper _connectionHelper;

    /**
     * requestAllTitles resets this field to ControllerIssueRequestLast and clears
     * _issueRequestDate each time its Runnable runs.
     */
    private ControllerIssueRequestType _issueRequest;
    private Date _issueRequestDate;
    /**
     * Only its package name is read here, to decide whether getTitlesByBundleIDFromDatabase
     * returns anything.
     */
    private Context _context;

    /**
     * Standing subscribers to issue query results. Because the list is copy-on-write,
     * onPostExecute can iterate it while listeners are added or removed without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<KioskKitIssuesWithSimpleQueryListener> _kioskKitIssuesWithSimpleQueryListeners;


    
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
        requestPurchasedIssues(-1, 0, new OnKioskKitIssuesListRetrievedListener() {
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
        requestPurchasedIssues(-1, 0, onIssuesRetrievedListener);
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

}
