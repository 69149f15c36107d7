package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Listener used to get issues by their ids.
 */
public interface IssuesByIdListener {

    /**
     * Called when the issues have been retrieved.
     * @param issues the issues
     * @param error the connection error describing the result of the request
     */
    void onIssuesByIdFinished(List<IssueInfo> issues, ConnectionError error);
}
