package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Listener used to get the issues of a title page by page.
 */
public interface AllIssuesPaginatedListener extends AllIssuesListener {

    /**
     * Called when a page of issues has been retrieved.
     * @param titleId the title id
     * @param issues the issues of the page
     * @param moreToLoad true when the server holds more issues
     * @param error the connection error describing the result of the request
     */
    void onAllIssuesFinished(String titleId, List<IssueInfo> issues, boolean moreToLoad, ConnectionError error);
}
