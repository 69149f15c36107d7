/*
 * Exercises push subscription, reading-history logging and offline favourites end to end against
 * the server process that KioskKitTestSupport starts. Each test calls startController, which
 * clears the controller and ConnectionHelper singletons so that no state carries over from an
 * earlier test. It then sends asynchronous requests whose listeners append to thread-safe lists.
 * The test thread polls those lists with await and awaitNotEmpty, which idle the main looper
 * between checks so that callbacks posted there get run. serverKeys asks the server directly for
 * the keys it holds, so a test can check what really arrived there and not only what the local
 * database holds.
 */
package com.ralvavan.dp.kioskkit;

import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.await;
import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.awaitNotEmpty;
import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.startController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.callbacks.Callback;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.service.issue.IssueServiceImpl;
import com.ralvavan.framework.model.ReadingHistoryData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Push notifications through the push stand-in and the server, and the reader's remote user data:
 * reading history recorded and synchronised, favourites queued offline and sent once connected.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskKitUserDataTest {

    /**
     * Compared against getType(), because success callbacks still pass a ConnectionError object,
     * whose type is NoError.
     */
    private static final ConnectionError.ConnectionErrorType NO_ERROR = ConnectionError.ConnectionErrorType.NoError;

    /** The keys the server holds for the type, asked from the server. */
    private static List<String> serverKeys(KioskKitController kk, RemoteUserDataInfo.Types type) throws Exception {
        // A thread-safe list, so a callback adding from another thread is seen by the polling
        // loop.
        final List<Collection<RemoteUserData>> got = new CopyOnWriteArrayList<Collection<RemoteUserData>>();
        // Only the first answer is read. A null collection becomes an empty list, so the wait
        // still ends and the caller just sees no keys.
        kk.requestAllRemoteUserData(type, -1, -1, (t, offset, limit, error, userData) ->
                got.add(userData != null ? userData : new ArrayList<RemoteUserData>()));
        awaitNotEmpty(got);
        List<String> keys = new ArrayList<String>();
        for (RemoteUserData data : got.get(0)) {
            keys.add(data.getKey());
        }
        return keys;
    }

    @Test
    public void pushSubscribeUpdateAndUnsubscribe() throws Exception {
        // false: the controller is created without first waiting for ConnectionHelper to
        // initialise.
        final KioskKitController kk = startController(false);
        // No push request is sent until getPushManager returns non-null.
        await(() -> kk.getPushManager() != null);
        final List<String> events = new CopyOnWriteArrayList<String>();
        KioskKitPushNotificationsSubscriptionListener subscription = new KioskKitPushNotificationsSubscriptionListener() {
            @Override
            public void onPushNotificationsSubscriptionCompleted() {
                events.add("subscribed");
            }

            @Override
            public void onPushNotificationsSubscriptionFailed(ConnectionError connectionError) {
                events.add("failed " + connectionError.getType());
            }
        };

        // The first callback, success or failure, ends the wait. The assertion after it then
        // checks that the subscription took effect on the controller.
        kk.requestPushSubscribe("sender-1", Collections.singletonList("darkjuju"), subscription);
        awaitNotEmpty(events);
        assertTrue(kk.isSubscribedToNotifications());
        // The channel update reuses the subscription listener, so its success is recorded as a
        // second "subscribed" entry, which the expected string below relies on.
        kk.requestPushChannelUpdate(Collections.singletonList("news"), subscription);
        await(() -> events.size() >= 2);
        kk.requestPushUnsubscribe(new KioskKitPushNotificationsUnsubscriptionListener() {
            @Override
            public void onPushNotificationsUnsubscriptionCompleted() {
                events.add("unsubscribed");
            }

            @Override
            public void onPushNotificationsUnsubscriptionFailed(ConnectionError connectionError) {
                events.add("failed " + connectionError.getType());
            }
        });
        await(() -> events.size() >= 3);

        // Comparing the whole list also fails on any "failed <type>" entry or on a wrong order.
        assertEquals("[subscribed, subscribed, unsubscribed]", events.toString());
        assertFalse(kk.isSubscribedToNotifications());
    }

    @Test
    public void readingHistoryIsRecordedInTheDatabaseAndOnTheServer() throws Exception {
        KioskKitController kk = startController(false);
        ReadingHistoryData reading = new ReadingHistoryData();
        // Records issue darkjuju-001 with last location page-3, stamped with the controller's
        // relative UTC time.
        reading.prepareForReaderLaunch("darkjuju-001", "main", kk.getRelativeUTC(), null, "page-3");
        final List<List<ReadingHistoryEntry>> fromServer = new CopyOnWriteArrayList<List<ReadingHistoryEntry>>();

        // This one call must reach both the local database and the server; the two awaits below
        // check each side separately.
        kk.logRemoteReadingHistoryForSource(reading);
        await(() -> kk.getLastCrossLocationFromDatabase("darkjuju-001") != null);
        // Each poll sends a fresh server request and waits for it inside the outer await, until
        // the logged issue id shows up.
        await(() -> serverKeys(kk, RemoteUserDataInfo.Types.READING_HISTORY).contains("darkjuju-001"));
        // A separate IssueServiceImpl reads the history with FLAG_WEBSERVICE, limit 10 and offset
        // 0, so the entry is checked as the server returns it.
        new IssueServiceImpl(RuntimeEnvironment.getApplication()).retrieveReadingHistory(Callback.FLAG_WEBSERVICE, 10, 0,
                (data, flags, limit, offset, error) -> fromServer.add(data));
        awaitNotEmpty(fromServer);

        assertEquals("page-3", kk.getLastCrossLocationFromDatabase("darkjuju-001"));
        assertEquals(1, fromServer.get(0).size());
        assertEquals("darkjuju-001", fromServer.get(0).get(0).getIssueId());
        assertEquals("page-3", fromServer.get(0).get(0).getLastCrossLocation());
    }

    @Test
    public void aFavouriteSetOfflineIsQueuedThenSentWhenSynchronised() throws Exception {
        final KioskKitController kk = startController(false);
        // The controller is not connected yet, so the favourite set below cannot be sent at once.
        assertFalse(kk.isConnected());
        final List<ConnectionError> synchronised = new CopyOnWriteArrayList<ConnectionError>();
        final List<ConnectionError> connected = new CopyOnWriteArrayList<ConnectionError>();

        kk.activateFavoriteTitleByID("darkjuju");
        // The favourite is marked before connecting, so it has to be kept locally until a
        // synchronisation sends it.
        kk.connect(error -> connected.add(error));
        awaitNotEmpty(connected);
        // Registered after the connect callback and just before synchronising, so earlier events
        // are not recorded.
        kk.addRemoteUserDataSynchronisationListener((type, error) -> synchronised.add(error));
        kk.synchronizeRemoteUserData();
        awaitNotEmpty(synchronised);

        assertEquals(NO_ERROR, connected.get(0).getType());
        // Polls the server, one new request per poll, until the queued favourite appears there.
        await(() -> serverKeys(kk, RemoteUserDataInfo.Types.FAVORITE_TITLE).contains("darkjuju"));
        // The local record of the favourite must still be there after synchronisation.
        assertTrue(kk.checkFavoriteTitleFromDatabase("darkjuju"));
    }
}
