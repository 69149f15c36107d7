package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;

import java.util.Map;

/**
 * Receives the outcome of the account actions (link, unlink, creation, lookup) of the controller.
 */
public interface KioskKitConnectionListener {

    /**
     * Called when the device has been linked with an account, or the link failed.
     */
    void onAccountLinked(KioskKitController controller, String userMail, ConnectionError error);

    /**
     * Called when the device has been unlinked from its account, or the unlink failed.
     */
    void onAccountUnlinked(KioskKitController controller, ConnectionError error);

    /**
     * Called when an account has been created, or the creation failed.
     */
    void onAccountCreated(KioskKitController controller, ConnectionError error);

    /**
     * Called when an account lookup succeeded; {@code accountExist} tells whether the account exists.
     */
    void onAccountFounded(KioskKitController controller, boolean accountExist);

    /**
     * Called when an account lookup finished, with its error.
     */
    void onAccountFounded(KioskKitController controller, boolean accountExist, ConnectionError error);

    /**
     * Called when a forgotten password request has been sent.
     */
    void onForgottenParswordRequestSent(KioskKitController controller, ConnectionError error);

    /**
     * Called when an advantage number has been tested.
     */
    void onAdvantageNumberTested(KioskKitController controller, ConnectionError error);

    /**
     * Called with the user informations.
     */
    void onInformationsGot(KioskKitController controller, ConnectionError error, Map<String, String> userInformations);
}
