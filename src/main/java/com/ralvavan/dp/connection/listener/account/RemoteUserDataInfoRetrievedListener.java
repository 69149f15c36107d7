package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;

import java.util.Collection;

/**
 * Listener used to get the user data stored on the server.
 */
public interface RemoteUserDataInfoRetrievedListener {

    /**
     * Called when the user data have been retrieved.
     * @param type the type of user data requested
     * @param offset the offset asked
     * @param limit the limit asked
     * @param error the connection error describing the result of the request
     * @param result the user data, null on error
     */
    void onUserDataRetrieved(RemoteUserDataInfo.Types type, int offset, int limit, ConnectionError error, Collection<RemoteUserDataInfo> result);
}
