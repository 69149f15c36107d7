package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener told when the purchases of the user have been restored.
 */
public interface OnTransactionRestoredListener {

    /**
     * Called when the restore request is over.
     * @param error the connection error describing the result of the request
     * @param payload the payload given with the request
     */
    void onTransactionRestored(ConnectionError error, String payload);
}
