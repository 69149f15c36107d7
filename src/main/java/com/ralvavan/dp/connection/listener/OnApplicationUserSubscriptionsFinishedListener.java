package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

/**
 * Listener used to get every subscription of the user for the application.
 */
public interface OnApplicationUserSubscriptionsFinishedListener {

    /**
     * Called when the subscriptions have been retrieved.
     * @param subscriptions the subscription products of the user
     * @param error the connection error describing the result of the request
     */
    void onApplicationUserSubscriptionsFinished(List<ProductInfo> subscriptions, ConnectionError error);
}
