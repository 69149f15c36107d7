package com.ralvavan.dp.kioskkit.model;

/**
 * One issue of the user's reading history, read from its remote user data.
 */
public class ReadingHistoryEntry {

    private final String _issueId;
    private final long _timestamp;
    private final String _lastCrossLocation;

    public ReadingHistoryEntry(RemoteUserData remoteUserData) {
        _issueId = remoteUserData.getKey();
        long metadataTimestamp = RemoteUserData.getTimestampFromMetadata(remoteUserData.getMetadata());
        _timestamp = metadataTimestamp > 0 ? metadataTimestamp : remoteUserData.getTimestamp();
        _lastCrossLocation = RemoteUserData.getLastCrossLocationFromMetadata(remoteUserData.getMetadata());
    }

    /**
     * The issue id, which is also the key to delete this entry with.
     */
    public String getIssueId() {
        return _issueId;
    }

    /**
     * When the issue was last read.
     */
    public long getTimestamp() {
        return _timestamp;
    }

    public String getLastCrossLocation() {
        return _lastCrossLocation;
    }

    @Override
    public String toString() {
        return "[ReadingHistoryEntry issueId=" + _issueId + ", timestamp=" + _timestamp + "]";
    }
}
