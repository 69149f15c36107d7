package com.ralvavan.utils.web;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * One HTTP request, sent synchronously with {@link #connect()} through HttpURLConnection: a GET of
 * a URL, or a POST of form parameters (application/x-www-form-urlencoded, UTF-8). After
 * {@link #connect()} it holds the response code, the response text, and an error code.
 */
public class HTTPRequest {

    private static final String LOG_TAG = "HTTPRequest";

    /** No error: the server answered with a 2xx code. */
    public static final int ERROR_NONE = 0;
    /** The server answered with a code that is not 2xx (see {@link #getHttpResponseCode()}). */
    public static final int ERROR_HTTP = -1;
    /** The URL is malformed or not an HTTP URL. */
    public static final int ERROR_BAD_URL = -2;
    /** The parameters can't be encoded. */
    public static final int ERROR_BAD_PARAMETERS = -3;
    /** The connection failed (network error). */
    public static final int ERROR_IO = -4;
    /** The request was not sent yet. */
    public static final int ERROR_NOT_SENT = -5;
    /** The server did not answer in time. */
    public static final int ERROR_TIMEOUT = -6;

    private static final int CONNECT_TIMEOUT_MS = 30000;
    private static final int READ_TIMEOUT_MS = 60000;

    private final String _url;
    private final AsyncHTTPRequest.HTTPRequestMethodType _method;
    private final HashMap<String, Object> _parameters;

    private int _httpResponseCode = -1;
    private String _responseResult;
    private int _error = ERROR_NOT_SENT;

    /**
     * A request with parameters: sent in the body for POST, in the query for GET.
     *
     * @param url the URL
     * @param method the method
     * @param parameters the parameters (values are sent as their text), may be null
     */
    public HTTPRequest(String url, AsyncHTTPRequest.HTTPRequestMethodType method, HashMap<String, Object> parameters) {
        _url = url;
        _method = method != null ? method : AsyncHTTPRequest.HTTPRequestMethodType.GET;
        _parameters = parameters;
    }

    /**
     * A GET of the URL.
     *
     * @param url the URL
     */
    public HTTPRequest(String url) {
        this(url, AsyncHTTPRequest.HTTPRequestMethodType.GET, null);
    }

    /**
     * Sends the request and reads the whole response, on the calling thread (never call it on the
     * main thread).
     */
    public void connect() {
        _httpResponseCode = -1;
        _responseResult = null;

        String body;
        try {
            body = encodeParameters(_parameters);
        } catch (UnsupportedEncodingException e) {
            _error = ERROR_BAD_PARAMETERS;
            return;
        }

        boolean post = _method == AsyncHTTPRequest.HTTPRequestMethodType.POST;
        String url = _url;
        if (!post && body.length() > 0) {
            url = url + (url.indexOf('?') >= 0 ? "&" : "?") + body;
        }

        HttpURLConnection connection;
        try {
            URL target = new URL(url);
            if (!"http".equalsIgnoreCase(target.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol())) {
                _error = ERROR_BAD_URL;
                return;
            }
            connection = (HttpURLConnection) target.openConnection();
        } catch (MalformedURLException e) {
            _error = ERROR_BAD_URL;
            return;
        } catch (IOException e) {
            Log.w(LOG_TAG, "Can't open " + _url, e);
            _error = ERROR_IO;
            return;
        }

        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod(_method.name());
            if (post) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream output = connection.getOutputStream();
                try {
                    output.write(bytes);
                } finally {
                    output.close();
                }
            }

            _httpResponseCode = connection.getResponseCode();
            boolean success = _httpResponseCode >= 200 && _httpResponseCode < 300;
            InputStream input = success ? connection.getInputStream() : connection.getErrorStream();
            _responseResult = input != null ? readAll(input) : null;
            _error = success ? ERROR_NONE : ERROR_HTTP;
        } catch (SocketTimeoutException e) {
            _error = ERROR_TIMEOUT;
        } catch (IOException e) {
            Log.w(LOG_TAG, "Request to " + _url + " failed", e);
            _error = ERROR_IO;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return the HTTP code of the response, or -1 when there was none
     */
    public int getHttpResponseCode() {
        return _httpResponseCode;
    }

    /**
     * @return true when the server answered with a 2xx code
     */
    public boolean isSuccess() {
        return _error == ERROR_NONE;
    }

    /**
     * @return the text of the response (of the error response when not a success), or null
     */
    public String getResponseResult() {
        return _responseResult;
    }

    /**
     * @return {@link #ERROR_NONE} or one of the negative ERROR_ codes
     */
    public int getError() {
        return _error;
    }

    private static String encodeParameters(Map<String, Object> parameters) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                builder.append('=');
                Object value = entry.getValue();
                builder.append(URLEncoder.encode(value != null ? value.toString() : "", "UTF-8"));
            }
        }
        return builder.toString();
    }

    private static String readAll(InputStream input) throws IOException {
        try {
            return IOUtils.toString(input, StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }
}
