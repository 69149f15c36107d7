package com.ralvavan.dp.kioskkit.listener.product;

import com.ralvavan.dp.kioskkit.listener.subscription.PurchaseCallbackType;
import com.ralvavan.dp.kioskkit.model.Product;

/**
 * Receives the outcome of a subscription purchase.
 */
public interface SubscriptionListener {

    /**
     * Called with the subscribed product and its title, and what happened.
     */
    void callback(Product subscription, String titleID, PurchaseCallbackType purchaseCallbackType);
}
