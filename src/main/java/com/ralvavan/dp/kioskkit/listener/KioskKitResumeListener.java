package com.ralvavan.dp.kioskkit.listener;

/**
 * Told of the events found when the application resumes.
 */
public interface KioskKitResumeListener {

    /**
     * Called when the account was disconnected remotely.
     *
     * @return true to unlink the device from the account
     */
    boolean onAccountRemotelyDisconnected();
}
