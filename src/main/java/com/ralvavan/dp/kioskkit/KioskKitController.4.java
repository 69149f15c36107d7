/*
 * Keeps a local issue and subscription store in step with a remote catalogue, and reads issues
 * back from it. Each request method wraps a call on the shared ConnectionHelper in a Runnable
 * handed to executeDPConnectionTask. Its listener callback then runs the database work, mostly
 * inside a BaseAsyncTask, and delivers results in onPostExecute: first the global update
 * notifications when asked for, then the caller's listener. Title lookups, SKU resolution and
 * database writes all go through helper methods of this controller. The synchronous query methods
 * read the Issue DAO held by the KioskKitDataController directly. Every network call depends on
 * the connection helper field being set before any request method is called.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.AllTitlesIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.subscription.AllUserSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.subscription.TitleSubscriptionsListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorCriteria;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorUtil;
import com.ralvavan.dp.kioskkit.model.comparator.IssueComparator;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.j256.ormlite.stmt.QueryBuilder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The controller is itself a ConnectionListener, so it can be passed straight to the connection
 * helper as a callback, as the single-argument subscription request does.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Context used when the helper's user data is saved after the application subscriptions are
     * replaced.
     */
    private Context _context;
    /**
     * Source of the Issue DAO for the synchronous database queries below; it is final, so it is
     * the same data controller for the controller's whole life.
     */
    private final KioskKitDataController _dataController;


    /**
     * Every remote request and image URL goes through this helper; it also owns the user data
     * whose subscribed product ids are rewritten here.
     */
    private ConnectionHelper _connectionHelper;

    /**
     * Passed unchanged into both title issue requests, so the same availability setting applies to
     * every issue fetch this controller makes.
     */
    private ConnectionGlobals.IssueAvailability _issueAvailability;

    /**
     * Builds the NoIssuesError reported when a successful response carries no issues.
     */
    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * This and the next three overloads only forward to the connection helper, so the URL format
     * comes entirely from that helper.
     */
    public String getUrlForImageTitleWithId(String titleId, Point size) {
        return _connectionHelper.getImageUrlForTitle(titleId, size);
    }

    public String getUrlForImageTitleWithId(String titleId, Point size, @Nullable ConnectionHelper.KyashuOperation scaleType) {
        return _connectionHelper.getImageUrlForTitle(titleId, size, scaleType);
    }

    public String getUrlForImageTitleWithId(String titleId) {
        return _connectionHelper.getImageUrlForTitle(titleId);
    }

    public String getImageUrlWithSizeParam(Point size, String url) {
        return _connectionHelper.getImageUrlWithSizeParam(size, url);
    }

    /**
     * @hide
     * Request user subscription for one title.
     *
     * @param titleId {@link String} id of the title
     */
    public void requestUserSubscriptionsForTitleId(final String titleId) {
        // The empty check runs inside the task, so an empty id still queues a task; that task then
        // does nothing and no callback follows.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(titleId)) {
                    // The response comes back through this controller's own listener methods, not
                    // through a caller-supplied listener.
                    _connectionHelper.getUserSubscriptionsForTitle(titleId, KioskKitController.this);
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Request user subscription for one title.
     *
     * @param titleID     {@link String} id of the title
     * @param listener TitleSubscriptionsListener
     */
    public void requestUserSubscriptionsForTitleID(@NonNull final String titleID, final TitleSubscriptionsListener listener) {
        // Unlike the other request methods, the title lookup, SKU request and database updates
        // here run directly inside the connection callback, without a BaseAsyncTask.
        Runnable task = new Runnable() {
            // The list the listener receives is built in this Runnable field. It stays empty when
            // the call fails or the title is not in the database.
            List<Product> userTitleSubscriptions = new ArrayList<>();

            @Override
            public void run() {
                _connectionHelper.getUserSubscriptionsForTitle(titleID, new UserSubscriptionsListener() {
                    @Override
                    public void onUserSubscriptionsFinished(String titleID, List<ProductInfo> userSubscriptionsTitlesInfo, ConnectionError connectionError) {
                        ConnectionError error = connectionError;

                        // The local store is touched only for NoError responses; any other error
                        // reaches the listener unchanged, with an empty list.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

                            List<String> skuProducts = new ArrayList<>();
                            // The title must already be stored locally. Without it, nothing is
                            // written and the error becomes NoTitleFoundError.
                            Title titleAssociated = getTitleWithId(titleID);
                            if (titleAssociated != null) {
                                // The title's stored products are read before the new ones are
                                // written, so the user-data update below can compare old and new
                                // subscriptions.
                                List<Product> titleSubscriptions = getProductsFromTitle(titleID);

                                if (userSubscriptionsTitlesInfo != null && !userSubscriptionsTitlesInfo.isEmpty()) {
                                    for (ProductInfo userSubscriptionsInfo : userSubscriptionsTitlesInfo) {
                                        skuProducts.add(userSubscriptionsInfo.getSku());
                                        // Product objects are built one for one with the SKU ids,
                                        // so the SKU list and product list describe the same
                                        // subscriptions.
                                        userTitleSubscriptions.add(Product.getProductFromProductInfo(userSubscriptionsInfo));
                                    }
                                }

                                //Update all product with corresponding sku object
                                List<Sku> skuList = requestSkusInternal(skuProducts);
                                // SKUs must be attached before the products are saved, or the
                                // stored products would lack their SKU data.
                                updateSkusForProducts(skuList, userTitleSubscriptions);

                                //Update Title subscriptions
                                updateUserProductsInUserData(titleSubscriptions, userTitleSubscriptions);
                                // The products are saved linked to the looked-up title; the final
                                // true flag is the same one the application-wide path passes.
                                updateProductsInDatabase(userTitleSubscriptions, titleAssociated, true);

                            } else {
                                error = new ConnectionError(ConnectionError.ConnectionErrorType.NoTitleFoundError, "");
                            }
                        }

                        // Called on every path, including errors, so callers always get exactly
                        // one callback per response.
                        listener.callback(titleID, userTitleSubscriptions, error);
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }


    /**
     * Request the application user subscriptions
     */
    public void requestApplicationUserSubscriptions() {
        // With a null listener, completion is announced through performSubscriptionsUpdated
        // instead of a caller callback.
        requestApplicationUserSubscriptions(null);
    }

    public void requestApplicationUserSubscriptions(@Nullable final AllUserSubscriptionsListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The network response is handed off to a BaseAsyncTask, so replacing the
                // subscriptions runs in doInBackground, away from the callback.
                _connectionHelper.getApplicationUserSubscriptions(new OnApplicationUserSubscriptionsFinishedListener() {
                    @Override
                    public void onApplicationUserSubscriptionsFinished(final List<ProductInfo> newUserSubscriptions, final ConnectionError connectionError) {

                        new BaseAsyncTask<Void, Void, List<Product>>() {
                            @Override
                            protected List<Product> doInBackground(Void... params) {
                                // The update runs on whatever list the response delivered, before
                                // the listener or global notification in onPostExecute.
                                return updateApplicationUserSubscriptions(newUserSubscriptions);
                            }

                            @Override
                            protected void onPostExecute(List<Product> result) {
                                super.onPostExecute(result);


                                // Exactly one of the two notifications fires: the caller's
                                // listener with the saved products and the original error, or the
                                // global subscription update.
                                if (listener != null) {
                                    listener.callback(result, connectionError);
                                } else {
                                    performSubscriptionsUpdated();
                                }

                            }
                        }.execute();
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Replaces the user's whole subscription set. For example, three ProductInfo entries become
     * three product ids in user data, three SKU ids for one SKU request, and three Product rows
     * saved without a title.
     */
    private List<Product> updateApplicationUserSubscriptions(List<ProductInfo> userSubscriptions) {

        List<String> skuProducts = new ArrayList<>();
        List<Product> productList = new ArrayList<>();

        // Reset the subscribed products before adding the new ones
        _connectionHelper.getUserData().getSubscribedProducts().clear();

        for (ProductInfo newUserSubscriptiontitleInfo : userSubscriptions) {
            _connectionHelper.getUserData().getSubscribedProducts().add(newUserSubscriptiontitleInfo.getProductId());

            skuProducts.add(newUserSubscriptiontitleInfo.getSku());

            productList.add(Product.getProductFromProductInfo(newUserSubscriptiontitleInfo));
        }
        // The rewritten product id list is saved to storage before the slower SKU request and
        // database work start.
        _connectionHelper.getUserData().save(_context);

        List<Sku> skuList = requestSkusInternal(skuProducts);
        updateSkusForProducts(skuList, productList);
        // A null title stores these products without a title link; the saved list is the return
        // value passed on to onPostExecute.
        return updateProductsInDatabase(productList, null, true);
    }

    /**
     * @param titleId             {@link String} id of the title
     * @param fromDate
     * @param issueListener       KioskKitIssuesListener
     * @param callGlobalListeners boolean
     * @hide
     */
    public void requestLatestIssueForTitleWithId(final String titleId, final Date fromDate, final KioskKitIssuesListener issueListener, final boolean callGlobalListeners) {
        // The cut-off date is computed on the calling thread before the task is queued, so later
        // changes to the caller's Date object do not affect it.
        final Date nextDay = getNextDay(fromDate);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(titleId)) {
                    // The request is issued with the midnight after fromDate, not fromDate itself.
                    _connectionHelper.getLatestIssueForTitle(titleId, nextDay, _issueAvailability, new AllIssuesListener() {
                        @Override
                        public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final ConnectionError connectionError) {
                            // Database work for the response runs in doInBackground; the fields
                            // below carry its results to onPostExecute.
                            BaseAsyncTask t = new BaseAsyncTask<Void, Void, Void>() {

                                private ConnectionError _connectionError;
                                private List<Issue> _issuesFromTitle;
                                private Title _currentTitle;

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    _connectionError = connectionError;
                                    _issuesFromTitle = new ArrayList<>();
                                    // The title is looked up even on error, so the listener still
                                    // receives the stored title when the request failed.
                                    _currentTitle = getTitleWithId(titleId);
                                    if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                        if (!allIssues.isEmpty()) {
                                            _issuesFromTitle.addAll(updateIssuesInDatabase(_currentTitle, allIssues, true));
                                        } else {
                                            // A successful but empty response is turned into
                                            // NoIssuesError, so callers can tell "nothing
                                            // returned" apart from a network failure.
                                            _connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                        }

                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // Global listeners are told before the caller's listener, and
                                    // are told even when the request failed.
                                    if (callGlobalListeners)
                                        performIssueListUpdated();

                                    if (issueListener != null)
                                        issueListener.onIssuesUpdated(_currentTitle, _issuesFromTitle, _connectionError);
                                }
                            };
                            t.submit();

                        }
                    });
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Get latest issues for titles
     *
     * @param titleIDs
     * @param limit
     * @param offset
     * @param beforeDate
     * @param groupByTitle
     * @param numberOfIssuesByTitle
     * @param titleIssuesListener
     * @param callGlobalListeners
     */
    public void requestLatestIssueForTitleIDs(final List<String> titleIDs, final int limit, final int offset, @Nullable final Date beforeDate, final boolean groupByTitle, final int numberOfIssuesByTitle, final KioskKitTitleIssuesPaginatedListener titleIssuesListener, final boolean callGlobalListeners) {

        // Built before the task is queued, so the same listener instance handles the single
        // response of this request.
        final AllTitlesIssuesPaginatedListener allTitlesIssueListener = new AllTitlesIssuesPaginatedListener() {

            @Override
            public void onAllIssuesFinished(final List<String> titleIDs, final List<IssueInfo> allIssuesInfo, final boolean moreToLoad, final ConnectionError error) {

                BaseAsyncTask<Void, Void, TitleIssueItem> saveIssueAsync = new BaseAsyncTask<Void, Void, TitleIssueItem>() {

                    // Runs the whole save pipeline off the callback: parse the issue infos, link
                    // titles, resolve SKUs, then write issues and sources.
                    @Override
                    protected TitleIssueItem doInBackground(Void... params) {
                        //List of Titles founds in the database
                        List<Title> titlesFromIDs = getTitlesWithIDs(titleIDs);

                        //List of products corresponding to issues infos
                        List<String> productIdList = new ArrayList<>();
                        List<Issue> issuesToSave = new ArrayList<>();
                        List<Source> sourcesToSave = new ArrayList<>();

                        // Parsing issue infos
                        try {

                            // A null title is passed because one response can hold issues of
                            // several titles; the titles are attached in the loop below.
                            IssueInfosToIssuesTransformer issuesTransformer = new IssueInfosToIssuesTransformer(null, allIssuesInfo);
                            issuesTransformer.transform();

                            // List of Issues to update
                            issuesToSave.addAll(issuesTransformer.getIssuesToSave());
                            // For each issue retrieved, find the corresponding Title and associate it
                            for (Title title : titlesFromIDs) {
                                // Each issue gets the stored title whose id equals its
                                // titleBundleId. Issues with a null bundle id or an id not among
                                // the stored titles keep no title.
                                for (Issue issue : issuesToSave) {
                                    if (issue.getTitleBundleId() != null && issue.getTitleBundleId().equals(title.getId())) {
                                        issue.setTitle(title);
                                    }
                                }
                            }

                            //List of all sources to update
                            sourcesToSave.addAll(issuesTransformer.getSourcesToSave());

                            //List of skus
                            productIdList.addAll(issuesTransformer.getSkusToUpdate());


                            //Request skus of issues
                            List<Sku> skuList = requestSkusInternal(productIdList);
                            // SKUs are attached before saving, so the stored issues carry their
                            // SKU data.
                            updateSkusForIssues(skuList, issuesToSave);


                            //latest Issue to save in DB => fill table Issues and Source
                            saveIssuesAndSources(allIssuesInfo, true, issuesToSave, sourcesToSave);


                        } catch (Exception exception) {
                            // Any failure in the pipeline is only printed; the item below still
                            // carries whatever titles and issues were gathered before it.
                            exception.printStackTrace();
                        }

                        // Bundles both lists as one doInBackground result, because onPostExecute
                        // takes a single value.
                        return new TitleIssueItem(titlesFromIDs, issuesToSave);
                    }

                    @Override
                    protected void onPostExecute(TitleIssueItem aVoid) {
                        super.onPostExecute(aVoid);
                        if (callGlobalListeners)
                            performIssueListUpdated();

                        // The moreToLoad flag and error come straight from the network response,
                        // not from the local save.
                        if (titleIssuesListener != null)
                            titleIssuesListener.onTitlesLatestIssuesGot(aVoid.titleListToSave, aVoid.issueListToSave, moreToLoad, error);
                    }
                };// End of save issues & source async.

                saveIssueAsync.submit();

            }

            // Holder for the two lists passed from doInBackground to onPostExecute; it is defined
            // inside the listener so the async task can reference it.
            class TitleIssueItem {

                TitleIssueItem(List<Title> titleListToSave, List<Issue> issueListToSave) {
                    this.titleListToSave = titleListToSave;
                    this.issueListToSave = issueListToSave;
                }

                List<Title> titleListToSave;
                List<Issue> issueListToSave;
            }
        };

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A null id list queues a task that makes no request, so no callback is delivered.
                if (titleIDs != null) {
                    _connectionHelper.getLatestIssuesForTitles(titleIDs, limit, offset, beforeDate, groupByTitle, numberOfIssuesByTitle, allTitlesIssueListener);
                }
            }
        };

        executeDPConnectionTask(task);

    }

    /**
     * Returns midnight at the start of the day after fromDate: for example 14:30:15.250 on one day
     * becomes 00:00:00.000 on the following day. A null fromDate returns the current instant
     * unchanged, with no rounding and no day added.
     */
    private Date getNextDay(Date fromDate) {
        Calendar c = Calendar.getInstance();
        if (fromDate != null) {
            c.setTime(fromDate);
            // Remove hours minutes and seconds
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.DATE, 1);  // number of days to add
        }
        return c.getTime();
    }

    /**
     * @param titleId  {@link String} id of the title
     * @param fromDate
     * @return
     * @hide
     */
    @Nullable
    public List<Issue> getLatestIssueForTitleWithIdFromDatabase(String titleId, Date fromDate) {

        // Stays null when the query throws, which is why the method is marked Nullable; an empty
        // list means the query ran but matched nothing.
        List<Issue> result = null;
        try {
            QueryBuilder<Issue, String> issueQuery = _dataController.getIssueDao().queryBuilder();
            // The date bound is strict, so an issue published exactly at fromDate is excluded.
            issueQuery.where().eq("titleBundleId", titleId).and().gt("publicationDate", fromDate);
            // False orders descending, so the newest issue comes first.
            issueQuery.orderBy("publicationDate", false);
            result = issueQuery.query();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Nullable
    public List<Issue> getLatestIssuesFromTitleIDsInDB(List<String> titleIDs, int limit, int offset, @Nullable Date beforeDate, boolean groupByTitle, int numberOfIssuesByTitle) {

        List<Issue> latestIssues = new ArrayList<>();

        // A null bound means "up to now"; the comparison below is inclusive, so issues published
        // at that instant are kept.
        if (beforeDate == null) {
            beforeDate = new Date();
        }

        // An empty id list skips the queries and returns the empty list; a null list is not
        // checked here.
        if (!titleIDs.isEmpty()) {
            try {

                // With grouping, each title is queried on its own, capped at
                // numberOfIssuesByTitle. The merged list is then sorted again and paged in memory,
                // since the database offset and limit would only apply to one title at a time.
                if (groupByTitle) {
                    // Query the latest issues of each title
                    for (String titleID : titleIDs) {
                        QueryBuilder<Issue, String> issueQuery = _dataController.getIssueDao().queryBuilder();
                        issueQuery.where().eq("titleBundleId", titleID).and().le("publicationDate", beforeDate);
                        issueQuery.orderBy("publicationDate", false);
                        issueQuery.limit((long) numberOfIssuesByTitle);
                        latestIssues.addAll(issueQuery.query());
                    }

                    // Per-title results arrive grouped by title, so this sort restores one order
                    // across all titles before paging.
                    Collections.sort(latestIssues, ComparatorUtil.getComparator(new ComparatorCriteria(IssueComparator.PUBLICATION_DATE_SORT, false)));

                    // Offset
                    if (offset > 0) {
                        // Example: three titles with two issues each give six issues; offset 4
                        // leaves the last two, and offset 6 or more clears the list.
                        if (offset < latestIssues.size()) {
                            // subList returns a view backed by the merged list, not a copy.
                            latestIssues = latestIssues.subList(offset, latestIssues.size());
                        } else {
                            latestIssues.clear();
                        }
                    }

                    // Limit
                    if (limit > 0 && !latestIssues.isEmpty() && limit < latestIssues.size()) {
                        latestIssues = latestIssues.subList(0, limit);
                    }
                } else {

                    // Database query
                    QueryBuilder<Issue, String> issueQuery = _dataController.getIssueDao().queryBuilder();
                    // Without grouping, one IN query covers all titles, and offset and limit are
                    // applied by the database.
                    issueQuery.where().in("titleBundleId", titleIDs).and().le("publicationDate", beforeDate);
                    issueQuery.orderBy("publicationDate", false);
                    // Offset and limit are only set when positive, so zero returns everything from
                    // the first row.
                    if (offset > 0) {
                        issueQuery.offset((long) offset);
                    }

                    if (limit > 0) {
                        issueQuery.limit((long) limit);
                    }

                    latestIssues.addAll(issueQuery.query());
                }

            } catch (Exception e) {
                // A failure is only printed; issues already added by earlier per-title queries are
                // still returned.
                e.printStackTrace();
            }
        }

        return latestIssues;
    }

    /**
     * @param titleId             {@link String} id of the title
     * @param fromDate
     * @param issueFields
     * @param issueListener       KioskKitIssuesListener
     * @param callGlobalListeners boolean
     * @hide
     */
    public void requestIssuesForTitleWithId(final String titleId, final Date fromDate, final Map<String, Object> issueFields, final KioskKitIssuesListener issueListener, final boolean callGlobalListeners, final int limit, final int offset) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(titleId)) {

                    // A null fromDate is replaced by the epoch, so all issues are requested; limit
                    // and offset are passed through for paging.
                    _connectionHelper.getIssuesForTitle(titleId, fromDate != null ? fromDate : new Date(0), _issueAvailability, issueFields, new AllIssuesPaginatedListener() {
                        @Override
                        public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final boolean moreToLoad, final ConnectionError connectionError) {
                            // On error no async task runs and no global listeners are called; only
                            // the caller's listener is told, with null title and issues and
                            // moreToLoad false.
                            if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {

                                BaseAsyncTask t = new BaseAsyncTask<Void, Void, Void>() {

                                    private ConnectionError _connectionError;
                                    private List<Issue> _issuesFromTitle;
                                    private Title _currentTitle;

                                    @Override
                                    protected Void doInBackground(Void... voids) {
                                        _connectionError = connectionError;
                                        _issuesFromTitle = new ArrayList<>();
                                        _currentTitle = getTitleWithId(titleId);
                                        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                            if (!allIssues.isEmpty()) {
                                                // Issues are saved first and filtered afterwards, so
                                                // unavailable issues are still written to the
                                                // database but left out of the listener's list.
                                                _issuesFromTitle.addAll(updateIssuesInDatabase(_currentTitle, allIssues, true));
                                                // The filter's result is cast back to List<Issue>;
                                                // only items for which isIssueAvailable returns true
                                                // are kept.
                                                _issuesFromTitle = (List<Issue>) CollectionsUtils.filter(_issuesFromTitle, new CollectionsUtils.Predicate<Issue>() {
                                                    @Override
                                                    public boolean apply(Issue item) {
                                                        return isIssueAvailable(item);
                                                    }
                                                });
                                            } else {
                                                _connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                            }
                                        }
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        if (callGlobalListeners)
                                            performIssueListUpdated();

                                        if (issueListener != null) {
                                            // Paginated listeners get the extra moreToLoad flag
                                            // from the response; plain listeners get the
                                            // three-argument callback.
                                            if (issueListener instanceof KioskKitIssuesPaginatedListener) {
                                                ((KioskKitIssuesPaginatedListener) issueListener).onIssuesUpdated(_currentTitle, _issuesFromTitle, moreToLoad, _connectionError);
                                            } else {
                                                issueListener.onIssuesUpdated(_currentTitle, _issuesFromTitle, _connectionError);
                                            }
                                        }
                                    }
                                };
                                t.submit();
                            } else {
                                if (issueListener != null) {
                                    if (issueListener instanceof KioskKitIssuesPaginatedListener) {
                                        ((KioskKitIssuesPaginatedListener) issueListener).onIssuesUpdated(null, null, false, connectionError);
                                    } else {
                                        issueListener.onIssuesUpdated(null, null, connectionError);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, ConnectionError connectionError) {

                        }
                    }, limit, offset);
                }
            }
        };

        executeDPConnectionTask(task);
    }


    /**
     * @param titleId
     * @hide
     */
    public void requestIssuesForTitleWithId(String titleId, KioskKitIssuesListener issueListener, final boolean callGlobalListeners) {
        // Requests all issues from the epoch, with no extra fields, and zero limit and offset.
        requestIssuesForTitleWithId(titleId, new Date(0), null, issueListener, callGlobalListeners, 0, 0);
    }

    /**
     * @param titleId
     * @hide
     */
    @Deprecated
    public void requestIssuesForTitleWithId(String titleId, KioskKitIssuesListener issueListener) {
        // Kept for older callers; it always triggers the global issue-list notification.
        this.requestIssuesForTitleWithId(titleId, issueListener, true);
    }

    /**
     * Fetches specific issues by id and stores them under the caller-supplied title instead of
     * looking one up. Unlike the title requests, it never calls the global listeners.
     */
    public void requestIssuesById(final List<String> issueIds, final Title currentTitle, final Map<String, Object> issueFields, final KioskKitIssuesListener kioskKitIssuesListener) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // An empty id list queues a task that makes no request, so the listener is never
                // called.
                if (!issueIds.isEmpty()) {
                    _connectionHelper.getIssuesById(issueIds, issueFields, new IssuesByIdListener() {
                        @Override
                        public void onIssuesByIdFinished(final List<IssueInfo> issueInfoList, final ConnectionError connectionError) {

                            BaseAsyncTask saveIssueAsyncTask = new BaseAsyncTask<Void, Void, List<Issue>>() {

                                private ConnectionError _connectionError;

                                @Override
                                protected List<Issue> doInBackground(Void... voids) {

                                    List<Issue> issuesRetrieved = new ArrayList<>();
                                    _connectionError = connectionError;
                                    if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                        if (issueInfoList.size() != 0) {

                                            // The given currentTitle is passed to the database
                                            // update even when it is null.
                                            issuesRetrieved = updateIssuesInDatabase(currentTitle, issueInfoList, true);

                                            issuesRetrieved = (List<Issue>) CollectionsUtils.filter(issuesRetrieved, new CollectionsUtils.Predicate<Issue>() {
                                                @Override
                                                public boolean apply(Issue item) {
                                                    return isIssueAvailable(item);
                                                }
                                            });

                                        } else {
                                            // A successful but empty response becomes
                                            // NoIssuesError, and the listener gets an empty list.
                                            _connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                        }
                                    }

                                    return issuesRetrieved;
                                }

                                @Override
                                protected void onPostExecute(List<Issue> issuesRetrieved) {
                                    super.onPostExecute(issuesRetrieved);
                                    if (kioskKitIssuesListener != null) {
                                        // The listener receives the same title object the caller
                                        // passed in, not one read back from the database.
                                        kioskKitIssuesListener.onIssuesUpdated(currentTitle, issuesRetrieved, _connectionError);
                                    }
                                }
                            };

                            saveIssueAsyncTask.submit();
                        }
                    });
                }
            }
        };
        executeDPConnectionTask(task);
    }


}
