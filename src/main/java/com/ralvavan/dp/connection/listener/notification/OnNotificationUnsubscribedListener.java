package com.ralvavan.dp.connection.listener.notification;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener told when the device has unsubscribed from the push notifications.
 */
public interface OnNotificationUnsubscribedListener {

    /**
     * Called when the unsubscribe request is over.
     * @param error the connection error describing the result of the request
     */
    void onNotificationUnsubscribed(ConnectionError error);
}
