package com.ralvavan.dp.reader.annotations;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.SpreadHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for the annotations of the reader.
 */
public class AnnotationsUtils
{
    public static final String METADATA_READER_ID = "readerId";
    public static final String METADATA_PAGE_CAPTION = "pageCaption";

    /**
     * What the reader shows when an annotation is made: the reader id and the caption of the
     * current page (when there is one).
     */
    public static Map<String, String> createMetadata(ReaderView readerView)
    {
        Map<String, String> metadata = new HashMap<String, String>();
        if (readerView != null)
        {
            metadata.put(METADATA_READER_ID, readerView.getReaderId());
            if (readerView.getCurrentPage() != null)
                metadata.put(METADATA_PAGE_CAPTION, SpreadHelper.getPageCaptionForDisplay(readerView.getCurrentPage()));
        }
        return metadata;
    }
}
