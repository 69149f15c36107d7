package com.ralvavan.dp.reader.engine;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link ZaveDownloadManager} is the reader's view of the download of the document it shows: it
 * follows the parts of a multi-part zave, downloaded into the document folder by
 * {@link com.ralvavan.utils.zave.ZaveDownloadManager}, and tells its {@link UpdateListener}s the
 * progress of each part while the reader is open.
 */
public class ZaveDownloadManager implements com.ralvavan.utils.zave.ZaveDownloadManager.ZavePartListener {

    /**
     * Listener of the progress of the parts of the document.
     */
    public interface UpdateListener {

        /**
         * @param resource {String} The part name, as the document names it.
         * @param progress {double} The progress of the part, 0..100 (100 once it can be read).
         * @param globalProgress {int} The progress of the whole document, 0..100.
         */
        void onUpdate(String resource, double progress, int globalProgress);
    }

    private final com.ralvavan.utils.zave.ZaveDownloadManager _downloadManager;
    private final String _documentPath;
    private final List<UpdateListener> _listeners = new CopyOnWriteArrayList<UpdateListener>();

    /**
     * Constructs a new {@link ZaveDownloadManager} for the document in a folder.
     *
     * @param context {Context} A context.
     * @param documentPath {String} The document folder (the zave's final destination path).
     */
    public ZaveDownloadManager(Context context, String documentPath) {
        _downloadManager = com.ralvavan.utils.zave.ZaveDownloadManager.getInstance(context);
        _documentPath = canonical(documentPath);
    }

    /**
     * Adds a listener; the download is followed while there is at least one.
     */
    public void addUpdateListener(UpdateListener listener) {
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
            _downloadManager.addPartListener(this);
        }
    }

    /**
     * Removes a listener; the download is no longer followed once none is left.
     */
    public void removeUpdateListener(UpdateListener listener) {
        _listeners.remove(listener);
        if (_listeners.isEmpty()) {
            _downloadManager.removePartListener(this);
        }
    }

    @Override
    public void onPartProgressChanged(String id, String folder, String resource, int partProgress, int globalProgress) {
        if (_documentPath.equals(canonical(folder))) {
            for (UpdateListener listener : _listeners) {
                listener.onUpdate(resource, partProgress, globalProgress);
            }
        }
    }

    private static String canonical(String path) {
        if (path == null) {
            return "";
        }
        File file = new File(path);
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
