package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Category;

/**
 * Receives one category requested by its id.
 */
public interface KioskKitCategoryListener {

    /**
     * Called with the category sent by the server, before it is saved.
     */
    void onRequestCategoryByIdGot(Category category, ConnectionError error);

    /**
     * Called once the category is saved in the local database.
     */
    void onRequestCategoryByIdPersisted(Category category, ConnectionError error);
}
