package com.ralvavan.dp.connection.listener;

/**
 * Listener used when the application resumes, to learn whether the account was disconnected remotely.
 */
public interface ResumeListener {

    /**
     * Called when the server no longer knows the session of this device.
     */
    void onAccountRemotelyDisconnected();
}
