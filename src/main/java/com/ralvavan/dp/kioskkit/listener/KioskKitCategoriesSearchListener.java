package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;

import java.util.List;

/**
 * Receives the categories found by a search on the server.
 */
public interface KioskKitCategoriesSearchListener {

    /**
     * Called with the categories matching {@code searchTerm}, or null on error.
     */
    void onCategoriesWithSearchTermRetrieved(List<Category> categories, String searchTerm, ConnectionError error);
}
