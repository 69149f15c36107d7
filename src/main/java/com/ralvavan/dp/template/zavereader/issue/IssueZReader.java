package com.ralvavan.dp.template.zavereader.issue;

import com.ralvavan.utils.zave.ZavePart;

import java.util.List;

/**
 * {@link IssueZReader} wraps an Issue used by the Zave Reader.
 */
public class IssueZReader {

    /** {String} The ID of the {@link IssueZReader}. */
    private String _id;

    /** {String} The aqHash of the {@link IssueZReader}. */
    private String _hash;

    /** {String} The URL of the AndroidZip document. */
    private String _url;

    /** {String} The kind of the document. */
    private String _kind;

    /** {int} The progress of the download. */
    private int _globalDownloadProgress;

    /** {boolean} True if the issue is currently downloading, false otherwise. */
    private boolean _isDownloading;

    /** {boolean} True if the issue download started, false otherwise. */
    private boolean _isDownloadStarted;

    /** {boolean} True if the issue download is cancelling, false otherwise. */
    private boolean _isDownloadCancelling;

    /** {boolean} True if the issue is downloaded, false otherwise. */
    private boolean _isDownloaded;

    /** {boolean} True if readable, false otherwise. */
    private boolean _isReadable;

    /** {ZavePart} The list of all {@link ZavePart} in this {@link IssueZReader}. */
    private List<ZavePart> _zaveParts;

    /** {int} The progress of the download for the first download only. */
    private int _firstPartDownloadProgress;

    /**
     * Constructs a new {@link IssueZReader}.
     *
     * @param id The id of the {@link IssueZReader}.
     * @param hash The hash of the {@link IssueZReader}.
     * @param url The url of the {@link IssueZReader}.
     * @param kind The kind of the {@link IssueZReader}.
     */
    public IssueZReader(String id, String hash, String url, String kind) {
        // A new issue starts with no parts, zero progress and every state flag false.
        this._id = id;
        this._hash = hash;
        this._url = url;
        this._kind = kind;
        // Callers of getZaveParts must handle null until setZaveParts is called.
        this._zaveParts = null;
    }

    /**
     * @return {String} Returns the ID of the {@link IssueZReader}.
     */
    public String getId() {
        return _id;
    }

    /**
     * @param _id {String} Sets the ID of the {@link IssueZReader}.
     */
    public void setId(String _id) {
        this._id = _id;
    }

    /**
     * @return {String} Returns the aqHash of the {@link IssueZReader}.
     */
    public String getHash() {
        return _hash;
    }

    /**
     * @param _aqHash {String} Sets the aqHash of the {@link IssueZReader}.
     */
    public void setHash(String _aqHash) {
        this._hash = _aqHash;
    }

    /**
     * @return {String} Returns the URL of the document.
     */
    public String getUrl() {
        return _url;
    }

    /**
     * @param _url {String} Sets the URL of the document.
     */
    public void setUrl(String _url) {
        this._url = _url;
    }

    /**
     * @return {String} Returns the kind of the document.
     */
    public String getKind() {
        return _kind;
    }

    /**
     * @param _kind {String} Sets the kind of the document.
     */
    public void setKind(String _kind) {
        this._kind = _kind;
    }

    /**
     * Sets the ZavePart list.
     */
    public void setZaveParts(List<ZavePart> zaveParts) {
        // The list is kept as given, so later changes by the caller show through here.
        this._zaveParts = zaveParts;
    }

    /**
     * Gets the ZavePart list.
     */
    public List<ZavePart> getZaveParts() {
        return _zaveParts;
    }

    /**
     * @return {boolean} True if the download of this document started, false otherwise.
     */
    public boolean isDownloadStarted() {
        return _isDownloadStarted;
    }

    /**
     * @param isDownloadStarted {boolean} Sets whether the document is starting its download.
     */
    public void setDownloadStarted(boolean isDownloadStarted) {
        // Each state flag is stored independently; nothing here keeps them consistent, for example
        // downloading and downloaded may both be true.
        this._isDownloadStarted = isDownloadStarted;
    }

    /**
     * @return {boolean} True if this document is downloading, false otherwise.
     */
    public boolean isDownloading() {
        return _isDownloading;
    }

    /**
     * @param isDownloading {boolean} Sets whether the document is downloading.
     */
    public void setDownloading(boolean isDownloading) {
        this._isDownloading = isDownloading;
    }

    /**
     * @return {boolean} True if this document is downloaded, false otherwise.
     */
    public boolean isDownloaded() {
        return _isDownloaded;
    }

    /**
     * @param isDownloaded {boolean} Sets whether the document is downloaded.
     */
    public void setDownloaded(boolean isDownloaded) {
        this._isDownloaded = isDownloaded;
    }

    /**
     * @return {boolean} True if this document is readable, false otherwise.
     */
    public boolean isReadable() {
        return _isReadable;
    }

    /**
     * @param isReadable {boolean} Sets whether the document is readable.
     */
    public void setReadable(boolean isReadable) {
        this._isReadable = isReadable;
    }


    /**
     * @return the progress of the first part download.
     */
    public int getFirstPartDownloadProgress() {
        return _firstPartDownloadProgress;
    }

    /**
     * Sets the progress of the first part download.
     */
    public void setFirstPartDownloadProgress(int downloadProgress) {
        // Stored without range checking; the progress view expects values from 0 to 100.
        this._firstPartDownloadProgress = downloadProgress;
    }

    /**
     * @return the progress of the download.
     */
    public int getGlobalDownloadProgress() {
        return _globalDownloadProgress;
    }

    /**
     * Sets the global download progress.
     */
    public void setGlobalDownloadProgress(int downloadProgress) {
        // Stored as given, like the first part progress, with no clamping.
        this._globalDownloadProgress = downloadProgress;
    }

    /**
     * @return {@link #_isDownloadCancelling}
     */
    public boolean isDownloadCancelling() {
        return _isDownloadCancelling;
    }

    /**
     * Sets {@link #_isDownloadCancelling}
     */
    public void setDownloadCancelling(boolean isDownloadCanceling) {
        // Only records the cancelling state; it does not change the other download flags.
        this._isDownloadCancelling = isDownloadCanceling;
    }
}
