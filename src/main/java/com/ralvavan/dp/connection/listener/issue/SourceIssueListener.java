package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.utils.zave.ZavePart;

import java.util.List;

/**
 * Listener used to get the source (download address) of an issue.
 */
public interface SourceIssueListener {

    /**
     * Called when the source has been retrieved.
     * @param issueId the issue id
     * @param source the source address
     * @param hashUBIH the hash of the user bundle
     * @param kind the kind of the source
     * @param error the connection error describing the result of the request
     * @param parts the parts of a multi-part source
     */
    void onIssueSourceFinished(String issueId, String source, String hashUBIH, String kind, ConnectionError error, List<ZavePart> parts);
}
