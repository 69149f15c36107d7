package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.ArrayList;
import java.util.Map;

/**
 * Listener used to get the issues answering a simple query.
 */
public interface AllIssuesWithSimpleQueryListener {

    /**
     * Called when the query is over.
     * @param titleIssues the issues by title id, null on error
     * @param error the connection error describing the result of the request
     */
    void onAllIssuesWithSimpleQueryFinished(Map<String, ArrayList<IssueInfo>> titleIssues, ConnectionError error);
}
