package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;

import java.util.List;

/**
 * Listener used to get the categories matching a search.
 */
public interface CategorySearchListener {

    /**
     * Called when the search is over.
     * @param result the matching categories
     * @param error the connection error describing the result of the request
     */
    void onSearchFinished(List<CategoryInfo> result, ConnectionError error);
}
