package com.ralvavan.dp.kioskkit.listener;

/**
 * One-shot listener told when the running push notification request is over.
 */
public interface KioskKitPushNotificationsRequestProgressingListener {

    /**
     * Called when no push notification request is running any more.
     */
    void onPushNotificationsRequestProgressingCompleted();
}
