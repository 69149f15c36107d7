/*
 * STAND-IN for Google's push service (Google Cloud Messaging / Firebase Cloud Messaging), which can't be had
 * here. Loaded by name by PushManagerFactory for the GOOGLE profile.
 *
 * Registration hands out a token of the stand-in's own making, kept until unregistration. sendPush broadcasts
 * a push to the application the way the real service delivers it: an intent with the action
 * "com.google.android.c2dm.intent.RECEIVE" whose extras are the push data, received by GooglePushReceiver.
 */
package com.ralvavan.store.push;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Google push stand-in.
 */
public class GooglePushManager extends PushManager
{
    /**
     * Action of the intent that delivers a push.
     */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String PREFS_NAME = "GooglePushManagerStandIn";
    private static final String PREFS_KEY_TOKEN = "Token";
    private static final String PREFS_KEY_SENDER_ID = "SenderId";

    /**
     * The application context the receiver is registered on.
     */
    private static Context sReceiverContext;

    public GooglePushManager(Context context)
    {
        super(context);
        registerReceiver(context.getApplicationContext());
    }

    /**
     * Registers the push receiver once per application.
     */
    private static synchronized void registerReceiver(Context applicationContext)
    {
        if (sReceiverContext != applicationContext)
        {
            IntentFilter filter = new IntentFilter(ACTION_RECEIVE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                applicationContext.registerReceiver(new GooglePushReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                applicationContext.registerReceiver(new GooglePushReceiver(), filter);
            }
            sReceiverContext = applicationContext;
        }
    }

    /**
     * @param context A {@link Context}.
     * @return The registration token of this device, or null when it is not registered.
     */
    static String getRegisteredToken(Context context)
    {
        return getPreferences(context).getString(PREFS_KEY_TOKEN, null);
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public PushManagerFactory.PushStoreProfile getPushStoreProfile()
    {
        return PushManagerFactory.PushStoreProfile.GOOGLE;
    }

    @Override
    public boolean isPushSupported()
    {
        return true;
    }

    @Override
    public void requestRegister(String senderId, PushRegisterListener listener)
    {
        SharedPreferences prefs = getPreferences(_context);
        String token = prefs.getString(PREFS_KEY_TOKEN, null);
        // The device keeps its token for the same sender; a new sender gets a new token.
        if (TextUtils.isEmpty(token) || !TextUtils.equals(senderId, prefs.getString(PREFS_KEY_SENDER_ID, null)))
        {
            token = "standin-" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PREFS_KEY_TOKEN, token).putString(PREFS_KEY_SENDER_ID, senderId).commit();
        }
        listener.onPushRegisterCompleted(token);
    }

    @Override
    public void requestUnregister(PushUnregisterListener listener)
    {
        getPreferences(_context).edit().remove(PREFS_KEY_TOKEN).remove(PREFS_KEY_SENDER_ID).commit();
        listener.onPushUnregisterCompleted();
    }

    /**
     * Delivers a push to this application, as the push service does: broadcasts an intent with the action
     * {@link #ACTION_RECEIVE} whose extras are the push data (e.g. "aps", "issueId", "titleId", or "message").
     *
     * @param data The push data.
     */
    public void sendPush(@NonNull Bundle data)
    {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(_context.getPackageName());
        intent.putExtras(data);
        String senderId = getPreferences(_context).getString(PREFS_KEY_SENDER_ID, null);
        if (senderId != null)
        {
            intent.putExtra("from", senderId);
        }
        _context.sendBroadcast(intent);
    }
}
