package com.ralvavan.dp.kioskkit.service.featureditem.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;

import java.util.List;

/**
 * Receives the featured items of a featured item service request.
 */
public interface FeaturedItemServiceListener {

    /**
     * Called with the featured items of the key.
     */
    void onRequestFeaturedItemsWithKeyGot(List<FeaturedItem> featuredItems, ConnectionError error);
}
