package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.HashMap;
import java.util.List;

/**
 * Receives the results of the category requests of {@link com.ralvavan.dp.kioskkit.KioskKitController}: the
 * "Got" callbacks come as soon as the server answers, the "Persisted" ones once the data is saved in the local
 * database.
 */
public interface KioskKitCategoriesListener {

    /**
     * Called with the categories sent by the server, before they are saved.
     */
    void onRequestCategoriesGot(List<Category> categories, ConnectionError error);

    /**
     * Called once the categories are saved in the local database.
     */
    void onRequestCategoriesPersisted(List<Category> categories, ConnectionError error);

    /**
     * Called with the issues and the subcategories of the category {@code categoryId}, before they are saved.
     */
    void onRequestIssuesAndCategoriesGot(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error);

    /**
     * Called once the issues and subcategories of the category {@code categoryId} are saved.
     */
    void onRequestIssuesAndCategoriesPersisted(String categoryId, List<Issue> issues, List<Category> categories, ConnectionError error);

    /**
     * Called with the titles and the subcategories of the category {@code categoryId}, before they are saved.
     */
    void onRequestTitlesAndCategoriesGot(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error);

    /**
     * Called once the titles and subcategories of the category {@code categoryId} are saved.
     */
    void onRequestTitlesAndCategoriesPersisted(String categoryId, List<Title> titles, List<Category> categories, ConnectionError error);

    /**
     * Called with the subcategories of the category {@code categoryId}, before they are saved.
     */
    void onRequestSubcategoriesGot(String categoryId, List<Category> categories, ConnectionError error);

    /**
     * Called once the subcategories of the category {@code categoryId} are saved.
     */
    void onRequestSubcategoriesPersisted(String categoryId, List<Category> categories, ConnectionError error);

    /**
     * Called with the metadata values sent along with a category request.
     */
    void onMetadataValuesGot(HashMap<String, Object> metadatasValues, ConnectionError error);

    /**
     * Called with the issue metadata sent along with a category request.
     */
    void onIssuesMetadataGot(HashMap<String, Object> issuesMetadata, ConnectionError error);

    /**
     * Called when the request failed.
     */
    void onError(ConnectionError error);

    /**
     * Called when the category holds no item.
     */
    void onNoItems(ConnectionError error);
}
