package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Receives the outcome of a push notification unsubscription.
 */
public interface KioskKitPushNotificationsUnsubscriptionListener {

    /**
     * Called when the unsubscription succeeded.
     */
    void onPushNotificationsUnsubscriptionCompleted();

    /**
     * Called when the unsubscription failed.
     */
    void onPushNotificationsUnsubscriptionFailed(ConnectionError connectionError);
}
