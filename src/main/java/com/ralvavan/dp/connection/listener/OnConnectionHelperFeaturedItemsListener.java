package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItem;

import java.util.List;

/**
 * Listener used to get the featured items (deprecated featured item request).
 */
public interface OnConnectionHelperFeaturedItemsListener {

    /**
     * Called when the featured items have been retrieved.
     * @param featuredItems the featured items
     * @param error the connection error describing the result of the request
     */
    void onGetFeaturedItems(List<FeaturedItem> featuredItems, ConnectionError error);
}
