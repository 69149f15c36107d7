package com.ralvavan.dp.reader.sdk;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Reader;

/**
 * Helpers about the reader engines of a reader activity.
 */
public class ReaderUtils
{
    /**
     * @return the id of the reader that the engine view shows
     */
    public static String getEngineReaderID(ReaderView engine)
    {
        return engine.getReaderId();
    }

    /**
     * @return true while the activity shows the reflow article reader instead of the pages
     */
    public static boolean isInReflow(ReaderActivity activity)
    {
        Reader current = activity.getCurrentReader();
        return current != null && current.getType() == Constants.ReaderType.ReaderTypeReflowNextgen;
    }
}
