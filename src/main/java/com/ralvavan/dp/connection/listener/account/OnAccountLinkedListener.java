package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener told when the device has been linked with an account.
 */
public interface OnAccountLinkedListener {

    /**
     * Called when the link request is over.
     * @param error the connection error describing the result of the request
     */
    void onAccountLinked(ConnectionError error);
}
