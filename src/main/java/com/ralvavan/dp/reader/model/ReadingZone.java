package com.ralvavan.dp.reader.model;

/**
 * One step of a reading motion: a zone of the page, relative to the page size (0..1), and the
 * scene it belongs to.
 */
public class ReadingZone
{
    private Constants.Rect _zone;
    private String _sceneID;

    public ReadingZone(Constants.Rect zone, String sceneID)
    {
        _zone = zone;
        _sceneID = sceneID;
    }

    public Constants.Rect getZone()
    {
        return _zone;
    }

    public String getSceneID()
    {
        return _sceneID;
    }
}
