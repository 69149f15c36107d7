package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener told whether a user account was found.
 */
public interface LookUpUserListener {

    /**
     * Called when the look-up is over.
     * @param found true when the account exists
     * @param error the connection error describing the result of the request
     */
    void onLookUpUserFinished(boolean found, ConnectionError error);
}
