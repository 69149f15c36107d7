/*
 * Builds in-app managers through InAppManagerFactory with only the GOOGLE profile allowed and
 * checks that exactly one manager comes back, a GoogleInAppManager. The other tests drive that
 * manager's purchase and restore calls with recording listeners. They idle the main looper first,
 * so posted callbacks have run before the assertions. A purchase is expected to end in one
 * IN_APP_ERROR with no validation step, and a restore to succeed with an empty transaction list.
 */
package com.ralvavan.store.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app store: the factory's manager for the app's market, and the billing stand-in's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppManagerTest {

    /**
     * Collects every manager the factory hands to the init listener; JUnit builds a new test
     * instance per method, so each test starts with an empty list.
     */
    private final List<InAppManager> _managers = new ArrayList<InAppManager>();

    /**
     * Builds the managers as KioskKitController does for Google Play, the market the app boots with.
     */
    private InAppManager createMarketManager() {
        Context context = RuntimeEnvironment.getApplication();
        // Setup guard: the booted app must be on the Google Play market, matching the single
        // profile allowed below.
        assertEquals(ConnectionGlobals.MARKET_TYPE_GOOGLE_PLAY, ConnectionGlobals.MARKET_TYPE_ID);
        InAppManagerFactory factory = new InAppManagerFactory();
        factory.addAllowedStoreProfile(InAppManagerFactory.InAppStoreProfile.GOOGLE);
        // The manager arrives through this listener, and _managers is read right after the call.
        // The setup therefore expects the callback to have run already and returns null if it has
        // not.
        factory.createInAppManager(context, new InAppManagerFactory.OnInAppManagerInitializedListener() {
            @Override
            public void onInAppManagerInitialized(InAppManager inAppManager, boolean isSandboxMode) {
                _managers.add(inAppManager);
            }
        });
        return _managers.isEmpty() ? null : _managers.get(0);
    }

    @Test
    public void factoryGivesOnlyTheManagerOfTheMarket() {
        InAppManager manager = createMarketManager();

        // Exactly one callback: with only GOOGLE allowed, no second manager is reported.
        assertEquals(1, _managers.size());
        assertTrue(manager instanceof GoogleInAppManager);
        assertEquals(InAppManagerFactory.InAppStoreProfile.GOOGLE, manager.getInAppStoreProfile());
    }

    @Test
    public void purchaseReportsTheUnpaidErrorToItsListener() {
        InAppManager manager = createMarketManager();
        final List<Object[]> errors = new ArrayList<Object[]>();
        final List<String> validated = new ArrayList<String>();
        HashMap<String, String> payload = new HashMap<String, String>();
        // Extra data handed to the purchase request together with the product id.
        payload.put("issueId", "42");

        // Product issue.42 of type inapp; onRequestShouldBeValidated returns true so validation
        // could go on, and validated records whether either validation step was ever reached.
        manager.requestPurchase("issue.42", InAppManager.InAppItemType.inapp, payload, new InAppManager.InAppBillingPurchaseListener() {
            @Override
            public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
                validated.add(purchaseData.getRequestId());
                return true;
            }

            @Override
            public void onInAppPurchaseValidated(String productId, String purchaseId) {
                validated.add(productId);
            }

            @Override
            public void onInAppPurchaseError(int code, String additionalInfo, boolean errorMessageAlreadyShown) {
                errors.add(new Object[]{code, additionalInfo, errorMessageAlreadyShown});
            }
        });
        // Runs callbacks posted to the main looper so the listener has been called before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, errors.size());
        // Each errors row holds the code, the additional info and whether a message was already
        // shown; the expectation is the generic error, some info, and no message shown yet.
        assertEquals(InAppManager.IN_APP_ERROR, errors.get(0)[0]);
        assertNotNull(errors.get(0)[1]);
        assertEquals(false, errors.get(0)[2]);
        // A purchase that ends in an error must never reach validation.
        assertTrue(validated.isEmpty());
    }

    @Test
    public void restoreReportsNothingToRestore() {
        InAppManager manager = createMarketManager();
        final List<List<TransactionData>> restored = new ArrayList<List<TransactionData>>();
        final List<Integer> failures = new ArrayList<Integer>();

        // Restore has to be enabled for this market before it is requested.
        assertTrue(manager.isRestoreTransactionsEnabled());
        manager.requestRestoreTransactions(new InAppManager.InAppBillingRestoreListener() {
            @Override
            public void onTransactionsRestored(List<TransactionData> transactions) {
                restored.add(transactions);
            }

            @Override
            public void onTransactionsFailed(int errorNumber, String failProductOwned) {
                failures.add(errorNumber);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, restored.size());
        // Nothing to restore shows up as one success call with an empty list rather than a failure
        // call.
        assertTrue(restored.get(0).isEmpty());
        assertTrue(failures.isEmpty());
    }
}
