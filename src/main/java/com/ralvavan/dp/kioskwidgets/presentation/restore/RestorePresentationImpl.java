/*
 * Runs an in-app purchase restore through the shared KioskKitController and relays its progress to
 * the listener given for that call, collecting the SKUs whose restore failed. When the restore
 * ends with no error, the subscription, issue and title managers have their caches invalidated,
 * registered listeners are told, and consumers become eligible for a one-time notice of the
 * restoration. Consumers are tracked by their unique ID, so each ID is notified at most once per
 * successful restoration. The three managers are set once at start-up and must all be present
 * before a restore succeeds, because cache invalidation calls each of them.
 */
package com.ralvavan.dp.kioskwidgets.presentation.restore;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.RestorePurchasesListener;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.subscription.interfaces.SubscriptionManagerInterface;
import com.ralvavan.dp.kioskwidgets.manager.title.TitleManagerInterface;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RestorePresentationImpl implements RestorePresentationInterface {

    private KioskKitController _kkController;
    private CopyOnWriteArrayList<RestorePresentationInterface.RestorePresentationListener> _restoreListeners;
    private SubscriptionManagerInterface _subscriptionManager;
    private IssueManagerInterface _issueManager;
    private TitleManagerInterface _titleManager;
    /**
     * IDs of consumers already told about the latest successful restoration; emptied by
     * invalidateCaches so each of them can be told again after the next one.
     */
    private CopyOnWriteArrayList<String> _consumers;
    /**
     * Filled by the failure callback and returned as is by getSkuListFailed, so callers see the
     * live list rather than a copy.
     */
    private List<String> _skuListFailed;

    private static final String NO_PRODUCT_FOUND_MSG = "no product found for sku";

    /**
     * Set to true by the first restore that ends with NoError and never reset here; until then
     * beNotifiedFromPreviousRestoration does nothing.
     */
    private boolean _canNotifyConsumers;

    public RestorePresentationImpl(Context context) {
        _kkController = KioskKitController.getInstance(context);
        _restoreListeners = new CopyOnWriteArrayList<>();
        _consumers = new CopyOnWriteArrayList<>();
        _canNotifyConsumers = false;
        _skuListFailed = new ArrayList<>();
    }

    @Override
    public void setIssueManager(IssueManagerInterface issueManager) {
        // A later call keeps the first manager: the exception is only built and printed, never
        // thrown. The other two setters follow the same rule.
        if (_issueManager == null) {
            _issueManager = issueManager;
        } else {

            new RuntimeException("KioskKit Issue Manager " + _issueManager.getClass() + " has already been set. "
                    + "Set this manager only once when application is starting.").printStackTrace();
        }
    }

    @Override
    public void setTitleManager(TitleManagerInterface titleManager) {
        if (_titleManager == null) {
            _titleManager = titleManager;
        } else {

            new RuntimeException("KioskKit Title Manager " + _titleManager.getClass() + " has already been set. "
                    + "Set this manager only once when application is starting.").printStackTrace();
        }
    }

    @Override
    public void setSubscriptionManager(SubscriptionManagerInterface subscriptionManager) {
        if (_subscriptionManager == null) {
            _subscriptionManager = subscriptionManager;
        } else {

            new RuntimeException("KioskKit Subscription Manager " + _subscriptionManager.getClass() + " has already been set. "
                    + "Set this manager only once when application is starting.").printStackTrace();
        }
    }
    
	@Override
	public void restorePurchase(final RestoreProgressionListener listener) {
       // Cleared before the in-progress check, so a call made while a restore is running empties
       // the list, starts nothing and sends no callbacks to this listener.
       _skuListFailed.clear();
		if (!isTransactionsRestoring()) {
			_kkController.restoreInAppTransactions(new RestorePurchasesListener() {

				@Override
				public void onAllTransactionsRetrieved(
						List<TransactionData> transactionList, ConnectionError connectionError) {

					// Stays 0 when the controller passes a null list, for example together with a
					// connection error.
					int transactionListSize = 0;
					if (transactionList != null) {
						transactionListSize = transactionList.size();
					}

					// We send the number of transaction to restore to the listener
					listener.onRestoreStart(transactionListSize, connectionError);
				}

				@Override
				public void onTransactionRestoringFailed(TransactionData transaction,
						int transactionIndex, int totalTransaction,
						ConnectionError connectionError) {
                    _skuListFailed.add(transaction.getSku());
					// The index is shifted by one so the listener counts from 1: index 2 out of 5
					// is reported as 3 of 5.
					listener.onProgress(false, transactionIndex + 1, totalTransaction);
				}

				@Override
				public void onTransactionRestoring(TransactionData transaction,
						int transactionIndex, int totalTransaction) {
					listener.onProgress(true, transactionIndex + 1, totalTransaction);
				}

				@Override
				public void onAllTransactionsRestored(ConnectionError connectionError) {
					// Any other error type skips cache invalidation and listener notification;
					// only the progress listener below is told.
					if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {

						_canNotifyConsumers = true;
						// Clear the Consumer list
						invalidateCaches(); // every manager
						notifyListeners(connectionError);
					}
					// Told once the caches are cleared, so that it reloads the restored entitlements.
					listener.onPurchasesRestored(connectionError);
				}
			});

		}
	}

    @Override
    public List<String> getSkuListFailed() {
        return _skuListFailed;
    }

    @Override
    public void addListener(RestorePresentationListener listener) {
        // Duplicates are skipped by an equals check, so one listener is notified once per
        // restoration.
        if (!_restoreListeners.contains(listener)) {
            _restoreListeners.add(listener);
        }
    }

    @Override
    public void removeListener(RestorePresentationListener listener) {
        if (_restoreListeners != null) {
            _restoreListeners.remove(listener);
        }
    }

    private void notifyListeners(ConnectionError connectionError) {

        // CopyOnWriteArrayList iterates over a snapshot, so a listener may add or remove listeners
        // from inside its callback without breaking this loop.
        for (RestorePresentationListener listener : _restoreListeners) {

            listener.onPurchasesRestored(connectionError);

            // Add consumer
            if (listener instanceof RestoreConsumer) {
                // Recording the ID here means a later beNotifiedFromPreviousRestoration with the
                // same ID will not call onNotifyRestoreOccurred again.
                addConsumer((RestoreConsumer) listener);
            }
        }

    }

    @Override
    public void beNotifiedFromPreviousRestoration(RestoreConsumer listener) {
        if (_canNotifyConsumers) {
            // Example: after a successful restore, consumer "A" calls in, its ID is added and it
            // is notified; a second call finds "A" and does nothing; the next successful restore
            // clears the list, so "A" is notified once more.
            if (addConsumer(listener)) {
                listener.onNotifyRestoreOccurred();
            }
        }
    }

    /**
     * Returns true only when the ID was not yet present; deduplication relies on
     * getUniqueConsumerID, not on object identity.
     */
    private boolean addConsumer(RestoreConsumer listener) {
        boolean addedConsumer = false;

        String listenerID = listener.getUniqueConsumerID();
        if (!_consumers.contains(listenerID)) {
            _consumers.add(listenerID);
            addedConsumer = true;
        }
        return addedConsumer;
    }

    private boolean isTransactionsRestoring() {
        // Lets restorePurchase ignore calls made while the controller is still restoring.
        return _kkController.isTransactionsRestoring();
    }

    private void invalidateCaches() {
        // A manager that was never set makes this throw a NullPointerException inside the restore
        // callback.
        _subscriptionManager.invalidateCaches();
        _issueManager.invalidateCaches();
        _titleManager.invalidateCaches();
        _consumers.clear();
    }

}
