package com.ralvavan.dp.kioskwidgets.initialize;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Follows the start of KioskKit for a {@link KioskKitInitializedController}.
 */
public interface KioskKitInitializedListener {

    /**
     * KioskKit is initialized.
     *
     * @param ready true if it could be initialized
     */
    void onKioskKitInitialized(boolean ready);

    /**
     * KioskKit could not start or connect, or reports an error (e.g. the demo mode).
     */
    void onErrorKioskKitInitializedHappened(ConnectionError connectionError);

    /**
     * KioskKit is connected to the server and up to date.
     */
    void onUpdateSucceed();
}
