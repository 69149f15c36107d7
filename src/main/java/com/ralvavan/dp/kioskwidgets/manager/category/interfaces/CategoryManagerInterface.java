package com.ralvavan.dp.kioskwidgets.manager.category.interfaces;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackLimited;
import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackSearch;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.service.category.interfaces.CategoryServiceInterface;
import com.ralvavan.dp.kioskwidgets.manager.category.listener.CategoryManagerRequestListener;

import java.util.List;
import java.util.Map;

/**
 * Contract for the category manager, which answers category lookups either through
 * CategoryManagerRequestListener or through the kioskkit callback types. Both families of
 * overloads exist side by side, so a caller picks its callback style by choosing the matching
 * overload. Implementations back these requests with a query cache and a request cache that can be
 * cleared independently through the invalidate methods. Overloads without a forceRefresh flag
 * leave the cache decision to the implementation. Those taking forceRefresh let the caller bypass
 * cached results for that one request. The String and List parameters marked NonNull must not be
 * null, while a null parameters map is allowed where it is marked Nullable. Paging follows the
 * usual offset and limit meaning: an offset of 20 with a limit of 10 asks for items 21 to 30.
 * Whether a limit of zero or a negative count is accepted is left to the implementation.
 */
public interface CategoryManagerInterface {

    /**
     * Takes the Android Context the manager works with. Call this before any retrieve method so
     * the implementation has a context available. The category service used for requests is
     * supplied separately through setCategoryService.
     */
    void initialize(Context context);

    /**
     * Clean all the completion blocks and invalidate all caches associated
     * with requests
     */
    void invalidateCaches();

    /**
     * Invalidate query cache. All queries still running will continue but
     * new request will call the REST API
     */
    void invalidateQueriesCache();

    /**
     * Invalidate request cache. All queries still running will continue
     */
    void invalidateRequestCache();

    /**
     * Sets a category service
     * @param service A category service
     */
    void setCategoryService(CategoryServiceInterface service);

    /**
     * Retrieve categories corresponding to a term
     * @param term the term
     * @param parameters parameters
     * @param categoryManagerRequestListener callback listener
     */
    void retrieveCategoriesWithTerm(@NonNull String term, @Nullable Map<String, Object> parameters, CategoryManagerRequestListener categoryManagerRequestListener);

    /**
     * Retrieve categories corresponding to a term
     * @param term the term
     * @param parameters parameters
     * @param categoryManagerRequestListener callback listener
     * @param forceRefresh force the refresh
     */
    void retrieveCategoriesWithTerm(@NonNull String term, @Nullable Map<String, Object> parameters, CategoryManagerRequestListener categoryManagerRequestListener, boolean forceRefresh);

    /**
     * Retrieves all root categories
     * @param offset number of item to skip
     * @param limit number of item to return
     * @param categoryManagerRequestListener callback listener
     */
    void retrieveAllRootCategories(int offset, int limit, CategoryManagerRequestListener categoryManagerRequestListener);


    /**
     * Retrieves all root categories
     *
     * @param offset   the number of results to skip for pagination
     * @param callback a callback to be executed when categories have been retrieved
     */
    void retrieveAllRootCategories(int offset, @NonNull CallbackLimited<Category> callback);

    /**
     * Retrieves all subcategories of a category with categoryId
     *
     * @param categoryId id of category to get subcategories
     * @param offset   the number of results to skip for pagination
     * @param maxCount the maximum number of categories to get
     * @param depth    the depth of the results needed
     * @param callback callback to be executed when categories have been retrieved
     */
    void retrieveSubcategoriesInCategory(@NonNull String categoryId, int offset, int maxCount, int depth, @NonNull CallbackLimited<Category> callback);

    /**
     * Retrieves all root categories
     *
     * @param offset   the number of results to skip for pagination
     * @param maxCount the maximum number of categories to get
     * @param depth    the depth of the results needed
     * @param callback a callback to be executed when categories have been retrieved
     */
    void retrieveAllRootCategories(int offset, int maxCount, int depth, @NonNull CallbackLimited<Category> callback);

    /**
     * Retrieves subcategories for a specific category
     *
     * @param categoryId      id of category
     * @param maxCount        maximum number of categories to retrieve
     * @param callbackLimited callback to be executed when categories have been retrieved
     */
    void retrieveSubcategoriesInCategory(@NonNull String categoryId, int maxCount, @NonNull CallbackLimited<Category> callbackLimited);

    /**
     * Retrieves all root categories
     * @param offset number of item to skip
     * @param limit number of item to return
     * @param categoryManagerRequestListener callback listener
     * @param forceRefresh force the refresh
     */
    void retrieveAllRootCategories(int offset, int limit, CategoryManagerRequestListener categoryManagerRequestListener, boolean forceRefresh);

    /**
     * Retrieves one category with category's id
     * @param categoryId category id
     * @param categoryManagerRequestListener callback listener
     */
    void retrieveCategoryWithId(@NonNull String categoryId, CategoryManagerRequestListener categoryManagerRequestListener);

    /**
     * Retrieves one category with category's id
     * @param categoryId category id
     * @param categoryManagerRequestListener callback listener
     * @param forceRefresh force the refresh
     */
    void retrieveCategoryWithId(@NonNull String categoryId, CategoryManagerRequestListener categoryManagerRequestListener, boolean forceRefresh);

    /**
     * Retrieves all subcategories of a category with categoryId
     * @param categoryId category id
     * @param offset number of item to skip
     * @param limit number of item to return
     * @param categoryManagerRequestListener callback listener
     */
    void retrieveSubcategoriesForCategory(@NonNull String categoryId, int offset, int limit, CategoryManagerRequestListener categoryManagerRequestListener);

    /**
     * Retrieves all subcategories of a category with categoryId
     * @param categoryId category id
     * @param offset number of item to skip
     * @param limit number of item to return
     * @param categoryManagerRequestListener callback listener
     * @param forceRefresh force the refresh
     */
    void retrieveSubcategoriesForCategory(@NonNull String categoryId, int offset, int limit, CategoryManagerRequestListener categoryManagerRequestListener, boolean forceRefresh);

    /**
     * Retrieves a list of {@link Category} with some categoryIDs
     *
     * @param categoryIds      The List of categoryId needed
     * @param depth            the depth of the results needed
     * @param callbackByIDs    the callback to be executed when the categories have been retrieved.
     */
    void retrieveCategoriesByIDs(@NonNull List<String> categoryIds, int depth, @NonNull CallbackByIDs<Category> callbackByIDs);

    /**
     * Retrieves a list of {@link Category} with a search term
     *
     * @param searchTerm       The term used to search
     * @param maxCount         the maximum number of categories to retrieve
     * @param callbackSearch   the callback to be executed when the categories have been retrieved.
     */
    void retrieveCategoriesBySearchTerm(@NonNull String searchTerm, int maxCount, @NonNull CallbackSearch<Category> callbackSearch);
}
