package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * Receives the issues of a title (or of the user library when the title is null).
 */
public interface KioskKitIssuesListener {

    /**
     * Called with the issues, once saved.
     */
    void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error);
}
