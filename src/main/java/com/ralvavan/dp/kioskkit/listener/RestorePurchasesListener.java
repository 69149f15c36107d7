package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.TransactionData;

/**
 * Restore listener that is also told of each transaction that could not be restored.
 */
public interface RestorePurchasesListener extends KioskKitRestoreTransactionsListener {

    /**
     * Called when a transaction could not be restored.
     */
    void onTransactionRestoringFailed(TransactionData transaction, int transactionIndex, int totalTransactions, ConnectionError error);
}
