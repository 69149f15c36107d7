/*
 * Runs SplashscreenActivity through KioskSplash, a subclass that supplies a text view and starts a
 * plain Activity as its main screen. setUp clears the kiosk-kit-initialized singleton, the request
 * monitor and the download manager, then starts the controller. The tests advance the main looper
 * clock to check when the main activity starts, with and without the demo notice dialog. One test
 * renders RequestMonitor's report afterwards; another runs the issue manager from a kiosk screen
 * that lists, downloads and reads an issue.
 */
package com.ralvavan.dp.kioskwidgets.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Environment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.service.issue.IssueServiceImpl;
import com.ralvavan.dp.kioskkit.KioskKitTestSupport;
import com.ralvavan.dp.kioskwidgets.initialize.KioskKitInitializedController;
import com.ralvavan.dp.kioskwidgets.manager.issue.IssueManagerImpl;
import com.ralvavan.dp.kioskwidgets.manager.issue.listener.IssueManagerRequestListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.ReportEmailTemplatingHelper;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.RequestMonitor;

import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The splash screen as a caller's subclass uses it: its view is shown, the kiosk kit start is
 * awaited (or the demo notice shown) for at least the configured delay, then the main activity starts;
 * what the kiosk kit reported meanwhile fills the e-mail report template (RequestMonitor).
 */
@RunWith(RobolectricTestRunner.class)
public class SplashscreenActivityTest {

    // --- README example (/tmp/widgets-readme.md), the launcher ---
    // The launcher: shows the app's artwork until the kiosk kit is ready (at least
    // R.integer.splashscreen_minimum_delay ms, longer while the demo notice shows), then the kiosk.
    public static class KioskSplash extends SplashscreenActivity {
        /**
         * The view returned here is what the splash screen places inside its content layout.
         */
        @Override
        protected View onCreateView() {
            TextView artwork = new TextView(this);
            artwork.setText("Dark Juju");
            return artwork;
        }

        @Override
        protected void startMainActivity() {
            // Starts the next screen and finishes the splash, so the test can check both the
            // started intent and isFinishing.
            startActivity(new Intent(this, Activity.class)); // the app's kiosk activity
            finish();
        }
    }
    // --- end of the launcher ---

    @Before
    public void setUp() throws Exception {
        // Clearing these static fields makes each test start with a fresh initialized-state
        // controller and an empty request monitor.
        ReflectionHelpers.setStaticField(KioskKitInitializedController.class, "sInstance", null);
        ReflectionHelpers.setStaticField(RequestMonitor.class, "sMonitoredController", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(ZaveDownloadManager.class, "sInstance", null);
        KioskKitTestSupport.startController(false);
    }

    @Test
    public void showsItsViewWaitsForTheKioskKitStartsTheMainActivityAndReportsWhatHappened() throws Exception {
        final KioskSplash splash = Robolectric.buildActivity(KioskSplash.class).setup().get();
        // The content view's first child is the layout holding the subclass's view, so the text
        // view is that layout's first child.
        ViewGroup root = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Dark Juju", ((TextView) root.getChildAt(0)).getText().toString());
        // Once the forced start has been called, no activity may have started yet, because the
        // minimum delay has not passed.
        KioskKitTestSupport.await(() -> splash.isForceStartCalled());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Advancing the looper clock by 2100 ms is expected to pass the minimum delay and let
        // startMainActivity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // renderReport writes the report to a file. It must contain the event header and rows for
        // initialized and login, with the rows placeholder replaced.
        String report = new String(Files.readAllBytes(RequestMonitor.renderReport(splash).toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("<th>Event</th>") && report.contains("<td>initialized</td>") && report.contains("<td>login</td>"));
        assertFalse(report.contains(ReportEmailTemplatingHelper.DEFAULT_TEMPLATE_ROWS_PLACE_HOLDER));
    }

    @Test
    public void demoNoticeIsShownAndDelaysTheStart() throws Exception {
        // Only create is run, and the demo error is delivered by hand to show the notice.
        KioskSplash splash = Robolectric.buildActivity(KioskSplash.class).create().get();
        splash.onErrorKioskKitInitializedHappened(ConnectionErrorFactory.getInstance(splash)
                .getError(ConnectionError.ConnectionErrorType.DemoEnable));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // At 3900 ms no activity has started yet; a further 200 ms, 4100 ms in all, is enough for
        // the main activity to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Activity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs the calls of the README example (/tmp/widgets-readme.md) as written there. */
    @Test
    public void readmeExampleListsDownloadsAndReadsAnIssue() throws Exception {
        // The splash is set up first, as on an app launch, before the kiosk screen's own activity.
        Robolectric.buildActivity(KioskSplash.class).setup();
        final Activity context = Robolectric.buildActivity(Activity.class).setup().get();

        // --- README example, the kiosk screen ---
        final List<String> shown = new ArrayList<>();       // the lines the screen shows
        final List<IssueKiosk> tapped = new ArrayList<>();  // the issues the reader taps
        final IssueManagerImpl issues = new IssueManagerImpl(context);
        issues.setIssueService(new IssueServiceImpl(context));
        issues.initialize(context, (activity, issue, sourceId, zaveId, dataPath, extras) ->
                shown.add("read " + issue.getName() + " from " + dataPath), null);
        // The issues are listed only inside the callback of the free-issue fetch, so the listing
        // happens after that fetch has completed.
        KioskKitController.getInstance(context).requestIssueAndSource("darkjuju-001", "darkjuju", null,
                (freeIssue, source, error) -> issues.retrieveIssuesForTitleId("darkjuju", new IssueManagerRequestListener() {
                    @Override
                    public void onRequestIssueKiosksForTitleGot(String titleId, List<IssueKiosk> list, Map<String, Object> p, ConnectionError e) {
                        for (IssueKiosk issue : list) {
                            // Each issue is shown with the cover URL of its best source for a 300
                            // by 450 point size; only issues with a CONTENT source are kept as
                            // tappable.
                            shown.add(issue.getName() + " " + IssueKioskUtils.getCoverURLFromBestSource(context, issue, new Point(300, 450)).getUrl());
                            if (issue.getSourceKiosk(SourceInfo.SourceType.CONTENT) != null) {
                                tapped.add(issue);
                            }
                        }
                    }

                    @Override
                    public void onRequestIssueKiosksForCategoryGot(String id, List<IssueKiosk> list, Map<String, Object> p, ConnectionError e) {
                    }

                    @Override
                    public void onRequestSourceForIssueGot(String id, Source source, Map<String, Object> p, ConnectionError e) {
                    }

                    @Override
                    public void onRequestIssueKiosksGot(List<IssueKiosk> list, Map<String, Object> p, ConnectionError e) {
                    }

                    @Override
                    public void onRequestIssueKioskGot(IssueKiosk issue, Map<String, Object> p, ConnectionError e) {
                    }
                }));
        // The listing can answer more than once; the first tappable issue is used as soon as one
        // exists.
        KioskKitTestSupport.await(() -> !tapped.isEmpty());
        issues.download(context, tapped.get(0), null);
        KioskKitTestSupport.await(() -> tapped.get(0).getSourceKiosk(SourceInfo.SourceType.CONTENT).isDownloaded());
        // read runs the reader callback given to initialize, which appends the "read ... from
        // <path>" line last.
        issues.read(context, tapped.get(0), tapped.get(0).getSourceKiosk(SourceInfo.SourceType.CONTENT).getId(), null);
        // --- end of README example ---

        KioskKitTestSupport.await(() -> shown.get(shown.size() - 1).startsWith("read "));
        // The line for issue #2 must carry a cover URL that ends with its cover id.
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.startsWith("Dark Juju #2 http://127.0.0.1:8765/kyashu?") && s.endsWith("id=darkjuju-002-cover")));
        // Stripping the "read Dark Juju #1 from " prefix leaves the data path, which must contain
        // document.xml.
        assertTrue(shown.toString(), new File(shown.get(shown.size() - 1).replaceFirst("^read Dark Juju #1 from ", ""), "document.xml").isFile());
    }
}
