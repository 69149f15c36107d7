/*
 * Starts the app's launcher activity and then loops until the comic reader opens with no download
 * left for the issue, a non-reader screen finishes, or the time runs out. Each pass prints the
 * current screen and runs main-looper tasks one at a time until the looper is idle or an activity
 * has been started. It then prints the notifications, answers any new dialogs and follows the
 * started activity if there is one. Every printed line goes to _lines, which is written to
 * screens.txt at the end. _lastScreen and _lastNotifications keep unchanged states from being
 * printed again, and _seenDialogs makes sure each dialog is answered only once. The shared
 * preferences are copied into the app before launch and copied back out after the loop.
 */
package com.ralvavan.dp.template.zavereader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avecomics.darkjujuapp.R;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app as a device would, for the README's start command (scripts/start.sh), with the kiosk
 * server stand-in already running: it finds the launcher activity through the package manager, starts
 * it, runs the main looper, follows the activities it starts, answers each dialog with its positive
 * button as a user would, and prints what each screen shows (also to {@code <start.dir>/screens.txt}).
 * It ends once the comic is open and no download runs, and saves the comic's screen as
 * {@code <start.dir>/comic.png}.
 * <p>
 * The device's storage lives in {@code <start.dir>} (system property {@code start.dir}, default
 * {@code target/start}): the external storage ({@code sdcard/}) and the app's shared preferences
 * ({@code shared_prefs/}), so that a second run finds the comic already downloaded.
 * Not a test: surefire runs it only when named ({@code -Dtest=StartRunner}).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    /**
     * Wall-clock limit for the main loop; if no reader activity has been reached within 120000 ms,
     * the run ends with an AssertionError.
     */
    private static final long TIMEOUT_MS = 120000;
    /**
     * The screenshot's size: save measures and lays out the window at exactly 480 by 800 pixels
     * and draws into a bitmap of that size.
     */
    private static final int SCREEN_WIDTH = 480;
    private static final int SCREEN_HEIGHT = 800;

    private final List<String> _lines = new ArrayList<>();
    /**
     * Dialogs are keyed by identity, so each dialog instance is answered once; the value is always
     * true and is never read.
     */
    private final Map<Dialog, Boolean> _seenDialogs = new IdentityHashMap<>();
    /**
     * Starts empty, and a screen description always begins with a class name and a colon, so the
     * first screen is always printed.
     */
    private String _lastScreen = "";
    /**
     * Starts as the text produced when there are no notifications, so an empty status bar at
     * startup prints nothing.
     */
    private String _lastNotifications = "notifications:";

    @Test
    public void runTheAppFromItsLauncher() throws Exception {
        File startDir = new File(System.getProperty("start.dir", "target/start")).getAbsoluteFile();
        Application app = RuntimeEnvironment.getApplication();
        File prefs = new File(app.getDataDir(), "shared_prefs");
        File savedPrefs = new File(startDir, "shared_prefs");
        File screenshot = new File(startDir, "comic.png");
        // Removes the screenshot of a former run, so comic.png exists afterwards only if this run
        // reached the reader.
        screenshot.delete();
        // The device: mounted external storage and preferences kept in the start folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(startDir, "sdcard").toPath());
        // Restores the preferences a former run left in the start folder before any activity reads
        // them; on a first run there is nothing to copy.
        if (savedPrefs.isDirectory()) {
            FileUtils.copyDirectory(savedPrefs, prefs);
        }
        // Fresco's SoLoader wants the app's native library folder, which Robolectric leaves unset.
        File lib = new File(app.getDataDir(), "lib");
        lib.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();

        // The issue whose download task decides whether the loop may stop.
        String issueId = app.getString(R.string.afdptzr_public_issue_id);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package manager returns null when no activity of the package is declared as a
        // launcher, so the run fails at once instead of running the loop.
        if (launch == null) {
            throw new AssertionError("no launcher activity in the manifest");
        }
        ZaveDownloadManager downloads = ZaveDownloadManager.getInstance(app);
        DownloadReport report = new DownloadReport();
        // The listener is registered before the launcher starts, so it sees the first progress
        // report of any download the app begins.
        downloads.addListener(report);
        print("launcher: " + launch.getComponent().getClassName());
        Activity current = start(launch);
        Activity reader = null;
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            describe(current);
            // One message at a time, so that an activity started is followed at once.
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // peekNextStartedActivity leaves the intent in the queue, so getNextStartedActivity
            // below still finds it.
            while (!looper.isIdle() && shadowOf(current).peekNextStartedActivity() == null) {
                looper.runOneTask();
            }
            describeNotifications(app);
            answerDialogs();
            // Read before the next activity is taken, so the stop conditions below use the
            // download state seen in this pass.
            boolean downloading = downloads.getTaskFromIssueId(issueId) != null;
            // getNextStartedActivity removes the intent from the queue, so each started activity
            // is followed only once; an intent without a component is taken and dropped.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // Prints the screen as it stood when it started the next activity, in case it
                // changed while the looper ran.
                describe(current);
                print("starts " + next.getComponent().getClassName());
                Activity started = start(next);
                // The old activity is not destroyed here; only its finishing flag is reported
                // before the run moves to the new one.
                if (current.isFinishing()) {
                    print(current.getClass().getSimpleName() + " finishes");
                }
                current = started;
                continue;
            }
            // The reader is remembered even while the download runs (for example, opened on the
            // first part while later parts arrive), so a timeout still yields a screenshot; the
            // loop ends only once no task remains for the issue.
            if (isReader(current)) {
                reader = current;
                if (!downloading) {
                    break;
                }
            } else if (current.isFinishing() && !downloading) {
                print(current.getClass().getSimpleName() + " finishes");
                break;
            }
            // Background download threads advance between passes; without the pause, the loop
            // would spin on an idle looper.
            Thread.sleep(20);
        }
        // _downloaded is set only by the first progress report, so it stays false when the app
        // found the whole comic already on disk.
        if (reader != null && !report._downloaded) {
            print("nothing downloaded: the comic was on disk");
        }
        if (reader != null) {
            describe(reader);
            save(reader, screenshot);
            print("screenshot: " + screenshot);
        } else {
            print("the comic did not open");
        }
        // Deletes the saved copy first, so the start folder then holds exactly the app's current
        // preferences and no leftover files from former runs.
        FileUtils.deleteDirectory(savedPrefs);
        if (prefs.isDirectory()) {
            FileUtils.copyDirectory(prefs, savedPrefs);
        }
        // Written before the final check, so the record of a failed run is kept as well.
        try (PrintWriter out = new PrintWriter(new File(startDir, "screens.txt"), StandardCharsets.UTF_8.name())) {
            for (String line : _lines) {
                out.println(line);
            }
        }
        if (reader == null) {
            throw new AssertionError("the comic did not open");
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the started class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible before it
        // is described.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static boolean isReader(Activity activity) {
        // Any activity whose class is in the reader package (for example ReaderPrivateActivity)
        // counts as the comic being open.
        return activity.getClass().getName().startsWith("com.ralvavan.dp.reader.");
    }

    /** Prints each new dialog and presses its positive button, as a user reading it would. */
    private void answerDialogs() {
        // Iterates over a copy, because pressing a button can show another dialog and change the
        // list of shown dialogs while the loop runs.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            // Dismissed dialogs are skipped; seen dialogs are skipped too, so a dialog still
            // showing after its click is not pressed again.
            if (!dialog.isShowing() || _seenDialogs.containsKey(dialog)) {
                continue;
            }
            _seenDialogs.put(dialog, true);
            StringBuilder text = new StringBuilder("dialog:");
            collect(dialog.getWindow().getDecorView(), text);
            print(text.toString());
            if (dialog instanceof AlertDialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                // A dialog with no visible positive button is only printed and left open.
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    print("  presses [" + button.getText() + "]");
                    button.performClick();
                }
            }
        }
    }

    /** Prints the texts, buttons and progress of the screen when they change. */
    private void describe(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName() + ":");
        collect(activity.getWindow().getDecorView(), text);
        String screen = text.toString();
        // Prints only on change, so passes that leave the screen as it was add no lines.
        if (!screen.equals(_lastScreen)) {
            _lastScreen = screen;
            print(screen);
        }
    }

    /** Prints the notifications of the status bar when they change. */
    private void describeNotifications(Application app) {
        StringBuilder text = new StringBuilder("notifications:");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            Bundle extras = notification.extras;
            // The title is appended even when it is null, in which case the text reads "null".
            text.append(" \"").append(extras.getCharSequence(Notification.EXTRA_TITLE)).append('"');
            CharSequence content = extras.getCharSequence(Notification.EXTRA_TEXT);
            if (content != null) {
                text.append(" \"").append(content).append('"');
            }
            // An indeterminate notification shows a spinner; otherwise progress is printed only
            // when a maximum is set, as the raw value followed by "%" (max 100, progress 42 gives
            // "(progress 42%)").
            if (extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) {
                text.append(" (spinner)");
            } else if (extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
                text.append(" (progress ").append(extras.getInt(Notification.EXTRA_PROGRESS)).append("%)");
            }
            text.append(';');
        }
        String notifications = text.toString();
        if (!notifications.equals(_lastNotifications)) {
            _lastNotifications = notifications;
            print(notifications);
        }
    }

    private static void collect(View view, StringBuilder text) {
        // isShown is false if the view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // Returns without visiting the toolbar's children, so its title views are not printed a
        // second time.
        if (view instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) view;
            text.append(" toolbar \"").append(toolbar.getTitle()).append('"');
            if (toolbar.getSubtitle() != null) {
                text.append(" / \"").append(toolbar.getSubtitle()).append('"');
            }
            return;
        }
        // Button is tested before TextView because Button is itself a TextView; in the other
        // order, buttons would print as quoted text.
        if (view instanceof Button) {
            text.append(" [").append(((Button) view).getText()).append(']');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) view;
            text.append(bar.isIndeterminate() ? " (spinner)" : " (progress " + bar.getProgress() + "%)");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable image = ((ImageView) view).getDrawable();
            if (image.getIntrinsicWidth() > 0) {
                text.append(" (image ").append(image.getIntrinsicWidth()).append('x').append(image.getIntrinsicHeight()).append(')');
            }
        }
        // Children are visited depth first in index order, so the text follows the view tree's
        // order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    /** Draws the activity's window, at a phone's size, into a PNG. */
    private static void save(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Exact measure specs give the phone size whatever display size the runtime reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(SCREEN_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SCREEN_HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // Runs the tasks posted during measure and layout before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(SCREEN_WIDTH, SCREEN_HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Prints the download's steps as the download manager reports them. */
    private class DownloadReport implements ZaveDownloadManager.ZaveDownloadListener {
        /**
         * Set by the first progress report and read once the loop has ended.
         */
        private boolean _downloaded;

        @Override
        public void onFirstPartCompleted(String id, boolean hasMultiplePart) {
            print("download: first part of " + id + " on disk" + (hasMultiplePart ? ", the other parts follow" : ""));
        }

        @Override
        public void onProgressChanged(String id, int globalProgress, int firstPartProgress) {
            // Only the first progress report is printed, so the many updates of a download do not
            // flood the record.
            if (!_downloaded) {
                _downloaded = true;
                print("download: " + id + " starts");
            }
        }

        @Override
        public void onCanceled(String id) {
            print("download: " + id + " cancelled");
        }

        @Override
        public void onCompleted(String id) {
            print("download: all parts of " + id + " on disk");
        }

        @Override
        public void onExceptionOccurred(String id, Exception ex) {
            print("download: " + id + " failed: " + ex);
        }
    }

    /**
     * Every line goes both to _lines, later written to screens.txt, and to standard output with an
     * "[app]" prefix.
     */
    private void print(String line) {
        _lines.add(line);
        System.out.println("[app] " + line);
    }
}
