package com.ralvavan.dp.kioskwidgets.model;

import com.ralvavan.dp.kioskkit.model.Source;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A {@link Source} of an {@link IssueKiosk} with its download state on this device: started,
 * downloading, cancelling, deleting, downloaded, readable and the progress of the first part and
 * of the whole source (0..100).
 */
public class SourceKiosk extends Source {

    private static final long serialVersionUID = 1L;

    private volatile boolean _downloadStarted;
    private volatile boolean _downloading;
    private volatile boolean _downloadCancelling;
    private volatile boolean _deleting;
    private volatile boolean _downloaded;
    private volatile boolean _readable;
    private volatile int _globalDownloadProgress;
    private volatile int _firstPartDownloadProgress;

    /**
     * Wraps a source of an issue; the new source belongs to the given issue.
     *
     * @param issueKiosk the issue of the source
     * @param source     the source whose data is copied
     */
    public SourceKiosk(IssueKiosk issueKiosk, Source source) {
        updateFromSource(source);
        _issue = issueKiosk;
    }

    /**
     * Copies the data of the source (not the issue it belongs to); the download state is kept.
     */
    void updateFromSource(Source source) {
        for (Field field : Source.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !"_issue".equals(field.getName())) {
                try {
                    field.setAccessible(true);
                    field.set(this, field.get(source));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Can't copy " + field.getName() + " of a source", e);
                }
            }
        }
    }

    public void setDownloadStarted(boolean downloadStarted) {
        _downloadStarted = downloadStarted;
    }

    public boolean isDownloading() {
        return _downloading;
    }

    public void setDownloading(boolean downloading) {
        _downloading = downloading;
    }

    public void setDownloadCancelling(boolean downloadCancelling) {
        _downloadCancelling = downloadCancelling;
    }

    public void setDeleting(boolean deleting) {
        _deleting = deleting;
    }

    public boolean isDownloaded() {
        return _downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        _downloaded = downloaded;
    }

    public boolean isReadable() {
        return _readable;
    }

    public void setReadable(boolean readable) {
        _readable = readable;
    }

    public int getGlobalDownloadProgress() {
        return _globalDownloadProgress;
    }

    public void setGlobalDownloadProgress(int globalDownloadProgress) {
        _globalDownloadProgress = globalDownloadProgress;
    }

    public void setFirstPartDownloadProgress(int firstPartDownloadProgress) {
        _firstPartDownloadProgress = firstPartDownloadProgress;
    }
}
