package com.ralvavan.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Shows simple alert dialogs and routes the user's answer to a listener.
 */
public class DialogUtils {

    /**
     * Receives the answer to a question dialog, with the tag given when it was shown.
     */
    public interface SimpleQuestionListener {

        /**
         * A button was pressed.
         *
         * @param yes true for the positive button, false for the negative one
         * @param tag the tag given to showSimpleQuestionDial
         */
        void dialogResponse(boolean yes, Object tag);

        /**
         * The dialog was dismissed without a button (back key or touch outside).
         *
         * @param tag the tag given to showSimpleQuestionDial
         */
        void dialogCancelled(Object tag);
    }

    /**
     * Shows a question dialog with the default alert dialog theme.
     *
     * @see #showSimpleQuestionDial(Context, int, int, String, String, String, String, SimpleQuestionListener, Object)
     */
    public static void showSimpleQuestionDial(Context context, int iconResId, String title, String message,
                                              String positiveText, String negativeText,
                                              SimpleQuestionListener listener, Object tag) {
        showSimpleQuestionDial(context, 0, iconResId, title, message, positiveText, negativeText, listener, tag);
    }

    /**
     * Shows a question dialog, on the main thread.
     *
     * @param context an activity context
     * @param themeResId the dialog theme, 0 for the default one
     * @param iconResId the icon, 0 or less for none
     * @param title the title, null or empty for none
     * @param message the message
     * @param positiveText the text of the positive button
     * @param negativeText the text of the negative button, null for no negative button
     * @param listener receives the answer, may be null
     * @param tag handed back to the listener
     */
    public static void showSimpleQuestionDial(final Context context, final int themeResId, final int iconResId,
                                              final String title, final String message,
                                              final String positiveText, final String negativeText,
                                              final SimpleQuestionListener listener, final Object tag) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = themeResId != 0 ? new AlertDialog.Builder(context, themeResId) : new AlertDialog.Builder(context);
                if (iconResId > 0) {
                    builder.setIcon(iconResId);
                }
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.dialogResponse(true, tag);
                        }
                    }
                });
                if (negativeText != null) {
                    builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                listener.dialogResponse(false, tag);
                            }
                        }
                    });
                }
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.dialogCancelled(tag);
                        }
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Shows a message dialog with an OK button, on the main thread. The dialog can only be closed
     * with the button.
     *
     * @param context an activity context
     * @param iconResId the icon, 0 or less for none
     * @param title the title, null or empty for none
     * @param message the message
     * @param onOk run when OK is pressed, may be null
     */
    public static void showSimpleDialog(final Context context, final int iconResId, final String title,
                                        final String message, final Runnable onOk) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if (iconResId > 0) {
                    builder.setIcon(iconResId);
                }
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onOk != null) {
                            onOk.run();
                        }
                    }
                });
                builder.show();
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
