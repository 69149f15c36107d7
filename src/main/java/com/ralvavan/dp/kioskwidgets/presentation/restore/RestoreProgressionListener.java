package com.ralvavan.dp.kioskwidgets.presentation.restore;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Follows one restoration of purchases: its start, each transaction and its end.
 */
public interface RestoreProgressionListener extends RestorePresentationInterface.RestorePresentationListener {

    /**
     * The transactions to restore are known.
     *
     * @param transactionCount the number of transactions to restore
     * @param connectionError  the error of the retrieval
     */
    void onRestoreStart(int transactionCount, ConnectionError connectionError);

    /**
     * A transaction has been restored or has failed.
     *
     * @param success true if it was restored
     * @param index   its index, from 1
     * @param total   the number of transactions
     */
    void onProgress(boolean success, int index, int total);
}
