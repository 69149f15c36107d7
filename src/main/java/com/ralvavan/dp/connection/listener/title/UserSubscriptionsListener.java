package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

/**
 * Listener used to get the subscriptions of the user for a title.
 */
public interface UserSubscriptionsListener {

    /**
     * Called when the subscriptions have been retrieved.
     * @param titleId the title id
     * @param subscriptions the subscription products
     * @param error the connection error describing the result of the request
     */
    void onUserSubscriptionsFinished(String titleId, List<ProductInfo> subscriptions, ConnectionError error);
}
