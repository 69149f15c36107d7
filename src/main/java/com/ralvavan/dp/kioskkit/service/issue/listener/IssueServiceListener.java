package com.ralvavan.dp.kioskkit.service.issue.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;
import java.util.Map;

/**
 * Receives the issues of an issue service request, with the request infos.
 */
public interface IssueServiceListener {

    /**
     * Called with one issue.
     */
    void onRequestIssueGot(Issue issue, Map<String, Object> requestInfo, ConnectionError error);

    /**
     * Called with the issues.
     */
    void onRequestIssuesGot(List<Issue> issues, Map<String, Object> requestInfo, ConnectionError error);
}
