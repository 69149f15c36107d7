package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * Issues listener of a paginated request: also told whether more issues are left to load.
 */
public interface KioskKitIssuesPaginatedListener extends KioskKitIssuesListener {

    /**
     * Called with one page of issues, once saved.
     */
    void onIssuesUpdated(Title title, List<Issue> issues, boolean moreToLoad, ConnectionError error);
}
