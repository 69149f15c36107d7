package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.HashMap;
import java.util.List;

/**
 * Receives a list of issues with the request infos (e.g. {@link com.ralvavan.dp.kioskkit.KioskKitController#REQUEST_INFOS_MORE_TO_LOAD}).
 */
public interface OnKioskKitIssuesListRetrievedListener {

    /**
     * Called with the issues, or null on error.
     */
    void onIssuesRetrieved(List<Issue> issues, HashMap<String, Object> requestInfos, ConnectionError error);
}
