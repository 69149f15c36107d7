package com.ralvavan.dp.reader.reflownextgen.listener;

import fi.iki.elonen.NanoHTTPD;

/**
 * Answers the requests that the reflow web page sends to the app (the {@code /api/...} paths of
 * the {@link com.ralvavan.dp.reader.reflownextgen.SimpleWebServer}).
 */
public interface NativeRequestListener
{
    /**
     * @param method the HTTP method
     * @param uri the path asked, such as "/api/bookmarks/3"
     * @param dataType the content type of the body, or null
     * @param data the body, or null
     * @return the answer, or null to let another listener answer
     */
    NanoHTTPD.Response onNativeRequest(NanoHTTPD.Method method, String uri, String dataType, String data);
}
