/*
 * Stores the global search listeners without duplicates and drops all of them when the reader
 * context finishes.
 */
package com.ralvavan.dp.reader.sdk;

import android.support.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the global search listeners of the reader.
 */
class SearchServiceImpl implements SearchService
{
    private final CopyOnWriteArrayList<SearchListener> _listeners = new CopyOnWriteArrayList<SearchListener>();

    @Override
    public void addGlobalSearchListener(@NonNull SearchListener listener)
    {
        // A listener already held (by equals) is ignored, so a single remove takes it out.
        _listeners.addIfAbsent(listener);
    }

    @Override
    public void removeGlobalSearchListener(@NonNull SearchListener listener)
    {
        _listeners.remove(listener);
    }

    @Override
    public void onReaderContextFinish()
    {
        _listeners.clear();
    }
}
