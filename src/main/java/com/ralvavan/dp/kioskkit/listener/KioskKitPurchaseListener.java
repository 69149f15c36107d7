package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Receives the outcome of an issue or subscription purchase.
 */
public interface KioskKitPurchaseListener {

    /**
     * Called when the purchase succeeded.
     */
    void onPurchaseCompleted(String requestId, String productId);

    /**
     * Called when the purchase failed; {@code errorMessageAlreadyShown} tells whether the user already saw a message.
     */
    void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown);
}
