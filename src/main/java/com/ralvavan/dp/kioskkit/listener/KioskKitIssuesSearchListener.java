package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

/**
 * Receives the issues found by a search on the server.
 */
public interface KioskKitIssuesSearchListener {

    /**
     * Called with the issues matching {@code searchTerm}, or null on error.
     */
    void onIssuesWithSearchTermRetrieved(List<Issue> issues, String searchTerm, ConnectionError error);
}
