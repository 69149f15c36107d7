package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener told when an issue has been added to the account.
 */
public interface OnIssueAddedListener {

    /**
     * Called when the add request is over.
     * @param issueId the issue id
     * @param error the connection error describing the result of the request
     * @param requestId the id of the request, may be null
     */
    void onIssueAdded(String issueId, ConnectionError error, String requestId);
}
