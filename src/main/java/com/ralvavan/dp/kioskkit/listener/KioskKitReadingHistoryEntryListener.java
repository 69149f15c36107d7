package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;

import java.util.List;

/**
 * Receives reading history entries read from the local database.
 */
public interface KioskKitReadingHistoryEntryListener {

    /**
     * Called with one page of reading history entries.
     */
    void onUserDataRetrieved(int offset, int limit, List<ReadingHistoryEntry> result);
}
