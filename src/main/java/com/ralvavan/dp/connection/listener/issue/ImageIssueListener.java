package com.ralvavan.dp.connection.listener.issue;

import java.util.HashMap;

/**
 * Listener used to get the images of an issue.
 */
public interface ImageIssueListener {

    /**
     * Called when the thumbnail has been retrieved.
     * @param issueInfo the issue data with the image
     */
    void onIssueThumbFinished(HashMap<String, Object> issueInfo);

    /**
     * Called when the small thumbnail has been retrieved.
     * @param issueInfo the issue data with the image
     */
    void onIssueMiniThumbFinished(HashMap<String, Object> issueInfo);

    /**
     * Called when the preview has been retrieved.
     * @param issueInfo the issue data with the image
     */
    void onIssuePreviewFinished(HashMap<String, Object> issueInfo);

    /**
     * Called when the summary image has been retrieved.
     * @param issueInfo the issue data with the image
     */
    void onIssueSummaryFinished(HashMap<String, Object> issueInfo);
}
