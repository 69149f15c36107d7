package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.HashMap;

/**
 * Listener used to get the metadata of an issue.
 */
public interface MetadataIssueListener {

    /**
     * Called when the metadata have been retrieved.
     * @param metadataInfo the metadata
     * @param error the connection error describing the result of the request
     */
    void onIssuesMetadataFinished(HashMap<String, Object> metadataInfo, ConnectionError error);
}
