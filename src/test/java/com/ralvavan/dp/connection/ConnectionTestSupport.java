package com.ralvavan.dp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvavan.dp.connection.error.ConnectionError;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the ConnectionHelper tests: a helper made the way the app makes it, against the
 * running kiosk server stand-in, and waiting for callbacks posted to the main looper.
 */
final class ConnectionTestSupport {

    private static final long TIMEOUT_MS = 20000;

    private ConnectionTestSupport() {
    }

    /**
     * Drops the singleton a former test left (its context is gone), then makes the helper as the
     * app does and waits for its initialized listener.
     */
    static ConnectionHelper newHelper(AtomicReference<Boolean> initialized) {
        KioskServerProcess.ensureStarted();
        ReflectionHelpers.setStaticField(ConnectionHelper.class, "sInstance", null);
        ConnectionHelper helper = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        if (!helper.isInitialized()) {
            helper.setOnConnectionHelperInitializedListener(initialized::set);
        } else {
            initialized.set(true);
        }
        await(initialized);
        return helper;
    }

    /** An initialized helper with a session opened for this device. */
    static ConnectionHelper connectedHelper() {
        AtomicReference<Boolean> initialized = new AtomicReference<>();
        ConnectionHelper helper = newHelper(initialized);
        AtomicReference<ConnectionError> connected = new AtomicReference<>();
        helper.connect(connected::set);
        assertNoError(await(connected));
        return helper;
    }

    /** Runs the main looper until the reference is set, and returns its value. */
    static <T> T await(AtomicReference<T> result) {
        awaitTrue(() -> result.get() != null);
        return result.get();
    }

    /** Runs the main looper until the condition holds. */
    static void awaitTrue(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("no callback within " + TIMEOUT_MS + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void assertNoError(ConnectionError error) {
        assertErrorType(ConnectionError.ConnectionErrorType.NoError, error);
    }

    static void assertErrorType(ConnectionError.ConnectionErrorType expected, ConnectionError error) {
        assertEquals(error.getMessage(), expected, error.getType());
    }

    /** Creates an account with a new e-mail address on the server and returns the address. */
    static String newAccount(ConnectionHelper helper, String password) {
        String email = "reader-" + UUID.randomUUID() + "@example.com";
        AtomicReference<ConnectionError> created = new AtomicReference<>();
        helper.createAccountWithUser(email, password, true, created::set);
        assertNoError(await(created));
        return email;
    }

    /** The ids of the issues, in order. */
    static List<String> ids(List<IssueInfo> issues) {
        List<String> ids = new ArrayList<>();
        for (IssueInfo issue : issues) {
            ids.add(issue.getId());
        }
        return ids;
    }
}
