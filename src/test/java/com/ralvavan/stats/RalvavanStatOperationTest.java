/*
 * Runs stat sending end to end against a local kiosk server process that records each addStats
 * request and lists them as JSON at /stats. Before each test the ConnectionHelper and
 * StatsDispatcher static instances are cleared and a fresh helper is connected. Each test counts
 * the requests recorded before it acts and reads only later ones, decoding each Base64 data field
 * into an event object. await pumps the main looper and polls until a value appears, since results
 * arrive asynchronously.
 */
package com.ralvavan.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.KioskServerProcess;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.reader.ReaderConstants;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.stats.StatsDispatcher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Reading statistics sent to the kiosk server stand-in as addStats requests: on opening the sample
 * comic, and replayed when the server could not be reached.
 */
@RunWith(RobolectricTestRunner.class)
public class RalvavanStatOperationTest {

    /**
     * Issue id given to every event here and checked on the recorded documentOpened event.
     */
    private static final String ISSUE_ID = "darkjuju-001";

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private ConnectionHelper _helper;

    @Before
    public void connect() throws Exception {
        // The recorded stats are later read from this server's /stats on KioskServerProcess.PORT.
        KioskServerProcess.ensureStarted();
        // Nulling the static sInstance fields by reflection keeps the getInstance call below from
        // handing back an object an earlier test altered, such as a helper left pointing at a
        // closed port.
        ReflectionHelpers.setStaticField(ConnectionHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(StatsDispatcher.class, "sInstance", null);
        _helper = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        // Initialization finishes asynchronously; mapping false to null lets await keep polling
        // until isInitialized turns true.
        await(() -> _helper.isInitialized() ? Boolean.TRUE : null);
        AtomicReference<ConnectionError> connected = new AtomicReference<>();
        // connect reports its outcome through a callback; the AtomicReference carries that error
        // object to the test thread, and await waits until it is set before NoError is checked.
        _helper.connect(connected::set);
        assertEquals(ConnectionError.ConnectionErrorType.NoError, await(connected::get).getType());
    }

    @Test
    public void openingTheSampleComicSendsAStatThatTheServerRecords() throws Exception {
        File comic = _tmp.newFolder("comic");
        // Copies the sample comic from the project's stubs folder, so the reader works on a
        // temporary copy.
        FileUtils.copyDirectory(new File(System.getProperty("user.dir"), "stubs/server/data/comic"), comic);
        // Points the application's native library directory at an empty temporary folder.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = _tmp.newFolder("lib").getPath();
        // The server keeps requests from earlier tests, so this count marks where this test's own
        // events start.
        int before = recorded().size();
        Intent intent = ReaderFactory.createReaderIntent(RuntimeEnvironment.getApplication(), comic.getPath(),
                Constants.AVEDocumentType.AVEDocumentTypeMag);
        // Retargets the factory-built intent at ReaderPrivateActivity so Robolectric can build
        // that activity from it.
        intent.setClass(RuntimeEnvironment.getApplication(), ReaderPrivateActivity.class);
        intent.putExtra(ReaderConstants.EXTRA_INTEGRITY_ISSUE_KEY, ISSUE_ID);
        // setup takes the activity through create, start and resume, which is where opening the
        // document is expected to send its stats.
        ActivityController<ReaderPrivateActivity> reader = Robolectric.buildActivity(ReaderPrivateActivity.class, intent).setup();

        // the document is opened before its first page is viewed
        List<JsonObject> sent = await(() -> events(before).size() >= 2 ? events(before) : null);
        // The poll returns the list only once at least two new events exist, so indexes 0 and 1
        // are present; the second events call may hold more.
        assertEquals("documentOpened", sent.get(0).get("event").getAsString());
        assertEquals(ISSUE_ID, sent.get(0).get("issueId").getAsString());
        assertEquals("pageView", sent.get(1).get("event").getAsString());
        // Tears the activity down so it does not outlive the test.
        reader.pause().stop().destroy();
    }

    @Test
    public void aStatSentWhileTheServerIsDownIsReplayedOnceItIsUp() throws Exception {
        // A dispatcher of its own whose settings name RalvavanStatOperation by class name as the
        // operation to run.
        StatsDispatcher dispatcher = new StatsDispatcher(RuntimeEnvironment.getApplication(),
                new StatSettings(true, 1, RalvavanStatOperation.class.getName()));
        // A random marker lets find pick out exactly this event among everything the server has
        // recorded.
        String marker = UUID.randomUUID().toString();
        // createdFrom and createdTo, in whole seconds, bracket the StatEvent construction; an
        // event made at second 1000 gives bounds 1000 to 1000 or 1000 to 1001, and the replayed
        // timestamp must fall inside.
        long createdFrom = System.currentTimeMillis() / 1000;
        StatEvent event = new StatEvent("pageView", ISSUE_ID);
        long createdTo = System.currentTimeMillis() / 1000;
        event.putValue("marker", marker);
        int before = recorded().size();

        // Saved so the real core URL can be put back once the outage is over.
        String coreUrl = ReflectionHelpers.getField(_helper, "_avePublishingCoreUrl");
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening, so
        // requests to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ReflectionHelpers.setField(_helper, "_avePublishingCoreUrl", "http://127.0.0.1:" + closedPort + "/applicationController.php");
        // get blocks until the send has finished; with the URL on the closed port the event must
        // not reach the server.
        dispatcher.send(event).get();
        // Only checks that nothing with the marker was recorded at this moment; nothing is
        // awaited.
        assertNull(find(before, "marker", marker));

        ReflectionHelpers.setField(_helper, "_avePublishingCoreUrl", coreUrl);
        // the next event replays the kept one first, with the time it was made
        dispatcher.send(new StatEvent("pageView", ISSUE_ID)).get();
        // Polls until the marked event shows up among the requests recorded since this test began.
        JsonObject replayed = await(() -> find(before, "marker", marker));
        // The recorded timestamp is in seconds, like the bounds taken around the event's creation,
        // so the two compare directly.
        long timestamp = replayed.get("timestamp").getAsLong();
        assertTrue(timestamp >= createdFrom && timestamp <= createdTo);
    }

    /** The payloads of the addStats requests the server recorded. */
    private static JsonArray recorded() throws Exception {
        // The server answers /stats with a JSON array of the request payloads it has received,
        // oldest first.
        String json = IOUtils.toString(new URL("http://127.0.0.1:" + KioskServerProcess.PORT + "/stats"), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonArray();
    }

    /** The events recorded after index {@code from}, in the order the server got them. */
    private static List<JsonObject> events(int from) {
        try {
            JsonArray all = recorded();
            List<JsonObject> events = new ArrayList<>();
            for (int i = from; i < all.size(); i++) {
                // Each entry's data field holds Base64 of UTF-8 JSON, decoded here and parsed into
                // the event object.
                String data = all.get(i).getAsJsonObject().get("data").getAsString();
                events.add(JsonParser.parseString(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8)).getAsJsonObject());
            }
            return events;
        } catch (Exception e) {
            // Supplier lambdas cannot throw checked exceptions, so failures are wrapped in an
            // AssertionError that still fails the test.
            throw new AssertionError(e);
        }
    }

    /** The first event recorded after index {@code from} whose key has the value, or null. */
    private static JsonObject find(int from, String key, String value) {
        for (JsonObject event : events(from)) {
            JsonElement found = event.get(key);
            // Events without the key are skipped, and the value is compared in string form.
            if (found != null && value.equals(found.getAsString())) {
                return event;
            }
        }
        return null;
    }

    private static <T> T await(Supplier<T> value) {
        // The deadline is 20000 ms away. Each round idles the main looper by 50 ms of shadow time
        // and sleeps 20 ms of real time, so work posted to the main thread and work on other
        // threads both get to run.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = value.get();
            if (result != null) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws and so ends the loop; a null result before the deadline just starts
                // another round.
                fail("nothing within 20 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
