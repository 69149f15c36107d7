package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener told when a session with the server has been opened (or failed to open).
 */
public interface OnConnectionEstablishedListener {

    /**
     * Called when the connect request is over.
     * @param error the connection error describing the result of the request
     */
    void onConnectionEtablished(ConnectionError error);
}
