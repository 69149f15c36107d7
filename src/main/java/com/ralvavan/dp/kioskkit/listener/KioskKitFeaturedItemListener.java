package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;

import java.util.List;

/**
 * Receives the featured items of a key, once saved in the local database.
 */
public interface KioskKitFeaturedItemListener {

    /**
     * Called with the featured items of {@code key} for {@code language}, or null on error.
     */
    void onFeaturedItemsRetrieved(String key, String language, List<FeaturedItem> featuredItems, ConnectionError error);
}
