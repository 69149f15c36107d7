/*
 * Declares the operations for loading categories: root categories and subcategories by paging
 * window, single categories or id lists, and search results with extra user data. There are three
 * call styles. The request and get methods report to a CategoryServiceListener, and each has a
 * stop counterpart that takes the same listener. The retrieve methods take a batch size and a
 * typed callback. The hasAlreadyBeenRequested checks pair with the request family, and two
 * invalidate methods cover separate request and query caches.
 */
package com.ralvavan.dp.kioskkit.service.category.interfaces;

import android.support.annotation.NonNull;

import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackLimited;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackSearch;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.service.category.listener.CategoryServiceListener;

import java.util.List;
import java.util.Map;

public interface CategoryServiceInterface {

    void requestCategoriesForNavigationMenu(CategoryServiceListener categoryServiceListener);

    /**
     * start and maxResult describe the paging window; the matching stop and has methods take the
     * same values.
     */
    void requestAllRootCategories(int start, int maxResult, CategoryServiceListener categoryServiceListener);

    void requestSubcategoriesForCategory(String parentCategoryId, int start, int maxResult, CategoryServiceListener categoryServiceListener);

    void requestCategoryWithId(String id, CategoryServiceListener categoryServiceListener);

    void requestCategoriesWithSearchTerm(String searchTerm, Map<String, Object> userData, CategoryServiceListener categoryServiceListener);

    boolean hasCategoriesForNavigationMenuAlreadyBeenRequested();

    boolean hasAllRootCategoriesAlreadyBeenRequested(int start, int maxResult);

    boolean hasCategoriesWithSearchTermAlreadyBeenRequested(String searchTerm, Map<String, Object> userData);

    /**
     * Takes only categoryId and start, without maxResult, as do the stopRequest and stopGet
     * variants for subcategories.
     */
    boolean hasSubcategoriesForCategoryAlreadyBeenRequested(@NonNull String categoryId, int start);

    boolean hasCategoryAlreadyBeenRequested(String id);

    void stopRequestAllRootCategories(int start, int maxResult, CategoryServiceListener categoryServiceListener);

    void stopRequestSubcategoriesForCategory(@NonNull String categoryId, int start, CategoryServiceListener categoryServiceListener);

    void stopRequestCategoryWithId(@NonNull String categoryId, CategoryServiceListener categoryServiceListener);

    void stopRequestCategoriesWithSearchTerm(String searchTerm, Map<String, Object> userData, CategoryServiceListener categoryServiceListener);

    void getAllRootCategories(int start, int maxResult, CategoryServiceListener categoryServiceListener);

    void getSubcategoriesForCategory(@NonNull String categoryId, int start, int maxResult, CategoryServiceListener categoryServiceListener);

    /**
     * The get family also accepts a list of ids, which has no request or stop counterpart here.
     */
    void getCategoriesWithIdList(@NonNull List<String> categoryIds, CategoryServiceListener categoryServiceListener);

    void getCategoryWithId(@NonNull String categoryId, CategoryServiceListener categoryServiceListener);

    void getCategoriesWithSearchTerm(String searchTerm, Map<String, Object> userData, CategoryServiceListener categoryServiceListener);

    void stopGetAllRootCategories(int start, int maxResult, CategoryServiceListener categoryServiceListener);

    void stopGetSubcategoriesForCategory(@NonNull String categoryId, int start, CategoryServiceListener categoryServiceListener);

    void stopGetCategoryWithId(@NonNull String categoryId, CategoryServiceListener categoryServiceListener);

    void stopGetCategoriesWithSearchTerm(String searchTerm, Map<String, Object> userData, CategoryServiceListener categoryServiceListener);

    /**
     * The retrieve methods take a batchSize and report through CallbackLimited, CallbackByIDs or
     * CallbackSearch instead of a CategoryServiceListener. They have no stop counterparts.
     */
    void retrieveAllRootCategories(int start, int maxResult, int batchSize, @NonNull CallbackLimited<Category> callback);

    void retrieveSubcategoriesInCategory(@NonNull String categoryId, int start, int maxResult, int batchSize, @NonNull CallbackLimited<Category> callback);

    void retrieveCategoriesByIDs(@NonNull List<String> categoryIds, int batchSize, @NonNull CallbackByIDs<Category> callback);

    void retrieveCategoriesBySearchTerm(@NonNull String searchTerm, int batchSize, @NonNull CallbackSearch<Category> callback);

    /**
     * Clears the request cache; invalidateQueriesCache below is a separate call for the queries
     * cache.
     */
    void invalidateRequestCache();

    void invalidateQueriesCache();
}
