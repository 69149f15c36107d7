package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;

/**
 * Listener used to get one category.
 */
public interface CategoryByIdListener {

    /**
     * Called when the category has been retrieved.
     * @param category the category, null when not found
     * @param error the connection error describing the result of the request
     */
    void onCategoryByIdFinished(CategoryInfo category, ConnectionError error);
}
