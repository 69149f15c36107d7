package com.ralvavan.dp.kioskkit.listener.subscription;

/**
 * Outcome of a subscription purchase, as told to a
 * {@link com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener}.
 */
public enum PurchaseCallbackType {
    /**
     * The subscription has been bought.
     */
    SUCCESS,
    /**
     * No connection to the server or the store.
     */
    CONNECTIVITY_ERROR,
    /**
     * The subscription was already bought.
     */
    ALREADY_BOUGHT,
    /**
     * The user cancelled the purchase.
     */
    USER_CANCEL,
    /**
     * The purchase failed.
     */
    ERROR,
    /**
     * The title of the subscription could not be found.
     */
    NO_TITLE,
    /**
     * No product matches the requested SKU.
     */
    NO_PRODUCT
}
