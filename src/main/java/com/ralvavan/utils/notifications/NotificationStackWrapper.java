package com.ralvavan.utils.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stacks several messages in one notification: each new message is added to the lines of the
 * notification shown under an id (inbox style), until the user dismisses it.
 */
public class NotificationStackWrapper {

    private static final String PREFERENCES_NAME = "com.ralvavan.utils.notifications.NotificationStackWrapper";
    private static final String PREF_STACK = "stack_";
    private static final String CHANNEL_ID = "com.ralvavan.utils.notifications";

    /**
     * Returns the lines of the notification shown under the id. When that notification is no
     * longer displayed (the user dismissed it), its lines are forgotten and the list is empty.
     *
     * @param context any context
     * @param notificationId the notification id
     * @return the lines, oldest first
     */
    public static synchronized List<String> loadDisplayedNotifications(Context context, int notificationId) {
        SharedPreferences preferences = getPreferences(context);
        if (!isDisplayed(context, notificationId)) {
            preferences.edit().remove(PREF_STACK + notificationId).apply();
            return new ArrayList<String>();
        }
        return readLines(preferences, notificationId);
    }

    /**
     * Adds a line to the notification shown under the id, and shows it again with every line.
     *
     * @param context any context
     * @param notificationId the notification id
     * @param builder the notification, with its title, text and options already set
     * @param largeIconResId the large icon resource, 0 for none
     * @param smallIconResId the small icon resource, 0 to keep the builder's
     * @param color the accent color, -1 for none
     * @param bigTitle the title of the expanded notification
     * @param stackedTitle the start of the new line
     * @param stackedContent the rest of the new line
     * @param summary the summary text of the expanded notification
     * @param clickIntent the activity opened by a tap, may be null
     * @param deleteIntent a broadcast sent when the user dismisses the notification, may be null
     */
    public static synchronized void postStackedNotification(Context context, int notificationId, NotificationCompat.Builder builder,
                                                            int largeIconResId, int smallIconResId, int color,
                                                            String bigTitle, String stackedTitle, String stackedContent,
                                                            String summary, Intent clickIntent, Intent deleteIntent) {
        List<String> lines = loadDisplayedNotifications(context, notificationId);
        String line = (stackedTitle != null ? stackedTitle : "") + (stackedContent != null ? stackedContent : "");
        lines.add(line);
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putString(PREF_STACK + notificationId, new JSONArray(lines).toString()).apply();

        if (largeIconResId != 0) {
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconResId);
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
        }
        if (smallIconResId != 0) {
            builder.setSmallIcon(smallIconResId);
        }
        if (color != -1) {
            builder.setColor(color);
        }
        if (lines.size() > 1) {
            builder.setNumber(lines.size());
        }

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(bigTitle);
        for (String stackedLine : lines) {
            style.addLine(stackedLine);
        }
        if (!TextUtils.isEmpty(summary)) {
            style.setSummaryText(summary);
        }
        builder.setStyle(style);

        if (clickIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (deleteIntent != null) {
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, deleteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                CharSequence name = !TextUtils.isEmpty(summary) ? summary : context.getPackageName();
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
                builder.setChannelId(CHANNEL_ID);
            }
            manager.notify(notificationId, builder.build());
        }
    }

    private static boolean isDisplayed(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return false;
        }
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() == notificationId && notification.getTag() == null) {
                return true;
            }
        }
        return false;
    }

    private static List<String> readLines(SharedPreferences preferences, int notificationId) {
        List<String> lines = new ArrayList<String>();
        String stored = preferences.getString(PREF_STACK + notificationId, null);
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    lines.add(array.getString(i));
                }
            } catch (JSONException e) {
                lines.clear();
            }
        }
        return lines;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
