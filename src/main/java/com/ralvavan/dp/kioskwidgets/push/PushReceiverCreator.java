package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;

import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.store.push.notification.PushNotificationListener;

/**
 * Creates the {@link PushReceiver} that handles a received push. Registered and kept by its class
 * name, and built by reflection with its default constructor, so its name must stay.
 */
public class PushReceiverCreator implements IPushNotificationListenerCreator {

    @Override
    public PushNotificationListener getPushNotificationListener(Context context) {
        return new PushReceiver(context);
    }
}
