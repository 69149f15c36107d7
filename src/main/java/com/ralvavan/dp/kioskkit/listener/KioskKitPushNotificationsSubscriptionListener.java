package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Receives the outcome of a push notification subscription or channel update.
 */
public interface KioskKitPushNotificationsSubscriptionListener {

    /**
     * Called when the subscription succeeded.
     */
    void onPushNotificationsSubscriptionCompleted();

    /**
     * Called when the subscription failed.
     */
    void onPushNotificationsSubscriptionFailed(ConnectionError connectionError);
}
