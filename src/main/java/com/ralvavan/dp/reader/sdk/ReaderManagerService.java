package com.ralvavan.dp.reader.sdk;

import android.support.annotation.NonNull;

/**
 * The readers of the document, and the switches from one to another (pages to reflow and back).
 */
public interface ReaderManagerService extends ContainerService
{
    interface ReaderSwitchListener
    {
        void onReaderSwitch(@NonNull Location oldLocation, @NonNull Location newLocation);
    }

    void addReaderSwitchListener(@NonNull ReaderSwitchListener listener);

    void removeReaderSwitchListener(@NonNull ReaderSwitchListener listener);

    /**
     * Tells the listeners that the reader switched from one location to another.
     */
    void dispatchReaderSwitch(@NonNull Location oldLocation, @NonNull Location newLocation);
}
