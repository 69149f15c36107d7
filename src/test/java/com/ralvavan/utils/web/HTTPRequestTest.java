/*
 * Runs HTTPRequest against a JDK HttpServer on a free loopback port, which answers every path with
 * "method|raw query|decoded body": 404 for /missing and 200 otherwise. Each test builds a request,
 * calls connect and then reads the result, status and error from it, with no waiting.
 */
package com.ralvavan.utils.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * HTTP requests against a local server that echoes what it received.
 */
@RunWith(RobolectricTestRunner.class)
public class HTTPRequestTest {

    private HttpServer _server;
    private String _baseUrl;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; it is read back when _baseUrl is built.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream input = exchange.getRequestBody();
                byte[] buffer = new byte[1024];
                int read;
                // The whole request body is drained before the answer is sent.
                while ((read = input.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // The raw query is null when the URL has none, which is why the POST echo holds
                // "null".
                String query = exchange.getRequestURI().getRawQuery();
                String echo = exchange.getRequestMethod() + "|" + query + "|"
                        + URLDecoder.decode(new String(body.toByteArray(), StandardCharsets.UTF_8), "UTF-8");
                byte[] answer = echo.getBytes(StandardCharsets.UTF_8);
                // The body is written for a 404 as well, so the client's reading of an error body
                // can be checked.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
                OutputStream output = exchange.getResponseBody();
                output.write(answer);
                output.close();
            }
        });
        _server.start();
        _baseUrl = "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for exchanges still in progress.
        _server.stop(0);
    }

    @Test
    public void postSendsTheParametersAsAnUtf8FormAndReadsTheAnswer() {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("name", "Zoé & co");
        HTTPRequest request = new HTTPRequest(_baseUrl + "/core", AsyncHTTPRequest.HTTPRequestMethodType.POST, parameters);

        request.connect();

        assertTrue(request.isSuccess());
        assertEquals(200, request.getHttpResponseCode());
        // The null query shows the parameters travel only in the body for POST; the 'é' and '&'
        // survive encoding and decoding.
        assertEquals("POST|null|name=Zoé & co", request.getResponseResult());
    }

    @Test
    public void getPutsTheParametersInTheQueryAndReportsAnHttpErrorWithItsBody() {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("id", 7);
        // The URL already has a query, so the parameters must be added after it rather than
        // replacing it.
        HTTPRequest request = new HTTPRequest(_baseUrl + "/missing?a=1", AsyncHTTPRequest.HTTPRequestMethodType.GET, parameters);

        request.connect();

        assertFalse(request.isSuccess());
        // A non-2xx status is reported as ERROR_HTTP, not as a connection failure.
        assertEquals(HTTPRequest.ERROR_HTTP, request.getError());
        assertEquals(404, request.getHttpResponseCode());
        // "a=1&id=7" shows the integer parameter appended to the existing query with '&'; the
        // empty last field shows a GET sends no body.
        assertEquals("GET|a=1&id=7|", request.getResponseResult());
    }
}
