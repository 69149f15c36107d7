package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;

/**
 * Listener used to get a source info.
 */
public interface SourceListener {

    /**
     * Called when the source has been retrieved.
     * @param issueId the issue id
     * @param sourceInfo the source, null on error
     * @param error the connection error describing the result of the request
     */
    void onSourceInfoRetrieved(String issueId, SourceInfo sourceInfo, ConnectionError error);
}
