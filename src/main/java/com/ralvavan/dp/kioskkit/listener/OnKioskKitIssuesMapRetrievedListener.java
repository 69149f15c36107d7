package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives issues grouped by title id, with the request infos.
 */
public interface OnKioskKitIssuesMapRetrievedListener {

    /**
     * Called with the issues by title id, or null on error.
     */
    void onIssuesRetrieved(Map<String, List<Issue>> issuesByTitle, HashMap<String, Object> requestInfos, ConnectionError error);
}
