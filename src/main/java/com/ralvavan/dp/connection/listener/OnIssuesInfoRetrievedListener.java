package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Listener used to get a list of issues together with the rest of the response data.
 */
public interface OnIssuesInfoRetrievedListener {

    /**
     * Called when the issues have been retrieved.
     * @param issues the issues, null on error
     * @param dataInfos the whole data map of the response
     * @param error the connection error describing the result of the request
     */
    void onIssuesInfoRetrieved(List<IssueInfo> issues, HashMap<String, Object> dataInfos, ConnectionError error);
}
