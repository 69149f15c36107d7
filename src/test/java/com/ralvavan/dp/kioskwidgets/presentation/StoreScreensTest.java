/*
 * Checks the account controller's confirmation dialogs and the subscription and restore
 * presentations against the connected controller. setUp starts and connects the controller before
 * each test. answer() waits for the newest alert dialog, clicks one of its buttons and resets the
 * dialog shadow. AccountController reports each link and unlink as a string in an events list.
 * presentations() builds one subscription, issue and title manager and wires all three into both
 * presentations of a KioskKitPresentationFactoryImpl.
 */
package com.ralvavan.dp.kioskwidgets.presentation;

import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitTestSupport;
import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.service.issue.IssueServiceImpl;
import com.ralvavan.dp.kioskkit.service.subscription.SubscriptionServiceImpl;
import com.ralvavan.dp.kioskkit.service.title.TitleServiceImpl;
import com.ralvavan.dp.kioskwidgets.account.AccountActionListener;
import com.ralvavan.dp.kioskwidgets.account.AccountController;
import com.ralvavan.dp.kioskwidgets.account.AccountControllerListener;
import com.ralvavan.dp.kioskwidgets.manager.issue.IssueManagerImpl;
import com.ralvavan.dp.kioskwidgets.manager.subscription.SubscriptionManagerImpl;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerImpl;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestorePresentationInterface;
import com.ralvavan.dp.kioskwidgets.presentation.restore.RestoreProgressionListener;
import com.ralvavan.dp.kioskwidgets.presentation.subscription.SubscriptionPresentationInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The account screen (link, unlink, create, with their confirmation dialogs) and the subscription
 * and restore presentations, against the server stand-in and the unpaid billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

    private Context _context;
    private KioskKitController _kk;

    @Before
    public void setUp() throws Exception {
        _context = RuntimeEnvironment.getApplication();
        _kk = KioskKitTestSupport.startController(false);
        final List<ConnectionError> connected = new ArrayList<>();
        // The connect callback fires once; waiting for it makes each test start with a connected
        // controller.
        _kk.connect(connected::add);
        await(() -> !connected.isEmpty());
    }

    /** Answers the latest confirmation dialog. */
    private static void answer(int button) throws Exception {
        // Waits until a dialog exists and is showing, because the prompt may appear after the
        // triggering call returns.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Resetting after each click makes the next answer() wait for a newly opened dialog
        // instead of finding the one just answered.
        ShadowAlertDialog.reset();
    }

    /** The account screen's controller, reporting each link and unlink in the list. */
    private AccountController newAccount(final List<String> events) {
        // The listener turns each report into one string: for example, a cancelled link is
        // recorded as "linked null UserCancelNoError".
        AccountController account = new AccountController(_context);
        account.initialize(new AccountControllerListener() {
            @Override
            public void addAccountActionListener(AccountActionListener listener) {
            }

            @Override
            public void onAccountLinked(String email, ConnectionError error) {
                events.add("linked " + email + " " + error.getType());
            }

            @Override
            public void onAccountUnlinked(ConnectionError error) {
                events.add("unlinked " + error.getType());
            }
        }, null);
        return account;
    }

    @Test
    public void accountIsCreatedLinkedAndUnlinkedThroughItsDialogs() throws Exception {
        final List<String> events = new ArrayList<>();
        AccountController account = newAccount(events);

        // Each linkOrCreateAccount opens a confirmation dialog that answer() then clicks.
        // Declining gives the UserCancelNoError event with a null email; accepting gives the
        // linked email with NoError.
        account.linkOrCreateAccount("reader@example.com", "secret", false);
        answer(DialogInterface.BUTTON_NEGATIVE);
        account.linkOrCreateAccount("reader@example.com", "secret", false);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Two events are expected, in call order: the cancelled link, then the successful one.
        await(() -> events.size() == 2);
        assertEquals("linked null UserCancelNoError", events.get(0));
        assertEquals("linked reader@example.com NoError", events.get(1));
        assertTrue(account.isAccountLinked());

        // Unlinking follows the same pattern: a declined prompt reports UserCancelNoError, an
        // accepted one NoError.
        account.promptUnlink();
        answer(DialogInterface.BUTTON_NEGATIVE);
        account.promptUnlink();
        answer(DialogInterface.BUTTON_POSITIVE);
        await(() -> events.size() == 4);
        assertEquals("unlinked UserCancelNoError", events.get(2));
        assertEquals("unlinked NoError", events.get(3));

        // linkDeviceWithUser links directly, with no confirmation dialog to answer, and reports a
        // fifth event.
        account.linkDeviceWithUser("reader@example.com", "secret");
        await(() -> events.size() == 5);
        assertEquals("linked reader@example.com NoError", events.get(4));
        assertEquals("reader@example.com", account.getUserEmail());
    }

    private KioskKitPresentationFactoryInterface presentations() {
        SubscriptionManagerImpl subscriptions = new SubscriptionManagerImpl(_context);
        subscriptions.initialize(_context);
        subscriptions.setSubscriptionService(new SubscriptionServiceImpl(_context));
        IssueManagerImpl issues = new IssueManagerImpl(_context);
        issues.setIssueService(new IssueServiceImpl(_context));
        issues.initialize(_context, null, null);
        TitleManagerImpl titles = new TitleManagerImpl(_context);
        titles.setTitleService(new TitleServiceImpl(_context));
        KioskKitPresentationFactoryInterface factory = new KioskKitPresentationFactoryImpl(_context);
        // Both presentations get the same manager instances, so they share one set of services.
        factory.getSubscriptionPresentation().setSubscriptionManager(subscriptions);
        factory.getSubscriptionPresentation().setIssueManager(issues);
        factory.getSubscriptionPresentation().setTitleManager(titles);
        factory.getRestorePresentation().setSubscriptionManager(subscriptions);
        factory.getRestorePresentation().setIssueManager(issues);
        factory.getRestorePresentation().setTitleManager(titles);
        return factory;
    }

    @Test
    public void subscriptionPresentationReportsTheUnpaidSubscription() throws Exception {
        SubscriptionPresentationInterface presentation = presentations().getSubscriptionPresentation();
        final List<String> seen = new ArrayList<>();
        // The observer added with addListener is told of each outcome, separately from the
        // per-call callback below.
        presentation.addListener((product, titleId, type) -> seen.add("observer " + type));

        presentation.subscribe("com.avecomics.darkjujuapp.subscription.month",
                (product, titleId, type) -> seen.add(product.getId() + " " + titleId + " " + type));

        // Two entries are expected: the per-call callback first, then the observer, both with
        // ERROR.
        await(() -> seen.size() == 2);
        // The per-call callback receives the product, whose id is "darkjuju-month", and its title
        // id.
        assertEquals("darkjuju-month darkjuju " + PurchaseCallbackType.ERROR, seen.get(0));
        assertEquals("observer " + PurchaseCallbackType.ERROR, seen.get(1));
    }

    @Test
    public void restorePresentationFindsNothingToRestoreUnpaid() throws Exception {
        RestorePresentationInterface presentation = presentations().getRestorePresentation();
        final List<String> seen = new ArrayList<>();
        presentation.restorePurchase(new RestoreProgressionListener() {
            @Override
            public void onRestoreStart(int count, ConnectionError error) {
                seen.add("start " + count);
            }

            @Override
            public void onProgress(boolean success, int index, int total) {
                seen.add("progress " + index);
            }

            @Override
            public void onPurchasesRestored(ConnectionError error) {
                seen.add("restored " + error.getType());
            }
        });
        // Waits for the final report; the start report must come first with a count of 0.
        await(() -> seen.contains("restored NoTransactionsToRestore"));
        assertEquals("start 0", seen.get(0));

        // Two entries in all means onProgress was never called when nothing was found to restore.
        assertEquals("nothing restored, no progress", 2, seen.size());
    }
}
