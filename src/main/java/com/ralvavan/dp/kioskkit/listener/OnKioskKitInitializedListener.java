package com.ralvavan.dp.kioskkit.listener;

/**
 * One-shot listener told when the controller is initialized.
 */
public interface OnKioskKitInitializedListener {

    /**
     * Called when the initialization is over.
     */
    void onKioskKitInitialized(boolean isInitialized);
}
