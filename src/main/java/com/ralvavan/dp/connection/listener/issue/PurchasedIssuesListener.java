package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

/**
 * Listener used to get the purchased issues.
 */
public interface PurchasedIssuesListener {

    /**
     * Called when the purchased issues have been retrieved.
     * @param issues the issues
     * @param error the connection error describing the result of the request
     */
    void onPurchasedIssuesFinished(List<IssueInfo> issues, ConnectionError error);
}
