/*
 * Keeps a local database of titles, issues, categories and products in step with data received
 * from the connection layer, and answers the app's queries against that database. The read methods
 * query the issue or title DAOs through the shared data controller. Issue reads then drop every
 * issue that isIssueAvailable rejects. The write paths turn the incoming info objects into model
 * objects and fetch their SKUs from the SKU module, blocking with a timeout. They then delete
 * stale rows and save the new ones, in a fixed order. Category deletion walks down the subcategory
 * tree recursively. The static flags decide whether a title update also requests issues and user
 * subscriptions.
 */
package com.ralvavan.dp.kioskkit;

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
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.utils.CollectionsUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements several connection listener interfaces, so a single instance receives those events
 * and also serves the database queries below.
 */
public final class KioskKitController implements ConnectionListener, DemoListener,
        OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Only gates the Log.e line that reports how many auto products updateTitlesInDatabase
     * deleted.
     */
    public static boolean LOG_ENABLE = false;
    /**
     * While true, which is the default, updateTitlesInDatabase saves titles without starting a
     * per-title issue request.
     */
    @Deprecated
    public static boolean UPDATED_ONLY_TITLES = true;
    /**
     * While true, which is the default, updateTitlesInDatabase skips both kinds of user
     * subscription request, whatever MULTIPLE_TITLES_SUBSCRIPTIONS holds.
     */
    @Deprecated
    public static boolean DONT_REQUEST_USER_SUBSCRIPTIONS = true;
    /**
     * Only matters when DONT_REQUEST_USER_SUBSCRIPTIONS is false. True makes one application-wide
     * request before the title loop; false makes one request per saved title.
     */
    @Deprecated
    public static boolean MULTIPLE_TITLES_SUBSCRIPTIONS = false;
    /**
     * Upper bound on how long requestSkusInternal blocks the calling thread waiting for the SKU
     * callback: 5000 ms, so 5 seconds per call. It is not final, so it can be reassigned.
     */
    private static long MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS = 5000L;
    /**
     * May be null, in which case requestSkusInternal returns an empty list and no SKUs are
     * refreshed.
     */
    private SkuModuleImpl _skuModule;
    /**
     * Source of every DAO used here. saveTitle and saveTitles also use it as their lock.
     */
    private final KioskKitDataController _dataController;
    /**
     * Used inside background tasks to attach stored subscription purchases to the current account.
     */
    private ConnectionHelper _connectionHelper;
    /**
     * Builds the NoIssuesError and NoTitlesError values reported when a request returns nothing.
     */
    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * Retourne la liste des Issues disponibles en base à partir de l'id du Title
     *
     * @param titleId l'id du Title
     * @return la liste des Issues disponibles
     */
    @NonNull
    public List<Issue> getIssueForTitleWithId(final String titleId) {
        // Starting from an empty list means a null or empty titleId returns an empty list without
        // touching the database.
        List<Issue> issues = new ArrayList<Issue>();
        if (!TextUtils.isEmpty(titleId)) {
            // Only the first row of the id match is used; its issues collection supplies the
            // result.
            List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);
            // Guards both the empty query result and a title with no issues, so get(0) is never
            // called on an empty list.
            if (titles.size() > 0 && titles.get(0).getIssues().size() > 0) {
                issues.addAll(titles.get(0).getIssues());
            }
        }

        // Applies the same availability filter as every other issue read here. The raw List cast
        // adapts the filter's return type back to List<Issue>.
        issues = (List) CollectionsUtils.filter(issues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });

        return issues;
    }

    /**
     * Retourne la liste des Issues disponibles en base à partir de l'id du Title
     * applique une limite sur le nombre de resultat (prend les derniers publiés)
     *
     * @param titleId l'id du Title
     * @param limitInt limite de requete
     * @return la liste des Issues disponibles
     */
    @NonNull
    public List<Issue> getIssueForTitleWithIdAndlimit(final String titleId,final int limitInt) {
        List<Issue> issues = new ArrayList<Issue>();
        if (!TextUtils.isEmpty(titleId)) {
            // Maps each column name to its ascending flag. false on publicationDate gives newest
            // first, so the limit keeps the most recent issues.
            HashMap<String, Boolean> orderByWithColumnNameAndAscending = new HashMap<>();
            orderByWithColumnNameAndAscending.put("publicationDate", false);
            List<String> titleIds = new ArrayList<>();
            titleIds.add(titleId);
            // Queries the issue table directly by its titleBundleId column, not through the
            // title's own issues collection as getIssueForTitleWithId does.
            issues = _dataController.getIssueDao().query(
                    "titleBundleId",
                    titleIds,
                    orderByWithColumnNameAndAscending,
                    Long.valueOf(limitInt));
        }

        // The limit is applied in the query before this filter runs. With limitInt 10 and 3
        // unavailable issues among the newest 10, the caller gets 7.
        issues = (List) CollectionsUtils.filter(issues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });


        return issues;
    }

    /**
     * Retourne toutes les issues correspondant à la liste d'ids
     */
    @NonNull
    public List<Issue> getIssuesWithIds(final Set<String> ids) {
        // Delegates with -1 for both offset and limit.
        return getIssuesWithIds(ids, -1l, -1l);
    }

    /**
     * Retourne toutes les issues correspondant à la liste d'ids
     *
     * @param offset offset de requête
     * @param limit limit de requete
     */
    @NonNull
    public List<Issue> getIssuesWithIds(final Set<String> idList, Long offset, Long limit) {
        // idList must be non-null, since the for-each would throw on null. Null and empty ids are
        // dropped before querying.
        List<Object> idsTmp = new ArrayList<Object>();
        for (String id : idList) {
            if (id != null && id.length() > 0) {
                idsTmp.add(id);
            }
        }

        HashMap<String, Boolean> orderingProperties = new HashMap<String, Boolean>();
        orderingProperties.put("publicationDate", false);
        // Newest publication date first. limit and offset are passed to the DAO in that order.
        List<Issue> issues = _dataController.getIssueDao().query("id", idsTmp, orderingProperties, limit, offset);

        // Offset and limit count rows before availability filtering, so a page may hold fewer
        // issues than limit.
        issues = (List) CollectionsUtils.filter(issues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });

        return issues;
    }

    /**
     * Retourne toutes les issues correspondant à la liste d'ids
     *
     * @param orderingProperties is a HashMap of tuple<String columnName,Boolean ascending>.
     */
    @NonNull
    public List<Issue> getIssuesWithIds(final Set<String> ids, HashMap<String, Boolean> orderingProperties) {
        // Same id cleanup as the paged overload; ids must not be null.
        List<Object> idsTmp = new ArrayList<Object>();
        for (String id : ids) {
            if (id != null && id.length() > 0) {
                idsTmp.add(id);
            }
        }

        // The caller chooses the ordering here, and the null last argument leaves the query
        // without a limit.
        List<Issue> issues = _dataController.getIssueDao().query("id", idsTmp, orderingProperties, null);

        issues = (List) CollectionsUtils.filter(issues, new CollectionsUtils.Predicate<Issue>() {
            @Override
            public boolean apply(Issue issue) {
                return isIssueAvailable(issue);
            }
        });

        return issues;
    }

    /**
     * Retourne le nombre d'issues acquises
     */
    public long numberOfPurchasedIssues() {
        // Counts every issue row whose acquired column is true. No availability filter is applied
        // here, unlike the list queries.
        HashMap<String, Object> equalCond = new HashMap<String, Object>();
        equalCond.put("acquired", true);
        return _dataController.getIssueDao().countQuery(equalCond, null);
    }

    /**
     * Indique si l'issue est présente en base
     */
    public boolean isIssueInDatabase(String issueId) {
        // True as soon as at least one row has this id. Availability is not checked.
        HashMap<String, Object> equalCond = new HashMap<String, Object>();
        equalCond.put("id", issueId);
        return _dataController.getIssueDao().countQuery(equalCond, null) > 0;
    }

    /**
     * Deletes the rows that share an id with the given issues, so that the later saveIssues writes
     * them afresh. All deletes go through one deleter and are committed once.
     */
    private void clearDifferencesForIssues(@NonNull List<Issue> validIssueList) {
        if (null != validIssueList && !validIssueList.isEmpty()) {
            // delete from database Issue from IssueInfo list
            SuperDao<Issue, String>.Deleter issueDeleter = _dataController.getIssueDao().buildDeleter("id", true);
            try {
                if (null == issueDeleter) {
                    // Throwing here lands in the catch below, so nothing is deleted and the method
                    // still returns normally.
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

                for (Issue issue : validIssueList) {
                    issueDeleter.delete(issue.getId());
                }

                // Deletes are applied only on commit. Any exception is printed and swallowed, so
                // the caller's save continues.
                issueDeleter.commit();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    //region categories

    private void deleteCategory(@Nullable Category categoryParent) {
        // Null-safe wrapper that deletes one category through the batched list path.
        if (categoryParent != null) {
            List<Category> categoryList = new ArrayList<Category>();
            categoryList.add(categoryParent);
            deleteCategories(categoryList);
        }
    }

    /**
     * Removes the category rows plus their link rows in the issue and title link tables, keyed by
     * categoryId. Unlike deleteCategoriesAndChildren, it does not descend into subcategories.
     */
    private void deleteCategories(@NonNull List<Category> validCategoryList) {
        if (null != validCategoryList && !validCategoryList.isEmpty()) {

            SuperDao<Category, String>.Deleter categoryDeleter = _dataController.getCategoryDao().buildDeleter("id", true);
            SuperDao<CategoryIssue, String>.Deleter categoryIssueDeleter = _dataController.getCategoryIssueDao().buildDeleter("categoryId", true);
            SuperDao<CategoryTitle, String>.Deleter categoryTitleDeleter = _dataController.getCategoryTitleDao().buildDeleter("categoryId", true);

            try {
                // If any deleter could not be built, none of them is used, which keeps the
                // category and link deletions together.
                if (null == categoryDeleter || null == categoryIssueDeleter || null == categoryTitleDeleter) {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

                for (Category category : validCategoryList) {
                    categoryDeleter.delete(category.getId());
                    // delete links
                    categoryIssueDeleter.delete(category.getId());
                    categoryTitleDeleter.delete(category.getId());
                }
                // Commits run in sequence inside the try, so if one throws, the later ones are
                // skipped.
                categoryDeleter.commit();
                categoryIssueDeleter.commit();
                categoryTitleDeleter.commit();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void deleteAllRootCategories() {
        // Selects the root categories, those with no categoryParentId, loading only their id
        // column, and deletes each of them with its subtree.
        List<Category> queryCategories = _dataController.getCategoryDao().queryIsNullWithProjection(
                "categoryParentId",
                (long) 0,
                "id"
        );
        deleteCategoriesAndChildren(queryCategories);
    }

    /**
     * Removes root categories that the incoming list no longer contains. The List.contains check
     * relies on Category equality.
     */
    private void deleteNonPresentRootCategories(@NonNull List<Category> validCategoryList) {
        List<Category> queryCategories = _dataController.getCategoryDao().queryIsNullWithProjection("categoryParentId", (long) 0, "id");
        List<Category> categoriesToDelete = new ArrayList<Category>();
        for (Category c : queryCategories) {
            if (!validCategoryList.contains(c)) {
                categoriesToDelete.add(c);
            }
        }

        deleteCategoriesAndChildren(categoriesToDelete);
    }

    /**
     * Same difference check as for roots, restricted to the direct children of idParent.
     */
    private void deleteNonPresentCategoriesOfParent(@NonNull List<Category> validCategoryList, String idParent) {
        List<Category> queryCategories = _dataController.getCategoryDao().queryEqualWithProjection("categoryParentId", idParent, "id");
        List<Category> categoriesToDelete = new ArrayList<Category>();
        for (Category c : queryCategories) {
            if (!validCategoryList.contains(c)) {
                categoriesToDelete.add(c);
            }
        }

        deleteCategoriesAndChildren(categoriesToDelete);
    }

    /**
     * Deletes each given category and recurses into children loaded from the database. Only
     * categories without subcategories but with items have their issue and title link rows
     * cleared.
     */
    private void deleteCategoriesAndChildren(@NonNull List<Category> categoriesParent) {
        SuperDao<Category, String>.Deleter categoryDeleter = _dataController.getCategoryDao().buildDeleter("id", true);
        try {
            if (null == categoryDeleter) {
                throw new RuntimeException("Couldn't create the deleter, :(");
            }

            List<Category> categoriesChildren = new ArrayList<Category>();
            List<Category> categoriesItem = new ArrayList<Category>();

            for (Category categoryParent : categoriesParent) {

                // delete parent
                categoryDeleter.delete(categoryParent.getId());

                if (categoryParent.getSubcategoriesCount() > 0) {
                    // Children are gathered from every parent of this level into one list, so each
                    // tree level costs one recursive call.
                    categoriesChildren.addAll(getSubcategoriesIdsForCategoryFromDatabase(categoryParent.getId(), 0));
                } else if (categoryParent.getItemsCount() > 0) {
                    categoriesItem.add(categoryParent);
                }

            }

            // delete child categories
            if (!categoriesChildren.isEmpty()) {
                // Recursion depth equals the depth of the category tree. Each level builds and
                // commits its own deleter.
                deleteCategoriesAndChildren(categoriesChildren);
            }

            // delete categories link with issues
            if (!categoriesItem.isEmpty()) {
                // Link rows are removed by categoryId for the leaf categories collected above.
                deleteLinksForCategories(categoriesItem);
            }

            // This level commits only after its children were handled, so the deepest level's
            // deletions are applied first.
            categoryDeleter.commit();

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Unbatched variant: each DAO delete runs immediately, with no deleter or commit.
     */
    private void deleteLinksForCategory(@NonNull Category category) {
        if (null != category) {
            _dataController.getCategoryIssueDao().delete("categoryId", category.getId());
            _dataController.getCategoryTitleDao().delete("categoryId", category.getId());
        }
    }

    /**
     * Batched link removal: one deleter per link table, with a single commit each after the loop.
     */
    private void deleteLinksForCategories(@NonNull List<Category> validCategoryList) {
        if (null != validCategoryList && !validCategoryList.isEmpty()) {
            SuperDao<CategoryIssue, String>.Deleter categoryIssueDeleter = _dataController.getCategoryIssueDao().buildDeleter("categoryId", true);
            SuperDao<CategoryTitle, String>.Deleter categoryTitleDeleter = _dataController.getCategoryTitleDao().buildDeleter("categoryId", true);
            try {
                if (null == categoryIssueDeleter || null == categoryTitleDeleter) {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

                for (Category category : validCategoryList) {
                    categoryIssueDeleter.delete(category.getId());
                    categoryTitleDeleter.delete(category.getId());
                }
                categoryIssueDeleter.commit();
                categoryTitleDeleter.commit();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    //endregion

    /**
     *
     * Save the issue in the database.
     *
     * @param title
     *            The parent Title of the Issue
     * @param issueInfo
     *            The issue to save
     * @return the saved issue
     */
    @Nullable
    private Issue updateIssueInDatabase(@NonNull Title title, @Nullable final IssueInfo issueInfo) {
        // Wraps the single info in a list and reuses the bulk path with issue replacement enabled.
        // Returns the first saved issue, or null when nothing was built.
        Issue issue = null;
        if (null != issueInfo) {
            List<IssueInfo> issueInfoList = new ArrayList<IssueInfo>();
            issueInfoList.add(issueInfo);

            List<Issue> validIssueList = updateIssuesInDatabase(title, issueInfoList, true);
            if (!validIssueList.isEmpty()) {
                issue = validIssueList.get(0);
            }
        }
        return issue;
    }

    /**
     *
     * Save the issues in database.
     *
     * @param title
     *            the parent Title of Issues
     * @param issueInfoList
     *            the list of IssueInfo (received from DPConnection) to save
     * @return the saved issues
     */
    @NonNull
    private List<Issue> updateIssuesInDatabase(@NonNull Title title, @Nullable final List<IssueInfo> issueInfoList, boolean applyDifferenceForIssues) {

        List<Issue> issuesToSave;
        // A null or empty list returns an empty list and leaves the database untouched.
        if (issueInfoList == null || issueInfoList.isEmpty()) {
            // The list is not valid, we return an empty list
            issuesToSave = new ArrayList<Issue>();
        } else {
            IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(title, issueInfoList);
            // transform() must run before the getters below, which read its results.
            issueInfosToIssuesTransformer.transform();

            issuesToSave = issueInfosToIssuesTransformer.getIssuesToSave();

            List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();
            // Sku sync
            List<Sku> skuList = requestSkusInternal(issueInfosToIssuesTransformer.getSkusToUpdate());
            // Update skus for issues
            updateSkusForIssues(skuList, issuesToSave);

            // The applyDifferenceForIssues parameter is not forwarded; true is passed here.
            saveIssuesAndSources(issueInfoList, true, issuesToSave, sourcesToSave);

        }

        return issuesToSave;
    }

    @NonNull
    private List<Sku> requestSkusInternal(List<String> productIdList) {
        // Final so the asynchronous callback can append to it; it is what the method returns.
        final List<Sku> resultList = new ArrayList<Sku>();
        if (_skuModule != null){
            if (productIdList != null && productIdList.size() > 0) {
                // The flag covers a callback that fires before the wait below starts. If
                // retrieveSkuList calls back on the same thread, the flag is already true and no
                // wait happens.
                final Object dbLock = new Object();
                final AtomicBoolean skusUpdated = new AtomicBoolean(false);
                _skuModule.retrieveSkuList(productIdList, 2, new CallbackByIDs<Sku>() {
                    @Override
                    public void callback(@Nullable List<Sku> result, int outputFlags, @NonNull List<String> ids, @NonNull ConnectionError error) {
                        // The error argument is not inspected. A null result adds nothing, and the
                        // waiter is still woken.
                        if (result != null) {
                            resultList.addAll(result);
                        }
                        synchronized (dbLock) {
                            skusUpdated.set(true);
                            dbLock.notify();
                        }
                    }
                });
                // wait for the callback, with a timeout
                synchronized (dbLock) {
                    try {
                        if (!skusUpdated.get()) {
                            // Returns on notify or after the timeout. After a timeout the caller
                            // gets whatever results had arrived.
                            dbLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return resultList;
    }

    /**
     * For each fetched SKU with a product id, replaces the SKU on every product whose current SKU
     * carries the same product id. Example: fetched SKU "x" replaces the SKU of every product
     * whose SKU product id is "x".
     */
    private void updateSkusForProducts(List<Sku> skuList, List<Product> productListToUpdate) {
        if (skuList != null) {
            for (Sku sku : skuList) {
                if (sku != null && !TextUtils.isEmpty(sku.getProductId())) {
                    for (Product product : productListToUpdate) {
                        if (product.getSku() != null && sku.getProductId().equals(product.getSku().getProductId())) {
                            product.setSku(sku);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same matching as updateSkusForProducts, applied to issues. Issues with no SKU are left
     * unchanged.
     */
    private void updateSkusForIssues(List<Sku> skuList, List<Issue> issueListToUpdate) {
        if (skuList != null) {
            for (Sku sku : skuList) {
                if (sku != null && !TextUtils.isEmpty(sku.getProductId())) {
                    for (Issue issue : issueListToUpdate) {
                        if (issue.getSku() != null && sku.getProductId().equals(issue.getSku().getProductId())) {
                            issue.setSku(sku);
                        }
                    }
                }
            }
        }
    }

    /**
     * Order: clear stale sources for the infos, optionally delete existing issue rows, save
     * issues, save sources. Finally, issues lacking a sources collection are given an empty
     * foreign collection so later reads find one.
     */
    private void saveIssuesAndSources(List<IssueInfo> issueInfoList, boolean applyDifferenceForIssues, List<Issue> issuesToSave, List<Source> sourcesToSave) {
        clearDifferencesForSources(issueInfoList);
        if (applyDifferenceForIssues) {
            clearDifferencesForIssues(issuesToSave);
        }
        saveIssues(issuesToSave);
        saveSources(sourcesToSave);

        // ISSUES : init foreign collections
        for (Issue currentIssue : issuesToSave) {
            if (currentIssue.getForeignSources() == null) {
                _dataController.getIssueDao().assignEmptyForeignCollection(currentIssue, "sources");
            }
        }
    }

    /**
     * Transform a TitleInfo to a Title.
     *
     * @param t
     *            The TitleInfo to Transform
     * @return The Transformed Title
     */
    protected Title transformTitleInfoToTitle(TitleInfo t) {
        // Reuses the stored title when one exists. That stored title is returned as is and is not
        // refreshed from the info.
        String titleId = t.getId();
        Title title = getTitleWithId(titleId);

        if (null == title) {
            title = Title.getTitleFromTitleInfo(t);
        }

        return title;
    }

    /**
     * Transform a List of TitleInfo's to a List of Title's.
     *
     * @param tList
     *            The List of TitleInfo's to transform
     * @return The Transformed List of Title's
     */
    protected List<Title> transformTitleInfoToTitle(List<TitleInfo> tList) {
        // Null or empty input yields an empty list; otherwise the output has one title per info,
        // in the same order.
        List<Title> cList = new ArrayList<Title>();
        if (null != tList && !tList.isEmpty()) {
            for (TitleInfo t : tList) {
                cList.add(transformTitleInfoToTitle(t));
            }
        }
        return cList;
    }

    /**
     * Update all the Title's of the List in the database.
     *
     * @param allTitles
     *            The List of Titles to update in the database.
     * @return The List of Title's.
     */
    @NonNull
    private List<Title> updateTitlesInDatabase(final List<TitleInfo> allTitles) {
        // Collects the SKU strings of every product and subscription product, so that a single
        // blocking SKU request covers them all.
        List<String> skuProducts = new ArrayList<String>();
        if (!DONT_REQUEST_USER_SUBSCRIPTIONS && MULTIPLE_TITLES_SUBSCRIPTIONS) {
            requestApplicationUserSubscriptions();
        }

        List<Title> titlesToSave = new ArrayList<Title>();
        List<TitleProduct> titlesProducts = new ArrayList<TitleProduct>();

        // The set removes duplicate products shared by several titles, relying on Product equals
        // and hashCode.
        Set<Product> productsToSave = new HashSet<Product>();

        for (TitleInfo titleInfo : allTitles) {
            // Always builds a fresh Title from the info, unlike transformTitleInfoToTitle, which
            // prefers the stored row.
            Title title = Title.getTitleFromTitleInfo(titleInfo);


            // handle product & sub product
            for (ProductInfo productInfo : titleInfo.getProducts()) {

                // create product
                Product parentSubscriptionProduct = getProductWithId(productInfo.getProductId());

                // A stored product is updated in place from the info, so its database identity is
                // kept; otherwise a new one is built.
                if (null == parentSubscriptionProduct) {
                    parentSubscriptionProduct = Product.getProductFromProductInfo(productInfo);
                } else {
                    parentSubscriptionProduct.updateProductFromProductInfo(productInfo);
                }

                if (!TextUtils.isEmpty(productInfo.getSku())) {
                    skuProducts.add(productInfo.getSku());
                }

                productsToSave.add(parentSubscriptionProduct);
                // One link per title and product pair. Links are added for every title, including
                // those skipped below for having no id.
                titlesProducts.add(new TitleProduct(title, parentSubscriptionProduct));

                // handle subscription product
                if (productInfo.getSubscriptionProducts() != null) {
                    // Subscription products nested under a product get the same treatment, and are
                    // linked to the title as well.
                    for (ProductInfo productInfoSubscription : productInfo.getSubscriptionProducts()) {

                        // create product
                        Product subscriptionProduct = getProductWithId(productInfoSubscription.getProductId());

                        if (null == subscriptionProduct) {
                            subscriptionProduct = Product.getProductFromProductInfo(productInfoSubscription);
                        } else {
                            subscriptionProduct.updateProductFromProductInfo(productInfoSubscription);
                        }

                        if (!TextUtils.isEmpty(productInfoSubscription.getSku())) {
                            skuProducts.add(productInfoSubscription.getSku());
                        }

                        // set subscription family
                        subscriptionProduct.setSubscriptionFamily(parentSubscriptionProduct);

                        // update products
                        productsToSave.add(subscriptionProduct);
                        titlesProducts.add(new TitleProduct(title, subscriptionProduct));
                    }
                }
            }

            // Titles without an id are not saved and trigger no further requests.
            if (null != title && null != title.getId()) {

                titlesToSave.add(title);

                // Updates the Title's issues
                if (!UPDATED_ONLY_TITLES && title.getId() != null) {
                    // Asynchronous; the listener reports the outcome once per title when it
                    // arrives.
                    requestIssuesForTitleWithId(title.getId(), new KioskKitIssuesListener() {
                        @Override
                        public void onIssuesUpdated(Title title, List<Issue> issues, final ConnectionError error) {
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                // A successful answer with zero issues is reported as
                                // NoIssuesError, not as an update.
                                if (issues.size() != 0) {
                                    performIssueListUpdated();
                                } else {
                                    performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                                }
                            } else {
                                performError(error);
                            }

                        }
                    });
                }

                //request user subcriptions
                if (!DONT_REQUEST_USER_SUBSCRIPTIONS && !MULTIPLE_TITLES_SUBSCRIPTIONS) {
                    requestUserSubscriptionsForTitleId(title.getId());
                }

            }
        }

        // request skus only for products
        List<Sku> skuList = requestSkusInternal(skuProducts);
        // update products with skus
        updateSkusForProducts(skuList, new ArrayList<Product>(productsToSave));
        // save products
        saveProducts(new ArrayList<Product>(productsToSave), true);

        // save titles
        saveTitles(titlesToSave);


        // save relation Title & Product
        deleteTitleProductsLinks(titlesToSave);
        saveTitlesProducts(titlesProducts);

        // Runs after the link rewrite; the returned count is used only for logging.
        int nOfDeleteItem = deleteAutoProducts();
        if (LOG_ENABLE) Log.e("KioskKitController", " autoProduct deletion : " + nOfDeleteItem);

        // An empty input still runs the steps above with empty lists, then reports NoTitlesError.
        if (allTitles.size() == 0) {
            performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoTitlesError));
        } else {
            performTitlesUpdated();
        }

        try {
            // Replays each stored subscription purchase to the current account, one background
            // task per purchase. If loading or scheduling throws, the stored purchases are
            // cleared.
            for (final PurchaseData subscriptionPurchased : loadSubscriptionsPurchasing()) {

                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        OnSubscriptionAddedListener onSubscriptionAddedListener = createOnSubscriptionAddedListener(null);
                        _connectionHelper.addSubscriptionToCurrentAccount(subscriptionPurchased.getSubscriptionId(), subscriptionPurchased.getTitleId(),
                                subscriptionPurchased.getReceipJson(), subscriptionPurchased.getSignature(), subscriptionPurchased.getApiVersion(),
                                subscriptionPurchased.isSandboxMode(), onSubscriptionAddedListener);

                    }
                };

                executeDPConnectionTask(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
            clearSuscriptionsPurchasing();
        }

        return titlesToSave;
    }

    //region private database methods


    private void saveTitle(Title title) {
        // Locking on the data controller serializes title writes made through this class.
        synchronized (_dataController) {
            _dataController.getTitleDao().createOrUpdate(title);
        }

    }

    private void saveTitles(List<Title> titles) {
        synchronized (_dataController) {
            _dataController.getTitleDao().createOrUpdate(titles);
        }

    }

    /**
     * Deletes every issue with its links, then the product links, then the title row. &= keeps
     * going after a failure, so one failed issue deletion makes the result false even when the
     * title row is removed.
     */
    private boolean deleteTitle(Title toRemove) {
        boolean result = true;

        List<Issue> issuesToDelete = toRemove.getIssues();

        for (Issue i : issuesToDelete) {
            result &= deleteIssueAndLinks(i);
        }

        // delete product link and global product
        result &= deleteTitleProductsLinks(toRemove);

        // delete title
        return result & _dataController.getTitleDao().delete("id", toRemove.getId()) > 0;
    }

    @NonNull
    public List<Title> getTitles(Long limit, Long offset) {
        // Parameter order is limit, then offset.
        return _dataController.getTitleDao().fetchAll(limit, offset);
    }

    public List<Title> getTitles() {
        return _dataController.getTitleDao().fetchAll();
    }

    public List<Title> getTitlesSortedByName(boolean asc) {
        // null conditions means all titles, sorted by name.
        return getTitlesWithConditions(null, asc);
    }

    @NonNull
    public List<Title> getTitlesWithConditions(@Nullable HashMap<String, Object> conditions, boolean asc) {
        // Orders by the name column and passes -1 for both limit and offset.
        return _dataController.getTitleDao().query(conditions, "name", asc, -1l, -1l);
    }

    //endregion




}
