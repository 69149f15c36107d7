package com.ralvavan.dp.kioskkit.listener.subscription;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;

import java.util.List;

/**
 * Receives the subscriptions of the user for one title.
 */
public interface TitleSubscriptionsListener {

    /**
     * Called with the subscribed products of {@code titleID}, or null on error.
     */
    void callback(String titleID, List<Product> subscriptions, ConnectionError error);
}
