/*
 * Runs purchase and subscription flows through KioskKitController, with the in-app billing manager
 * that answers unpaid and the local kiosk server. Each test starts a controller with
 * startController, loads the two catalogue issues with requestIssues when it needs Issue objects,
 * and collects listener results in lists that awaitNotEmpty polls. Each result is checked in up to
 * three places: the listener results, the server's answer to service calls made with
 * FLAG_WEBSERVICE, and the controller's local state, such as getPurchasedIssues and isAcquired.
 */
package com.ralvavan.dp.kioskkit;

import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.await;
import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.awaitNotEmpty;
import static com.ralvavan.dp.kioskkit.KioskKitTestSupport.startController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.callbacks.Callback;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.service.issue.IssueServiceImpl;
import com.ralvavan.dp.kioskkit.service.subscription.SubscriptionServiceImpl;
import com.ralvavan.store.inapp.model.TransactionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Purchases and subscriptions through the controller, the in-app billing stand-in (which answers
 * unpaid) and the kiosk server stand-in: buying, the user library, purchased issues, restore,
 * pending subscription receipts, reset, and the subscription products.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskKitPurchasesTest {

    private static final ConnectionError.ConnectionErrorType NO_ERROR = ConnectionError.ConnectionErrorType.NoError;

    /**
     * Product ids of completed purchases; String.valueOf turns a null id into the text "null", so
     * the list still becomes non-empty and ends the wait.
     */
    private final List<String> _completed = new CopyOnWriteArrayList<String>();
    /**
     * Errors of failed purchases, shared by every buy and subscribe call in a test, so each test
     * reads index 0 for its first failure.
     */
    private final List<ConnectionError> _failed = new CopyOnWriteArrayList<ConnectionError>();

    private final KioskKitPurchaseListener _purchaseListener = new KioskKitPurchaseListener() {
        @Override
        public void onPurchaseCompleted(String requestId, String productId) {
            _completed.add(String.valueOf(productId));
        }

        @Override
        public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown) {
            _failed.add(error);
        }
    };

    /** The issues of the catalogue, requested from the server and saved as the kiosk does. */
    private static void requestIssues(KioskKitController kk) throws Exception {
        // Only the first callback is awaited; it shows that the listed issues have been fetched,
        // and any later callbacks just add to a list that nothing reads.
        final List<List<Issue>> got = new CopyOnWriteArrayList<List<Issue>>();
        kk.requestIssuesById(Arrays.asList("darkjuju-001", "darkjuju-002"), null, (title, issues, error) -> got.add(issues));
        awaitNotEmpty(got);
    }

    private static List<String> ids(List<Issue> issues) {
        List<String> ids = new ArrayList<String>();
        for (Issue issue : issues) {
            ids.add(issue.getId());
        }
        // Sorted so that the comparisons don't depend on the order in which the server or the
        // database returns issues.
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void theFreeIssueIsAddedAndThePaidOneIsNotBought() throws Exception {
        KioskKitController kk = startController(false);
        Context context = RuntimeEnvironment.getApplication();
        // The billing stand-in lists the paid issue at a price (it still takes no payment).
        Map<String, String> store = ReflectionHelpers.getStaticField(Class.forName("com.ralvavan.store.inapp.StandInInAppManager"), "sCatalogue");
        store.put("com.avecomics.darkjujuapp.issue002", "2,99 EUR");
        try {
            requestIssues(kk);
        } finally {
            store.clear();
        }
        // The issue without a catalogue price is reported free, and the other carries the price
        // text exactly as it was put into the map.
        assertEquals("2,99 EUR", kk.getIssue("darkjuju-002").getPrice());
        assertTrue(kk.getIssue("darkjuju-001").isFree());
        final List<List<Issue>> library = new CopyOnWriteArrayList<List<Issue>>();
        final List<List<Issue>> purchased = new CopyOnWriteArrayList<List<Issue>>();

        // Expected to complete; it is awaited before the paid purchase starts, so the two outcomes
        // can't be confused.
        kk.buyIssue(context, kk.getIssue("darkjuju-001"), _purchaseListener);
        awaitNotEmpty(_completed);
        // The paid issue goes through billing, which answers unpaid, so onPurchaseFailed is
        // expected instead of onPurchaseCompleted.
        kk.buyIssue(context, kk.getIssue("darkjuju-002"), _purchaseListener);
        awaitNotEmpty(_failed);
        // Asks for the user library with FLAG_WEBSERVICE, a limit of 10 and an offset of 0, so the
        // server's view is checked separately from the controller's.
        new IssueServiceImpl(context).retrieveIssuesFromUserLibrary(Callback.FLAG_WEBSERVICE, 10, 0, null,
                (data, flags, limit, offset, error) -> library.add(data));
        awaitNotEmpty(library);
        // The cast fixes which listener interface the lambda implements, and so which
        // requestPurchasedIssues overload is called.
        kk.requestPurchasedIssues((OnKioskKitIssuesListRetrievedListener) (issues, requestInfos, error) -> purchased.add(issues));
        awaitNotEmpty(purchased);

        assertEquals(ConnectionError.ConnectionErrorType.ActionFailedError, _failed.get(0).getType());
        // The failure's additional message is also used as the assertion message, so a failing run
        // shows what was reported.
        assertTrue(_failed.get(0).getAditionalMessage(), _failed.get(0).getAditionalMessage().contains("not paid"));
        // The server library, the controller request and the local list must each hold only the
        // free issue, which shows that the failed purchase was recorded nowhere.
        assertEquals(Collections.singletonList("darkjuju-001"), ids(library.get(0)));
        assertEquals(Collections.singletonList("darkjuju-001"), ids(purchased.get(0)));
        assertEquals(Collections.singletonList("darkjuju-001"), ids(kk.getPurchasedIssues()));
        assertTrue(kk.getIssue("darkjuju-001").isAcquired());
        assertFalse(kk.getIssue("darkjuju-002").isAcquired());
    }

    @Test
    public void resetForgetsThePurchasesOnTheServerAndInTheDatabase() throws Exception {
        final KioskKitController kk = startController(false);
        requestIssues(kk);
        // One completed purchase gives reset something to remove, both on the server and locally.
        kk.buyIssue(RuntimeEnvironment.getApplication(), kk.getIssue("darkjuju-001"), _purchaseListener);
        awaitNotEmpty(_completed);
        final List<ConnectionError> reset = new CopyOnWriteArrayList<ConnectionError>();
        final List<List<Issue>> purchased = new CopyOnWriteArrayList<List<Issue>>();

        kk.resetPurchases(error -> reset.add(error));
        awaitNotEmpty(reset);
        kk.requestPurchasedIssues((OnKioskKitIssuesListRetrievedListener) (issues, requestInfos, error) -> purchased.add(issues));
        awaitNotEmpty(purchased);

        assertEquals(NO_ERROR, reset.get(0).getType());
        assertTrue(purchased.get(0).isEmpty());
        // Polled instead of asserted once, because the acquired flag is only expected to be
        // cleared some time after the reset callback has returned.
        await(() -> !kk.getIssue("darkjuju-001").isAcquired());
    }

    @Test
    public void restoreFindsNoPaidTransaction() throws Exception {
        KioskKitController kk = startController(false);
        final List<List<TransactionData>> retrieved = new CopyOnWriteArrayList<List<TransactionData>>();
        final List<ConnectionError> restored = new CopyOnWriteArrayList<ConnectionError>();
        // Waits until the controller reports that it can restore before starting the restore.
        await(() -> kk.canRestoreInAppTransactions());

        kk.restoreInAppTransactions(new KioskKitRestoreTransactionsListener() {
            @Override
            public void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error) {
                retrieved.add(transactions);
            }

            @Override
            public void onTransactionRestoring(TransactionData transaction, int transactionIndex, int totalTransactions) {
            }

            @Override
            public void onAllTransactionsRestored(ConnectionError error) {
                restored.add(error);
            }
        });
        awaitNotEmpty(restored);

        // With nothing paid, billing returns an empty transaction list, and the restore ends with
        // NoTransactionsToRestore instead of NoError.
        assertTrue(retrieved.get(0).isEmpty());
        assertEquals(ConnectionError.ConnectionErrorType.NoTransactionsToRestore, restored.get(0).getType());
        // The restoring flag must be cleared even though the restore found nothing to restore.
        assertFalse(kk.isTransactionsRestoring());
    }

    @Test
    public void subscriptionProductsAreServedAndSubscribingIsNotPaid() throws Exception {
        KioskKitController kk = startController(false);
        final List<List<Product>> byTitle = new CopyOnWriteArrayList<List<Product>>();
        final List<List<Product>> bySku = new CopyOnWriteArrayList<List<Product>>();
        final List<List<Product>> userSubscriptions = new CopyOnWriteArrayList<List<Product>>();
        SubscriptionServiceImpl subscriptions = new SubscriptionServiceImpl(RuntimeEnvironment.getApplication());

        // Fetches the title's subscription products from the server, so the plan's server id can
        // be checked against the list.
        subscriptions.retrieveSubscriptionsByTitleID("darkjuju", false, Callback.FLAG_WEBSERVICE, (data, flags, ids, error) -> byTitle.add(data));
        awaitNotEmpty(byTitle);
        // Looks up the monthly plan by its store sku; the Product that comes back carries the
        // server's id, not the sku, as asserted below.
        kk.requestProductsFromSku(Collections.singletonList("com.avecomics.darkjujuapp.subscription.month"), ProductType.SUBSCRIPTION_PRODUCT,
                (products, moreToLoad, error) -> bySku.add(products));
        awaitNotEmpty(bySku);
        // A new user has no subscriptions yet, so this list is expected to be empty.
        subscriptions.retrieveAllUserSubscriptions(Callback.FLAG_WEBSERVICE, (data, flags, ids, error) -> userSubscriptions.add(data));
        awaitNotEmpty(userSubscriptions);
        Product month = bySku.get(0).get(0);
        // Subscribing goes through billing, which answers unpaid, so it fails, no purchase
        // completes and isSubscribed stays false.
        kk.subscribeForProduct(month, "darkjuju", _purchaseListener);
        awaitNotEmpty(_failed);

        List<String> titleProducts = new ArrayList<String>();
        for (Product product : byTitle.get(0)) {
            titleProducts.add(product.getId());
        }
        assertTrue(titleProducts.toString(), titleProducts.contains("darkjuju-month"));
        assertEquals("darkjuju-month", month.getId());
        assertTrue(userSubscriptions.get(0).isEmpty());
        assertTrue(_completed.isEmpty());
        assertFalse(kk.isSubscribed());
    }

    @Test
    public void aPendingSubscriptionReceiptStaysQueuedWhileTheServerRefusesIt() throws Exception {
        KioskKitController kk = startController(false);
        // Stores a pending receipt locally for the monthly plan and its title, with sample receipt
        // text and a sample signature.
        kk.saveSubscriptionPurchasing("darkjuju-month", "darkjuju", "{\"orderId\":\"1\"}", "sig", "3", true);
        final List<ConnectionError> titles = new CopyOnWriteArrayList<ConnectionError>();

        // A titles request replays the pending receipts; its callback only says that the titles
        // arrived, not that the replay has finished.
        kk.requestAllTitles((list, error) -> titles.add(error));
        awaitNotEmpty(titles);
        // the titles update replays the receipt; let the server's refusal come back
        Thread.sleep(500);
        await(() -> true);

        // The refused receipt is not dropped: exactly one entry remains, for the same plan.
        assertEquals(1, kk.loadSubscriptionsPurchasing().size());
        assertEquals("darkjuju-month", kk.loadSubscriptionsPurchasing().get(0).getSubscriptionId());
        // Cleared by subscription id, the same key under which saveSubscriptionPurchasing stored
        // it.
        kk.clearSubscriptionPurchasing("darkjuju-month");
        assertTrue(kk.loadSubscriptionsPurchasing().isEmpty());
    }
}
