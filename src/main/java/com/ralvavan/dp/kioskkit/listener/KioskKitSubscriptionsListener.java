package com.ralvavan.dp.kioskkit.listener;

/**
 * Told when the user subscriptions have been updated.
 */
public interface KioskKitSubscriptionsListener {

    /**
     * Called when the user subscriptions have been updated.
     */
    void onSubscriptionsUpdated();
}
