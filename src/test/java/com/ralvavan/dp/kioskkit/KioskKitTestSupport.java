package com.ralvavan.dp.kioskkit;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.KioskServerProcess;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts the kiosk server stand-in and a fresh KioskKitController for each test, and runs the
 * main looper while a caller waits for its listeners.
 */
public final class KioskKitTestSupport {

    private static final long TIMEOUT_MS = 30000;

    private KioskKitTestSupport() {
    }

    /**
     * Forgets the singletons of an earlier test, creates the controller as a kiosk screen does
     * (after ConnectionHelper has initialised, when helperFirst) and waits until it is initialised.
     */
    public static KioskKitController startController(boolean helperFirst) throws Exception {
        forgetSingletons();
        if (helperFirst) {
            final ConnectionHelper helper = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return helper.isInitialized();
                }
            });
        }
        KioskKitController controller = KioskKitController.getInstance(RuntimeEnvironment.getApplication());
        final boolean[] initialized = new boolean[1];
        controller.isInitialized(new OnKioskKitInitializedListener() {
            @Override
            public void onKioskKitInitialized(boolean isInitialized) {
                initialized[0] = isInitialized;
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return initialized[0];
            }
        });
        return controller;
    }

    /**
     * Starts the server stand-in if needed and forgets the controller and ConnectionHelper
     * singletons that an earlier test made (Robolectric keeps static fields between tests).
     */
    public static void forgetSingletons() throws Exception {
        KioskServerProcess.ensureStarted();
        setStatic(KioskKitController.class, "sInstance", null);
        setStatic(ConnectionHelper.class, "sInstance", null);
    }

    /**
     * Runs the main looper until the condition holds, failing after a timeout.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // the threads busy in the project's code tell where a job stalled
                for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    if (Arrays.toString(e.getValue()).contains("ralvavan")) {
                        System.out.println("stalled thread " + e.getKey().getName() + " " + Arrays.toString(e.getValue()));
                    }
                }
                fail("timed out waiting for a kiosk kit callback");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the list has received at least one element.
     */
    public static void awaitNotEmpty(final List<?> list) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !list.isEmpty();
            }
        });
        assertTrue(list.size() > 0);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
