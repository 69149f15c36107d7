/*
 * Declares the account operations a kiosk client uses: linking, unlinking, creating and looking up
 * accounts, each reporting its outcome through a listener argument. It also declares getters for
 * the linked state, login, email and crypted id.
 */
package com.ralvavan.dp.kioskkit.service.account.interfaces;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.listener.account.LookUpUserListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;

public interface AccountServiceInterface {

    void linkDeviceWithUser(final String username, final String userPassword, final ConnectionHelper.AccountConnectionType connectionType, final OnAccountLinkedListener accountLinkedListener);

    /**
     * In AccountServiceImpl, this overload and the two-argument lookUpUserAccount fall back to the
     * AvePublishingType connection type.
     */
    void linkDeviceWithUser(final String username, final String userPassword,  final OnAccountLinkedListener accountLinkedListener);

    void createAccount(String userEmail, String userPassword, final OnAccountCreationListener onAccountCreationListener);

    void lookUpUserAccount(String user, final ConnectionHelper.AccountConnectionType connectionType, final LookUpUserListener lookUpAccountListener);

    void lookUpUserAccount(String user, final LookUpUserListener lookUpAccountListener);

    void unlinkDeviceWithUser(final OnAccountUnlinkedListener onAccountUnlinkedListener);

    /**
     * Returns its answer directly, with no listener involved.
     */
    boolean isLinked();

    String getUsername();

    String getUserEmail();

    String getCryptedUserId();
}
