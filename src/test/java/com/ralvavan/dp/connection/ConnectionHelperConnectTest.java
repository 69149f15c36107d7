/*
 * Exercises ConnectionHelper against the local kiosk server that KioskServerProcess starts on the
 * certificate's port, under Robolectric so callbacks posted to the main looper only run while
 * ConnectionTestSupport.await drains it. Each test first clears the static singleton through the
 * support helpers, so getInstance builds a new helper with the current test's application context
 * and reads the certificate again. Callback results are captured in AtomicReference holders, and
 * await returns once a holder is non-null or fails after 20 seconds. The account tests make a new
 * random address on each run, so they don't collide with accounts already on a server running on
 * that port.
 */
package com.ralvavan.dp.connection;

import static com.ralvavan.dp.connection.ConnectionTestSupport.assertErrorType;
import static com.ralvavan.dp.connection.ConnectionTestSupport.assertNoError;
import static com.ralvavan.dp.connection.ConnectionTestSupport.await;
import static com.ralvavan.dp.connection.ConnectionTestSupport.connectedHelper;
import static com.ralvavan.dp.connection.ConnectionTestSupport.newAccount;
import static com.ralvavan.dp.connection.ConnectionTestSupport.newHelper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

/**
 * ConnectionHelper starts from the certificate and opens sessions on the kiosk server
 * stand-in, as the app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperConnectTest {

    @Test
    public void getInstanceInitialisesFromTheCertificate() {
        // Stays null until the initialized listener fires; newHelper sets it to true directly when
        // the helper is already initialized, so both paths end with a value.
        AtomicReference<Boolean> initialized = new AtomicReference<>();
        ConnectionHelper helper = newHelper(initialized);

        assertTrue(initialized.get());
        assertTrue(helper.isInitialized());
    }

    @Test
    public void connectOpensASessionWithTheDeviceId() {
        // connectedHelper has already asserted NoError for connect, so these checks cover only the
        // state left behind: a device session that is neither linked to an account nor marked
        // tester.
        ConnectionHelper helper = connectedHelper();

        assertTrue(helper.hasSessionOpen());
        assertFalse(helper.isLinked());
        assertFalse(helper.isTester());
    }

    @Test
    public void connectWithUserOpensASessionForAKnownAccount() {
        ConnectionHelper helper = connectedHelper();
        // The account is created through the device session, and that session's token is kept so
        // the test can show that connectWithUser replaces it rather than reusing it.
        String email = newAccount(helper, "secret");
        String deviceToken = helper.getSessionId();
        // Closed first so hasSessionOpen afterwards can only reflect the user login.
        helper.closeSession();

        AtomicReference<ConnectionError> connected = new AtomicReference<>();
        helper.connectWithUser(email, "secret", connected::set);

        assertNoError(await(connected));
        assertTrue(helper.hasSessionOpen());
        // A different id shows that a new session was opened for the user, not that the earlier
        // device one was kept.
        assertFalse(deviceToken.equals(helper.getSessionId()));
        assertTrue(helper.isLinked());
        assertEquals(email, helper.getLinkedLogin());
    }

    @Test
    public void connectWithUserFailsWithBadLoginForAWrongPassword() {
        ConnectionHelper helper = connectedHelper();
        String email = newAccount(helper, "secret");
        helper.closeSession();

        AtomicReference<ConnectionError> connected = new AtomicReference<>();
        // A wrong password for an existing account has to come back as BadLoginError, and no
        // session may remain open, since the earlier one was already closed.
        helper.connectWithUser(email, "not-the-password", connected::set);

        assertErrorType(ConnectionErrorType.BadLoginError, await(connected));
        assertFalse(helper.hasSessionOpen());
        assertFalse(helper.isLinked());
    }

    @Test
    public void demoListenerFiresBecauseNoLicenceMatches() {
        KioskServerProcess.ensureStarted();
        // Cleared by reflection so getInstance builds a new helper, whose start-up check runs
        // again and can raise the demo notice.
        ReflectionHelpers.setStaticField(ConnectionHelper.class, "sInstance", null);
        ConnectionHelper helper = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        AtomicReference<Boolean> demo = new AtomicReference<>();
        // The listener is set only after getInstance returns, so the test relies on the notice
        // arriving later, when await drains the main looper.
        helper.setDemoListener(() -> demo.set(true));

        assertTrue(await(demo));
    }
}
