package com.ralvavan.dp.kioskkit.service.category.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;

import java.util.List;

/**
 * Receives the categories of a category service request.
 */
public interface CategoryServiceListener {

    /**
     * Called with one category.
     */
    void onRequestCategoryByIdGot(Category category, ConnectionError error);

    /**
     * Called with the categories.
     */
    void onRequestCategoriesGot(List<Category> categories, ConnectionError error);

    /**
     * Called with the subcategories of a category.
     */
    void onRequestSubcategoriesGot(List<Category> categories, ConnectionError error);
}
