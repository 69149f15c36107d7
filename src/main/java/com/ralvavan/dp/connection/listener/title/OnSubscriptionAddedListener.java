package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener told when a subscription has been added to the account.
 */
public interface OnSubscriptionAddedListener {

    /**
     * Called when the subscribe request is over.
     * @param titleId the title id
     * @param productId the product id
     * @param error the connection error describing the result of the request
     * @param requestId the id of the request, may be null
     */
    void onSubscriptionAdded(String titleId, String productId, ConnectionError error, String requestId);
}
