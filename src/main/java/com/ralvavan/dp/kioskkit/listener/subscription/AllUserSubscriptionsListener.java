package com.ralvavan.dp.kioskkit.listener.subscription;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;

import java.util.List;

/**
 * Receives all the subscriptions of the user.
 */
public interface AllUserSubscriptionsListener {

    /**
     * Called with the subscribed products, or null on error.
     */
    void callback(List<Product> userSubscriptions, ConnectionError error);
}
