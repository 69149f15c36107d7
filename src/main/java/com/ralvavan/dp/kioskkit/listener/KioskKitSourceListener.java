package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;

/**
 * Receives the source of an issue.
 */
public interface KioskKitSourceListener {

    /**
     * Called with the source of {@code issue}, or null on error.
     */
    void onSourceRetrieved(Issue issue, Source source, ConnectionError error);
}
