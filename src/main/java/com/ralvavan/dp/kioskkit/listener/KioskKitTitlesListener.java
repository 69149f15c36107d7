package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.kioskkit.KioskKitController;

/**
 * Told when the local titles have been updated.
 */
public interface KioskKitTitlesListener {

    /**
     * Called when the local titles have been updated.
     */
    void onTitlesUpdated(KioskKitController controller);
}
