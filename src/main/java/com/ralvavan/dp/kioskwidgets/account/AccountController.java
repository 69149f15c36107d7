/*
 * Drives account linking, unlinking and creation from the UI on top of the KioskKit controller
 * `_kkController`. A public call stores the credentials, locks touch input and starts an
 * asynchronous request. The matching callback (onAccountLinked, onAccountUnlinked,
 * onAccountCreated or onAccountFounded) either chains the next request with the stored credentials
 * or reports the outcome to every registered AccountControllerListener and unlocks touch. Yes/no
 * dialogs ask before creating an account or unlinking; declining reports a UserCancelNoError
 * result the same way a server reply would.
 */
package com.ralvavan.dp.kioskwidgets.account;

import android.content.Context;

import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.DialogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This controller will handle the linking/unlinking through the ui.
 */
public class AccountController extends KioskController implements AccountActionListener, KioskKitConnectionListener, AccountControllerInterface {

    /**
     * Copy-on-write list, so performAccountLinked/Unlinked iterate a snapshot and a listener may
     * remove itself during a callback without a ConcurrentModificationException.
     */
    protected CopyOnWriteArrayList<AccountControllerListener> _accountLayoutlistener = new CopyOnWriteArrayList<>();

    /**
     * Credentials kept between asynchronous steps: onAccountFounded, onAccountCreated and the
     * create-account dialog reuse them, so they must be set before the request that triggers those
     * callbacks.
     */
    protected String _email;
    protected String _password;
    protected boolean _checkMailFormat;

    public AccountController(Context context) {
        super(context);

        // Registered at construction so callbacks arrive even before the first onResume; onPause
        // and onResume remove and re-add it afterwards.
        _kkController.addKioskKitConnectionListener(this);
    }

    public void initialize(AccountControllerListener accountControllerListener, KioskDialogListener kioskDialogListener) {
        addAccountControllerListener(accountControllerListener);
        setKioskDialogListener(kioskDialogListener);
    }

    @Override
    public void addAccountControllerListener(AccountControllerListener listener) {
        // Wires the back reference so the listener's UI actions reach onLinkAccount and
        // onUnlinkAccount.
        if (listener != null) {
            listener.addAccountActionListener(this);
        }

        // A null listener skips the wiring above but is still stored once, which is why the
        // perform methods skip null entries.
        if (!_accountLayoutlistener.contains(listener)) {
            _accountLayoutlistener.add(listener);
        }
    }

    @Override
    public void removeAccountControllerListener(AccountControllerListener listener) {
        if (listener != null) {
            // Passing null clears the back reference set by addAccountControllerListener.
            listener.addAccountActionListener(null);
        }

        _accountLayoutlistener.remove(listener);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
        _kkController.addKioskKitConnectionListener(this);
    }

    @Override
    public void onPause() {
        _kkController.removeKioskKitConnectionListener(this);
    }

    /**
     * Start the linking of a device with a user account.
     */
    @Override
    public void linkDeviceWithUser(String email, String password) {
        linkDeviceWithUser(email, password, false);
    }

    /**
     * Start the linking of a device with a user account.
     */
    @Override
    public void linkDeviceWithUser(String email, String password, boolean checkMailFormat) {
        // Touch stays locked until onAccountLinked unlocks it, whatever the result.
        TouchLocker.getInstance().lock();

        _email = email;
        _password = password;
        _checkMailFormat = checkMailFormat;
        _kkController.linkDeviceWithUser(_email, _password);
    }

    /**
     * Try to link checking if the account exists on server. If yes it will link it, if not it will open an account creation dialog.
     */
    @Override
    public void linkOrCreateAccount(String email, String password, boolean checkMailFormat) {
        TouchLocker.getInstance().lock();

        _email = email;
        _password = password;
        _checkMailFormat = checkMailFormat;
        // The reply arrives in onAccountFounded, which links when the account exists or otherwise
        // shows the create-account dialog with the fields stored here.
        _kkController.lookUpUserAccount(_email);
    }

    /**
     * Ask the KioskKit controller to update the user rights.
     */
    @Override
    public void requestUpdateUserRights(KioskKitUpdateUserRightsListener updateUserRightsListener) {
        _kkController.requestUpdateUserRights(updateUserRightsListener);
    }

    @Override
    public void promptUnlink() {
        performShowInfoDialog(android.R.drawable.ic_dialog_alert,
                _context.getResources().getString(R.string.account),
                _context.getResources().getString(R.string.do_you_want_to_unlink_this_device_from_this_account__),
                new DialogUtils.SimpleQuestionListener() {
                    @Override
                    public void dialogResponse(boolean positive, Object tag) {
                        // Declining hands control to no request, so touch is unlocked here and
                        // listeners get UserCancelNoError through the unlinked path.
                        if (positive) {
                            unlinkDeviceWithUser();
                        } else {
                            TouchLocker.getInstance().unlock();
                            performAccountUnlinked(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
                        }
                    }

                    @Override
                    public void dialogCancelled(Object tag) {
                        TouchLocker.getInstance().unlock();
                        performAccountUnlinked(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
                    }
                });
    }

    /**
     * Unlink the device.
     */
    @Override
    public void unlinkDeviceWithUser() {
        TouchLocker.getInstance().lock();
        // Running tasks are cancelled before the unlink request is sent; onAccountUnlinked later
        // unlocks touch.
        cancelAllTasks();
        _kkController.unlinkDeviceWithUser();
    }

    /**
     * Create a user account with provided mail address - without asking to the user.
     */
    @Override
    public void createAccountWithNoPreviousDialog(String email, String password, boolean checkMailFormat) {
        createAccountWithNoPreviousDialog(email, password, null, checkMailFormat);
    }

    /**
     * Create a user account with provided mail address - without asking to the user - and with additional metadatas.
     */
    public void createAccountWithNoPreviousDialog(String email, String password, Map<String, Object> additionalMetadatas, boolean checkMailFormat) {
        _email = email;
        _password = password;
        _checkMailFormat = checkMailFormat;
        // Touch is not locked here; on success onAccountCreated links with the stored email and
        // password.
        _kkController.createUserAccount(_email, null, _password, additionalMetadatas, _checkMailFormat);
    }

    /**
     * Start the remote account creation.
     */
    private void createAccount() {
        // Reuses the credentials stored by linkOrCreateAccount, whose _checkMailFormat the
        // dialog's positive branch also reads.
        createAccount(_email, _password);
    }

    /**
     * Show the dialog asking the user to create an account.
     * The creation itself is asynchronous.
     */
    @Override
    public void createAccount(String email, String password) {
        _email = email;
        _password = password;
        performShowInfoDialog(android.R.drawable.ic_dialog_alert,
                _context.getResources().getString(R.string.new_account),
                _context.getResources().getString(R.string.this_account_doest_not_exists__do_you_want_to_create_it_and_link_this_device__),
                new DialogUtils.SimpleQuestionListener() {
                    @Override
                    public void dialogResponse(boolean positive, Object tag) {
                        if (positive) {
                            // Uses _checkMailFormat from the last call that set it, because this
                            // method does not take that flag.
                            _kkController.createUserAccount(_email, _password, _checkMailFormat);
                        } else {
                            TouchLocker.getInstance().unlock();
                            // Cancelling account creation is reported as a failed link with a null
                            // user.
                            performAccountLinked(null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
                        }
                    }

                    @Override
                    public void dialogCancelled(Object tag) {
                        TouchLocker.getInstance().unlock();
                        performAccountLinked(null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
                    }
                });
    }

    @Override
    public void setUserDataPersistent(boolean userDataPersistent) {
        _kkController.setIsUserDataPersistent(userDataPersistent);
    }

    /**
     * Called when the user is linked.
     */
    @Override
    public void onAccountLinked(KioskKitController baseController, final String userLinked, final ConnectionError error) {
        // Listeners receive the login only when the error type is NoError; any other type yields a
        // null user alongside the error. The error object is dereferenced, so it must not be null.
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            performAccountLinked(userLinked, error);
        } else {
            performAccountLinked(null, error);
        }

        TouchLocker.getInstance().unlock();
    }

    /**
     * Called when the user is unlinked.
     */
    @Override
    public void onAccountUnlinked(KioskKitController baseController, ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            performAccountUnlinked(error);
            // Stored credentials are cleared only after a successful unlink; on failure they
            // remain for a retry.
            _password = null;
            _email = null;
            _checkMailFormat = false;
        } else {
            performAccountUnlinked(error);
        }

        TouchLocker.getInstance().unlock();
    }

    /**
     * Links the device with the new account once it is created.
     */
    @Override
    public void onAccountCreated(KioskKitController baseController, ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            // A created account is linked straight away, so the final result arrives in
            // onAccountLinked, which also unlocks touch.
            _kkController.linkDeviceWithUser(_email, _password);
        } else {
            // On failure nothing follows, so touch is unlocked here and the error is reported as a
            // failed link.
            TouchLocker.getInstance().unlock();
            performAccountLinked(null, error);
        }
    }

    /**
     * Links the found account, or offers to create it if it does not exist.
     */
    @Override
    public void onAccountFounded(KioskKitController baseController, boolean accountExists) {
        // Reply to lookUpUserAccount from linkOrCreateAccount.
        if (accountExists) {
            _kkController.linkDeviceWithUser(_email, _password);
        } else {
            createAccount();
        }
    }

    @Override
    public void onAccountFounded(KioskKitController baseController, boolean success, ConnectionError error) {

    }

    @Override
    public void onForgottenParswordRequestSent(KioskKitController baseController, ConnectionError error) {

    }

    @Override
    public void onAdvantageNumberTested(KioskKitController baseController, ConnectionError error) {

    }

    @Override
    public void onInformationsGot(KioskKitController baseController, ConnectionError error, Map<String, String> info)
    {

    }

    /**
     * Get the account user name.
     */
    public String getAccountName() {
        return _kkController.getLinkedLogin();
    }

    /**
     * Get the account user metadatas.
     */
    public String getAccountMetadatas() {
        return _kkController.getAccountMetadatas();
    }

    /**
     * Performs the action of linking a user.
     */
    @Override
    public void onLinkAccount(String password, String login, boolean checkMailFormat) {
        // The listener passes the password first; the arguments are reordered here so login
        // becomes the email.
        linkDeviceWithUser(login, password, checkMailFormat);
    }

    /**
     * Performs the action of unlinking a user.
     */
    @Override
    public void onUnlinkAccount() {
        promptUnlink();
    }

    /*
     * UI modification.
     */

    protected void performAccountLinked(String email, ConnectionError error) {
        for (AccountControllerListener action : _accountLayoutlistener) {
            if (action != null) {
                action.onAccountLinked(email, error);
            }
        }
    }

    protected void performAccountUnlinked(ConnectionError error) {
        for (AccountControllerListener action : _accountLayoutlistener) {
            if (action != null) {
                action.onAccountUnlinked(error);
            }
        }
    }

    /**
     * Yes/no question dialog with the light alert theme; positive and negative answers and
     * cancellation reach the listener.
     */
    protected void showInfoDialog(int iconResId, String title, String message, DialogUtils.SimpleQuestionListener listener) {
        DialogUtils.showSimpleQuestionDial(_context, R.style.ThemeLightAlertDialog, iconResId, title, message,
                _context.getString(R.string.yes),
                _context.getString(R.string.no),
                listener, null);
    }

    public boolean isAccountLinked() {
        return _kkController.isLinked();
    }

    public boolean isTester() {
        return _kkController.isTester();
    }

    private void cancelAllTasks() {
        TasksManagerProxy service = TasksManagerProxy.getInstance(_context);
        // Each task is looked up again by id, and cancellation happens in the lookup callback, so
        // it may finish after this method returns and a task no longer found is skipped.
        for (Iterator<Task<?, ?, ?>> iterator = service.getTasks(); iterator.hasNext(); ) {
            Task<?, ?, ?> task = iterator.next();
            service.find(task.getId(), new TasksManagerProxy.SearchTaskRequestListener() {
                @Override
                public void onTaskRequestReturned(Task<?, ?, ?> task) {
                    if (task != null) {
                        task.cancel(false);
                    }
                }
            });
        }
    }

    @Override
    public boolean isUserConnected() {
        return _kkController.isLinked();
    }

    @Override
    public String getUsername() {
        return _kkController.getLinkedLogin();
    }

    @Override
    public String getUserEmail() {
        return _kkController.getUserData().getUserMail();
    }

    @Override
    public String getCryptedUserId() {
        return _kkController.getUserData().getCryptedMail();
    }

    @Override
    public UserData getUserData() {
        return _kkController.getUserData();
    }

}
