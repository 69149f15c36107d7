/*
 * Contract the UI uses to manage an account through its controller: register listeners, link,
 * unlink or create an account, and read the linked user's data.
 */
package com.ralvavan.dp.kioskwidgets.account;

import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;

public interface AccountControllerInterface {
    void addAccountControllerListener(AccountControllerListener accountControllerListener);

    void removeAccountControllerListener(AccountControllerListener accountControllerListener);

    void requestUpdateUserRights(KioskKitUpdateUserRightsListener updateUserRightsListener);

    void setUserDataPersistent(boolean userDataPersistent);

    void setKioskDialogListener(KioskDialogListener kioskDialogListener);

    /**
     * Looks the account up first, then links it or offers to create it.
     */
    void linkOrCreateAccount(String email, String confirmPassword, boolean checkMailFormat);

    void promptUnlink();

    /**
     * Asks the user before creating the account.
     */
    void createAccount(String mail, String confirmPassword);

    void linkDeviceWithUser(String email, String password);

    void linkDeviceWithUser(String email, String password, boolean checkMailFormat);

    /**
     * Creates the account without asking.
     */
    void createAccountWithNoPreviousDialog(String mail, String confirmPassword, boolean checkMailFormat);

    void unlinkDeviceWithUser();

    boolean isUserConnected();

    String getUsername();

    String getUserEmail();

    String getCryptedUserId();

    UserData getUserData();
}
