package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Listener used to get the latest issues of several titles.
 */
public interface AllTitlesIssuesPaginatedListener {

    /**
     * Called when the issues have been retrieved.
     * @param titleIds the title ids asked
     * @param issues the issues
     * @param moreToLoad true when the server holds more issues
     * @param error the connection error describing the result of the request
     */
    void onAllIssuesFinished(List<String> titleIds, List<IssueInfo> issues, boolean moreToLoad, ConnectionError error);
}
