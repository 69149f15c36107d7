package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * Receives the latest issues of several titles.
 */
public interface KioskKitTitleIssuesPaginatedListener {

    /**
     * Called with the titles and their latest issues, once saved.
     */
    void onTitlesLatestIssuesGot(List<Title> titles, List<Issue> issues, boolean moreToLoad, ConnectionError error);
}
