package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener told when the device has been unlinked from its account.
 */
public interface OnAccountUnlinkedListener {

    /**
     * Called when the unlink request is over.
     * @param error the connection error describing the result of the request
     */
    void onAccountUnlinked(ConnectionError error);
}
