package com.ralvavan.dp.connection.listener.notification;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Listener told when the notification settings have been updated.
 */
public interface OnNotificationUpdateListener {

    /**
     * Called when the update request is over.
     * @param error the connection error describing the result of the request
     */
    void onNotificationUpdate(ConnectionError error);
}
