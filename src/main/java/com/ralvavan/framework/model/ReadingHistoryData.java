package com.ralvavan.framework.model;

import java.io.Serializable;

/**
 * The reading history of one launch of the reader: which issue and source are read, when the
 * reader was launched, and the last locations read. It is handed to the reader in its launch
 * extras and comes back in its result intent.
 */
public class ReadingHistoryData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _issueID;
    private String _sourceID;
    private long _launchTimestamp;
    private LocationInfos _lastLocation;
    private String _lastCrossLocation;

    /**
     * A location read in a source, with the time it was read; kept in the reading history's
     * metadata as JSON (Gson reads and writes its fields).
     */
    public static class LocationInfos implements Serializable {

        private static final long serialVersionUID = 1L;

        /** The location, in the reader's text form. */
        private String _location;
        /** When it was read (server relative UTC time). */
        private long _timestamp;
    }

    /**
     * Creates an empty record; see {@link #prepareForReaderLaunch}.
     */
    public ReadingHistoryData() {
    }

    /**
     * Fills the record before the reader is launched.
     *
     * @param issueID the issue read
     * @param sourceID the source read
     * @param launchTimestamp the launch time (server relative UTC time)
     * @param lastLocation the last location read in this source, may be null
     * @param lastCrossLocation the last location read across sources, may be null
     */
    public void prepareForReaderLaunch(String issueID, String sourceID, long launchTimestamp,
                                       LocationInfos lastLocation, String lastCrossLocation) {
        _issueID = issueID;
        _sourceID = sourceID;
        _launchTimestamp = launchTimestamp;
        _lastLocation = lastLocation;
        _lastCrossLocation = lastCrossLocation;
    }

    /**
     * @return the issue read
     */
    public String getIssueID() {
        return _issueID;
    }

    /**
     * @return the source read
     */
    public String getSourceID() {
        return _sourceID;
    }

    /**
     * @return the last location read in the source, may be null
     */
    public LocationInfos getLastLocation() {
        return _lastLocation;
    }

    /**
     * @return the last location read across sources, may be null
     */
    public String getLastCrossLocation() {
        return _lastCrossLocation;
    }
}
