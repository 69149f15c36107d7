package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener told when an account has been created.
 */
public interface OnAccountCreationListener {

    /**
     * Called when the account creation request is over.
     * @param error the connection error describing the result of the request
     */
    void onAccountCreationFinished(ConnectionError error);
}
