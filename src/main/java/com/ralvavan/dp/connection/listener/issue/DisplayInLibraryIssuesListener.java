package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Listener used for the user library (issues shown in the library).
 */
public interface DisplayInLibraryIssuesListener {

    /**
     * Called when the library issues have been retrieved.
     * @param issues the issues
     * @param error the connection error describing the result of the request
     */
    void onGetUserLibraryIssuesFinished(List<IssueInfo> issues, ConnectionError error);

    /**
     * Called when issues have been removed from the library.
     * @param issueIds the issue ids
     * @param error the connection error describing the result of the request
     */
    void onRemoveFromUserLibraryIssuesFinished(List<String> issueIds, ConnectionError error);

    /**
     * Called when issues have been added to the library.
     * @param issueIds the issue ids
     * @param error the connection error describing the result of the request
     */
    void onAddInUserLibraryIssuesFinished(List<String> issueIds, ConnectionError error);
}
