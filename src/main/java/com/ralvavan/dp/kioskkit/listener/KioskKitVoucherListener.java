package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Receives the outcome of a voucher code use.
 */
public interface KioskKitVoucherListener {

    /**
     * Called when the voucher has been used.
     */
    void onUseVoucherCompleted(String voucherCode);

    /**
     * Called when the voucher could not be used.
     */
    void onUseVoucherFailed(String voucherCode, ConnectionError error);
}
