/*
 * Turns incoming push payloads into Android status-bar notifications and, when the payload
 * announces content, into background issue downloads. onPushNotificationReceived picks the route.
 * startNotification stacks the notification on one of two channels. The download path runs through
 * KioskKit initialization, then an issue-and-source request, then downloadZave, which hands the
 * file to ZaveDownloadManager with a TaskInfo for progress notifications. Pushes that must wait
 * for a KioskKit connection are held in _pendingDownloads, and this instance listens to the
 * controller until that list is empty again. Behaviour is tuned through public static fields that
 * must be set before pushes arrive, plus a shared-preferences flag for background downloads.
 */
package com.ralvavan.dp.kioskwidgets.push;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.issues.IssuesController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.store.push.model.PushData;
import com.ralvavan.store.push.notification.PushNotificationListener;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.notifications.NotificationStackWrapper;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Class used to display notification received
 */
public class PushReceiver implements PushNotificationListener, KioskKitControllerListener {

    /* Tag */
    // ########################################################################################################
    private static final String LOG_TAG = "PushReceiver";

    //PUSH NOTIFICATION INTENT FILTER DATA EXTRA
    // ########################################################################################################
    static final public String EXTRA_PUSH_RECEIVED = "extra_push_received";
    /**
     * Keys for the extras put on the click intents built by startNotification and
     * getTaskInfoDownloader, so the launched activity can tell it was opened from a push and which
     * title and issue to show.
     */
    static final public String EXTRA_PUSH_TITLE = "extra_push_title";
    static final public String EXTRA_PUSH_ISSUE = "extra_push_issue";
    static final public String EXTRA_PUSH_ID = "extra_push_id";

    /* Member */
    // ########################################################################################################

    private Context _context;

    // Variables for downloadIssueData
    private KioskKitController _kioskKitController;
    /**
     * Pushes that arrived while KioskKit was not connected. They are replayed by onLoginCompleted
     * and removed by downloadZave, removePendingDownload or dropPendingDownload; the last two
     * unregister this listener once the list is empty.
     */
    private List<PushData> _pendingDownloads;

// ########################################################################################################

    static public boolean USE_LEGACY_ZAVE_ID = true;
    /**
     * Chooses which issue-and-source request downloadIssueData sends: when true only the title id
     * is passed, otherwise both the issue id and the title id.
     */
    static public boolean MULTITLESUBSCRIPTION = false;
    /**
     * Resource ids used for the large and small notification icons; the large one is only set on
     * the builder when decoding it yields a bitmap.
     */
    static public int NOTIFICATION_ICON = 0;
    static public int NOTIFICATION_ICON_SMALL = 0;
    static public String NOTIFICATION_APP_NAME = null;
    /**
     * Activity targeted by notification clicks. When null, startNotification posts a click intent
     * with no target or extras, and the built-in TaskInfo gets intents with extras but no target.
     */
    static public Class<?> NOTIFICATION_ACTIVITY_LAUNCHER_CLASS = null;
    /**
     * When set, this factory builds every download TaskInfo and the built-in one in
     * getTaskInfoDownloader is skipped.
     */
    static public TaskInfoPushFactory sTaskInfoFactory = null;
    /**
     * When set, downloadZave asks IssueController for the best source matching its type and format
     * before falling back to the received SourceInfo.
     */
    static public PushReceiverDownloadParams sDownloadParams = null;
    /**
     * Only one of these is registered as zave download listener, with sIssueController taking
     * precedence when both are set.
     */
    static public IssueController sIssueController;
    static public IssuesController sIssuesController;

    /**
     * Name of the private preferences file holding the background-download switch read by
     * isDownloadInBackgroundAllowed.
     */
    private static final String PUSH_PREF = "PushNotificationPreferences";
    private static final String KEY_ALLOW_DOWNLOAD_IN_BACKGROUND = "AllowDownloadInBackground";

// ########################################################################################################
// Getter / Setter
// ########################################################################################################

    public Context getContext() {
        return _context;
    }

// ########################################################################################################

    /**
     * Create a new push receiver
     *
     * @param context
     */
    public PushReceiver(Context context) {
        this._context = context;

        // The list starts empty and only fills when startDownloadInBackground finds KioskKit not
        // connected.
        _pendingDownloads = new ArrayList<PushData>();
    }

// ########################################################################################################

    /**
     * When a Notification is received 3 different scenario can happened.
     * The Notification does not contain a content (just display information in Status Bar).
     * The Notification has a content and background download is allowed, in this case the download is started in background
     * The Notification has a content but background download is not allowed, then the notification is just like an alert.
     */
    @Override
    public void onPushNotificationReceived(final PushData pushData) {
        // Background download needs both the content flag in the payload and the user switch,
        // which defaults to on.
        if (pushData.isContentAvailable() && isDownloadInBackgroundAllowed(_context)) {
            Log.i(LOG_TAG, "PushController is Content available (is subscribed : " + pushData.isSubscriber() + ", isTester : "
                    +ConnectionHelper.getInstance(_context).isTester() + ")");

            // Special case for SILENT type push
            if(!isSilentPush(pushData)) {
                // A silent push, with neither message nor issue name, still downloads but never
                // shows a status-bar entry.
                startNotification(pushData);
            }

            // Testers skip the subscriber check and the connection step: the issue-and-source
            // request is sent straight away, as for non-subscribers.
            if(ConnectionHelper.getInstance(_context).isTester()) {
                downloadIssueData(pushData);
            } else if (pushData.isSubscriber()) {
                // Subscribers go through startDownloadInBackground, which connects KioskKit first
                // when needed and queues the push until login completes.
                startDownloadInBackground(pushData);
            } else {
                downloadIssueData(pushData);
            }
        } else if (pushData.isContentAvailable()){
            // This is a content push with background downloads switched off. It is shown like an
            // alert, but it still lands on the content channel because startNotification branches
            // on the content flag.
            Log.i(LOG_TAG, "PushController is Adaptative");
            startNotification(pushData);
        } else {
            Log.i(LOG_TAG, "PushController is Notification");
            startNotification(pushData);
        }
    }

// ########################################################################################################

    /**
     * Start a notification, displayed in System NotificationStackWrapper bar
     *
     * @param pushData
     */
    public void startNotification(@NonNull final PushData pushData) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context);

        // When decoding gives null, the notification simply has no large icon.
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(_context.getResources(), NOTIFICATION_ICON);
        if (largeIconBitmap != null) {
            mBuilder.setLargeIcon(largeIconBitmap);
        }

        mBuilder.setSmallIcon(NOTIFICATION_ICON_SMALL);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(NOTIFICATION_APP_NAME);
        mBuilder.setContentText(pushData.getMessage());
        mBuilder.setTicker(pushData.getMessage());

        // if the app has the vibrate permission, let the notification vibrate the phone
        if (_context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            // Off/on times in milliseconds: start at once, vibrate 500, pause 250, vibrate 500.
            mBuilder.setVibrate(new long[]{0, 500, 250, 500});
        }

        // When the launcher class is null, the click intent still exists but carries no target,
        // push extras or flags.
        Intent clickIntent = new Intent();
        // Each click intent gets a fresh random id, so taps on different notifications carry
        // different EXTRA_PUSH_ID values.
        if (null != NOTIFICATION_ACTIVITY_LAUNCHER_CLASS) {
            clickIntent.setClass(_context, NOTIFICATION_ACTIVITY_LAUNCHER_CLASS);
            clickIntent.putExtra(EXTRA_PUSH_RECEIVED, true);
            clickIntent.putExtra(EXTRA_PUSH_ID, UUID.randomUUID().toString());
            clickIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String titleId = pushData.getTitleId();
            String issueId = pushData.getIssueId();
            // Title and issue extras are added only as a pair; if either id is null or empty, the
            // launcher receives neither.
            if (!TextUtils.isEmpty(titleId) && !TextUtils.isEmpty(issueId)) {
                clickIntent.putExtra(EXTRA_PUSH_TITLE, titleId);
                clickIntent.putExtra(EXTRA_PUSH_ISSUE, issueId);
            }
        } else {
            Log.w(LOG_TAG, "Launcher Class not set properly");
        }


        // String that will be display in the notification dash
        String stackedTitle = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date()) + " - ";
        // Line shown in the stacked view: the issue name when present, otherwise the message,
        // placed after the short-format date and dash.
        String stackedContent = StringUtils.firstNonNullOrEmpty(pushData.getIssueName(), pushData.getMessage());

        // If the push has a content, we add a new notification on the content channel (id: 11721612)
        // The notification will be stack
        if (pushData.isContentAvailable()) {
            // The count includes the notification about to be posted. With two content
            // notifications already shown, nbNotifi is 3 and the title is the push_new_issues
            // string formatted with 3.
            int nbNotifi = NotificationStackWrapper.loadDisplayedNotifications(_context, 11721612).size() + 1;

            String bigTitle = String.format(Locale.getDefault(), _context.getResources().getString(R.string.push_new_issues), nbNotifi);

            // A lone notification keeps the app name as title; only from the second one on does
            // the count title replace it.
            if (nbNotifi > 1) {
                mBuilder.setContentTitle(bigTitle);
            }

            Log.i(LOG_TAG, "send notifications on new content channel");

            // Channel id, builder, icons, the count title and the stacked line go to
            // NotificationStackWrapper, which posts this entry under the same id as the earlier
            // ones.
            NotificationStackWrapper.postStackedNotification(
                    _context,
                    11721612,
                    mBuilder
                    , NOTIFICATION_ICON
                    , NOTIFICATION_ICON_SMALL
                    , -1
                    , bigTitle
                    , stackedTitle
                    , stackedContent
                    , NOTIFICATION_APP_NAME
                    , clickIntent
                    , null
            );
        }
        // We add a new notification on the alert channel (id: 11721611)
        // If the pushData doesn't contain a content, we initialize a NotificationStackWrapper with the specific 'text'
        else {
            // Same counting as on the content channel, but over the alert channel and with the
            // push_new_alerts string.
            int nbNotifi = NotificationStackWrapper.loadDisplayedNotifications(_context, 11721611).size() + 1;

            String bigTitle = String.format(Locale.getDefault(), _context.getResources().getString(R.string.push_new_alerts), nbNotifi);

            if (nbNotifi > 1) {
                mBuilder.setContentTitle(bigTitle);
            }

            Log.i(LOG_TAG, "send notifications on alert channel");

            NotificationStackWrapper.postStackedNotification(
                    _context,
                    11721611,
                    mBuilder
                    , NOTIFICATION_ICON
                    , NOTIFICATION_ICON_SMALL
                    , -1
                    , bigTitle
                    , stackedTitle
                    , stackedContent
                    , NOTIFICATION_APP_NAME
                    , clickIntent
                    , null
            );
        }
    }

    /**
     * Makes sure KioskKit is ready and connected before fetching issue data; without a connection
     * the push is queued and replayed from onLoginCompleted. The controller reference kept here is
     * also used by removePendingDownload and dropPendingDownload to unregister this listener.
     */
    public void startDownloadInBackground(final PushData pushData) {
        _kioskKitController = KioskKitController.getInstance(_context);
        _kioskKitController.isInitialized(new OnKioskKitInitializedListener() {
            @Override
            public void onKioskKitInitialized(boolean success) {
                if (success) {
                    if(_kioskKitController.isConnected()) {
                        downloadIssueData(pushData);
                    } else {
                        // The push is queued before connecting, so it is already in the list when
                        // onLoginCompleted fires.
                        _pendingDownloads.add(pushData);

                        // Global KioskKit and image-loader settings are applied before connecting.
                        // The image-loader cache path set there is also what getTaskInfoDownloader
                        // uses for notification icons.
                        initControllers();
                        _kioskKitController.addKioskKitControllerListener(PushReceiver.this);
                        _kioskKitController.connect();
                    }
                } else {
                    // A failed initialization neither queues nor downloads the push; it is only
                    // logged.
                    Log.e(LOG_TAG, "KioskKit initialization error : ");
                }
            }
        });
    }

// ########################################################################################################

    /**
     * Set if the download can be launched just after a push is received
     *
     * @param context
     * @param newState
     */
    public static void allowDownloadInBackground(Context context, boolean newState) {
        // Writes the switch read by onPushNotificationReceived. apply() saves asynchronously, so
        // the new value is visible in memory at once and written to disk later.
        SharedPreferences pref = context.getSharedPreferences(PUSH_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_ALLOW_DOWNLOAD_IN_BACKGROUND, newState);
        editor.apply();
    }

    public static boolean isDownloadInBackgroundAllowed(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PUSH_PREF, Context.MODE_PRIVATE);
        // With no stored value the switch counts as on, so background downloads run until
        // allowDownloadInBackground(context, false) is called.
        return pref.getBoolean(KEY_ALLOW_DOWNLOAD_IN_BACKGROUND, true);
    }

// ########################################################################################################
//  Call back
// ########################################################################################################

    @Override
    public void onLoginCompleted(KioskKitController kioskKitController) {
        // Iterates over a copy because each download can remove entries from _pendingDownloads,
        // which would break an iterator over the live list. Entries stay in the list until their
        // download is handed off or dropped.
        for (PushData pushData : new ArrayList<PushData>(_pendingDownloads)) {
            downloadIssueData(pushData);
        }
    }

    /**
     * Failed login and the other controller events are ignored; queued pushes stay in
     * _pendingDownloads.
     */
    @Override
    public void onLoginFailed(KioskKitController kioskKitController, ConnectionError connectionError) {

    }

    @Override
    public void onIssueListUpdated(KioskKitController kioskKitController) {

    }

    @Override
    public void onIssueContentUpdated(KioskKitController kioskKitController, Issue issue) {

    }

    @Override
    public void onError(KioskKitController kioskKitController, ConnectionError connectionError) {

    }

    @Override
    public void canRemoveDataForIssue(List<Issue> issues) {

    }

// ########################################################################################################

    private void initControllers() {
        // These are static, process-wide settings: every KioskKit and image-loader user in the
        // process sees multipart access enabled and the new cache directory.
        KioskKitController.initHandler();

        // Enable multiPart access
        KioskKitController.MULTI_PART_ACCESS = true;

        // Initialize the mosaic cover path
        String path = KioskConstants.buildCoverFilePath(_context, "");
        // The cover folder, built with an empty file name, serves as the image-loader cache
        // directory.
        ImageLoader.CACHE_SDCARD_DIR_PATH = path;
    }

    /**
     * Start the issueAndSource request then download the Zave
     *
     * @param pushData
     */
    private void downloadIssueData(@NonNull final PushData pushData) {
        // The controller is fetched again here because the tester and non-subscriber paths reach
        // this method without startDownloadInBackground. The initialization result is not checked,
        // so the request is sent in both cases.
        _kioskKitController = KioskKitController.getInstance(_context);
        _kioskKitController.isInitialized(new OnKioskKitInitializedListener() {
            @Override
            public void onKioskKitInitialized(boolean b) {
                // With multi-title subscription only the title id is sent and the controller picks
                // the issue; otherwise the exact issue from the push is requested.
                if (MULTITLESUBSCRIPTION) {
                    _kioskKitController.requestIssueAndSourceForTitle(pushData.getTitleId(), new KioskKitIssueAndSourceListener() {
                        @Override
                        public void onIssueAndSourceRetrieved(Issue issue, SourceInfo sourceInfo, ConnectionError connectionError) {
                            // Only a NoError result with both issue and source leads to a
                            // download. Any other outcome removes the push from the queue so the
                            // listener can be released.
                            if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                Log.i(LOG_TAG, "issueAndSource done");
                                // When there is no error but the issue or source is null, nothing
                                // is downloaded. The push is then dropped from _pendingDownloads.
                                if ((null != issue) && (null != sourceInfo)) {
                                    downloadZave(pushData, issue, sourceInfo);
                                } else {
                                    dropPendingDownload(pushData);
                                }
                            } else {
                                Log.e(LOG_TAG, "requestIssueAndSource error : " + connectionError.getMessage());
                                dropPendingDownload(pushData);
                            }
                        }
                    });
                } else {
                    // Same handling as the title-only branch, but the request names both the issue
                    // id and the title id.
                    _kioskKitController.requestIssueAndSource(pushData.getIssueId(), pushData.getTitleId(), new KioskKitIssueAndSourceListener() {
                        @Override
                        public void onIssueAndSourceRetrieved(Issue issue, SourceInfo sourceInfo, ConnectionError connectionError) {
                            if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                Log.i(LOG_TAG, "issueAndSource done");
                                if ((null != issue) && (null != sourceInfo)) {
                                    downloadZave(pushData, issue, sourceInfo);
                                } else {
                                    dropPendingDownload(pushData);
                                }
                            } else {
                                Log.e(LOG_TAG, "requestIssueAndSource error : " + connectionError.getMessage());
                                dropPendingDownload(pushData);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Start a request to download the issue cover thumbnail
     *
     * @param issue
     */
    private void downloadIssueCoverThumbnail(Issue issue) {
        // Square cover size of 50 dp converted to pixels, the same size getTaskInfoDownloader uses
        // for the notification icon.
        int thumbnailWidth = Pixels.convertDipsToPixels(50);
        Point coverSize = new Point(thumbnailWidth, thumbnailWidth);
        CoverManager coverManager = CoverManager.getInstance(_context);
        String coverUrl = coverManager.getCoverURL(issue, coverSize);

        // The image view serves only to start loading the cover URL; it is not attached to any
        // layout.
        AsyncImageView imageView = new AsyncImageView(_context);
        imageView.setUrl(coverUrl);
        imageView.reload();
    }

// ########################################################################################################

    /**
     * Take an Issue & SourceInfo and call getZave to start the download
     *
     * @param pushData   : Push datas
     * @param issue      : Issue to download Zave
     * @param sourceInfo : Source to download
     */
    private void downloadZave(@NonNull PushData pushData, @NonNull Issue issue, @NonNull SourceInfo sourceInfo) {

        // Two checks guard the download: first one on the issue id, then one on the computed zave
        // id.
        ZaveDownloadManager zaveDownloadManager = ZaveDownloadManager.getInstance(_context);

        String zaveId;
        if (!zaveDownloadManager.isDownloaded(issue.getId())) {
            // These variable will be used to generate zave ID
            String issueId;
            String sourceId;
            String sourceUrl;
            // The best source comes from the configured type and format when sDownloadParams is
            // set. Otherwise, or when nothing matches, it is built from the received SourceInfo.
            Source bestSource = null;

            if (null != sDownloadParams) {
                bestSource = IssueController.getBestSource(_context, new IssueKiosk(issue), sDownloadParams._sourceType, sDownloadParams._sourceFormat);
            }

            if (null == bestSource) {
                // Fall back to the source built from the received SourceInfo
                bestSource = new Source(issue, sourceInfo);
            }

            issueId = issue.getId();
            sourceId = bestSource.getId();
            // The hash is stored in settings per issue and source, but only when the source
            // carries one.
            if (!TextUtils.isEmpty(bestSource.getHash())) {
                SettingsManager.addIssueHash(_context, issueId, sourceId, bestSource.getHash());
            }
            sourceUrl = bestSource.getUrl();

            // The listener is added on every download that passes the first check.
            if (null != sIssueController) {
                zaveDownloadManager.addListener(sIssueController);
            } else if (null != sIssuesController) {
                // add current Issue Helper as zaveDownload listener
                zaveDownloadManager.addListener(sIssuesController);
            }

            // set the right kind of zaveId (compatibility mode or subscription)
            if (USE_LEGACY_ZAVE_ID) {
                // The zave id depends on the chosen source id, so the same issue with a different
                // best source gives a different id.
                zaveId = IssueController.getZaveId(issue, sourceId);
            } else {
                zaveId = IssuesController.getZaveId(new IssueKiosk(issue), sourceId);
            }

            // save LastVersionNumber for the issue
            IssueController.saveLastVersionNumber(_context, issue, bestSource);

            // If the issue is not yet marked downloaded but this zave already is, nothing is
            // started. The hash, listener and version number above have still been recorded.
            if (!zaveDownloadManager.isDownloaded(zaveId)) {
                // Define if the notification displayed is a preview or content
                boolean isPreview = (bestSource.getType() == SourceInfo.SourceType.PREVIEW);

                // Preview sources get the preview success text in the built-in TaskInfo; the
                // factory path receives only the issue.
                TaskInfo taskInfoDownloader = getTaskInfoDownloader(_context, issue, isPreview);

                if (isSilentPush(pushData)) {
                    // Silent pushes overwrite the success texts with empty strings, so the
                    // download ends without the usual success message.
                    taskInfoDownloader.setSuccess("", "", null, "", "", "");
                }

                // Meta map passed along with the download, keyed "IssueId" and "SourceId".
                HashMap<String, Object> meta = new HashMap<String, Object>();
                meta.put("IssueId", issueId);
                meta.put("SourceId", sourceId);

                // Multipart sources are fetched as MULTIPART with their parts list; every other
                // kind is fetched as SINGLEPART.
                ZaveDownloadManager.ZaveType type = bestSource.getKind() == SourceInfo.SourceKind.MULTI_PART ?
                        ZaveDownloadManager.ZaveType.MULTIPART : ZaveDownloadManager.ZaveType.SINGLEPART;
                zaveDownloadManager.getZave(_context, zaveId, sourceUrl, sourceInfo.getDRM(),
                        taskInfoDownloader,
                        type, null, null, bestSource.getParts(), meta);
            }
        } else {
            Log.w(LOG_TAG, "Issue already downloaded");
        }

        // This runs on every path, including already-downloaded issues. The push leaves the queue,
        // along with any other queued push for the same issue id.
        _pendingDownloads.remove(pushData);
        removePendingDownload(issue.getId());
    }

// ########################################################################################################

    /**
     * Generate the TaskInfo associated with the given Issue
     *
     * @param context
     * @param issue
     * @return
     */
    @NonNull
    protected static TaskInfo getTaskInfoDownloader(Context context, @NonNull Issue issue, boolean isPreview) {
        // Uses the factory's TaskInfo when one is configured. Otherwise it builds one from the
        // issue, shared click intents and string resources.
        TaskInfo taskInfoDownloader;
        if (null != sTaskInfoFactory) {
            // the task info has to either be built by the provided factory
            taskInfoDownloader = sTaskInfoFactory.getTaskInfo(new IssueKiosk(issue), context);
        } else {
            // or else built here
            int icon = NOTIFICATION_ICON;
            // The issue id is the task's notification tag.
            String notifTag = issue.getId();
            // small cover
            Uri iconBitmapUriTmp = null;
            // Get the icon bitmap
            int thumbnailWidth = Pixels.convertDipsToPixels(50);
            Point coverSize = new Point(thumbnailWidth, thumbnailWidth);
            String coverUrl = CoverManager.getInstance(context).getCoverURL(issue, coverSize);
            String coverIdentifier = CoverManager.getInstance(context).getCoverID(issue, coverSize);
            // The cover, once cached by the image loader under this identifier, is the task's
            // notification icon.
            String bitmapIdentifier = AsyncImageView.getBitmapIdentifier(coverUrl, coverIdentifier, CoverManager.buildRightBottomShadowImageProcessor(context, Pixels.convertDipsToPixels(6)));
            // The icon URI points at the file the image loader caches under the cover identifier
            // with a 6 dp shadow. With no cache directory set (initControllers never ran), the URI
            // stays null.
            if (!TextUtils.isEmpty(ImageLoader.CACHE_SDCARD_DIR_PATH)) {
                iconBitmapUriTmp = Uri.fromFile(new File(ImageLoader.CACHE_SDCARD_DIR_PATH, bitmapIdentifier));
            }
            Uri iconBitmapUri = iconBitmapUriTmp;

            // Unlike startNotification, the extras and flags are added even without a launcher
            // class.
            Intent intentProgressing = new Intent();
            if (null != NOTIFICATION_ACTIVITY_LAUNCHER_CLASS) {
                intentProgressing.setClass(context, NOTIFICATION_ACTIVITY_LAUNCHER_CLASS);
            }
            intentProgressing.putExtra(EXTRA_PUSH_RECEIVED, true);
            intentProgressing.putExtra(EXTRA_PUSH_ID, UUID.randomUUID().toString());
            intentProgressing.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentProgressing.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The title id comes from the issue itself, not from the push payload.
            intentProgressing.putExtra(EXTRA_PUSH_TITLE, issue.getTitle().getId());
            intentProgressing.putExtra(EXTRA_PUSH_ISSUE, issue.getId());

            // The completed click reuses the same intent object as the progress click, so both
            // open the same screen with the same extras; no intent is set for cancellation.
            Intent intentCompleted = intentProgressing;
            Intent intentCancelled = null;

            String titleForTask = context.getString(R.string.afdpkw_notif_persistent_title);
            String txtForTask = issue.getName();
            String titleForSuccess = issue.getName();

            // Failure and exception texts share one string resource, and each is titled with the
            // issue name.
            String txtForSuccess = context.getString(isPreview ? R.string.afdpkw_notif_preview_success_txt : R.string.afdpkw_notif_success_txt);
            String titleForCancel = issue.getName();
            String txtForCancel = context.getString(R.string.afdpkw_notif_failed_txt);
            String titleForException = issue.getName();
            String txtForException = context.getString(R.string.afdpkw_notif_failed_txt);

            taskInfoDownloader = new TaskInfo(notifTag, icon, -1, null,
                    iconBitmapUri, intentProgressing, intentCompleted, intentCancelled, titleForTask, txtForTask, titleForSuccess,
                    txtForSuccess, titleForCancel, txtForCancel, titleForException, txtForException);
        }
        return taskInfoDownloader;
    }

    /**
     * Removes every queued push for the issue id, not just the one being handled. Example: with
     * the queue [A issue 7, B issue 7, C issue 9], handing off issue 7 leaves only C, and the
     * listener stays registered. Once C goes, the list is empty and this instance unregisters.
     */
    private void removePendingDownload(String issueId) {
        Iterator i = _pendingDownloads.iterator();
        while (i.hasNext()) {
            PushData pushData = (PushData) i.next();
            // Null entries and pushes without an issue id are skipped; issueId itself must be
            // non-null or contentEquals throws.
            if (null != pushData && null != pushData.getIssueId() && issueId.contentEquals(pushData.getIssueId())) {
                i.remove();
            }
        }

        if (_pendingDownloads.isEmpty()) {
            Log.i(LOG_TAG, "Pending downloads done !");
            _kioskKitController.removeKioskKitControllerListener(this);
        }
    }

    /**
     * Removes only the given push, matched through List.remove and its equals; other pushes for
     * the same issue stay queued.
     */
    private void dropPendingDownload(PushData pushData) {
        _pendingDownloads.remove(pushData);
        if (_pendingDownloads.isEmpty()) {
            _kioskKitController.removeKioskKitControllerListener(this);
        }
    }

    // ------------------------------------------
    // Special case, do not show notification, just download the issue
    // ------------------------------------------
    private boolean isSilentPush(@NonNull PushData pushData){
        // Silent means both message and issue name are null or empty; a push with only an issue
        // name still shows a notification.
        return (TextUtils.isEmpty(pushData.getMessage())  && TextUtils.isEmpty(pushData.getIssueName()));
    }

    // ########################################################################################################
    // Getter / Setter
    // ########################################################################################################

    public static class PushReceiverDownloadParams {
        /**
         * Source preferences that downloadZave reads through sDownloadParams and hands to
         * IssueController.getBestSource. The constructor sets both values.
         */
        SourceInfo.SourceType _sourceType = SourceInfo.SourceType.CONTENT;
        SourceInfo.SourceFormatType _sourceFormat = SourceInfo.SourceFormatType.UNKNOW;

        public PushReceiverDownloadParams(SourceInfo.SourceType sourceType, SourceInfo.SourceFormatType sourceFormat) {
            _sourceType = sourceType;
            _sourceFormat = sourceFormat;
        }

        public SourceInfo.SourceType getSourceType() {
            return _sourceType;
        }

        public void setSourceType(SourceInfo.SourceType _sourceType) {
            this._sourceType = _sourceType;
        }

        public SourceInfo.SourceFormatType getSourceFormat() {
            return _sourceFormat;
        }

        public void setSourceFormat(SourceInfo.SourceFormatType _sourceFormat) {
            this._sourceFormat = _sourceFormat;
        }
    }
}
