package com.ralvavan.dp.reader.reflownextgen.listener;

import com.ralvavan.dp.reader.reflownextgen.SimpleWebServer;

/**
 * Told when the reflow web server listens.
 */
public interface ServerListener
{
    /**
     * Called on the thread that started the server.
     */
    void serverStarted(SimpleWebServer server);
}
