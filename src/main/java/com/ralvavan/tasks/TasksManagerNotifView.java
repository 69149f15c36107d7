package com.ralvavan.tasks;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.InputStream;

/**
 * Shows the tasks in the notification area: an ongoing notification with a progress bar while a
 * task runs, then a notification telling that it succeeded, was cancelled or failed. The texts
 * and intents come from the task's {@link TaskInfo}; the icon, ticker, title and intent given here
 * stand in for the ones a task does not give.
 */
public class TasksManagerNotifView {

    private static final String CHANNEL_ID = "com.ralvavan.tasks";

    private final Context _context;
    private final int _icon;
    private final String _ticker;
    private final String _title;
    private final Intent _intent;
    private final NotificationManager _notificationManager;

    /**
     * @param context any context
     * @param icon the default small icon
     * @param ticker the ticker shown when a task starts
     * @param title the default title of a running task
     * @param intent the default intent opened by a tap, may be null
     */
    public TasksManagerNotifView(Context context, int icon, String ticker, String title, Intent intent) {
        _context = context.getApplicationContext();
        _icon = icon;
        _ticker = ticker;
        _title = title;
        _intent = intent;
        _notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && _notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, !TextUtils.isEmpty(title) ? title : CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW);
            _notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Shows the ongoing notification of a task that starts.
     */
    public void onTaskStarted(Task<?, ?, ?> task) {
        NotificationCompat.Builder builder = createBuilder(task, task.getTaskInfo() != null ? task.getTaskInfo().getProgressingIntent() : null);
        TaskInfo info = task.getTaskInfo();
        builder.setContentTitle(firstNonEmpty(info != null ? info.getTitleTask() : null, _title));
        builder.setContentText(info != null ? info.getTxtTask() : null);
        builder.setTicker(_ticker);
        builder.setOngoing(true);
        builder.setProgress(100, 0, true);
        notify(task, builder);
    }

    /**
     * Updates the progress bar of a running task.
     *
     * @param percent the progress from 0 to 100, or a negative value when unknown
     */
    public void onTaskProgress(Task<?, ?, ?> task, int percent) {
        NotificationCompat.Builder builder = createBuilder(task, task.getTaskInfo() != null ? task.getTaskInfo().getProgressingIntent() : null);
        TaskInfo info = task.getTaskInfo();
        builder.setContentTitle(firstNonEmpty(info != null ? info.getTitleTask() : null, _title));
        builder.setContentText(info != null ? info.getTxtTask() : null);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        if (percent < 0) {
            builder.setProgress(100, 0, true);
        } else {
            builder.setProgress(100, Math.min(percent, 100), false);
        }
        notify(task, builder);
    }

    /**
     * Replaces the notification of a task that succeeded; nothing is shown when the task gives no
     * success title nor text.
     */
    public void onTaskCompleted(Task<?, ?, ?> task) {
        TaskInfo info = task.getTaskInfo();
        if (info == null || (TextUtils.isEmpty(info.getTitleSuccess()) && TextUtils.isEmpty(info.getTxtSuccess()))) {
            cancel(task);
            return;
        }
        NotificationCompat.Builder builder = createBuilder(task, info.getSuccessIntent());
        builder.setContentTitle(info.getTitleSuccess());
        builder.setContentText(info.getTxtSuccess());
        if (!TextUtils.isEmpty(info.getTickerSuccess())) {
            builder.setTicker(info.getTickerSuccess());
        }
        if (!TextUtils.isEmpty(info.getSubTextSuccess())) {
            builder.setSubText(info.getSubTextSuccess());
        }
        if (!TextUtils.isEmpty(info.getInfoSuccess())) {
            builder.setContentInfo(info.getInfoSuccess());
        }
        builder.setAutoCancel(true);
        notify(task, builder);
    }

    /**
     * Replaces the notification of a task that was cancelled.
     */
    public void onTaskCancelled(Task<?, ?, ?> task) {
        TaskInfo info = task.getTaskInfo();
        if (info == null || (TextUtils.isEmpty(info.getTitleCancel()) && TextUtils.isEmpty(info.getTxtCancel()))) {
            cancel(task);
            return;
        }
        NotificationCompat.Builder builder = createBuilder(task, info.getCancelIntent());
        builder.setContentTitle(info.getTitleCancel());
        builder.setContentText(info.getTxtCancel());
        builder.setAutoCancel(true);
        notify(task, builder);
    }

    /**
     * Replaces the notification of a task that failed.
     */
    public void onTaskException(Task<?, ?, ?> task, Exception exception) {
        TaskInfo info = task.getTaskInfo();
        if (info == null || (TextUtils.isEmpty(info.getTitleException()) && TextUtils.isEmpty(info.getTxtException()))) {
            cancel(task);
            return;
        }
        NotificationCompat.Builder builder = createBuilder(task, info.getExceptionIntent());
        builder.setContentTitle(info.getTitleException());
        builder.setContentText(info.getTxtException());
        builder.setAutoCancel(true);
        notify(task, builder);
    }

    /**
     * Removes the notification of a task.
     */
    public void cancel(Task<?, ?, ?> task) {
        if (_notificationManager != null) {
            _notificationManager.cancel(getTag(task), getNotificationId(task));
        }
    }

    private NotificationCompat.Builder createBuilder(Task<?, ?, ?> task, Intent intent) {
        TaskInfo info = task.getTaskInfo();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, CHANNEL_ID);
        builder.setSmallIcon(info != null && info.getSmallIcon() != 0 ? info.getSmallIcon() : _icon);
        Bitmap largeIcon = info != null ? loadLargeIcon(info) : null;
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        Intent tapIntent = intent != null ? intent : _intent;
        if (tapIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(_context, (int) task.getId(), tapIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }

    private Bitmap loadLargeIcon(TaskInfo info) {
        if (info.getLargeIcon() != null) {
            return info.getLargeIcon();
        }
        if (info.getLargeIconUri() != null) {
            try {
                InputStream input = _context.getContentResolver().openInputStream(info.getLargeIconUri());
                if (input != null) {
                    try {
                        return BitmapFactory.decodeStream(input);
                    } finally {
                        input.close();
                    }
                }
            } catch (Exception e) {
                // no large icon
            }
        }
        if (info.getLargeIconResId() > 0) {
            return BitmapFactory.decodeResource(_context.getResources(), info.getLargeIconResId());
        }
        return null;
    }

    private void notify(Task<?, ?, ?> task, NotificationCompat.Builder builder) {
        if (_notificationManager != null) {
            _notificationManager.notify(getTag(task), getNotificationId(task), builder.build());
        }
    }

    private static String getTag(Task<?, ?, ?> task) {
        return task.getTaskInfo() != null ? task.getTaskInfo().getTag() : null;
    }

    private static int getNotificationId(Task<?, ?, ?> task) {
        return task.getTaskInfo() != null && task.getTaskInfo().getTag() != null ? 0 : (int) task.getId();
    }

    private static String firstNonEmpty(String first, String second) {
        return !TextUtils.isEmpty(first) ? first : second;
    }
}
