package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener told when a voucher code has been redeemed.
 */
public interface VoucherListener {

    /**
     * Called when the voucher request is over.
     * @param voucherCode the code sent to the server
     * @param error the connection error describing the result of the request
     */
    void onVoucherFinished(String voucherCode, ConnectionError error);
}
