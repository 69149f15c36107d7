package com.ralvavan.dp.reader.sdk;

import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.reader.sdk.Location.PagePositionLocation;

import java.io.File;
import java.util.Collection;

/**
 * The document shown, its parts (for a document downloaded in several parts) and its flow.
 */
public interface DocumentService extends ContainerService
{
    interface Document
    {
        @Nullable
        File getThumbnail(Location loc);

        @Nullable
        String getSectionTitle(int sectionID);

        @Nullable
        String getPageTitle(PagePositionLocation loc);

        @NonNull
        PageIterator createPageIterator();

        @NonNull
        PagePositionLocation getSummaryLocation();

        @NonNull
        PagePositionLocation getFirstLocation();

        @NonNull
        PagePositionLocation getLastLocation();

        boolean isLinearized();

        boolean isRTL();
    }

    /**
     * Walks the pages of a document in reading order.
     */
    interface PageIterator
    {
        /**
         * @return the next page, or null after the last one
         */
        @Nullable
        PagePositionLocation next();
    }

    /**
     * One downloadable part of the document.
     */
    interface DocPart
    {
        @FloatRange(from = 0, to = 1)
        float getProgress();

        @NonNull
        PagePositionLocation getFirstPage();

        @NonNull
        PagePositionLocation getLastPage();
    }

    interface FlowChangeListener
    {
        void onFlowChanged(@NonNull PagePositionLocation loc, @Nullable PagePositionLocation previous, @Nullable PagePositionLocation next);
    }

    interface MultipartDownloadListener
    {
        void onMultipartProgressChanged(@FloatRange(from = 0, to = 1) float totalProgress, @NonNull DocPart downloadingPart);
    }

    @Nullable
    Document getActiveDocument();

    /**
     * @return the parts while some are still downloading, otherwise null
     */
    @Nullable
    Collection<DocPart> getParts();

    @Nullable
    DocPart getPartByLocation(@NonNull PagePositionLocation location);

    void addMultipartDownloadListener(@NonNull MultipartDownloadListener listener);

    void removeMultipartDownloadListener(@NonNull MultipartDownloadListener listener);

    void dispatchMultipartProgress(float totalProgress, @NonNull DocPart downloadingPart);

    void addFlowChangeListener(@NonNull FlowChangeListener listener);

    void removeFlowChangeListener(@NonNull FlowChangeListener listener);

    void dispatchFlowChange(@NonNull PagePositionLocation loc, @Nullable PagePositionLocation nextPrevious, @Nullable PagePositionLocation nextNext);
}
