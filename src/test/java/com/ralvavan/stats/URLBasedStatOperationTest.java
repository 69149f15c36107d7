/*
 * Sends stat events whose stats info is a URL on a local port through a StatsDispatcher set to
 * URLBasedStatOperation. The first sends go out while nothing listens on that port, and a later
 * one after a small HttpServer has started there. The server records the raw query of each
 * request. The expected list shows that the two failed calls are made once the counter is up, in
 * their original order, before the new one.
 */
package com.ralvavan.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.stats.StatsDispatcher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stat event that carries a stats URL (a counter given by the server) calls that URL, now or,
 * when the counter can't be reached, once it is up again.
 */
@RunWith(RobolectricTestRunner.class)
public class URLBasedStatOperationTest {

    /**
     * Filled from the HttpServer's own thread and read by the test thread, so a thread-safe list
     * is used.
     */
    private final List<String> _hits = new CopyOnWriteArrayList<>();
    private HttpServer _counter;

    @After
    public void stopCounter() {
        // Stops the server after each test; the field stays null when a test fails before
        // startCounter runs.
        if (_counter != null) {
            _counter.stop(0);
        }
    }

    @Test
    public void anEventWithAStatsUrlReachesThatUrlEvenAfterTheCounterWasDown() throws Exception {
        int port;
        // Reserves a free port and releases it, so requests fail until startCounter binds that
        // same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StatsDispatcher dispatcher = new StatsDispatcher(RuntimeEnvironment.getApplication(),
                new StatSettings(true, 1, URLBasedStatOperation.class.getName()));
        StatEvent event = new StatEvent("pageView", "");
        // The &amp; entity in this URL must reach the counter as a plain &, as the expected query
        // issue=darkjuju-001&page=2 shows.
        event.setStatsInfo("http://127.0.0.1:" + port + "/counter?issue=darkjuju-001&amp;page=2");

        // the counter is down: the operation is kept, and kept again by the next event's replay
        // that fails too
        dispatcher.send(event).get();
        StatEvent second = new StatEvent("pageView", "");
        second.setStatsInfo("http://127.0.0.1:" + port + "/counter?page=3");
        dispatcher.send(second).get();
        // Neither failed send, nor the replay attempted with the second one, may have reached
        // anything.
        assertTrue(_hits.isEmpty());

        startCounter(port);
        StatEvent next = new StatEvent("pageView", "");
        next.setStatsInfo("http://127.0.0.1:" + port + "/counter?page=4");
        dispatcher.send(next).get();
        // Pages 2 and 3 come before 4, so the kept operations are replayed first and in the order
        // they were made.
        assertEquals(List.of("issue=darkjuju-001&page=2", "page=3", "page=4"), _hits);
    }

    private void startCounter(int port) throws Exception {
        // A backlog of 0 lets the system pick its default queue length.
        _counter = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _counter.createContext("/counter", exchange -> {
            _hits.add(exchange.getRequestURI().getRawQuery());
            // Every hit gets HTTP 200 and a result whose status is 0.
            byte[] body = "{\"result\":{\"status\":\"0\",\"message\":\"OK\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        _counter.start();
    }
}
