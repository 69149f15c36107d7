package com.ralvavan.utils.zave;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerNotifView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * {@link ZaveDownloadManager} downloads zaves (the document of an issue) into their issue folder.
 * <p>
 * A zave is made of one part (single-part source) or of several parts (multi-part source, the
 * {@link ZavePart} list given by the server); each part is a zip archive of document files,
 * fetched over HTTP and unpacked into the issue folder {@link #getFinalDestPath(String)}. The
 * first part is reported as soon as it is unpacked, so the reader can open while the other parts
 * come. Which parts are unpacked is kept in the folder (see {@link ZaveState}), so a second start
 * resumes, or opens without downloading again.
 * <p>
 * Each download runs as a {@link Task} (cancelled with {@code cancel}), followed by the
 * post-download task given to {@code getZave}. Listeners are called on the main thread.
 */
public class ZaveDownloadManager {

    private static final String LOG_TAG = "ZaveDownloadManager";

    /** {String} The folder, under the application storage, that holds one folder per zave. */
    private static final String ROOT_FOLDER_NAME = "zaves";

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * The kind of a zave source.
     */
    public enum ZaveType {
        /** One archive, the source URL. */
        SINGLEPART,
        /** Several archives, the {@link ZavePart} list; the first one opens the document. */
        MULTIPART
    }

    /**
     * Listener of the downloads, by zave id.
     */
    public interface ZaveDownloadListener {

        /**
         * The first part of the zave is unpacked in its folder and can be read.
         *
         * @param id {String} The zave id.
         * @param hasMultiplePart {boolean} True when other parts follow.
         */
        void onFirstPartCompleted(String id, boolean hasMultiplePart);

        /**
         * @param id {String} The zave id.
         * @param globalProgress {int} The progress of the whole zave, 0..100.
         * @param firstPartProgress {int} The progress of the first part, 0..100.
         */
        void onProgressChanged(String id, int globalProgress, int firstPartProgress);

        /**
         * The download was cancelled; the parts already unpacked are kept.
         */
        void onCanceled(String id);

        /**
         * Every part is unpacked and the post-download task has run.
         */
        void onCompleted(String id);

        /**
         * The download failed.
         */
        void onExceptionOccurred(String id, Exception ex);
    }

    /**
     * Listener of the downloads, by zave id, with the metadata given to
     * {@link #getZave(Context, String, String, String, TaskInfo, ZaveType, Task, Task, List, HashMap)}.
     */
    public interface ZaveDownloadManagerListener {

        /**
         * The first part of the zave is unpacked in its folder and can be read.
         *
         * @param id {String} The zave id.
         * @param metas {HashMap} The metadata of the download.
         * @param hasMultiplePart {boolean} True when other parts follow.
         */
        void onFirstPartCompleted(String id, HashMap<String, Object> metas, boolean hasMultiplePart);

        /**
         * @param globalProgress {int} The progress of the whole zave, 0..100.
         * @param firstPartProgress {int} The progress of the first part, 0..100.
         */
        void onProgressChanged(String id, HashMap<String, Object> metas, int globalProgress, int firstPartProgress);

        /**
         * The download was cancelled; the parts already unpacked are kept.
         */
        void onCanceled(String id, HashMap<String, Object> metas);

        /**
         * Every part is unpacked and the post-download task has run.
         */
        void onCompleted(String id, HashMap<String, Object> metas);

        /**
         * The download failed.
         */
        void onExceptionOccurred(String id, HashMap<String, Object> metas, Exception ex);
    }

    /**
     * Listener of the progress of each part, for the reader of a multi-part document.
     */
    public interface ZavePartListener {

        /**
         * @param id {String} The zave id.
         * @param folder {String} The issue folder the part is unpacked into.
         * @param resource {String} The part name, as the document names it.
         * @param partProgress {int} The progress of the part, 0..100 (100 once unpacked).
         * @param globalProgress {int} The progress of the whole zave, 0..100.
         */
        void onPartProgressChanged(String id, String folder, String resource, int partProgress, int globalProgress);
    }

    private static ZaveDownloadManager sInstance;

    private final Context _context;
    private final Handler _handler;
    private final List<ZaveDownloadListener> _listeners = new CopyOnWriteArrayList<ZaveDownloadListener>();
    private final List<ZaveDownloadManagerListener> _managerListeners = new CopyOnWriteArrayList<ZaveDownloadManagerListener>();
    private final List<ZavePartListener> _partListeners = new CopyOnWriteArrayList<ZavePartListener>();
    /** {Map} The running downloads by zave id. */
    private final Map<String, ZaveDownload> _downloads = new ConcurrentHashMap<String, ZaveDownload>();
    private TasksManagerNotifView _notifView;

    private ZaveDownloadManager(Context context) {
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        _handler = new Handler(Looper.getMainLooper());
    }

    /**
     * @param context {Context} A context.
     * @return {ZaveDownloadManager} The manager of the application.
     */
    public static synchronized ZaveDownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ZaveDownloadManager(context);
        }
        return sInstance;
    }

    /**
     * Sets the persistent notification shown while downloads run.
     *
     * @param notifView {TasksManagerNotifView} The notification view.
     */
    public void setTasksManagerNotifView(TasksManagerNotifView notifView) {
        _notifView = notifView;
    }

    /**
     * Adds a listener of the downloads; it is called on the main thread.
     */
    public void addListener(ZaveDownloadListener listener) {
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    /**
     * Adds a listener of the downloads, with their metadata; it is called on the main thread.
     */
    public void addListener(ZaveDownloadManagerListener listener) {
        if (listener != null && !_managerListeners.contains(listener)) {
            _managerListeners.add(listener);
        }
    }

    /**
     * Removes a listener of the downloads.
     */
    public void removeListener(ZaveDownloadManagerListener listener) {
        _managerListeners.remove(listener);
    }

    /**
     * Removes a listener of the downloads.
     */
    public void removeListener(ZaveDownloadListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Adds a listener of the progress of each part; it is called on the main thread.
     */
    public void addPartListener(ZavePartListener listener) {
        if (listener != null && !_partListeners.contains(listener)) {
            _partListeners.add(listener);
        }
    }

    /**
     * Removes a listener of the progress of each part.
     */
    public void removePartListener(ZavePartListener listener) {
        _partListeners.remove(listener);
    }

    /*
     * Folders and state
     */

    /**
     * @param zaveId {String} The zave id.
     * @return {String} The folder the zave is unpacked into (no trailing separator).
     */
    public String getFinalDestPath(String zaveId) {
        File base = _context.getExternalFilesDir(null);
        if (base == null) {
            base = _context.getFilesDir();
        }
        return new File(new File(base, ROOT_FOLDER_NAME), zaveId).getAbsolutePath();
    }

    /**
     * @param zaveId {String} The zave id.
     * @return {boolean} True when every part of the zave is unpacked in its folder.
     */
    public boolean isDownloaded(String zaveId) {
        return isDownloaded(zaveId, null);
    }

    /**
     * @param zaveId {String} The zave id.
     * @param path {String} The folder to look into; null or empty for the zave's own folder.
     * @return {boolean} True when every part of the zave is unpacked in that folder.
     */
    public boolean isDownloaded(String zaveId, String path) {
        ZaveState state = ZaveState.load(folderOf(zaveId, path));
        return state != null && state.isComplete();
    }

    /**
     * @param zaveId {String} The zave id.
     * @return {boolean} True when the first part of the zave is unpacked, so it can be read.
     */
    public boolean isFirstPartDownloaded(String zaveId) {
        ZaveState state = ZaveState.load(folderOf(zaveId, null));
        return state != null && state.isPartDone(0);
    }

    /**
     * @param zaveId {String} The zave id.
     * @return {int} The progress of the whole zave, 0..100: the running download's, otherwise the
     *         share of the parts on disk.
     */
    public int getGlobalProgress(String zaveId) {
        ZaveDownload download = _downloads.get(zaveId);
        if (download != null) {
            return download._globalProgress;
        }
        ZaveState state = ZaveState.load(folderOf(zaveId, null));
        return state != null ? state.getDoneProgress() : 0;
    }

    /**
     * @param zaveId {String} The zave id.
     * @return {int} The progress of the first part, 0..100.
     */
    public int getFirstPartProgress(String zaveId) {
        ZaveDownload download = _downloads.get(zaveId);
        if (download != null) {
            return download._firstPartProgress;
        }
        ZaveState state = ZaveState.load(folderOf(zaveId, null));
        return state != null && state.isPartDone(0) ? 100 : 0;
    }

    /**
     * @param zaveId {String} The zave id.
     * @return {Task} The running download task of the zave, or null.
     */
    public Task<?, ?, ?> getTaskFromZaveId(String zaveId) {
        ZaveDownload download = zaveId != null ? _downloads.get(zaveId) : null;
        return download != null ? download._task : null;
    }

    /**
     * @param issueId {String} The issue id: the zave id, or the "IssueId" of the download's metadata.
     * @return {Task} The running download task of the issue, or null.
     */
    public Task<?, ?, ?> getTaskFromIssueId(String issueId) {
        if (issueId == null) {
            return null;
        }
        Task<?, ?, ?> task = getTaskFromZaveId(issueId);
        if (task == null) {
            for (ZaveDownload download : _downloads.values()) {
                if (issueId.equals(download._metas.get("IssueId"))) {
                    task = download._task;
                    break;
                }
            }
        }
        return task;
    }

    /**
     * @param zaveId {String} The zave id.
     * @return {long} The id of the running download task of the zave, or -1.
     */
    public long getDownloadTaskIdForZaveId(String zaveId) {
        Task<?, ?, ?> task = getTaskFromZaveId(zaveId);
        return task != null ? task.getId() : -1;
    }

    /*
     * Downloads
     */

    /**
     * Downloads a zave into {@link #getFinalDestPath(String)}, then runs the post-download task.
     *
     * @param context {Context} A context.
     * @param zaveId {String} The zave id (the issue id for a single issue).
     * @param url {String} The source URL: the archive of a single-part zave.
     * @param taskInfo {TaskInfo} The notification of the download.
     * @param type {ZaveType} The kind of source.
     * @param preTask {Task} A task run before the download, may be null.
     * @param postTask {Task} The task run once every part is unpacked, may be null.
     * @param parts {List} The parts of a multi-part source (first part first), may be null.
     * @return {Task} The download task.
     */
    public Task<?, ?, ?> getZave(Context context, String zaveId, String url, TaskInfo taskInfo, ZaveType type,
                                 Task<?, ?, ?> preTask, Task<?, ?, ?> postTask, List<ZavePart> parts) {
        return getZave(context, zaveId, url, null, taskInfo, type, preTask, postTask, parts, null);
    }

    /**
     * Downloads a zave into {@link #getFinalDestPath(String)}, then runs the post-download task.
     * When the zave is already being downloaded, the running task is returned. Without url and
     * parts, the download resumes from the parts recorded in the zave's folder.
     *
     * @param context {Context} A context.
     * @param zaveId {String} The zave id.
     * @param url {String} The source URL: the archive of a single-part zave.
     * @param drm {String} The DRM of the source, kept with the zave, may be null.
     * @param taskInfo {TaskInfo} The notification of the download.
     * @param type {ZaveType} The kind of source.
     * @param preTask {Task} A task run before the download, may be null.
     * @param postTask {Task} The task run once every part is unpacked, may be null.
     * @param parts {List} The parts of a multi-part source (first part first), may be null.
     * @param metas {HashMap} The metadata handed back to the {@link ZaveDownloadManagerListener}s.
     * @return {Task} The download task.
     */
    public synchronized Task<?, ?, ?> getZave(Context context, String zaveId, String url, String drm, TaskInfo taskInfo, ZaveType type,
                                              Task<?, ?, ?> preTask, Task<?, ?, ?> postTask, List<ZavePart> parts,
                                              HashMap<String, Object> metas) {
        ZaveDownload running = _downloads.get(zaveId);
        if (running != null) {
            return running._task;
        }
        ZaveDownload download = new ZaveDownload();
        download._zaveId = zaveId;
        download._folder = new File(getFinalDestPath(zaveId));
        download._url = url;
        download._drm = drm;
        download._type = type != null ? type : ZaveType.SINGLEPART;
        download._parts = parts;
        download._metas = metas != null ? metas : new HashMap<String, Object>();
        download._taskInfo = taskInfo;
        download._preTask = preTask;
        download._postTask = postTask;
        ZaveState state = ZaveState.load(download._folder);
        download._globalProgress = state != null ? state.getDoneProgress() : 0;
        download._firstPartProgress = state != null && state.isPartDone(0) ? 100 : 0;
        download._task = new ZaveDownloadTask(this, download);
        _downloads.put(zaveId, download);
        startTask(download);
        return download._task;
    }

    /**
     * Runs a download, on the task's thread: works out the parts, fetches and unpacks each part
     * not yet on disk, then runs the post-download task.
     *
     * @throws CancellationException when the task is cancelled
     */
    void runDownload(ZaveDownload download) throws Exception {
        File folder = download._folder;
        ZaveState state = ZaveState.load(folder);
        List<ZavePart> parts = resolveParts(download, state);
        if (state == null) {
            state = new ZaveState(folder);
        }
        List<ZavePart> oldParts = state.getParts();
        for (int i = 0; i < parts.size(); i++) {
            if (i >= oldParts.size() || !oldParts.get(i).getUrl().equals(parts.get(i).getUrl())) {
                // An archive begun from another URL is not gone on with.
                archiveOf(download, i).delete();
            }
        }
        state.setParts(parts, download._type.name(), download._drm);
        state.save();
        download._state = state;
        download._resolvedParts = parts;
        download._weights = ZaveState.weights(parts);
        boolean multiple = parts.size() > 1;

        if (download._preTask != null) {
            runTask(download, download._preTask);
        }
        checkCancelled(download);

        for (int i = 0; i < parts.size(); i++) {
            if (!state.isPartDone(i)) {
                fetchAndUnpack(download, i, parts.get(i));
                state.setPartDone(i);
                state.save();
            }
            updateProgress(download, i, 100);
            if (i == 0) {
                performFirstPartCompleted(download, multiple);
            }
        }
        if (download._postTask != null) {
            checkCancelled(download);
            runTask(download, download._postTask);
        }
    }

    private List<ZavePart> resolveParts(ZaveDownload download, ZaveState state) throws IOException {
        List<ZavePart> parts = new ArrayList<ZavePart>();
        boolean hasUrl = download._url != null && download._url.length() > 0;
        if (download._type == ZaveType.MULTIPART && download._parts != null && !download._parts.isEmpty()) {
            parts.addAll(download._parts);
        } else if (hasUrl) {
            // A single part keeps the name the server gives its first part, if any.
            String resource = download._parts != null && !download._parts.isEmpty() ? download._parts.get(0).getResource() : "";
            parts.add(new ZavePart(resource, download._url, 0));
        } else if (download._parts != null && !download._parts.isEmpty()) {
            parts.addAll(download._parts);
        } else if (state != null && !state.getParts().isEmpty()) {
            // No source given: resume with the parts recorded in the folder.
            parts.addAll(state.getParts());
            download._type = ZaveType.valueOf(state.getType());
        } else {
            throw new IOException("No source to download " + download._zaveId);
        }
        return parts;
    }

    private void fetchAndUnpack(ZaveDownload download, int index, ZavePart part) throws Exception {
        File folder = download._folder;
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Can't create " + folder);
        }
        File archive = archiveOf(download, index);
        fetch(download, index, part, archive);
        checkCancelled(download);
        try {
            unzip(archive, folder);
        } finally {
            // A broken archive is fetched again next time.
            archive.delete();
        }
    }

    private static File archiveOf(ZaveDownload download, int index) {
        return new File(download._folder, ".part" + index + ".zip.tmp");
    }

    /**
     * Fetches a part archive over HTTP into a file, going on from what the file already holds
     * when the server answers a range request.
     */
    private void fetch(ZaveDownload download, int index, ZavePart part, File archive) throws Exception {
        if (part.getUrl() == null || part.getUrl().length() == 0) {
            throw new IOException("No URL for part " + index + " of " + download._zaveId);
        }
        long existing = archive.isFile() ? archive.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(part.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = connection.getResponseCode();
            boolean append = existing > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            if (code != HttpURLConnection.HTTP_OK && !append) {
                if (existing > 0 && code == 416) {
                    // The range is refused: fetch the whole archive again.
                    archive.delete();
                    connection.disconnect();
                    fetch(download, index, part, archive);
                    return;
                }
                throw new IOException("HTTP " + code + " for " + part.getUrl());
            }
            long length = connection.getContentLengthLong();
            long total = length > 0 ? (append ? existing + length : length) : part.getSize();
            long done = append ? existing : 0;
            InputStream in = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
            OutputStream out = new FileOutputStream(archive, append);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    checkCancelled(download);
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // 99 at most: the part is at 100 once unpacked.
                        updateProgress(download, index, (int) Math.min(99, done * 100 / total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Unpacks a zip archive into a folder; entries that would land outside it are refused.
     */
    static void unzip(File archive, File folder) throws IOException {
        String root = folder.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive), BUFFER_SIZE));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(folder, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Bad entry " + entry.getName() + " in " + archive);
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    File parent = file.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Can't create " + parent);
                    }
                    OutputStream out = new FileOutputStream(file);
                    try {
                        IOUtils.copyLarge(zip, out, buffer);
                    } finally {
                        out.close();
                    }
                }
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
    }

    private static void checkCancelled(ZaveDownload download) {
        if (download._task.isCancelled()) {
            throw new CancellationException("Download of " + download._zaveId + " cancelled");
        }
    }

    /**
     * Sets the progress of a part and works out the global progress; the listeners hear of it
     * when a whole percent changes.
     */
    private void updateProgress(final ZaveDownload download, int index, final int partProgress) {
        double global = 0;
        for (int i = 0; i < download._weights.length; i++) {
            if (i == index) {
                global += download._weights[i] * partProgress / 100.0;
            } else if (download._state.isPartDone(i)) {
                global += download._weights[i];
            }
        }
        final int globalProgress = (int) Math.min(100, Math.round(global * 100));
        int firstPartProgress = index == 0 ? partProgress : (download._state.isPartDone(0) ? 100 : download._firstPartProgress);
        boolean globalChanged = globalProgress != download._globalProgress;
        boolean changed = globalChanged || firstPartProgress != download._firstPartProgress
                || partProgress != download._partProgress || index != download._partIndex;
        download._globalProgress = globalProgress;
        download._firstPartProgress = firstPartProgress;
        download._partProgress = partProgress;
        download._partIndex = index;
        if (!changed) {
            return;
        }
        if (globalChanged) {
            download._task.setNotificationProgress(globalProgress);
        }
        final int first = firstPartProgress;
        final String resource = download._resolvedParts.get(index).getResource();
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (ZaveDownloadListener listener : _listeners) {
                    listener.onProgressChanged(download._zaveId, globalProgress, first);
                }
                for (ZaveDownloadManagerListener listener : _managerListeners) {
                    listener.onProgressChanged(download._zaveId, download._metas, globalProgress, first);
                }
                for (ZavePartListener listener : _partListeners) {
                    listener.onPartProgressChanged(download._zaveId, download._folder.getAbsolutePath(), resource, partProgress, globalProgress);
                }
            }
        });
    }

    private void performFirstPartCompleted(final ZaveDownload download, final boolean multiple) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (ZaveDownloadListener listener : _listeners) {
                    listener.onFirstPartCompleted(download._zaveId, multiple);
                }
                for (ZaveDownloadManagerListener listener : _managerListeners) {
                    listener.onFirstPartCompleted(download._zaveId, download._metas, multiple);
                }
            }
        });
    }

    /**
     * Ends a download, on the main thread: the download is forgotten, then the listeners hear of
     * its end.
     *
     * @param download {ZaveDownload} The download.
     * @param error {Exception} Null when it succeeded; a {@link CancellationException} when cancelled.
     */
    void finishDownload(ZaveDownload download, Exception error) {
        _downloads.remove(download._zaveId, download);
        String id = download._zaveId;
        if (error == null) {
            for (ZaveDownloadListener listener : _listeners) {
                listener.onCompleted(id);
            }
            for (ZaveDownloadManagerListener listener : _managerListeners) {
                listener.onCompleted(id, download._metas);
            }
        } else if (error instanceof CancellationException) {
            for (ZaveDownloadListener listener : _listeners) {
                listener.onCanceled(id);
            }
            for (ZaveDownloadManagerListener listener : _managerListeners) {
                listener.onCanceled(id, download._metas);
            }
        } else {
            Log.e(LOG_TAG, "Download of " + id + " failed", error);
            for (ZaveDownloadListener listener : _listeners) {
                listener.onExceptionOccurred(id, error);
            }
            for (ZaveDownloadManagerListener listener : _managerListeners) {
                listener.onExceptionOccurred(id, download._metas, error);
            }
        }
    }

    private File folderOf(String zaveId, String path) {
        return new File(path != null && path.length() > 0 ? path : getFinalDestPath(zaveId));
    }

    /**
     * Starts the task of a download, with the persistent notification view, or else one made
     * from the download's {@link TaskInfo}.
     */
    private void startTask(ZaveDownload download) {
        TasksManagerNotifView notifView = _notifView;
        TaskInfo info = download._taskInfo;
        if (notifView == null && info != null) {
            notifView = new TasksManagerNotifView(_context, info.getSmallIcon(), info.getTitleTask(), info.getTitleTask(),
                    info.getProgressingIntent());
        }
        download._task.setTasksManagerNotifView(notifView);
        download._task.submit();
    }

    /**
     * Runs a pre- or post-download task in line, as a part of the download task.
     */
    private static void runTask(ZaveDownload download, Task<?, ?, ?> task) throws Exception {
        task.runInline(download._task);
        checkCancelled(download);
    }

    /**
     * The task of a download: the work runs on its worker thread, and its end reaches the
     * listeners on the main thread.
     */
    static class ZaveDownloadTask extends Task<Void, Integer, Void> {

        private final ZaveDownloadManager _manager;
        private final ZaveDownload _download;

        ZaveDownloadTask(ZaveDownloadManager manager, ZaveDownload download) {
            super(manager._context, download._taskInfo);
            _manager = manager;
            _download = download;
        }

        @Override
        protected Void doInBackground(Void params) throws Exception {
            _manager.runDownload(_download);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            _manager.finishDownload(_download, null);
        }

        @Override
        protected void onCancelled() {
            _manager.finishDownload(_download, new CancellationException("Download of " + _download._zaveId + " cancelled"));
        }

        @Override
        protected void onException(Exception exception) {
            _manager.finishDownload(_download, exception);
        }
    }

    /**
     * A running download.
     */
    static class ZaveDownload {
        String _zaveId;
        File _folder;
        String _url;
        String _drm;
        ZaveType _type;
        List<ZavePart> _parts;
        HashMap<String, Object> _metas;
        TaskInfo _taskInfo;
        Task<?, ?, ?> _preTask;
        Task<?, ?, ?> _postTask;
        ZaveDownloadTask _task;
        ZaveState _state;
        List<ZavePart> _resolvedParts;
        double[] _weights = new double[0];
        volatile int _globalProgress;
        volatile int _firstPartProgress;
        volatile int _partProgress = -1;
        volatile int _partIndex = -1;
    }
}
