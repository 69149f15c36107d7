package com.ralvavan.dp.reader.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Searches in the document's readers, and tells the global listeners of each search done.
 */
public interface SearchService extends EngineService
{
    /**
     * An engine that searches one reader.
     */
    interface SearchEngine
    {
    }

    /**
     * One occurrence found.
     */
    interface SearchResult
    {
    }

    interface SearchListener
    {
        void onSearchDone(@NonNull SearchEngine engine, @NonNull String term, @Nullable List<SearchResult> results);
    }

    void addGlobalSearchListener(@NonNull SearchListener listener);

    void removeGlobalSearchListener(@NonNull SearchListener listener);
}
