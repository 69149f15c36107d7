package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Listener used to get the issues of a title.
 */
public interface AllIssuesListener {

    /**
     * Called when the issues have been retrieved.
     * @param titleId the title id
     * @param issues the issues
     * @param error the connection error describing the result of the request
     */
    void onAllIssuesFinished(String titleId, List<IssueInfo> issues, ConnectionError error);
}
