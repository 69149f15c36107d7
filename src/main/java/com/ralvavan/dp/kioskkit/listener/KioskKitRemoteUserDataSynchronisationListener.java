package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;

/**
 * Told each time a type of remote user data has been synchronised with the server.
 */
public interface KioskKitRemoteUserDataSynchronisationListener {

    /**
     * Called when the synchronisation of {@code type} is over.
     */
    void onRemoteUserDataSynchronized(RemoteUserDataInfo.Types type, ConnectionError error);
}
