package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Listener used to get the issues matching a search.
 */
public interface IssueSearchListener {

    /**
     * Called when the search is over.
     * @param result the matching issues
     * @param error the connection error describing the result of the request
     */
    void onSearchFinished(List<IssueInfo> result, ConnectionError error);
}
