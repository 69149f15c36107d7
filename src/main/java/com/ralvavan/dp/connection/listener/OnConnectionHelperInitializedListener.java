package com.ralvavan.dp.connection.listener;

/**
 * Listener told when ConnectionHelper has finished loading its certificate.
 */
public interface OnConnectionHelperInitializedListener {

    /**
     * Called once the certificate has been read.
     * @param initialized true when the certificate was decrypted and the helper is ready
     */
    void onConnectionHelperInitialized(boolean initialized);
}
