/*
 * Keeps the local database in step with data from the connection layer and answers the kiosk's
 * read queries about titles, products, title–product links, sources and featured items. Every read
 * and write goes through the DAOs of _dataController, and most writes lock on that same object so
 * that batches don't interleave. The sync helpers compare incoming info lists with stored rows and
 * then save, rebuild or delete. The product helpers also edit the subscribed product id list kept
 * in _connectionHelper's user data, and that list is written to disk only through _context.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class contains common {@link ConnectionListener} override.
 * Here is the main link between the connection helper and this Kit.
 */
public final class KioskKitController implements ConnectionListener, DemoListener,
        OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {
    /**
     * Public mutable switch that turns on the debug logging in clearDifferencesForTitles,
     * updateTitles and clearDifferencesForSources; it is off by default.
     */
    public static boolean LOG_ENABLE = false;
    // The data controller
    private final KioskKitDataController _dataController;
    /**
     * Supplies the user data whose subscribed product id list the product update methods read and
     * change; those methods dereference it with no null check.
     */
    private ConnectionHelper _connectionHelper;
    /**
     * Used only to persist the user data in updateUserProductsInUserData.
     */
    private Context _context;
    /**
     * Get title which has the same id of the parameter.
     *
     * @param titleId The title id we want to retrieve
     * @return Retrieve the title with the id titleId, null otherwise
     */
    public Title getTitleWithId(@NonNull final String titleId) {
        // Stays null when the id is empty or no row matches, so callers must handle a null result.
        Title title = null;
        if (!TextUtils.isEmpty(titleId)) {
            List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);
            // If several rows share the id, the first one returned by the DAO is taken.
            if (titles.size() > 0) {
                title = titles.get(0);
            }
        }

        return title;
    }

    /**
     * Retrieve all titles which have one of the ids given in parameter.
     *
     * @param titleIDs The list of title id
     * @return the list of titles which have one of the ids given in parameter
     */
    public List<Title> getTitlesWithIDs(@NonNull final List<String> titleIDs) {
        List<Title> titles = new ArrayList<Title>();

        // Guards against null even though the parameter is marked NonNull; a null or empty id list
        // yields an empty list with no query run.
        if (titleIDs != null && !titleIDs.isEmpty()) {
            // Selects the titles whose id is in the list, ordered by the name column.
            titles.addAll(_dataController.getTitleDao().query("id", titleIDs, "name", false, null));
        }

        return titles;
    }

    @NonNull
    public List<Title> getTitlesWithPurchases() {
        // Passes -1 for both limit and offset, the same pair that getSubscriptions and
        // getAllSources pass for their unbounded fetches.
        return getTitlesWithPurchases(-1l, -1l);
    }

    @NonNull
    public List<Title> getTitlesWithPurchases(Long limit, Long offset) {
        // Two steps: collect the distinct titleBundleId values of issues with acquired true, then
        // load the titles with those ids. For example, issues A(t1, acquired), B(t1, acquired) and
        // C(t2, not acquired) give [t1], so only title t1 is returned.
        HashMap<String, Object> equalCond = new HashMap<>();
        equalCond.put("acquired", true);
        List<String> titleIds = _dataController.getIssueDao().querySelectDistinctRawAnd("titleBundleId", equalCond, null, true);
        return _dataController.getTitleDao().query("id", titleIds, null, limit, offset);
    }

    //region Titles
    private void clearDifferencesForTitles(@NonNull List<TitleInfo> newTitles) {


        // Keyed by id, so if an id appears twice in newTitles the later entry wins.
        HashMap<String, TitleInfo> newTitlesMap = new HashMap<>();
        List<Title> currentTitles = getTitles();
        List<Title> titlesToDelete = new ArrayList<>();
        List<Title> titlesToSave = new ArrayList<>();

        for (TitleInfo newTitle : newTitles) {
            newTitlesMap.put( newTitle.getId(), newTitle);
        }

        // Only stored titles drive the loop, so an incoming id with no stored row is neither
        // inserted nor counted. For example, stored {t1, t2} and incoming {t1, t3} rebuild t1 from
        // its info, delete t2 and ignore t3.
        for (Title currentTitle : currentTitles) {
            if(newTitlesMap.containsKey(currentTitle.getId())) {
                titlesToSave.add( Title.getTitleFromTitleInfo(newTitlesMap.get(currentTitle.getId())) );
            } else {
                titlesToDelete.add(currentTitle);
            }
        }

        // Saves run before deletions, and the saves use fresh Title objects built from the
        // incoming info rather than the stored rows.
        if(!titlesToSave.isEmpty()) {
            saveTitles(titlesToSave);
        }
        // Titles are removed one call at a time, after the batch save has finished.
        for (Title title : titlesToDelete)
            deleteTitle(title);

        if (LOG_ENABLE) {
            Log.d("KioskKitController", "Title update : " + titlesToSave.size() + " updated, " + titlesToDelete.size() + " removed.");
        }
    }

    /**
     * Same matching as clearDifferencesForTitles, but stored titles that are missing from the
     * incoming list are kept, and unknown incoming ids are still ignored.
     */
    private void updateTitles(@NonNull List<TitleInfo> newTitles) {


        HashMap<String, TitleInfo> newTitlesMap = new HashMap<>();
        List<Title> currentTitles = getTitles();
        List<Title> titlesToSave = new ArrayList<>();

        for (TitleInfo newTitle : newTitles) {
            newTitlesMap.put( newTitle.getId(), newTitle);
        }

        for (Title currentTitle : currentTitles) {
            if(newTitlesMap.containsKey(currentTitle.getId())) {
                titlesToSave.add( Title.getTitleFromTitleInfo(newTitlesMap.get(currentTitle.getId())) );
            }
        }

        if(!titlesToSave.isEmpty()) {
            saveTitles(titlesToSave);
        }

        if (LOG_ENABLE) {
            Log.d("KioskKitController", "Title update : " + titlesToSave.size() + " updated.");
        }
    }
    //endregion

    //region Product

    /**
     * Store product in database.
     *
     * @param product The product to store
     */
    protected final void saveProduct(@Nullable Product product) {
        // Uses keepSubscribedInfos false, so the product's own subscribed flag is written as it
        // stands.
        saveProduct(product, false);
    }

    /**
     * Store product in database.
     *
     * @param product The product to store
     * @param keepSubscribedInfos If the product is not subscribed, keep the subscribed value already stored.
     */
    protected final void saveProduct(@Nullable Product product, boolean keepSubscribedInfos) {
        // A product is stored only when it is non-null and has a non-null subscription interval
        // that is not exactly "Unlimited"; contentEquals is case-sensitive. Any other product is
        // dropped without notice.
        if (product != null && product.getSubscriptionInterval() != null && !product.getSubscriptionInterval().contentEquals("Unlimited")) {
            // The stored subscribed flag is copied only when the incoming product reports false.
            // For example, an incoming unsubscribed product whose stored row is subscribed keeps
            // true, while an incoming true is always written.
            if (keepSubscribedInfos && !product.isSubscribed()) {
                Product oldProduct = getProductWithId(product.getId());
                if (oldProduct != null) {
                    product.setSubscribed(oldProduct.isSubscribed());
                }
            }
            // The sku is written before the product, and both writes happen under the same lock
            // that the other writers use.
            synchronized (_dataController) {
                if (product.getSku() != null) {
                    _dataController.getSkuDao().createOrUpdate(product.getSku());
                }
                _dataController.getProductDao().createOrUpdate(product);
            }
        }
    }
    /**
     * Store products in database.
     *
     * @param products          List of products to store.
     */
    protected final void saveProducts(@Nullable List<Product> products) {
        saveProducts(products, false);
    }

    /**
     * Store products in database.
     *
     * @param products          List of products to store.
     * @param keepSubscribedInfos In case of update, subscribed will not be updated.
     */
    protected final void saveProducts(@Nullable List<Product> products, boolean keepSubscribedInfos) {
        // A null or empty list does nothing and takes no lock.
        if (products != null && !products.isEmpty()) {
            List<Product> productsToSave = new ArrayList<Product>();
            List<Sku> skuToSave = new ArrayList<Sku>();
            for (Product product : products) {
                // The interval filter applies to products only, so a product with interval
                // "Unlimited" and a sku still has its sku saved while the product row is skipped.
                if (product.getSubscriptionInterval() != null && !product.getSubscriptionInterval().contentEquals("Unlimited")) {
                    productsToSave.add(product);
                }
                if (product.getSku() != null) {
                    skuToSave.add(product.getSku());
                }
            }

            synchronized (_dataController) {
                if (!skuToSave.isEmpty()) {
                    _dataController.getSkuDao().createOrUpdate(skuToSave);
                }

                // In the batch path the stored subscribed value is preserved by the
                // KeepProductSubscribedValueTrigger handed to the DAO, not by the per-product
                // lookup that saveProduct does.
                if (keepSubscribedInfos) {
                    _dataController.getProductDao().createOrUpdate(productsToSave, new KeepProductSubscribedValueTrigger());
                } else {
                    _dataController.getProductDao().createOrUpdate(productsToSave);
                }
            }
        }
    }

    /**
     * Delete a product from database.
     *
     * @param toRemove The product to remove
     * @return true if success
     */
    private boolean deleteProduct(Product toRemove) {
        // A null product becomes an empty list, and deleteProducts still runs its delete calls
        // with empty id lists.
        List<Product> allToRemoved = new ArrayList<>();
        if (toRemove != null) {
            allToRemoved.add(toRemove);
        }
        return deleteProducts(allToRemoved);
    }

    /**
     * Delete products from database.
     *
     * @param allToRemoved List of products to remove
     * @return true if success
     */
    public boolean deleteProducts(List<Product> allToRemoved) {
        // The result is the AND of every delete; each delete counts as a success when the DAO
        // returns a value greater than -1.
        boolean result = true;
        List<String> toRemoveIDs = new ArrayList<>();
        List<String> toRemoveSku = new ArrayList<>();
        for (Product product : allToRemoved) {
            toRemoveIDs.add(product.getId());
            if (product.getSku() != null) {
                toRemoveSku.add(product.getSku().getProductId());
            }
            if (product.getSubscriptions() != null) {
                // Each product's subscriptions are removed recursively before its own link and
                // product rows, and the recursive result is folded into the same flag.
                List<Product> subProducts = new ArrayList<Product>(product.getSubscriptions());

                if (subProducts != null && !subProducts.isEmpty()) {
                    result &= deleteProducts(subProducts);
                }
            }
        }

        // Link rows are matched on productId against the product ids taken from the skus.
        result &= _dataController.getTitleProductDao().delete("productId", toRemoveSku, null, null) > -1;
        result &= _dataController.getTitleProductDao().delete("productId", allToRemoved, null, null) > -1;
        // The non-short-circuit & means the product delete always runs, even after an earlier
        // delete has failed.
        return result & (_dataController.getProductDao().delete("id", toRemoveIDs, null, null) > -1);
    }

    /**
     * Retrieve all user subscriptions.
     *
     * @return The list of all user subscriptions
     */
    public List<Product> getAllSubscribedProducts() {
        // Matches every stored product whose isSubscribed column is true.
        return _dataController.getProductDao().queryEqual("isSubscribed", true);
    }

    /**
     * Delete all products which have auto prefixe in id.
     *
     * @return The count of deleted products
     */
    private int deleteAutoProducts() {
        // Returns the row count the DAO reports for products whose id starts with "auto".
        return _dataController.getProductDao().deleteBeginWith("id", "auto");
    }

    public List<Product> getAllProducts() {
        return _dataController.getProductDao().fetchAll();
    }

    /**
     * Get the product which have the id of the parameter. Return null if this product don't exist in database.
     *
     * @param productId The product id we need product.
     * @return The product found in database, null otherwise.
     */
    public Product getProductWithId(@NonNull final String productId) {
        Product product = null;

        // An empty id returns null without a query; if several rows match, the first is taken.
        if (!TextUtils.isEmpty(productId)) {
            List<Product> products = _dataController.getProductDao().queryEqual("id", productId);
            if (products.size() > 0) {
                product = products.get(0);
            }
        }

        return product;
    }

    public Product getProductWithTypeOfIssue(@NonNull final String typeOfIssue) {
        HashMap<String, Object> equalCond = new HashMap<>();
        equalCond.put("typeOfIssue", typeOfIssue);
        // Filters on typeOfIssue, orders by id and takes the first row, or returns null when no
        // product has that type.
        List<Product> products = _dataController.getProductDao().query(equalCond, "id", true, 1L, -1L);

        Product result = null;
        if (products != null && !products.isEmpty()) {
            result = products.get(0);
        }

        return result;
    }

    /**
     * True when the DAO counts at least one Subscription-kind product that passes the given equal
     * and not-equal conditions.
     */
    public boolean hasSubscriptions() {
        HashMap<String, Object> andEquals = new HashMap<>();
        andEquals.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
        HashMap<String, Object> andNotEquals = new HashMap<>();
        andNotEquals.put("subscriptionInterval", null);
        andNotEquals.put("subscriptionInterval", "unlimited");
        return _dataController.getProductDao().countQuery(andEquals, andNotEquals) > 0;
    }

    public List<Product> getSubscriptions() {
        HashMap<String, Object> andEquals = new HashMap<>();
        andEquals.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
        HashMap<String, Object> andNotEquals = new HashMap<>();
        andNotEquals.put("subscriptionInterval", null);
        andNotEquals.put("subscriptionInterval", "unlimited");
        // Uses the same conditions as hasSubscriptions, so change both together; the rows come
        // back ordered by id.
        return _dataController.getProductDao().query(andEquals, andNotEquals, "id", true, -1L, -1L);
    }

    public List<Product> getAvailableSubscriptions() {
        List<Product> subscriptions = getSubscriptions();
        // Turns a null DAO result into an empty list, so callers always get a list they can
        // change.
        if (subscriptions == null) {
            subscriptions = new ArrayList<>();
        }

        // Testers get every subscription; everyone else loses the products whose price is null or
        // empty. For example, A priced "1.99" and B with price "" give [A] to a non-tester.
        if(!isTester()) {
            Iterator<Product> iterator = subscriptions.iterator();
            while (iterator.hasNext()) {
                Product product = iterator.next();
                if (TextUtils.isEmpty(product.getPrice())) {
                    // skip products that have no price
                    iterator.remove();
                }
            }
        }
        return subscriptions;
    }

    public boolean isSubscribed() {
        HashMap<String, Object> andEquals = new HashMap<>();
        andEquals.put("isSubscribed", true);
        return _dataController.getProductDao().countQuery(andEquals, null) > 0;
    }

    /**
     * Every product passed in is marked subscribed and given a subscription family before the list
     * is saved with keepSubscribedInfos false, so the true flag is written.
     */
    private void updateProductsInDatabase(List<Product> subscribedProductList) {
        List<Product> productsToSave = new ArrayList<>();
        //Retrieve all products in database
        HashMap<String, Product> allProductsMap = new HashMap<>();
        // The index of all stored products by id supports both the direct id match and the label
        // scan below.
        List<Product> allProductsList = getAllProducts();
        for (Product product : allProductsList) {
            allProductsMap.put(product.getId(), product);
        }

        //For each subscribed product, link with existing product
        Product titleProduct;
        Product newFamily;
        for (Product subscribedProduct : subscribedProductList) {
            subscribedProduct.setSubscribed(true);

            //If the subscribed product has been found, get informations about the subscription family and update it
            if (allProductsMap.containsKey(subscribedProduct.getId())) {
                // A known id inherits the family already stored for that product.
                subscribedProduct.setSubscriptionFamily(allProductsMap.get(subscribedProduct.getId()).getSubscriptionFamily());
                productsToSave.add(subscribedProduct);
                // Adds the id to the user's subscribed list only when it is absent, so the list
                // holds no duplicates; the list is not saved to disk here.
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(subscribedProduct.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(subscribedProduct.getId());
                }
            } else {
                //Else, try to find informations about family, thanks to the subscription label
                boolean found = false;
                // With no id match, the first stored product with the same non-empty label gives
                // its family; when several match, HashMap iteration order decides.
                for (String titleProductsMapKey : allProductsMap.keySet()) {
                    titleProduct = allProductsMap.get(titleProductsMapKey);
                    if (!TextUtils.isEmpty(titleProduct.getLabel()) && !TextUtils.isEmpty(subscribedProduct.getLabel()) &&
                            titleProduct.getLabel().contentEquals(subscribedProduct.getLabel())) {
                        subscribedProduct.setSubscriptionFamily(titleProduct.getSubscriptionFamily());
                        found = true;
                        break;
                    }
                }
                // If family never found, create a family just for us
                if (!found) {
                    // With no label match, a new family product is built with an auto id,
                    // Subscription kind, subscribed true and the subscription's label.
                    newFamily = new Product();
                    newFamily.setId(Product.getAutoId());
                    newFamily.setKind(ConnectionGlobals.ProductKind.Subscription);
                    newFamily.setSubscribed(true);
                    newFamily.setLabel(subscribedProduct.getLabel());
                    subscribedProduct.setSubscriptionFamily(newFamily);
                }
                productsToSave.add(subscribedProduct);
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(subscribedProduct.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(subscribedProduct.getId());
                }
            }
        }
        // Products whose interval is null or "Unlimited" are still dropped by saveProducts, even
        // though their ids were added to the user data above.
        saveProducts(productsToSave, false);
    }

    /**
     * Loads the stored product or starts a new one, overwrites its fields from productInfo and
     * sets the subscribed flag; the result is not saved here.
     */
    private Product updateProduct(ProductInfo productInfo, boolean isSubscribed) {
        Product product = getProductWithId(productInfo.getProductId());
        if (product == null) {
            product = new Product();
        }
        product.updateProductFromProductInfo(productInfo);
        product.setSubscribed(isSubscribed);
        return product;
    }

    /**
     * Removes every id in allCurrentTitleProducts from the user's list, then adds back the user's
     * own ids, so ids from other titles stay untouched. For example, list [p1, p2, p9], all [p1,
     * p2] and user [p2] give [p9, p2].
     */
    private void updateUserProductsInUserData(List<Product> allCurrentTitleProducts, List<Product> userCurrentTitleProducts) {
        if (allCurrentTitleProducts != null && !allCurrentTitleProducts.isEmpty()) {
            for (Product subscription : allCurrentTitleProducts) {
                _connectionHelper.getUserData().getSubscribedProducts().remove(subscription.getId());
            }
        }
        if (userCurrentTitleProducts != null && !userCurrentTitleProducts.isEmpty()) {
            for (Product userSubscription : userCurrentTitleProducts) {
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(userSubscription.getId()))
                    _connectionHelper.getUserData().getSubscribedProducts().add(userSubscription.getId());
            }
        }
        // Saves the updated user data to disk through _context.
        _connectionHelper.getUserData().save(_context);
    }

    /**
     * Sets every product's subscribed flag to fromUserApp, saves the products and links them to
     * titleAssociated when one is given. The returned list still contains products that
     * saveProducts skipped because of their interval.
     */
    private List<Product> updateProductsInDatabase(List<Product> products, Title titleAssociated, boolean fromUserApp) {
        List<TitleProduct> titlesProducts = new ArrayList<>();
        List<Product> productsToSave = new ArrayList<>();
        for (Product product : products) {
            product.setSubscribed(fromUserApp);
            productsToSave.add(product);
            if(titleAssociated != null) {
                titlesProducts.add(new TitleProduct(titleAssociated, product));
            }
        }
        saveProducts(productsToSave, false);
        // The links are written after the products, in a separate locked batch.
        saveTitlesProducts(titlesProducts);

        return productsToSave;
    }
    //endregion

    //region TitleProduct

    /**
     * Store TitleProducts relation into database.
     *
     * @param titlesProducts The list of TitleProducts you want to store
     */
    public final void saveTitlesProducts(@Nullable List<TitleProduct> titlesProducts) {
        if (titlesProducts != null && !titlesProducts.isEmpty()) {
            // Locks on the same object as the other writers.
            synchronized (_dataController) {
                _dataController.getTitleProductDao().createOrUpdate(titlesProducts);
            }
        }
    }


    public List<TitleProduct> getTitlesProducts(boolean withFamily) {
        List<TitleProduct> titlesProducts = new ArrayList<>();
        // withFamily true returns every link row. Otherwise only links whose product has a
        // non-null subscribe_family are returned.
        if (withFamily) {
            titlesProducts = _dataController.getTitleProductDao().fetchAll();
        } else {
            try {
                QueryBuilder<TitleProduct, String> titleProductQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
                QueryBuilder<com.ralvavan.dp.kioskkit.model.Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
                productQueryBuilder.where().isNotNull("subscribe_family");
                // The variable is assigned only after the query succeeds, so a SQLException leaves
                // the empty list from the start.
                titlesProducts = titleProductQueryBuilder.join(productQueryBuilder).query();

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return titlesProducts;
    }

    public List<Product> getProductFamiliesFromTitle(String titleID) {
        List<Product> products = new ArrayList<>();

        try {
            QueryBuilder<Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
            QueryBuilder<TitleProduct, String> titleProductStringQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
            titleProductStringQueryBuilder.where().eq("titleId", titleID);
            // Keeps the products with no subscribe_family whose type column equals the literal in
            // the query, joined through the links of the given title.
            productQueryBuilder.where().isNull("subscribe_family").and().eq("type", "");
            // A SQLException here is printed, and the empty list is returned.
            List<TitleProduct> titleProducts = titleProductStringQueryBuilder.join(productQueryBuilder).query();
            for (TitleProduct titleProduct : titleProducts) {
                products.add(titleProduct.getProduct());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return products;
    }

    public List<Product> getProductsFromTitle(String titleID) {
        return getProductsFromTitle(titleID, false);
    }

    public List<Product> getProductsFromTitle(String titleID, boolean withFamily) {
        return getProductsFromTitle(titleID, withFamily, false);
    }

    public List<Product> getUserProductsFromTitle(String titleID) {
        return getUserProductsFromTitle(titleID, false);
    }

    public List<Product> getUserProductsFromTitle(String titleID, boolean withFamily) {
        return getProductsFromTitle(titleID, withFamily, true);
    }

    /**
     * Choice of product filter: with neither flag, subscribe_family not null; with fromUser only,
     * not null and isSubscribed true; with both flags, isSubscribed true only; with withFamily
     * only, no product filter, so every linked product is returned.
     */
    private List<Product> getProductsFromTitle(String titleID, boolean withFamily, boolean fromUser) {
        List<Product> products = new ArrayList<>();

        try {
            QueryBuilder<Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
            QueryBuilder<TitleProduct, String> titleProductStringQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
            titleProductStringQueryBuilder.where().eq("titleId", titleID);

            if (!withFamily || fromUser) {
                Where<Product, String> productWhere = productQueryBuilder.where();
                if (!withFamily) {
                    productWhere.isNotNull("subscribe_family");
                }
                if (fromUser) {
                    if (!withFamily) {
                        // An and() is added only when a first clause already exists, because an
                        // ORMLite Where needs it between two conditions.
                        productWhere.and();
                    }
                    productWhere.eq("isSubscribed", true);
                }
                productQueryBuilder.setWhere(productWhere);
            }

            // A SQLException is printed and whatever has been collected so far is returned, which
            // is an empty list when the query itself fails.
            List<TitleProduct> titleProducts = titleProductStringQueryBuilder.join(productQueryBuilder).query();
            for (TitleProduct titleProduct : titleProducts) {
                products.add(titleProduct.getProduct());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return products;
    }

    /**
     * product must be non-null, since its id is read before the try block.
     */
    public List<Title> getTitleFromProduct(Product product) {
        List<Title> titles = new ArrayList<>();

        try {
            QueryBuilder<Title, String> titleQueryBuilder = _dataController.getTitleDao().queryBuilder();
            QueryBuilder<TitleProduct, String> titleProductStringQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
            // Joins the title rows through the link rows that match this product's id.
            titleProductStringQueryBuilder.where().eq("productId", product.getId());
            List<TitleProduct> titleProducts = titleProductStringQueryBuilder.join(titleQueryBuilder).query();
            for (TitleProduct titleProduct : titleProducts) {
                titles.add(titleProduct.getTitle());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return titles;
    }

    public boolean deleteTitleProductsLinks(Title toRemove) {
        // True only when the DAO reports exactly one deleted row, so a title with two links gives
        // false even though both are removed.
        return (1 == _dataController.getTitleProductDao().delete("titleId", toRemove));
    }

    public boolean deleteTitleProductsLinks(Product toRemove) {
        // Same exactly-one rule as the Title overload, keyed on productId.
        return (1 == _dataController.getTitleProductDao().delete("productId", toRemove));
    }

    public boolean deleteTitleProductsLinks(List<Title> allToRemove) {
        boolean res = false;
        // Ids are queued on a batched deleter keyed on titleId and removed together when commit
        // runs.
        SuperDao<TitleProduct, String>.Deleter deleter = _dataController.getTitleProductDao().buildDeleter("titleId", true);
        try {
            // A null deleter or any exception during queueing or commit is caught and printed, and
            // the method returns false.
            if (deleter == null)
                throw new RuntimeException("Couldn't create the deleter, :(");
            for (Title title : allToRemove) {
                deleter.delete(title.getId());
            }
            // An empty list still commits and returns true.
            deleter.commit();
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
    //endregion

    //region Source

    public List<Source> getAllSources() {
        // With no conditions, returns every source ordered by id.
        return _dataController.getSourceDao().query(null, "id", true, -1L, -1L);
    }

    protected final void saveSource(@Nullable Source source) {
        // A null source is ignored; the write happens under the shared lock.
        if (source != null) {
            synchronized (_dataController) {
                _dataController.getSourceDao().createOrUpdate(source);
            }
        }
    }

    protected final void saveSources(@Nullable List<Source> sources) {
        // A null or empty list is ignored; otherwise the whole batch is written under one lock.
        if (sources != null && !sources.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getSourceDao().createOrUpdate(sources);
            }
        }
    }

    public void deleteSources(List<Source> toRemove) {
        // Runs one delete per source, with no batching and no lock, unlike
        // clearDifferencesForSources.
        for (Source current : toRemove) {
            _dataController.getSourceDao().delete("id", current.getId());
        }
    }

    private void clearDifferencesForSources(@Nullable IssueInfo issueInfo) {
        // Wraps a single issue in a list so the batched path handles it; null does nothing.
        if (issueInfo != null) {
            List<IssueInfo> issueInfoList = new ArrayList<IssueInfo>();
            issueInfoList.add(issueInfo);
            clearDifferencesForSources(issueInfoList);
        }
    }

    private void clearDifferencesForSources(@Nullable List<IssueInfo> issueInfoList) {
        if (issueInfoList != null && !issueInfoList.isEmpty()) {
            // Start time for the debug log of how long the deletion took.
            long before = SystemClock.uptimeMillis();
            SuperDao<Source, String>.Deleter deleter = _dataController.getSourceDao().buildDeleter("id", true);
            try {
                if (deleter == null)
                    throw new RuntimeException("Couldn't create the deleter, :(");
                // Queues every source id from every incoming issue, so the stored sources with
                // those ids are removed in one commit.
                for (IssueInfo ii : issueInfoList) {
                    for (SourceInfo si : ii.getSourceInfos()) {
                        deleter.delete(si.getId());
                    }
                }
                deleter.commit();
            } catch (Exception e) {
                // A null deleter or a failed commit is printed rather than thrown, so the caller
                // carries on.
                e.printStackTrace();
            }
            if (LOG_ENABLE) {
                Log.d("KioskKitController", "Deleting " + deleter.getIds().size() + " sources took " + (SystemClock.uptimeMillis() - before));
            }
        }
    }
    //endregion

    //region FeaturedItem

    private void saveFeaturedItems(@Nullable List<FeaturedItem> featuredItemsList) {
        // A null or empty list is skipped; the write happens under the shared lock.
        if (featuredItemsList != null && !featuredItemsList.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getFeaturedItemDao().createOrUpdate(featuredItemsList);
            }
        }
    }

    /**
     * Featured items stored for the given key, or for the default key when the given one is empty.
     */
    @NonNull
    public List<FeaturedItem> getFeaturedItems(@Nullable String key) {
        // An empty or null key falls back to the default key, so getFeaturedItems("") and
        // getFeaturedItems(null) return the same rows.
        key = TextUtils.isEmpty(key) ? getDefaultFeaturedItemKey() : key;
        HashMap<String, Object> equalsCond = new HashMap<String, Object>();
        equalsCond.put("key", key);
        synchronized (_dataController) {
            // Rows are ordered by the index column; this read is done under the lock, unlike the
            // other reads here.
            return _dataController.getFeaturedItemDao().query(equalsCond, "index", true, -1L, -1L);
        }
    }

    public List<FeaturedItem> getFeaturedItemsWithIds(Set<String> ids) {

        List<Object> idsTmp = new ArrayList<>();
        for (String id : ids) {
            // Null and empty ids are dropped before the query. For example, {"a", "", null}
            // queries only "a".
            if (id != null && id.length() > 0) {
                idsTmp.add(id);
            }
        }

        // Selects the items whose id is in the filtered list, ordered by index.
        List<FeaturedItem> featuredItems = _dataController.getFeaturedItemDao().query("id", idsTmp, "index", false, null);

        return featuredItems;
    }
    //endregion
}
