package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItem;

import java.util.List;

/**
 * Receives the featured items as sent by the server (deprecated featured item request).
 */
public interface KioskKitFeaturedItemsListener {

    /**
     * Called with the featured items of {@code key} for {@code language}.
     */
    void onFeaturedItemsRetrieved(List<FeaturedItem> result, String key, String language, ConnectionError error);
}
