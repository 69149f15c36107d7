/*
 * STAND-IN for the receiver of Google's push service (Google Cloud Messaging / Firebase Cloud Messaging),
 * which can't be had here. Registered by GooglePushManager; receives the pushes that GooglePushManager.sendPush
 * broadcasts.
 */
package com.ralvavan.store.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralvavan.store.push.model.PushData;

/**
 * Decodes a received push and hands it to the registered push notification listeners.
 */
public class GooglePushReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = "GooglePushReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (!GooglePushManager.ACTION_RECEIVE.equals(intent.getAction()) || extras == null)
        {
            return;
        }
        // As with the real service, a device that is not registered receives no push.
        if (GooglePushManager.getRegisteredToken(context) == null)
        {
            Log.w(LOG_TAG, "Push dropped: the device is not registered");
            return;
        }
        PushData pushData = PushManager.decodePushData(extras);
        PushListenersManager.performPushNotificationReceived(context, pushData);
    }
}
