package com.ralvavan.tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * What the notification area shows for a task: its icons, the intents opened by a tap, and the
 * title and text while it runs, once it succeeded, once it was cancelled and once it failed.
 */
public class TaskInfo {

    private String _tag;
    private int _smallIcon;
    private int _largeIconResId;
    private Bitmap _largeIcon;
    private Uri _largeIconUri;

    private Intent _progressingIntent;
    private Intent _successIntent;
    private Intent _cancelIntent;
    private Intent _exceptionIntent;

    private String _titleTask;
    private String _txtTask;
    private String _titleSuccess;
    private String _txtSuccess;
    private String _titleCancel;
    private String _txtCancel;
    private String _titleException;
    private String _txtException;

    private String _tickerSuccess;
    private String _subTextSuccess;
    private String _infoSuccess;

    /**
     * A task description without tag.
     *
     * @param smallIcon the small icon resource
     * @param largeIconResId the large icon resource, -1 or 0 for none
     * @param largeIcon the large icon bitmap, may be null
     * @param largeIconUri the file or content uri of the large icon, may be null
     * @param progressingIntent opened by a tap while the task runs, may be null
     * @param successIntent opened by a tap once it succeeded, may be null
     * @param cancelIntent opened by a tap once it was cancelled, may be null
     * @param exceptionIntent opened by a tap once it failed, may be null
     */
    public TaskInfo(int smallIcon, int largeIconResId, Bitmap largeIcon, Uri largeIconUri,
                    Intent progressingIntent, Intent successIntent, Intent cancelIntent, Intent exceptionIntent,
                    String titleTask, String txtTask, String titleSuccess, String txtSuccess,
                    String titleCancel, String txtCancel, String titleException, String txtException) {
        this(null, smallIcon, largeIconResId, largeIcon, largeIconUri, progressingIntent, successIntent, cancelIntent,
                titleTask, txtTask, titleSuccess, txtSuccess, titleCancel, txtCancel, titleException, txtException);
        _exceptionIntent = exceptionIntent;
    }

    /**
     * A tagged task description; a failed task opens its cancel intent.
     *
     * @param tag the notification tag (the notifications of two tasks with the same tag replace
     *            each other), may be null
     * @param smallIcon the small icon resource
     * @param largeIconResId the large icon resource, -1 or 0 for none
     * @param largeIcon the large icon bitmap, may be null
     * @param largeIconUri the file or content uri of the large icon, may be null
     * @param progressingIntent opened by a tap while the task runs, may be null
     * @param successIntent opened by a tap once it succeeded, may be null
     * @param cancelIntent opened by a tap once it was cancelled or failed, may be null
     */
    public TaskInfo(String tag, int smallIcon, int largeIconResId, Bitmap largeIcon, Uri largeIconUri,
                    Intent progressingIntent, Intent successIntent, Intent cancelIntent,
                    String titleTask, String txtTask, String titleSuccess, String txtSuccess,
                    String titleCancel, String txtCancel, String titleException, String txtException) {
        _tag = tag;
        _smallIcon = smallIcon;
        _largeIconResId = largeIconResId;
        _largeIcon = largeIcon;
        _largeIconUri = largeIconUri;
        _progressingIntent = progressingIntent;
        _successIntent = successIntent;
        _cancelIntent = cancelIntent;
        _exceptionIntent = cancelIntent;
        _titleTask = titleTask;
        _txtTask = txtTask;
        _titleSuccess = titleSuccess;
        _txtSuccess = txtSuccess;
        _titleCancel = titleCancel;
        _txtCancel = txtCancel;
        _titleException = titleException;
        _txtException = txtException;
    }

    /**
     * Replaces what the success notification shows. With an empty title and text no success
     * notification is shown.
     *
     * @param title the title
     * @param text the text
     * @param intent opened by a tap, may be null
     * @param ticker the ticker text
     * @param subText the sub text
     * @param info the content info
     */
    public void setSuccess(String title, String text, Intent intent, String ticker, String subText, String info) {
        _titleSuccess = title;
        _txtSuccess = text;
        _successIntent = intent;
        _tickerSuccess = ticker;
        _subTextSuccess = subText;
        _infoSuccess = info;
    }

    public String getTag() {
        return _tag;
    }

    public int getSmallIcon() {
        return _smallIcon;
    }

    public int getLargeIconResId() {
        return _largeIconResId;
    }

    public Bitmap getLargeIcon() {
        return _largeIcon;
    }

    public Uri getLargeIconUri() {
        return _largeIconUri;
    }

    public Intent getProgressingIntent() {
        return _progressingIntent;
    }

    public Intent getSuccessIntent() {
        return _successIntent;
    }

    public Intent getCancelIntent() {
        return _cancelIntent;
    }

    public Intent getExceptionIntent() {
        return _exceptionIntent;
    }

    public String getTitleTask() {
        return _titleTask;
    }

    public String getTxtTask() {
        return _txtTask;
    }

    public String getTitleSuccess() {
        return _titleSuccess;
    }

    public String getTxtSuccess() {
        return _txtSuccess;
    }

    public String getTickerSuccess() {
        return _tickerSuccess;
    }

    public String getSubTextSuccess() {
        return _subTextSuccess;
    }

    public String getInfoSuccess() {
        return _infoSuccess;
    }

    public String getTitleCancel() {
        return _titleCancel;
    }

    public String getTxtCancel() {
        return _txtCancel;
    }

    public String getTitleException() {
        return _titleException;
    }

    public String getTxtException() {
        return _txtException;
    }
}
