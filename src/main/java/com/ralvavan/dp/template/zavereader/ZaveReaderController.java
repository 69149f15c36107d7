/*
 * Takes one issue from account connection to reading. Once the ConnectionHelper is initialized, it
 * checks internet and mounted external storage, connects, adds the configured free issue to the
 * account and requests its multi-part source. It then compares the returned hash with the one
 * stored in ZaveReaderPreferences to decide whether to open the local copy, download it, or ask
 * before replacing it. The shared IssueZReader in _issueAdded collects the source data and
 * download flags that every later download retry reads. Dialog answers, download callbacks and
 * clicks on the progress view feed back into this flow, and results leave through AVEDataListener.
 */
package com.ralvavan.dp.template.zavereader;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.reader.ReaderFactoryTask;
import com.ralvavan.dp.template.zavereader.activities.ZaveReaderActivity;
import com.ralvavan.dp.template.zavereader.issue.IssueZReader;
import com.ralvavan.dp.template.zavereader.widget.ProgressionTaskView;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.utils.zave.ZavePart;
import com.avecomics.darkjujuapp.R;

import java.util.List;

public class ZaveReaderController implements ZaveDownloadManager.ZaveDownloadListener, OnConnectionEstablishedListener, OnIssueAddedListener, SourceIssueListener,
        DialogUtils.SimpleQuestionListener, View.OnClickListener, OnConnectionHelperInitializedListener, DemoListener {

    /**
     * These tags are passed with each dialog so dialogResponse and dialogCancelled can tell which
     * dialog is answering.
     */
    private static final String ACTION_DOWNLOAD_NEW_VERSION = "ActionDownloadNewVersion";
    private static final String ACTION_ERROR = "ActionError";
    private static final String ACTION_CANCEL_DOWNLOAD = "ActionCancelDownload";
    private static final String ACTION_DEMO_ENABLE = "ActionDemoEnable";

    private Context _context;
    /**
     * Starts with the id from resources and the last stored hash, then the source request fills in
     * url, kind and parts. A non-empty hash here makes showErrorDialogOrResumeCheck retry the
     * download instead of showing an error.
     */
    private IssueZReader _issueAdded;
    private ProgressionTaskView _progressionLayout;
    private ZaveReaderPreferences _zaveReaderPreference;
    private ZaveDownloadManager _zaveDownloadManager;
    private ConnectionHelper _connectionHelper;
    private AVEDataListener _aveDataListener;

    /**
     * The view receives this controller, so its clicks reach onClick; the view's context is used
     * for every resource string, dialog, preference and notification intent below.
     */
    public ZaveReaderController(ProgressionTaskView progressionLayout, AVEDataListener aveDataListener) {
        _aveDataListener = aveDataListener;
        _progressionLayout = progressionLayout;
        _progressionLayout.setController(this);

        _context = _progressionLayout.getContext();

        _zaveReaderPreference = new ZaveReaderPreferences(_context.getApplicationContext());
        // Initialize the issue to add
        String issueID = _context.getString(R.string.afdptzr_public_issue_id);
        // Seeding the issue with the stored hash lets an early failure, such as no internet,
        // restart a download for the known version. The url starts empty, and kind starts as
        // DEFAULT, which downloadZave treats as single part.
        String hashIssueAdded = _zaveReaderPreference.getHash();
        String urlIssueAdded = "";
        String kindIssueAdded = "DEFAULT";

        _issueAdded = new IssueZReader(issueID, hashIssueAdded, urlIssueAdded, kindIssueAdded);

        // The notification intent reopens the reader activity and clears any activities above it.
        Intent mainIntent = new Intent(_context, ZaveReaderActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        _zaveDownloadManager = ZaveDownloadManager.getInstance(_context);
        _zaveDownloadManager.setTasksManagerNotifView(new TasksManagerNotifView(_context, android.R.drawable.stat_sys_download,
                _context.getString(R.string.afdptzr_notif_persistent_ticker), _context.getString(R.string.afdptzr_notif_persistent_title),
                mainIntent));

        // Get the ConnectionHelper instance
        _connectionHelper = ConnectionHelper.getInstance(_context);

        _connectionHelper.setDemoListener(this);

        // An already initialized helper would not fire the callback again, so it is called
        // directly with true, which starts the connection from inside the constructor.
        if (!_connectionHelper.isInitialized()) {
            _connectionHelper.setOnConnectionHelperInitializedListener(this);
        } else {
            this.onConnectionHelperInitialized(true);
        }
    }

    /**
     * For UI Activity life cycle
     */
    public void bindAllResources() {
        _progressionLayout.bindAllResources();
        // The download listener is added here and removed when the activity is destroyed.
        _zaveDownloadManager.addListener(this);
    }

    /**
     * For UI Activity life cycle
     */
    public void unbindAllResources() {
        _progressionLayout.unbindAllResources();
    }

    /**
     * For UI Activity life cycle
     */
    public void registerBroadcasts() {
        // Empty implementation
    }

    /**
     * For UI Activity life cycle
     */
    public void unregisterBroadcasts() {
        // Empty implementation
    }

    /*
     * Implementation of some listeners
     */

    @Override
    public void onDemoEnabled() {
        showDemoDialog();
    }

    @Override
    public void onConnectionHelperInitialized(boolean isInitialized) {

        // A failed initialization goes straight to the error dialog, with no resume attempt, even
        // when a hash is known.
        if (isInitialized) {
            // The ConnectionHelper is initialized, connection can be done
            sendConnectRequest();
        } else {
            showErrorDialog(_context.getString(R.string.afdptzr_error_internet));
        }
    }

    /**
     * Launch the connection
     */
    protected void sendConnectRequest() {

        // Connecting needs both internet and mounted external storage. Either failure goes through
        // showErrorDialogOrResumeCheck, so a known hash restarts the download instead of showing
        // the message.
        if (Internet.checkInternetConnection(_context)) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                _connectionHelper.connect(this);
            } else {
                showErrorDialogOrResumeCheck(_context.getString(R.string.afdptzr_error_sdcard));
            }
        } else {
            showErrorDialogOrResumeCheck(_context.getString(R.string.afdptzr_error_internet));
        }
    }

    /**
     * Launched after the connection attempt
     */
    @Override
    public void onConnectionEtablished(ConnectionError error) {
        // SessionExistError counts as success, so an existing session still proceeds to add the
        // issue; any other error type resumes or reports.
        if (error.getType() != ConnectionError.ConnectionErrorType.NoError
                && error.getType() != ConnectionError.ConnectionErrorType.SessionExistError) {
            showErrorDialogOrResumeCheck(error.getMessage());
        } else {
            // The result arrives in onIssueAdded with this controller as listener.
            _connectionHelper.addFreeIssueToCurrentAccount(_issueAdded.getId(), this);
        }
    }

    /**
     * Launched after the issue actually added
     */
    @Override
    public void onIssueAdded(String issueId, ConnectionError error, String requestId) {

        // The source is requested in MULTI_PART form, and the answer arrives in
        // onIssueSourceFinished.
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            // Request the source for that issue
            _connectionHelper.getSourceForIssue(issueId, "MULTI_PART", null, this);
        } else {
            showErrorDialogOrResumeCheck(error.getMessage());
        }
    }

    /**
     * Launched after the source actually got
     */
    @Override
    public void onIssueSourceFinished(String issueId, String source, String hashUBIH, String kind, ConnectionError error, List<ZavePart> parts) {
        // Several cases are possible. No stored hash: store the new hash and download. Same hash
        // with the first part present: open it, downloading the rest if unfinished. Same hash
        // without the first part: download. Different hash: ask first if the old copy is complete,
        // otherwise delete it and download.
        String lastHash;

        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

            // The source data is stored before any branch because downloadZave, the dialogs and
            // the delete task all read url, kind, parts and hash from the issue, not from these
            // parameters.
            _issueAdded.setHash(hashUBIH);
            _issueAdded.setUrl(source);
            _issueAdded.setKind(kind);
            _issueAdded.setZaveParts(parts);

            if ((lastHash = _zaveReaderPreference.getHash()).length() > 0) {

                if (lastHash.equals(hashUBIH)) {

                    if (_zaveDownloadManager.isFirstPartDownloaded(issueId)) {

                        // The other parts of a multi-part issue go on downloading while it is read.
                        if (!_zaveDownloadManager.isDownloaded(issueId)) {
                            downloadZave(hashUBIH, source, parts);
                        }
                        // The progress layout is removed and the reader opened on the local path,
                        // even while the remaining parts keep downloading.
                        _progressionLayout.removeDownloadLayout();
                        performCompletedAVEData(_zaveDownloadManager.getFinalDestPath(issueId), issueId, hashUBIH);

                    } else {
                        downloadZave(hashUBIH, source, parts);
                    }
                } else {
                    // Different hash with a finished old copy asks before replacing it. An old copy
                    // that is not complete is deleted and the new version downloaded.
                    if (_zaveDownloadManager.isDownloaded(issueId)) {
                        showDownloadAVEVersionDialog();
                    } else {
                        // The new hash is stored before the delete, so a later start treats this
                        // version as current. The task restarts the download in onPostExecute.
                        _zaveReaderPreference.commitHash(hashUBIH);
                        new DeleteZaveAsynTask().execute();
                    }
                }
            } else {
                _zaveReaderPreference.commitHash(hashUBIH);
                downloadZave(hashUBIH, source, parts);
            }
        } else {
            showErrorDialogOrResumeCheck(error.getMessage());
        }
    }

    /**
     * Any hash on the issue, stored or from a source, means a download can be tried, so errors
     * become a retry. Only with an empty hash is the error shown, and answering that dialog
     * finishes the activity.
     */
    public void showErrorDialogOrResumeCheck(String error) {

        if (_issueAdded.getHash().length() > 0) {
            downloadZave(_issueAdded.getHash(), _issueAdded.getUrl(), _issueAdded.getZaveParts());
        } else {
            showErrorDialog(error);
        }
    }

    /**
     * Part used to launch the download
     */
    public void downloadZave(String hash, String aveUrl, List<ZavePart> parts) {
        // Only the kind "MULTI_PART", in any case, selects multipart; null, "DEFAULT" or anything
        // else stays single part.
        ZaveDownloadManager.ZaveType zaveType = ZaveDownloadManager.ZaveType.SINGLEPART;

        if (_issueAdded.getKind() != null && _issueAdded.getKind().equalsIgnoreCase("MULTI_PART")) {
            zaveType = ZaveDownloadManager.ZaveType.MULTIPART;
        }

        Intent mainIntent = new Intent(_context, ZaveReaderActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Carries the launcher icon, the reopen intent and the title, success and failure texts
        // the task manager shows for this download.
        TaskInfo info = new TaskInfo(R.drawable.ic_launcher, -1, null, null,
                mainIntent, null, null, null, _context.getString(R.string.afdptzr_notif_persistent_title), _context
                        .getString(R.string.afdptzr_public_app_name), _context.getString(R.string.afdptzr_public_app_name), _context
                        .getString(R.string.afdptzr_notif_success_txt), _context.getString(R.string.afdptzr_public_app_name), _context
                        .getString(R.string.afdptzr_notif_failed_txt), _context.getString(R.string.afdptzr_public_app_name), _context
                        .getString(R.string.afdptzr_notif_failed_txt));

        // The issue's destination path is shared by the downloader, the reader task, the delete
        // task and the completion callbacks.
        String zaveIssuePath = _zaveDownloadManager.getFinalDestPath(_issueAdded.getId());

        // The reader task is built for the same path, hash and issue id, and is handed to getZave
        // with the download.
        Task<?, ?, ?> resolveDocType = new ReaderFactoryTask(_context, zaveIssuePath, hash, _issueAdded.getId(), info);

        _zaveDownloadManager.getZave(_context, _issueAdded.getId(), _issueAdded.getUrl(), info, zaveType, null, resolveDocType, parts);

        // The started flag is set as soon as the request is handed off; onCanceled clears it.
        _issueAdded.setDownloadStarted(true);
    }

    /**
     * The answer is handled under ACTION_DOWNLOAD_NEW_VERSION: yes replaces the old copy, no
     * downloads again with the current issue data.
     */
    public void showDownloadAVEVersionDialog() {
        DialogUtils.showSimpleQuestionDial(_context, android.R.drawable.ic_dialog_info, _context.getString(R.string.afdptzr_dialog_title_warning),
                _context.getString(R.string.afdptzr_dialog_newversion), _context.getString(R.string.afdptzr_dialog_btn_yes), _context
                        .getString(R.string.afdptzr_dialog_btn_no), this, ACTION_DOWNLOAD_NEW_VERSION);
    }

    /**
     * There is only an OK button, and both answering and dismissing under ACTION_ERROR finish the
     * activity.
     */
    public void showErrorDialog(String error) {
        DialogUtils.showSimpleQuestionDial(_context, android.R.drawable.ic_dialog_alert, _context.getString(R.string.afdptzr_dialog_title_warning),
                error, _context.getString(R.string.afdptzr_dialog_btn_ok), null, this, ACTION_ERROR);
    }

    /**
     * Opened from a click on the progress view; yes cancels the download task.
     */
    public void showCancelDialog() {
        DialogUtils.showSimpleQuestionDial(_context, android.R.drawable.ic_dialog_info, _context.getString(R.string.afdptzr_dialog_title_warning),
                _context.getString(R.string.afdptzr_dialog_title_cancel), _context.getString(R.string.afdptzr_dialog_btn_yes), _context
                        .getString(R.string.afdptzr_dialog_btn_no), this, ACTION_CANCEL_DOWNLOAD);
    }

    public void showDemoDialog() {
        // The message text comes from the error factory's DemoEnable entry. A yes answer does
        // nothing, while dismissing the dialog restarts the download through dialogCancelled.
        ConnectionError demoError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.DemoEnable);
        String demoMessage = demoError.getMessage();
        DialogUtils.showSimpleQuestionDial(_context, android.R.drawable.ic_dialog_info, _context.getString(R.string.afdptzr_dialog_title_warning),
                demoMessage, _context.getString(R.string.afdptzr_dialog_btn_yes), null, this, ACTION_DEMO_ENABLE);
    }

    /**
     * Dismissing the error dialog finishes the activity, dismissing the cancel dialog keeps the
     * running download, and dismissing any other dialog restarts the download with the current
     * issue data.
     */
    public void dialogCancelled(Object tag) {
        if (ACTION_ERROR.equals(tag)) {
            performActivityFinish();
        } else if (!ACTION_CANCEL_DOWNLOAD.equals(tag)) {
            downloadZave(_issueAdded.getHash(), _issueAdded.getUrl(), _issueAdded.getZaveParts());
        }
    }

    public void dialogResponse(boolean yes, Object tag) {
        // The tag must be non-null; it is always one of the ACTION constants passed when the
        // dialog was shown.
        if (tag.equals(ACTION_DOWNLOAD_NEW_VERSION)) {
            if (yes) {
                // Storing the new hash first makes it the current version, then the delete task
                // removes the old folder and downloads again. Answering no downloads into the same
                // path without deleting.
                _zaveReaderPreference.commitHash(_issueAdded.getHash());
                Toast.makeText(_context, _context.getString(R.string.afdptzr_info_deleting_zave), Toast.LENGTH_SHORT).show();
                new DeleteZaveAsynTask().execute();
            } else {
                downloadZave(_issueAdded.getHash(), _issueAdded.getUrl(), _issueAdded.getZaveParts());
            }
        } else if (tag.equals(ACTION_ERROR)) {
            performActivityFinish();
        } else if (tag.equals(ACTION_CANCEL_DOWNLOAD)) {
            // Only a yes answer acts. A running task is cancelled; if there is no task for the
            // issue, the activity finishes at once. Answering no leaves the download as it is.
            if (yes) {
                Task<?, ?, ?> task = _zaveDownloadManager.getTaskFromIssueId(_issueAdded.getId());
                if (task != null) {
                    task.cancel(false);
                } else {
                    performActivityFinish();
                }
            }
        } else if (tag.equals(ACTION_DEMO_ENABLE)) {
        }
    }

    public void performCompletedAVEData(String path, String issueId, String androidHash) {

        // The listener is optional; with null, the path and finish requests are dropped.
        if (_aveDataListener != null) {
            _aveDataListener.onCompletedAVEData(path, _issueAdded.getId(), androidHash);
        }
    }

    public void performActivityFinish() {

        if (_aveDataListener != null) {
            _aveDataListener.onActivityFinish();
        }
    }

    /**
     * Implemented by the hosting screen: onCompletedAVEData passes the path to open, and
     * onActivityFinish asks it to close.
     */
    public interface AVEDataListener {
        void onCompletedAVEData(String path, String issueId, String androidHash);
        void onActivityFinish();
    }

    /*
     * Implementation of the click listener and the ZaveDownloadListener
     */

    @Override
    public void onClick(View v) {
        // The tag is compared by reference with ==, so it matches only a tag set from the same
        // interned string literal, not an equal string built at run time.
        if (v.getTag() == "ActionDownloadCancel") {
            showCancelDialog();
        }
    }

    @Override
    public void onFirstPartCompleted(String issueID, boolean hasMultiplePart) {
        // The reader opens as soon as the first part is on disk, with the issue's current hash,
        // before the later parts finish.
        String path = _zaveDownloadManager.getFinalDestPath(issueID);
        performCompletedAVEData(path, issueID, _issueAdded.getHash());
    }

    @Override
    public void onProgressChanged(String issueId, int globalProgress, int firstPartProgress) {
        _issueAdded.setDownloading(true);

        // The progress view follows only the first part; values of 100 or more are not forwarded.
        if (firstPartProgress < 100) {
            _progressionLayout.setProgress(firstPartProgress);
        }
    }

    @Override
    public void onCanceled(String isssueId) {
        // All download flags are reset before the listener is asked to close the screen.
        _issueAdded.setDownloadCancelling(true);
        _issueAdded.setDownloadStarted(false);
        _issueAdded.setDownloading(false);
        performActivityFinish();
    }

    @Override
    public void onCompleted(String issueID) {
        // On completion the same path is delivered again, so the listener can receive it after
        // onFirstPartCompleted has already opened the reader.
        _issueAdded.setDownloaded(true);

        String path = _zaveDownloadManager.getFinalDestPath(issueID);
        performCompletedAVEData(path, issueID, _issueAdded.getHash());
    }

    @Override
    public void onExceptionOccurred(String issueID, Exception ex) {
        // Any download exception closes the activity without showing an error dialog.
        performActivityFinish();
    }

    /**
     * Deletes the issue's folder off the main thread, then restarts the download from
     * onPostExecute on the main thread, so the new version fills an empty destination.
     */
    private class DeleteZaveAsynTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            FileUtils.deleteDirectory(_zaveDownloadManager.getFinalDestPath(_issueAdded.getId()));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            downloadZave(_issueAdded.getHash(), _issueAdded.getUrl(), _issueAdded.getZaveParts());
        }
    }

}
