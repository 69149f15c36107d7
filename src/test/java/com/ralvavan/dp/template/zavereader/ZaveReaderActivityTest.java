/*
 * Checks how ZaveReaderActivity behaves against the local kiosk server process for each state the
 * device can be in when it starts. Before each case, the server is started if needed, the two
 * singletons are reset so they bind to the current application, and external storage is marked as
 * mounted. Each case arranges the device state (preferences hash, issue folder, network, storage),
 * launches the activity and then waits with awaitTrue, which runs the main looper and polls until
 * a condition holds. awaitReader and awaitDialog are built on awaitTrue. A marker file placed in
 * the issue folder shows whether the folder was deleted. TrickleSource keeps a download running,
 * and ProgressRecorder shows whether any download took place.
 */
package com.ralvavan.dp.template.zavereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.avecomics.darkjujuapp.R;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.KioskServerProcess;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.reader.ReaderConstants;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.template.zavereader.activities.ZaveReaderActivity;
import com.ralvavan.dp.template.zavereader.widget.ProgressionTaskView;
import com.ralvavan.tasks.Task;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.utils.zave.ZavePart;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The launcher's controller against the kiosk server stand-in: the free issue downloaded in two
 * parts and opened on its first part, and each branch the controller takes on a later start, on
 * the cancel button, without network or storage, and in demo mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ZaveReaderActivityTest {

    /**
     * Limit for each separate wait; every awaitTrue call fails on its own after 30000 ms.
     */
    private static final long TIMEOUT_MS = 30000;

    private Application _app;
    private String _issueId;
    private ZaveDownloadManager _downloads;

    @Before
    public void freshDevice() {
        KioskServerProcess.ensureStarted();
        // The singletons of a former test hold its finished context.
        ReflectionHelpers.setStaticField(ConnectionHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ZaveDownloadManager.class, "sInstance", null);
        // Set for every case because noNetworkOrNoStorageShowsTheErrorAndFinishes switches storage
        // to MEDIA_REMOVED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        _app = RuntimeEnvironment.getApplication();
        _issueId = _app.getString(R.string.afdptzr_public_issue_id);
        // Called after the reset, so a new manager is built on this case's application.
        _downloads = ZaveDownloadManager.getInstance(_app);
    }

    @Test
    public void downloadsBothPartsAndOpensTheReaderOnTheFirstPart() {
        ZaveReaderActivity launcher = launch();

        Intent reader = awaitReader(launcher);
        String folder = _downloads.getFinalDestPath(_issueId);
        assertEquals(ReaderPrivateActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(folder, reader.getStringExtra(ReaderConstants.EXTRA_DOCUMENT_PATH));
        // When the reader starts, only the first part needs to be on disk; page 4 is checked only
        // after waiting for the full download, because it arrives with the later part.
        assertTrue(new File(folder, "pages/p1.png").isFile());
        assertTrue(launcher.isFinishing());
        // The first download stores a hash, which the later cases compare against on their next
        // launch.
        assertFalse(new ZaveReaderPreferences(_app).getHash().isEmpty());
        awaitTrue(() -> _downloads.isDownloaded(_issueId));
        assertTrue(new File(folder, "pages/p4.png").isFile());
    }

    @Test
    public void sameHashWithTheIssueOnDiskOpensAtOnce() throws Exception {
        downloadOnce();
        // The marker survives only if the issue folder is left alone, so its presence proves
        // nothing was deleted.
        File marker = marker();
        final List<Integer> progress = new ArrayList<>();
        // Registered after downloadOnce, so only reports from this launch are recorded; an empty
        // list means no download ran.
        _downloads.addListener(new ProgressRecorder(progress));

        Intent reader = awaitReader(launch());

        assertEquals(ReaderPrivateActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(progress.isEmpty());
        assertNull(_downloads.getTaskFromIssueId(_issueId));
        assertTrue(marker.exists());
    }

    @Test
    public void sameHashWithOnlyTheFirstPartOnDiskOpensAtOnceAndFetchesTheRest() throws Exception {
        downloadOnce();
        String folder = _downloads.getFinalDestPath(_issueId);
        FileUtils.deleteDirectory(new File(folder));
        // An earlier download stopped after the first part: its second part never came.
        try (TrickleSource source = new TrickleSource()) {
            // The first part comes from the local server and the second from a source that never
            // finishes, so after the cancel only the first part is on disk.
            Task<?, ?, ?> partial = _downloads.getZave(_app, _issueId, null, null, ZaveDownloadManager.ZaveType.MULTIPART, null, null,
                    Arrays.asList(new ZavePart("part1", "http://127.0.0.1:" + KioskServerProcess.PORT + "/media/issues/" + _issueId + "/part1.zip", 0),
                            new ZavePart("part2", source.url(), 0)));
            awaitTrue(() -> _downloads.isFirstPartDownloaded(_issueId));
            // Waits for the task to leave the manager before the try block closes the source.
            partial.cancel(false);
            awaitTrue(() -> _downloads.getTaskFromIssueId(_issueId) == null);
        }
        // The missing page 4 shows that the second part was never written.
        assertFalse(new File(folder, "pages/p4.png").exists());

        // The reader starts without waiting for the missing part, which the next lines then wait
        // for.
        awaitReader(launch());

        awaitTrue(() -> _downloads.isDownloaded(_issueId));
        assertTrue(new File(folder, "pages/p4.png").isFile());
    }

    @Test
    public void newHashWithACompleteOldCopyAsksThenDeletesAndDownloadsAgain() throws Exception {
        downloadOnce();
        // The hash stored by the first download, which the re-download should restore.
        String serverHash = new ZaveReaderPreferences(_app).getHash();
        // A stored hash different from the server's makes the controller treat the issue on disk
        // as an old version.
        new ZaveReaderPreferences(_app).commitHash("old-version");
        File marker = marker();
        ZaveReaderActivity launcher = launch();

        AlertDialog question = awaitDialog(_app.getString(R.string.afdptzr_dialog_newversion));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        awaitReader(launcher);
        // The missing marker proves the old folder was deleted before the new copy was written.
        assertFalse(marker.exists());
        assertEquals(serverHash, new ZaveReaderPreferences(_app).getHash());
        assertTrue(new File(_downloads.getFinalDestPath(_issueId), "document.xml").isFile());
    }

    @Test
    public void newHashWithAnIncompleteOldCopyDeletesItAndDownloadsTheNewVersion() throws Exception {
        // An empty issue folder stands for an incomplete old copy; no question is awaited, because
        // the controller deletes it without asking.
        new ZaveReaderPreferences(_app).commitHash("old-version");
        new File(_downloads.getFinalDestPath(_issueId)).mkdirs();
        File marker = marker();

        awaitReader(launch());

        assertFalse(marker.exists());
        assertNotEquals("old-version", new ZaveReaderPreferences(_app).getHash());
    }

    @Test
    public void cancelButtonAsksAndCancellingFinishesTheScreen() throws Exception {
        // The issue's download runs from a source that sends a byte at a time, so it is still
        // running when the button is pressed; the controller's own download joins it.
        try (TrickleSource source = new TrickleSource()) {
            _downloads.getZave(_app, _issueId, source.url(), null, ZaveDownloadManager.ZaveType.SINGLEPART, null, null, null);
            ZaveReaderActivity launcher = launch();
            View cancel = launcher.getWindow().getDecorView().findViewWithTag(ProgressionTaskView.ACTION_DOWNLOAD_CANCEL);
            // Waits until the cancel view is visible, meaning the controller is showing the
            // running download.
            awaitTrue(cancel::isShown);

            cancel.performClick();
            AlertDialog question = awaitDialog(_app.getString(R.string.afdptzr_dialog_title_cancel));
            question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            awaitTrue(launcher::isFinishing);
            // A cancel confirmed by the user removes the task and starts no reader.
            assertNull(_downloads.getTaskFromIssueId(_issueId));
            assertNull(shadowOf(launcher).getNextStartedActivity());
        }
    }

    @Test
    public void noNetworkOrNoStorageShowsTheErrorAndFinishes() {
        ConnectivityManager connectivity = (ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the second half can put the network back and leave storage as the only
        // check that fails.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ZaveReaderActivity offline = launch();
        awaitDialog(_app.getString(R.string.afdptzr_error_internet)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the finish posted by the dialog's button before the flag is read.
        idle();
        assertTrue(offline.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ZaveReaderActivity noStorage = launch();
        awaitDialog(_app.getString(R.string.afdptzr_error_sdcard)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(noStorage.isFinishing());
        assertNull(shadowOf(noStorage).getNextStartedActivity());
    }

    @Test
    public void demoDialogShowsBecauseNoLicenceMatches() {
        launch();

        // The expected message comes from the error factory, not from a string resource.
        String demo = ConnectionErrorFactory.getInstance(_app).getError(ConnectionError.ConnectionErrorType.DemoEnable).getMessage();
        AlertDialog dialog = awaitDialog(demo);
        assertEquals(_app.getString(R.string.afdptzr_dialog_title_warning), shadowOf(dialog).getTitle().toString());
    }

    private ZaveReaderActivity launch() {
        // setup takes the activity through its lifecycle to resumed, which sets the controller's
        // first checks running.
        return Robolectric.buildActivity(ZaveReaderActivity.class).setup().get();
    }

    /** A first start that downloads the whole issue. */
    private void downloadOnce() {
        awaitReader(launch());
        // Waits for both parts and for the task to leave the manager, so the next launch sees a
        // complete, idle issue.
        awaitTrue(() -> _downloads.isDownloaded(_issueId) && _downloads.getTaskFromIssueId(_issueId) == null);
    }

    private File marker() throws Exception {
        File marker = new File(_downloads.getFinalDestPath(_issueId), "marker");
        // createNewFile returns false if the file already exists and throws if the folder is
        // missing, so the assertion also proves the folder exists.
        assertTrue(marker.createNewFile());
        return marker;
    }

    private static Intent awaitReader(ZaveReaderActivity launcher) {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the value is kept in an
        // array to get it out of the lambda.
        awaitTrue(() -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        return started[0];
    }

    private static AlertDialog awaitDialog(String message) {
        final AlertDialog[] found = new AlertDialog[1];
        // Dialogs are matched by message text; String.valueOf turns a missing message into "null",
        // which never equals a real message.
        awaitTrue(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        assertNotEquals(null, found[0]);
        return found[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds. */
    private static void awaitTrue(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // Idles before each check, so callbacks that background threads post to the main
            // looper run on this thread.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds right at the
            // deadline still passes.
            if (System.currentTimeMillis() > end) {
                fail("not within " + TIMEOUT_MS + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** An HTTP source on this machine that sends a large body one byte at a time. */
    private static class TrickleSource implements AutoCloseable {
        /**
         * Port 0 takes any free port; the backlog of 1 and the loopback address allow a single
         * local client.
         */
        private final ServerSocket _socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());

        TrickleSource() throws IOException {
            Thread thread = new Thread(() -> {
                try (Socket client = _socket.accept(); OutputStream out = client.getOutputStream()) {
                    // Declares 1,000,000 bytes but sends one byte every 20 ms, about 50 bytes a
                    // second, so the body would take some 20000 seconds, far beyond any wait here.
                    out.write("HTTP/1.0 200 OK\r\nContent-Length: 1000000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    while (true) {
                        out.write(0);
                        out.flush();
                        Thread.sleep(20);
                    }
                } catch (IOException | InterruptedException e) {
                    // the download stopped reading, or the source is closed
                }
            }, "trickle-source");
            // As a daemon thread, a source that is still writing does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        String url() {
            // The path is never read; the source answers any request the same way.
            return "http://127.0.0.1:" + _socket.getLocalPort() + "/part.zip";
        }

        @Override
        public void close() throws IOException {
            // Closing stops an accept that is still waiting; a connection already accepted ends
            // only when a write fails.
            _socket.close();
        }
    }

    /** Records the progress the download manager reports. */
    private static class ProgressRecorder implements ZaveDownloadManager.ZaveDownloadListener {
        /**
         * The caller's list, filled in as reports arrive.
         */
        private final List<Integer> _progress;

        ProgressRecorder(List<Integer> progress) {
            _progress = progress;
        }

        @Override
        public void onFirstPartCompleted(String id, boolean hasMultiplePart) {
        }

        @Override
        public void onProgressChanged(String id, int globalProgress, int firstPartProgress) {
            // Only the overall progress is kept; an empty list afterwards means no download
            // reported progress.
            _progress.add(globalProgress);
        }

        @Override
        public void onCanceled(String id) {
        }

        @Override
        public void onCompleted(String id) {
        }

        @Override
        public void onExceptionOccurred(String id, Exception ex) {
        }
    }
}
