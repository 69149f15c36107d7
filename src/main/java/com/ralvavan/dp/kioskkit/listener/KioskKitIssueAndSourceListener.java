package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;

/**
 * Receives an issue and its source.
 */
public interface KioskKitIssueAndSourceListener {

    /**
     * Called with the issue and its source, or nulls on error.
     */
    void onIssueAndSourceRetrieved(Issue issue, SourceInfo sourceInfo, ConnectionError error);
}
