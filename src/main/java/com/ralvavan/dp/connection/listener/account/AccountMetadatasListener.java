package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener used to get the metadata of the account.
 */
public interface AccountMetadatasListener {

    /**
     * Called when the metadata have been retrieved.
     * @param error the connection error describing the result of the request
     * @param metadatas the metadata string, null on error
     */
    void onAccountMetadatasRetrieved(ConnectionError error, String metadatas);
}
