package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Listener used to get the content of a category; one of its methods is called per request, depending
 * on the kind of items found.
 */
public interface ItemsForCategoryListener {

    /**
     * Called when the category holds issues.
     * @param issues the issues
     * @param subcategories the subcategories
     * @param info the tag map of the request
     * @param error the connection error describing the result of the request
     */
    void onIssuesForCategoryFinished(List<IssueInfo> issues, List<CategoryInfo> subcategories, HashMap<String, Object> info, ConnectionError error);

    /**
     * Called when the category holds titles.
     * @param titles the titles
     * @param subcategories the subcategories
     * @param info the tag map of the request
     * @param error the connection error describing the result of the request
     */
    void onTitlesForCategoryFinished(List<TitleInfo> titles, List<CategoryInfo> subcategories, HashMap<String, Object> info, ConnectionError error);

    /**
     * Called when the category holds only subcategories.
     * @param subcategories the subcategories
     * @param info the tag map of the request
     * @param error the connection error describing the result of the request
     */
    void onSubcategoriesForCategoryFinished(List<CategoryInfo> subcategories, HashMap<String, Object> info, ConnectionError error);

    /**
     * Called when the category holds no item of the requested kind.
     * @param info the tag map of the request
     * @param error the connection error describing the result of the request
     */
    void onNoItems(HashMap<String, Object> info, ConnectionError error);

    /**
     * Called when the request failed.
     * @param error the connection error describing the failure
     */
    void onError(ConnectionError error);
}
