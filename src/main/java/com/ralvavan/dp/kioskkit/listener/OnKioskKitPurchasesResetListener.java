package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Receives the outcome of a purchases reset.
 */
public interface OnKioskKitPurchasesResetListener {

    /**
     * Called when the reset is over.
     */
    void onPurchasesReset(ConnectionError error);
}
