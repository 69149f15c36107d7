package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener told whether an account exists on the server.
 */
public interface LookUpAccountListener {

    /**
     * Called when the look-up request is over.
     * @param error the connection error describing the result of the request (NoError when the account exists)
     */
    void onLookUpAccountFinished(ConnectionError error);
}
