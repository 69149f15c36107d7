package com.ralvavan.dp.kioskkit.model;

/**
 * One issue of the user's reading history, read from its remote user data.
 */
public class ReadingHistoryEntry {

    private final String _issueId;
    private final String _lastCrossLocation;

    public ReadingHistoryEntry(RemoteUserData remoteUserData) {
        _issueId = remoteUserData.getKey();
        _lastCrossLocation = RemoteUserData.getLastCrossLocationFromMetadata(remoteUserData.getMetadata());
    }

    /**
     * The issue id, which is also the key to delete this entry with.
     */
    public String getIssueId() {
        return _issueId;
    }

    public String getLastCrossLocation() {
        return _lastCrossLocation;
    }

    @Override
    public String toString() {
        return "[ReadingHistoryEntry issueId=" + _issueId + "]";
    }
}
