package com.ralvavan.dp.kioskwidgets.kiosk;

import com.ralvavan.utils.DialogUtils;

/**
 * Shows the dialogs asked by a {@link KioskController} in place of its own dialog, e.g. from the
 * activity in front when the controller only holds the application context.
 */
public interface KioskDialogListener {

    /**
     * Shows a question dialog with yes/no buttons.
     *
     * @param iconResId the icon, 0 for none
     * @param title     the title
     * @param message   the message
     * @param listener  receives the answer, may be null
     */
    void onShowInfoDialog(int iconResId, String title, String message, DialogUtils.SimpleQuestionListener listener);
}
