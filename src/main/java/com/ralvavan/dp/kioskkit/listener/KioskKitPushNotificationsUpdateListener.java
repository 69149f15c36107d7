package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Receives the outcome of a push notification location update.
 */
public interface KioskKitPushNotificationsUpdateListener {

    /**
     * Called when the update succeeded.
     */
    void onPushNotificationsUpdateCompleted();

    /**
     * Called when the update failed.
     */
    void onPushNotificationsUpdateFailed(ConnectionError connectionError);
}
