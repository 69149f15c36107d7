package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener told when the purchases of the account have been reset.
 */
public interface ResetPurchasesListener {

    /**
     * Called when the reset request is over.
     * @param error the connection error describing the result of the request
     */
    void onResetPurchasesWithError(ConnectionError error);
}
