/*
 * Runs account creation, lookup, linking and unlinking through AccountServiceImpl, and voucher and
 * user-rights requests through the controller, against the server process started by
 * startController. Each callback appends to a list that the test waits on before it sends the next
 * request. The steps run strictly in order, because each one depends on the account, voucher or
 * rights state that the previous step left on the server and the device. A random email per test
 * keeps accounts apart on the same server.
 */
package com.ralvavan.dp.kioskkit.service.account;

import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.await;
import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.awaitNotEmpty;
import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.startController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.model.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Account jobs as a kiosk screen runs them: create, look up, link and unlink an account through
 * AccountServiceImpl, vouchers and user rights through the controller, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceImplTest {

    private static final ConnectionError.ConnectionErrorType NO_ERROR = ConnectionError.ConnectionErrorType.NoError;

    @Test
    public void createLookUpLinkAndUnlinkAnAccount() throws Exception {
        // Called for its side effects: the singletons are reset and the controller is initialised
        // before AccountServiceImpl is created.
        startController(false);
        AccountServiceImpl accounts = new AccountServiceImpl(RuntimeEnvironment.getApplication());
        // The UUID makes the address new on every run, so createAccount cannot collide with an
        // account left by an earlier test.
        String mail = "reader-" + UUID.randomUUID() + "@example.com";
        List<ConnectionError> created = new ArrayList<ConnectionError>();
        List<Boolean> found = new ArrayList<Boolean>();
        List<ConnectionError> linked = new ArrayList<ConnectionError>();
        List<ConnectionError> unlinked = new ArrayList<ConnectionError>();

        accounts.createAccount(mail, "secret-1", error -> created.add(error));
        awaitNotEmpty(created);
        assertEquals(NO_ERROR, created.get(0).getType());
        // Only the existence flag is kept; the lookup's error argument is dropped.
        accounts.lookUpUserAccount(mail, (exists, error) -> found.add(exists));
        awaitNotEmpty(found);
        assertTrue(found.get(0));
        accounts.linkDeviceWithUser(mail, "secret-1", error -> linked.add(error));
        awaitNotEmpty(linked);
        assertEquals(NO_ERROR, linked.get(0).getType());
        // Read right after the link callback, so the device-side link state and email must already
        // be set when that callback runs.
        assertTrue(accounts.isLinked());
        assertEquals(mail, accounts.getUserEmail());
        accounts.unlinkDeviceWithUser(error -> unlinked.add(error));
        awaitNotEmpty(unlinked);

        assertEquals(NO_ERROR, unlinked.get(0).getType());
        // Unlinking must clear the local link state by the time its callback arrives.
        assertFalse(accounts.isLinked());
    }

    @Test
    public void lookUpOfAnUnknownAccountAndLinkWithAWrongPasswordFail() throws Exception {
        startController(false);
        AccountServiceImpl accounts = new AccountServiceImpl(RuntimeEnvironment.getApplication());
        String mail = "nobody-" + UUID.randomUUID() + "@example.com";
        List<Boolean> found = new ArrayList<Boolean>();
        List<ConnectionError> created = new ArrayList<ConnectionError>();
        List<ConnectionError> linked = new ArrayList<ConnectionError>();

        // The lookup runs before the account exists and must report false.
        accounts.lookUpUserAccount(mail, (exists, error) -> found.add(exists));
        awaitNotEmpty(found);
        assertFalse(found.get(0));
        // The account is created with "right", so the link below fails only because of the
        // password and not because the user is unknown.
        accounts.createAccount(mail, "right", error -> created.add(error));
        awaitNotEmpty(created);
        accounts.linkDeviceWithUser(mail, "wrong", error -> linked.add(error));
        awaitNotEmpty(linked);

        // Any non-success type passes; the test does not pin which error the server gives for a
        // wrong password.
        assertTrue(linked.get(0).getType() != NO_ERROR);
        assertFalse(accounts.isLinked());
    }

    @Test
    public void voucherGrantsItsIssueOnceAndUserRightsUpdate() throws Exception {
        KioskKitController kk = startController(false);
        final List<String> used = new CopyOnWriteArrayList<String>();
        final List<ConnectionError> failed = new CopyOnWriteArrayList<ConnectionError>();
        KioskKitVoucherListener listener = new KioskKitVoucherListener() {
            @Override
            public void onUseVoucherCompleted(String voucherCode) {
                used.add(voucherCode);
            }

            @Override
            public void onUseVoucherFailed(String voucherCode, ConnectionError error) {
                failed.add(error);
            }
        };
        List<Boolean> rights = new ArrayList<Boolean>();

        // Each request waits for its callback before the next one is sent, so failed.get(0) and
        // failed.get(1) are in request order: already used, then bad code.
        kk.requestUseVoucher("JUJU-PRESS", listener);
        awaitNotEmpty(used);
        kk.requestUseVoucher("JUJU-PRESS", listener);
        awaitNotEmpty(failed);
        kk.requestUseVoucher("NO-SUCH-CODE", listener);
        await(() -> failed.size() >= 2);
        // Rights are refreshed after the voucher, and the purchased list should then hold exactly
        // the issue it granted, darkjuju-002.
        kk.requestUpdateUserRights(success -> rights.add(success));
        awaitNotEmpty(rights);
        final List<List<Issue>> purchased = new CopyOnWriteArrayList<List<Issue>>();
        // The cast sets which listener interface the lambda implements.
        kk.requestPurchasedIssues((OnKioskKitIssuesListRetrievedListener) (issues, infos, error) -> purchased.add(issues));
        awaitNotEmpty(purchased);

        assertEquals("JUJU-PRESS", used.get(0));
        // Exactly one success, although the same code was used twice.
        assertEquals(1, used.size());
        assertEquals(ConnectionError.ConnectionErrorType.VoucherAlreadyUsedError, failed.get(0).getType());
        assertEquals(ConnectionError.ConnectionErrorType.BadVoucherCodeError, failed.get(1).getType());
        assertTrue(rights.get(0));
        assertEquals(1, purchased.get(0).size());
        assertEquals("darkjuju-002", purchased.get(0).get(0).getId());
    }
}
