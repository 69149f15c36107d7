package com.ralvavan.utils.web;

/**
 * Names shared by the HTTP requests of the utils library.
 */
public final class AsyncHTTPRequest {

    /**
     * The HTTP method of a request.
     */
    public enum HTTPRequestMethodType {
        GET,
        POST
    }

    private AsyncHTTPRequest() {
    }
}
