package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;

import java.util.List;

/**
 * Listener used to get every category.
 */
public interface AllCategoriesListener {

    /**
     * Called when the categories have been retrieved.
     * @param categories the categories
     * @param error the connection error describing the result of the request
     */
    void onAllCategoriesFinished(List<CategoryInfo> categories, ConnectionError error);
}
