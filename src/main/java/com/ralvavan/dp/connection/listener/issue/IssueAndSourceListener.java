package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;

/**
 * Listener used to get an issue together with its main source.
 */
public interface IssueAndSourceListener {

    /**
     * Called when the issue and its source have been retrieved.
     * @param issueInfo the issue, null on error
     * @param sourceInfo the source, null on error
     * @param error the connection error describing the result of the request
     */
    void onIssueAndSourceFinished(IssueInfo issueInfo, SourceInfo sourceInfo, ConnectionError error);
}
