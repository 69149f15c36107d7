package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.List;

/**
 * Follows a restoration of the in-app store transactions.
 */
public interface KioskKitRestoreTransactionsListener {

    /**
     * Called with the transactions found in the store, or null on error.
     */
    void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error);

    /**
     * Called before each transaction is restored.
     */
    void onTransactionRestoring(TransactionData transaction, int transactionIndex, int totalTransactions);

    /**
     * Called when the restoration is over.
     */
    void onAllTransactionsRestored(ConnectionError error);
}
