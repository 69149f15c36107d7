package com.ralvavan.dp.reader.model.locations;

/**
 * Location of a named anchor of the document; the location string is the anchor name.
 */
public class AnchorLocation extends ReaderLocation
{
    private static final long serialVersionUID = 1L;

    public AnchorLocation(String anchorName)
    {
        super(LOCATION_TYPE_ANCHOR);
        _location = anchorName;
    }

    public String getAnchorName()
    {
        return _location;
    }
}
