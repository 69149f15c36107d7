package com.ralvavan.dp.reader.readingmotion;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReadingMotion;

/**
 * A reading zone found on a page by the {@link ReadingMotionDetector}: the reading motion and the
 * index of the motion and of its zone, and the point to centre on.
 */
public class ReadingMotionDetectEvent
{
    private Constants.Point _pTarget;
    private int _indexRM;
    private int _indexRZ;
    private ReadingMotion _readingMotion;

    /**
     * @param layoutContainer the page view the zone was found on
     */
    public ReadingMotionDetectEvent(LayoutContainer layoutContainer)
    {
    }

    public void setPTarget(Constants.Point pTarget)
    {
        _pTarget = pTarget;
    }

    public int getIndexRM()
    {
        return _indexRM;
    }

    public void setIndexRM(int indexRM)
    {
        _indexRM = indexRM;
    }

    public int getIndexRZ()
    {
        return _indexRZ;
    }

    public void setIndexRZ(int indexRZ)
    {
        _indexRZ = indexRZ;
    }

    public void setReadingMotion(ReadingMotion readingMotion)
    {
        _readingMotion = readingMotion;
    }
}
