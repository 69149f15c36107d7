package com.ralvavan.dp.reader.engine.navigation;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;

import java.util.List;

/**
 * Told through the {@link com.ralvavan.events.DispatchListenersManager} of the pages that the
 * engine shows, each time they change.
 */
public interface OnPageVisibleListener
{
    /**
     * @param visibleCells the page positions now shown
     * @param doc the document they belong to
     */
    void onPageVisible(@NonNull List<PagePositionLocation> visibleCells, @NonNull AVEDocument doc);
}
