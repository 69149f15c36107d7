package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.utils.DialogUtils;

/**
 * Base of the kiosk controllers: holds the context and the {@link KioskKitController}, follows
 * the screen lifecycle and shows its dialogs through a {@link KioskDialogListener} when one is set.
 */
public abstract class KioskController {

    protected Context _context;
    protected KioskKitController _kkController;
    private KioskDialogListener _kioskDialogListener;

    /**
     * @param context the context, an activity or the application
     */
    public KioskController(Context context) {
        _context = context;
        _kkController = KioskKitController.getInstance(context);
    }

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onResume();

    public abstract void onPause();

    /**
     * Sets who shows the dialogs of this controller; null to show them with the controller's context.
     *
     * @param kioskDialogListener the dialog listener, may be null
     */
    public void setKioskDialogListener(KioskDialogListener kioskDialogListener) {
        _kioskDialogListener = kioskDialogListener;
    }

    /**
     * Shows a question dialog through the dialog listener if one is set, otherwise through
     * {@link #showInfoDialog(int, String, String, DialogUtils.SimpleQuestionListener)}.
     */
    protected void performShowInfoDialog(int iconResId, String title, String message, DialogUtils.SimpleQuestionListener listener) {
        if (_kioskDialogListener != null) {
            _kioskDialogListener.onShowInfoDialog(iconResId, title, message, listener);
        } else {
            showInfoDialog(iconResId, title, message, listener);
        }
    }

    /**
     * Shows a yes/no question dialog with the controller's context, which must then be an activity.
     */
    protected void showInfoDialog(int iconResId, String title, String message, DialogUtils.SimpleQuestionListener listener) {
        DialogUtils.showSimpleQuestionDial(_context, R.style.ThemeLightAlertDialog, iconResId, title, message,
                _context.getString(R.string.yes),
                _context.getString(R.string.no),
                listener, null);
    }
}
