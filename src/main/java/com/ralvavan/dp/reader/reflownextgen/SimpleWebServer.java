package com.ralvavan.dp.reader.reflownextgen;

import android.util.Log;

import com.ralvavan.dp.reader.reflownextgen.listener.NativeRequestListener;
import com.ralvavan.dp.reader.reflownextgen.listener.ServerListener;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

/**
 * The local web server of the reflow article view, on 127.0.0.1 only. It serves the files of the
 * hosted folders (the first folder holding a path answers) and hands the paths under a native
 * prefix (such as {@code /api/...}) to the {@link NativeRequestListener}s. One server runs in
 * the process; the folders, prefixes and listeners are shared.
 */
public class SimpleWebServer extends NanoHTTPD
{
    private static final String TAG = SimpleWebServer.class.getSimpleName();

    /**
     * The only address the server listens on.
     */
    public static final String HOST = "127.0.0.1";
    /**
     * The port the reflow pages are loaded from.
     */
    public static final int DEFAULT_PORT = 8888;

    private static final CopyOnWriteArrayList<String> sHostedPaths = new CopyOnWriteArrayList<String>();
    private static final CopyOnWriteArrayList<String> sNativeUris = new CopyOnWriteArrayList<String>();
    private static final CopyOnWriteArrayList<NativeRequestListener> sListeners = new CopyOnWriteArrayList<NativeRequestListener>();
    private static SimpleWebServer sServer;

    private SimpleWebServer(int port)
    {
        super(HOST, port);
    }

    /**
     * Starts the server, unless it runs already, then tells the listener.
     *
     * @param port the port, or null for {@link #DEFAULT_PORT}
     * @param listener told once the server listens, may be null; not told when it can't start
     */
    public static void start(Integer port, ServerListener listener)
    {
        SimpleWebServer server;
        synchronized (SimpleWebServer.class)
        {
            if (sServer == null)
            {
                SimpleWebServer created = new SimpleWebServer(port != null ? port : DEFAULT_PORT);
                try
                {
                    created.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Can't start the reflow web server", e);
                    return;
                }
                sServer = created;
            }
            server = sServer;
        }
        if (listener != null)
        {
            listener.serverStarted(server);
        }
    }

    /**
     * Stops the server; {@link #start(Integer, ServerListener)} makes a new one.
     */
    @Override
    public void stop()
    {
        super.stop();
        synchronized (SimpleWebServer.class)
        {
            if (sServer == this)
            {
                sServer = null;
            }
        }
    }

    /**
     * @param prefix a first path segment whose requests go to the listeners, such as "api"
     */
    public static void addNativeUri(String prefix)
    {
        sNativeUris.addIfAbsent(prefix);
    }

    public static void removeNativeUri(String prefix)
    {
        sNativeUris.remove(prefix);
    }

    public static void addListener(NativeRequestListener listener)
    {
        sListeners.addIfAbsent(listener);
    }

    public static void removeListener(NativeRequestListener listener)
    {
        sListeners.remove(listener);
    }

    /**
     * @param path a folder whose files are served
     */
    public static void addPathToHost(String path)
    {
        if (path != null)
        {
            sHostedPaths.addIfAbsent(path);
        }
    }

    public static void addPathsToHost(List<String> paths)
    {
        for (String path : paths)
        {
            addPathToHost(path);
        }
    }

    public static void removePathToHost(String path)
    {
        sHostedPaths.remove(path);
    }

    @Override
    public Response serve(IHTTPSession session)
    {
        String uri = session.getUri();
        String[] segments = uri.split("/", 3);
        if (segments.length > 1 && sNativeUris.contains(segments[1]))
        {
            return serveNative(session, uri);
        }
        return serveFile(uri);
    }

    private Response serveNative(IHTTPSession session, String uri)
    {
        Map<String, String> headers = session.getHeaders();
        String data = null;
        try
        {
            data = readBody(session);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Can't read the body of " + uri, e);
        }
        for (NativeRequestListener listener : sListeners)
        {
            Response response = listener.onNativeRequest(session.getMethod(), uri, headers.get("content-type"), data);
            if (response != null)
            {
                return response;
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No answer for " + uri);
    }

    private static String readBody(IHTTPSession session) throws IOException
    {
        String length = session.getHeaders().get("content-length");
        if (length == null)
        {
            return null;
        }
        int size;
        try
        {
            size = Integer.parseInt(length.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        if (size <= 0)
        {
            return null;
        }
        byte[] body = new byte[size];
        IOUtils.readFully(session.getInputStream(), body);
        return new String(body, "UTF-8");
    }

    private Response serveFile(String uri)
    {
        String relative = uri.startsWith("/") ? uri.substring(1) : uri;
        if (relative.length() == 0 || relative.endsWith("/"))
        {
            relative += "index.html";
        }
        for (String hosted : sHostedPaths)
        {
            try
            {
                File root = new File(hosted).getCanonicalFile();
                File file = new File(root, relative).getCanonicalFile();
                // nothing outside the hosted folder
                if (file.getPath().startsWith(root.getPath() + File.separator) && file.isFile())
                {
                    InputStream is = new FileInputStream(file);
                    return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), is, file.length());
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "Can't serve " + uri, e);
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + uri);
    }
}
