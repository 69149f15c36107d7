package com.ralvavan.dp.connection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Starts the kiosk server stand-in (stubs/server/run.sh) once per JVM on the certificate's port,
 * and stops it when the JVM exits. Tests that talk to the server call {@link #ensureStarted()}.
 */
public final class KioskServerProcess {

    /** The port the certificate's URLs name (stubs/make-certificate.sh). */
    public static final int PORT = 8765;

    private static final long START_TIMEOUT_MS = 60000;

    private static Process sProcess;

    private static boolean sForeignNoted;

    private KioskServerProcess() {
    }

    /**
     * Starts the server unless it already answers on {@link #PORT}, and waits until it accepts
     * connections.
     *
     * @throws IllegalStateException when the server does not come up in time
     */
    public static synchronized void ensureStarted() {
        if (isListening()) {
            if (sProcess == null && !sForeignNoted) {
                sForeignNoted = true;
                System.out.println("[kiosk server] port " + PORT + " already answers: using the server that runs there");
            }
            return;
        }
        if (sProcess == null || !sProcess.isAlive()) {
            try {
                sProcess = new ProcessBuilder("sh", "stubs/server/run.sh", String.valueOf(PORT))
                        .directory(new File(System.getProperty("basedir", System.getProperty("user.dir"))))
                        .redirectErrorStream(true)
                        .start();
            } catch (IOException e) {
                throw new IllegalStateException("Can't start stubs/server/run.sh", e);
            }
            final Process process = sProcess;
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            Thread echo = new Thread(() -> {
                try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = output.readLine()) != null; ) {
                        System.out.println("[kiosk server] " + line);
                    }
                } catch (IOException ignored) {
                    // the process ended
                }
            }, "kiosk-server-output");
            echo.setDaemon(true);
            echo.start();
        }
        long end = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (!isListening()) {
            if (System.currentTimeMillis() > end || !sProcess.isAlive()) {
                throw new IllegalStateException("The kiosk server stand-in did not start on port " + PORT);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean isListening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
