package com.ralvavan.store.push.notification;

import com.ralvavan.store.push.model.PushData;

/**
 * Receives the push notifications dispatched by {@link com.ralvavan.store.push.PushListenersManager}.
 */
public interface PushNotificationListener
{
    /**
     * Called when a push notification has been received and decoded.
     *
     * @param pushData The decoded push.
     */
    void onPushNotificationReceived(PushData pushData);
}
