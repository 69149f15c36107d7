package com.ralvavan.dp.connection.listener.notification;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener told when the device has subscribed to the push notifications.
 */
public interface OnNotificationSubscribedListener {

    /**
     * Called when the subscribe request is over.
     * @param error the connection error describing the result of the request
     */
    void onNotificationSubscribed(ConnectionError error);
}
