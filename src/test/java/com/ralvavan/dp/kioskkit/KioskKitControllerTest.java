/*
 * Drives KioskKitController under Robolectric against the local kiosk server, checking its
 * start-up sequence and the README usage path from titles to issues. KioskKitTestSupport provides
 * the controller start, the singleton reset and the polling waits. Requests made before the
 * connection helper is ready are expected to be queued and replayed once it is. The README test
 * calls requestIssuesForTitleWithId only inside the titles callback, so issues are requested only
 * for titles that the controller already holds.
 */
package com.ralvavan.dp.kioskkit;

import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.await;
import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.awaitNotEmpty;
import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.startController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The controller's start-up, and the README example: a caller gets titles and issues from the
 * kiosk kit, served by the kiosk server stand-in and cached in the local database.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskKitControllerTest {

    @Test
    public void startUpNotifiesListenersAndReplaysQueuedRequests() throws Exception {
        // Called so that getInstance below starts a new controller, and the two requests arrive
        // before its helper is ready.
        KioskKitTestSupport.forgetSingletons();
        final KioskKitController kk = KioskKitController.getInstance(RuntimeEnvironment.getApplication());
        final List<Boolean> initialized = new ArrayList<Boolean>();
        final List<ConnectionError> connected = new ArrayList<ConnectionError>();

        // both asked for before the helper has read its certificate: queued, then replayed
        kk.isInitialized(ok -> initialized.add(ok));
        kk.connect(error -> connected.add(error));
        // The list is still empty right after the call, which shows that isInitialized was queued
        // instead of being answered at once.
        assertTrue(initialized.isEmpty());

        // Waiting on connect alone is enough because the replayed isInitialized answer is expected
        // to arrive first; comparing with singletonList(true) also catches it firing twice or
        // reporting false.
        awaitNotEmpty(connected);
        assertEquals(Collections.singletonList(true), initialized);
        assertEquals(ConnectionError.ConnectionErrorType.NoError, connected.get(0).getType());
        assertTrue(kk.isConnected());
    }

    @Test
    public void startUpDoesNotStallWhenConnectionHelperWasInitialisedFirst() throws Exception {
        // The true argument selects the case where the connection helper is initialised before the
        // controller; the check is that start-up still completes instead of waiting on a notice
        // that has already passed.
        KioskKitController kk = startController(true);

        assertTrue(kk.isKioskKitControllerInitialized());
    }

    /**
     * Runs the calls of the README example (/tmp/kk-readme.md) as written there.
     */
    @Test
    public void readmeExampleGetsTitlesAndIssues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        KioskKitTestSupport.startController(false);
        final List<String> shown = new ArrayList<String>();

        // --- README example ---
        final KioskKitController kiosk = KioskKitController.getInstance(context);
        // The issue requests are nested in the titles callback, so getTitles reads the list that
        // requestAllTitles has just stored.
        kiosk.isInitialized(initialized -> kiosk.requestAllTitles(new AllTitlesListener() {
            @Override
            public void onAllTitlesFinished(List<TitleInfo> titles, ConnectionError error) {
                for (Title title : kiosk.getTitles()) {
                    kiosk.requestIssuesForTitleWithId(title.getId(), new KioskKitIssuesListener() {
                        @Override
                        public void onIssuesUpdated(Title t, List<Issue> issues, ConnectionError e) {
                            for (Issue issue : issues) {
                                shown.add(t.getName() + " - " + issue.getName());
                            }
                        }
                    });
                }
            }
        }));
        // --- end of README example ---

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends once at least two issue lines have arrived; the contains checks
                // below then pin down which ones.
                return shown.size() >= 2;
            }
        });
        assertTrue(shown.contains("Dark Juju - Dark Juju #1"));
        assertTrue(shown.contains("Dark Juju - Dark Juju #2"));
        // Checks the controller's stored copy as well, which the callback alone would not show:
        // exactly two issues are held for that title id.
        assertEquals(2, kiosk.getIssueForTitleWithId("darkjuju").size());
    }
}
