package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;
import java.util.Map;

/**
 * Receives the issues of a simple query, grouped by title id.
 */
public interface KioskKitIssuesWithSimpleQueryListener {

    /**
     * Called with the issues by title id, or null on error.
     */
    void onIssuesWithSimpleQueryRetrieved(Map<String, List<Issue>> issuesByTitle, ConnectionError error);
}
