package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;

import java.util.Collection;

/**
 * Receives remote user data (reading history, favourites) of one type.
 */
public interface KioskKitRemoteUserDataRetrievedListener {

    /**
     * Called with the user data of {@code type}, or null on error.
     */
    void onUserDataRetrieved(RemoteUserDataInfo.Types type, int offset, int limit, ConnectionError error, Collection<RemoteUserData> userData);
}
