package com.ralvavan.store.push.notification;

import android.content.Context;

/**
 * Builds the {@link PushNotificationListener} that handles a received push. Implementations are registered
 * by class in {@link com.ralvavan.store.push.PushListenersManager} and need a public no-argument constructor.
 */
public interface IPushNotificationListenerCreator
{
    /**
     * @param context An application {@link Context}.
     * @return The listener to notify of the received push.
     */
    PushNotificationListener getPushNotificationListener(Context context);
}
