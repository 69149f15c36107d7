/*
 * Drives the ZaveDownloadManager singleton against a local HTTP server that serves zip archives
 * from _files. The server records each requested path in _fetched, and a listener records each
 * callback as a line of text in _events. setUp nulls the singleton by reflection so each test gets
 * a manager bound to its own Robolectric application, starts the server and registers that
 * listener. Each test starts a download with getZave and waits through await, which idles the main
 * looper until an event appears; it then checks the events' order, the unpacked files and the
 * manager's state. Paths starting with "/slow" send half their bytes, then block on _release so a
 * download can be caught mid-way.
 */
package com.ralvavan.utils.zave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerProxy;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Issues are fetched part by part from a local HTTP server and unpacked into their folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ZaveDownloadManagerTest {

    /**
     * Bodies served by request path; a path with no entry is answered with 404. A concurrent map,
     * because server threads read it while tests change it.
     */
    private final Map<String, byte[]> _files = new ConcurrentHashMap<String, byte[]>();
    /**
     * Synchronised lists, because server and download threads append while the test thread reads.
     */
    private final List<String> _fetched = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> _events = Collections.synchronizedList(new ArrayList<String>());
    /** Held by the server in the middle of "/slow.zip" until released. */
    private final CountDownLatch _release = new CountDownLatch(1);
    private HttpServer _server;
    private String _base;
    private Context _context;
    private ZaveDownloadManager _manager;
    /**
     * Passed unchanged to every getZave call.
     */
    private TaskInfo _info;

    @Before
    public void setUp() throws Exception {
        // A new manager on this test's application.
        Field instance = ZaveDownloadManager.class.getDeclaredField("sInstance");
        // Nulling the static field makes the next getInstance build a new manager for this test's
        // context.
        instance.setAccessible(true);
        instance.set(null, null);
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            _fetched.add(path);
            byte[] data = _files.get(path);
            if (data == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only "/slow" paths are cut in half; for 400000-byte data, about half goes out
                // before the wait.
                int half = path.startsWith("/slow") ? data.length / 2 : data.length;
                out.write(data, 0, half);
                out.flush();
                if (half < data.length) {
                    // Waits up to 10 s; tearDown releases the latch, so a handler stuck here does
                    // not outlive the test.
                    _release.await(10, TimeUnit.SECONDS);
                    out.write(data, half, data.length - half);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        _server.start();
        _base = "http://127.0.0.1:" + _server.getAddress().getPort();
        _context = RuntimeEnvironment.getApplication();
        _manager = ZaveDownloadManager.getInstance(_context);
        _manager.addListener(new ZaveDownloadManager.ZaveDownloadListener() {
            @Override
            public void onFirstPartCompleted(String id, boolean hasMultiplePart) {
                // Also records whether the manager already reports the first part as downloaded at
                // the moment of the callback; the tests expect "true".
                _events.add("first " + id + " " + hasMultiplePart + " " + _manager.isFirstPartDownloaded(id));
            }

            @Override
            public void onProgressChanged(String id, int globalProgress, int firstPartProgress) {
                _events.add("progress " + globalProgress + " " + firstPartProgress);
            }

            @Override
            public void onCanceled(String id) {
                _events.add("canceled " + id);
            }

            @Override
            public void onCompleted(String id) {
                _events.add("completed " + id);
            }

            @Override
            public void onExceptionOccurred(String id, Exception ex) {
                _events.add("error " + id);
            }
        });
        _info = new TaskInfo(android.R.drawable.stat_sys_download, -1, null, null, null, null, null, null,
                "title", "app", "ok", "ok", "app", "failed", "app", "failed");
    }

    @After
    public void tearDown() {
        // Released before stopping, so a handler waiting on "/slow" finishes.
        _release.countDown();
        _server.stop(0);
    }

    /**
     * One entry of seeded random bytes: the same size always gives the same archive, and random
     * data barely compresses, so the archive stays close to size bytes.
     */
    private static byte[] zip(String name, int size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            byte[] data = new byte[size];
            new Random(size).nextBytes(data);
            zip.write(data);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** The parts as the server's source answer describes them: the first part on top, the others in "resources". */
    private List<ZavePart> twoParts() throws IOException {
        // Two parts of equal size, so the first part accounts for about half of the bytes fetched.
        _files.put("/part1.zip", zip("doc/page1.bin", 200000));
        _files.put("/part2.zip", zip("doc/page2.bin", 200000));
        HashMap<String, Object> top = new HashMap<String, Object>();
        top.put("source", _base + "/part1.zip");
        top.put("resource", "part1");
        HashMap<String, Object> second = new HashMap<String, Object>();
        second.put("source", _base + "/part2.zip");
        second.put("resource", "part2");
        List<HashMap<String, Object>> resources = new ArrayList<HashMap<String, Object>>();
        // Only the second part goes into the resources list; the first is built separately and put
        // at index 0.
        resources.add(second);
        List<ZavePart> parts = ZavePart.createZaveParts(resources);
        parts.add(0, ZavePart.createFirstZavePart(top));
        return parts;
    }

    private void await(String event) throws Exception {
        await(() -> _events.contains(event));
    }

    private void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s, idling the main looper between checks and sleeping 10 ms so other
        // threads can progress.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // A last idle runs anything posted just before the condition held; the failure message
        // lists every event heard.
        ShadowLooper.idleMainLooper();
        assertTrue("waited in vain, heard " + _events, condition.getAsBoolean());
    }

    @Test
    public void twoPartIssueDownloadsWithProgressThenFirstPartThenPostTask() throws Exception {
        // Computed before the download, so the post task can look inside the issue's folder.
        final String folder = _manager.getFinalDestPath("7");
        final boolean[] postTaskSawSecondPart = {false};
        // The post task records whether the second part's file exists when it runs, proving it
        // runs after both parts are unpacked.
        Task<Void, Void, Void> postTask = new Task<Void, Void, Void>(_context, null) {
            @Override
            protected Void doInBackground(Void params) {
                postTaskSawSecondPart[0] = new File(folder, "doc/page2.bin").isFile();
                return null;
            }
        };
        // As ZaveReaderController calls it.
        _manager.getZave(_context, "7", _base + "/part1.zip", _info, ZaveDownloadManager.ZaveType.MULTIPART, null, postTask, twoParts());
        await("completed 7");

        assertTrue(postTaskSawSecondPart[0]);
        assertTrue(_manager.isDownloaded("7"));
        assertEquals(200000, new File(folder, "doc/page1.bin").length());
        assertEquals(100, _manager.getGlobalProgress("7"));
        // "true true" means the issue has several parts and the manager already counts the first
        // part as downloaded. An index above 0 means at least one progress event came before it.
        int first = _events.indexOf("first 7 true true");
        assertTrue(_events.toString(), first > 0);
        // Progress of the first part comes before its callback, the second part's after it, rising to 100.
        int last = -1;
        // The final "completed" line is skipped. Every other line except the first-part callback
        // is a progress event: global progress never falls; it stays at or below 50 before the
        // callback, and after it is at least 50 with the first part at 100.
        for (int i = 0; i < _events.size() - 1; i++) {
            String[] progress = _events.get(i).split(" ");
            if (i != first) {
                int global = Integer.parseInt(progress[1]);
                assertTrue(_events.toString(), global >= last);
                assertTrue(_events.toString(), i < first ? global <= 50 : global >= 50 && progress[2].equals("100"));
                last = global;
            }
        }
        // The last progress event is 100/100, and completion is the very last event.
        assertEquals("progress 100 100", _events.get(_events.size() - 2));
        assertEquals("completed 7", _events.get(_events.size() - 1));
    }

    @Test
    public void downloadedIssueCompletesAgainWithoutFetching() throws Exception {
        _manager.getZave(_context, "8", _base + "/part1.zip", _info, ZaveDownloadManager.ZaveType.MULTIPART, null, null, twoParts());
        await("completed 8");
        // Cleared so the repeated requests below show whether anything is fetched again.
        _fetched.clear();
        _events.clear();

        // Asked again by the caller, with the same source: the parts in the folder are kept.
        _manager.getZave(_context, "8", _base + "/part1.zip", _info, ZaveDownloadManager.ZaveType.MULTIPART, null, null, twoParts());
        // The second request, with the same source, completes from the folder.
        await("completed 8");
        assertTrue(_events.contains("first 8 true true"));
        // Asked again knowing no source (offline): the parts recorded in the folder are all there.
        _events.clear();
        // An empty source with no parts still completes, from the parts recorded in the folder.
        _manager.getZave(_context, "8", "", _info, ZaveDownloadManager.ZaveType.SINGLEPART, null, null, null);
        await("completed 8");
        assertTrue(_events.contains("first 8 true true"));
        // Neither repeat requested any path from the server.
        assertEquals(Collections.emptyList(), _fetched);
    }

    @Test
    public void cancelStopsTheDownloadAndReportsCanceled() throws Exception {
        // 400000 bytes, so the server is still blocked halfway when the cancel arrives.
        _files.put("/slow.zip", zip("big.bin", 400000));
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        // This listener type receives the metas passed to getZave, which lets the cancel be traced
        // back to its issue.
        _manager.addListener(new ZaveDownloadManager.ZaveDownloadManagerListener() {
            @Override
            public void onFirstPartCompleted(String id, HashMap<String, Object> metas, boolean hasMultiplePart) {
            }

            @Override
            public void onProgressChanged(String id, HashMap<String, Object> metas, int globalProgress, int firstPartProgress) {
            }

            @Override
            public void onCanceled(String id, HashMap<String, Object> metas) {
                heard.add("canceled " + metas.get("IssueId"));
            }

            @Override
            public void onCompleted(String id, HashMap<String, Object> metas) {
            }

            @Override
            public void onExceptionOccurred(String id, HashMap<String, Object> metas, Exception ex) {
            }
        });
        HashMap<String, Object> metas = new HashMap<String, Object>();
        metas.put("IssueId", "issue9");
        // As the kiosk's IssueManagerImpl calls it.
        _manager.getZave(_context, "9", _base + "/slow.zip", "drm", _info, ZaveDownloadManager.ZaveType.SINGLEPART, null, null, null, metas);
        // A progress event means the server has sent its first half and is now blocked on the
        // latch.
        await(() -> _events.stream().anyMatch(e -> e.startsWith("progress ")));

        // The same task is found by the zave id and by the "IssueId" value from the metas.
        assertSame(_manager.getTaskFromZaveId("9"), _manager.getTaskFromIssueId("issue9"));
        // As the kiosk cancels it: the task found by its id, then its head.
        TasksManagerProxy.getInstance(_context).find(_manager.getDownloadTaskIdForZaveId("9"), task -> task.head().cancel(false));
        // Runs whatever the cancel posted to the main looper before the server is released.
        ShadowLooper.idleMainLooper();
        // Unblocks the server so the connection ends and the download can stop.
        _release.countDown();
        await("canceled 9");
        // Exactly one cancel is heard, carrying the metas given to getZave.
        assertEquals(Collections.singletonList("canceled issue9"), heard);
        assertFalse(_manager.isDownloaded("9"));
        assertFalse(new File(_manager.getFinalDestPath("9"), "big.bin").exists());
        // -1 once no download task is registered for the id any more.
        assertEquals(-1, _manager.getDownloadTaskIdForZaveId("9"));
    }

    @Test
    public void failedPartReportsTheErrorAndLeavesTheIssueUndownloaded() throws Exception {
        List<ZavePart> parts = twoParts();
        // The second part's source now answers 404, so only the first part can download.
        _files.remove("/part2.zip");
        _manager.getZave(_context, "10", _base + "/part1.zip", _info, ZaveDownloadManager.ZaveType.MULTIPART, null, null, parts);
        await("error 10");

        assertFalse(_events.contains("completed 10"));
        // The first part stays recorded as downloaded although the issue as a whole failed.
        assertTrue(_manager.isFirstPartDownloaded("10"));
        assertFalse(_manager.isDownloaded("10"));
    }

    @Test
    public void readerHearsTheProgressOfEachPartOfItsDocument() throws Exception {
        final List<String> updates = Collections.synchronizedList(new ArrayList<String>());
        // A reader-side manager from another package, bound to the folder of issue "11" only.
        com.ralvavan.dp.reader.engine.ZaveDownloadManager reader =
                new com.ralvavan.dp.reader.engine.ZaveDownloadManager(_context, _manager.getFinalDestPath("11"));
        // Each update is recorded as the resource name and its progress truncated to an int.
        reader.addUpdateListener((resource, progress, globalProgress) -> updates.add(resource + " " + (int) progress));
        _manager.getZave(_context, "12", _base + "/part1.zip", _info, ZaveDownloadManager.ZaveType.MULTIPART, null, null, twoParts());
        await("completed 12");
        // Downloading issue "12" into a different folder must give this reader no updates.
        assertEquals("another document's parts are not heard", Collections.emptyList(), updates);

        _manager.getZave(_context, "11", _base + "/part1.zip", _info, ZaveDownloadManager.ZaveType.MULTIPART, null, null, twoParts());
        await("completed 11");
        assertTrue(updates.toString(), updates.contains("part1 100"));
        assertEquals("part2 100", updates.get(updates.size() - 1));
        // The first part reaches 100 before any update for the second part arrives, and the last
        // update is the second part at 100.
        assertTrue(updates.toString(), updates.indexOf("part1 100") < updates.indexOf(updates.stream().filter(u -> u.startsWith("part2")).findFirst().get()));
    }
}
