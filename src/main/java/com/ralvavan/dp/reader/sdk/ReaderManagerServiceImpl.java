/*
 * Keeps the reader-switch listeners and calls each one in the order it was added. It has no link
 * to the readers themselves and only relays the two locations that callers pass to
 * dispatchReaderSwitch.
 */
package com.ralvavan.dp.reader.sdk;

import android.support.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners of the switches between the document's readers.
 */
class ReaderManagerServiceImpl implements ReaderManagerService
{
    private final CopyOnWriteArrayList<ReaderSwitchListener> _listeners = new CopyOnWriteArrayList<ReaderSwitchListener>();

    @Override
    public void addReaderSwitchListener(@NonNull ReaderSwitchListener listener)
    {
        // A listener that is already present (by equals) is not added again, so it is called once
        // per switch.
        _listeners.addIfAbsent(listener);
    }

    @Override
    public void removeReaderSwitchListener(@NonNull ReaderSwitchListener listener)
    {
        _listeners.remove(listener);
    }

    @Override
    public void dispatchReaderSwitch(@NonNull Location oldLocation, @NonNull Location newLocation)
    {
        for (ReaderSwitchListener listener : _listeners)
        {
            listener.onReaderSwitch(oldLocation, newLocation);
        }
    }

    @Override
    public void onReaderContextFinish()
    {
        // After this, dispatchReaderSwitch still runs but reaches no one until listeners are added
        // again.
        _listeners.clear();
    }
}
