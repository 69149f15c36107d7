package com.ralvavan.dp.reader.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * The document's table of contents.
 */
public interface TableOfContentsService extends ContainerService
{
    /**
     * One entry of the table of contents.
     */
    interface TableOfContentItem
    {
        @Nullable
        String getTitle();

        /**
         * @return where the entry leads, or null
         */
        @Nullable
        Location getLocation();
    }

    /**
     * @return the top entries, empty when the document has no table of contents
     */
    @NonNull
    List<TableOfContentItem> getTableOfContents();
}
