/*
 * Exposes account operations on top of the KioskKitController obtained in the constructor, and
 * turns its broadcast connection callbacks into one callback per call. Each asynchronous operation
 * registers an anonymous KioskKitConnectionListenerAbs and then starts the matching controller
 * call. That listener removes itself on the first event of its kind and passes the error to the
 * caller's listener. The state getters read the controller's user data directly and return at
 * once.
 */
package com.ralvavan.dp.kioskkit.service.account;

import android.content.Context;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.LookUpUserListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.service.account.interfaces.AccountServiceInterface;

import java.util.Map;

public class AccountServiceImpl implements AccountServiceInterface{

    /**
     * Every operation and state read goes through this controller; the class keeps no account
     * state of its own.
     */
    private final KioskKitController _kkController;

    public AccountServiceImpl(Context context) {
        _kkController = KioskKitController.getInstance(context);
    }

    @Override
    public void linkDeviceWithUser(final String username, final String userPassword, final OnAccountLinkedListener accountLinkedListener) {
        // Uses AvePublishingType as the connection type, so both overloads run the same code.
        linkDeviceWithUser(username, userPassword, ConnectionHelper.AccountConnectionType.AvePublishingType, accountLinkedListener);
    }

    @Override
    public void linkDeviceWithUser(final String username, final String userPassword, final ConnectionHelper.AccountConnectionType connectionType, final OnAccountLinkedListener accountLinkedListener) {

        // The listener is added before the controller call starts, so a completion event raised
        // during or right after that call is not missed.
        _kkController.addKioskKitConnectionListener(new KioskKitConnectionListenerAbs() {
            @Override
            public void onAccountLinked(KioskKitController controller, String login, ConnectionError error) {
                super.onAccountLinked(controller, login, error);
                // Removing itself before forwarding makes the listener fire once. It reacts to the
                // first account-linked event the controller sends, whichever request caused that
                // event.
                _kkController.removeKioskKitConnectionListener(this);
                accountLinkedListener.onAccountLinked(error);
            }
        });
        _kkController.linkDeviceWithUser(username, userPassword, connectionType);
    }

    @Override
    public void createAccount(String userEmail, String userPassword, final OnAccountCreationListener onAccountCreationListener) {

        _kkController.addKioskKitConnectionListener(new KioskKitConnectionListenerAbs() {
            @Override
            public void onAccountCreated(KioskKitController controller, ConnectionError error) {
                super.onAccountCreated(controller, error);
                _kkController.removeKioskKitConnectionListener(this);
                onAccountCreationListener.onAccountCreationFinished(error);
            }
        });
        // The listener registered above receives onAccountCreated and passes on only the error; no
        // account data is returned.
        _kkController.createUserAccount(userEmail, userPassword, false);
    }

    @Override
    public void lookUpUserAccount(String user, final LookUpUserListener lookUpAccountListener) {
        lookUpUserAccount(user, ConnectionHelper.AccountConnectionType.AvePublishingType, lookUpAccountListener);
    }

    @Override
    public void lookUpUserAccount(String user, final ConnectionHelper.AccountConnectionType connectionType, final LookUpUserListener lookUpAccountListener) {

        _kkController.addKioskKitConnectionListener(new KioskKitConnectionListenerAbs() {
            @Override
            public void onAccountFounded(KioskKitController controller, boolean accountExist, ConnectionError error) {
                super.onAccountFounded(controller, accountExist);
                _kkController.removeKioskKitConnectionListener(this);
                // The found flag and the error come from the same controller event and are passed
                // on together.
                lookUpAccountListener.onLookUpUserFinished(accountExist, error);
            }
        });
        _kkController.lookUpUserAccount(user, connectionType);
    }

    @Override
    public void unlinkDeviceWithUser(final OnAccountUnlinkedListener onAccountUnlinkedListener) {

        _kkController.addKioskKitConnectionListener(new KioskKitConnectionListenerAbs() {
            @Override
            public void onAccountUnlinked(KioskKitController controller, ConnectionError error) {
                super.onAccountUnlinked(controller, error);
                _kkController.removeKioskKitConnectionListener(this);
                onAccountUnlinkedListener.onAccountUnlinked(error);
            }
        });
        _kkController.unlinkDeviceWithUser();
    }

    @Override
    public boolean isLinked() {

        // Defaults to false when the controller has no user data, so this can be called before any
        // account is linked.
        boolean isLinked = false;
        if (_kkController.getUserData() != null) {
            isLinked = _kkController.getUserData().isLinked();
        }
        return isLinked;
    }

    @Override
    public String getUsername() {
        // Reads the login from the controller rather than from the user data that the getters
        // below use.
        return _kkController.getLinkedLogin();
    }

    @Override
    public String getUserEmail() {
        // Unlike isLinked, this method and getCryptedUserId call getUserData without a null check,
        // so they expect user data to be present.
        return _kkController.getUserData().getUserMail();
    }

    @Override
    public String getCryptedUserId() {
        return _kkController.getUserData().getCryptedMail();
    }

    /**
     * Gives every KioskKitConnectionListener callback an empty body, so the anonymous listeners
     * above override only the one event they wait for. As an inner class it is tied to this
     * service instance.
     */
    public abstract class KioskKitConnectionListenerAbs implements KioskKitConnectionListener {

        @Override
        public void onAccountLinked(KioskKitController controller, String linkedLogin, ConnectionError error) {

        }

        @Override
        public void onAccountUnlinked(KioskKitController controller, ConnectionError error) {

        }

        @Override
        public void onAccountCreated(KioskKitController controller, ConnectionError error) {

        }

        @Override
        public void onAccountFounded(KioskKitController controller, boolean founded) {

        }

        @Override
        public void onAccountFounded(KioskKitController controller, boolean founded, ConnectionError error) {

        }

        @Override
        public void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError error) {

        }

        @Override
        public void onAdvantageNumberTested(KioskKitController controller, ConnectionError error) {

        }

        @Override
        public void onInformationsGot(KioskKitController controller, ConnectionError error, Map<String, String> userInformations) {

        }
    }

}
