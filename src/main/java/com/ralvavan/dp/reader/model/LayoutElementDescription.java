package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * Base of the layout element descriptions (interactive elements placed on a scene). The id is
 * the element's id in the document; the unique id is a number given by the document to every
 * element it parses.
 */
public class LayoutElementDescription implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected String _id;
    protected int _uniqueID;
    protected boolean _userInteractionEnable;
    protected int _backgroundColor;

    public LayoutElementDescription()
    {
    }

    /**
     * The document id of the element, or "le" followed by the unique id when the document gave
     * none; this is the tracking id of layout element events.
     */
    public String getID()
    {
        return _id != null ? _id : "le" + _uniqueID;
    }

    public void setID(String id)
    {
        _id = id;
    }

    public void setUniqueID(int uniqueID)
    {
        _uniqueID = uniqueID;
    }

    public int getBackgroundColor()
    {
        return _backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor)
    {
        _backgroundColor = backgroundColor;
    }
}
