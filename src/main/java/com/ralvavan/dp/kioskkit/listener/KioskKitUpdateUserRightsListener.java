package com.ralvavan.dp.kioskkit.listener;

/**
 * Receives the outcome of a user rights update.
 */
public interface KioskKitUpdateUserRightsListener {

    /**
     * Called when the update is over.
     */
    void onUserRightsUpdated(boolean success);
}
