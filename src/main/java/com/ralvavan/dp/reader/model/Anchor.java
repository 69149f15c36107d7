package com.ralvavan.dp.reader.model;

/**
 * A named anchor of the document, pointing at a layout element; the scene that holds the
 * element gives the place the anchor leads to.
 */
public class Anchor
{
    private String _name;
    private String _layoutElementID;

    public Anchor(String name, String layoutElementID)
    {
        _name = name;
        _layoutElementID = layoutElementID;
    }

    public String getName()
    {
        return _name;
    }

    public String getLayoutElementID()
    {
        return _layoutElementID;
    }
}
