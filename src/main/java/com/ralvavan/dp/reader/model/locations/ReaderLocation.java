package com.ralvavan.dp.reader.model.locations;

import java.io.Serializable;

/**
 * A place in a document for the reader engines, made of a location type and a location string:
 * type 0 is a page position "article,page,subPage" ({@link PagePositionLocation}), type 1 an
 * anchor name ({@link AnchorLocation}), type 4 a reflow article id ({@link ArticleLocation}).
 * The optional reader id names the reader the location belongs to; it is kept as data only and
 * takes no part in equals/hashCode, so locations built by the parsers and by the engines match.
 */
public class ReaderLocation implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final int LOCATION_TYPE_PAGE_POSITION = 0;
    public static final int LOCATION_TYPE_ANCHOR = 1;
    public static final int LOCATION_TYPE_ARTICLE = 4;

    protected int _locationType;
    protected String _location;
    protected String _readerId;

    public ReaderLocation(int locationType)
    {
        _locationType = locationType;
    }

    /**
     * Builds the location class for a type written as a decimal string (the "locationType"
     * attribute of the document files); a missing or malformed type is a page position.
     */
    public static ReaderLocation createReaderLocationFromInteger(String locType)
    {
        int type = LOCATION_TYPE_PAGE_POSITION;
        if (locType != null)
        {
            try
            {
                type = Integer.parseInt(locType.trim());
            }
            catch (NumberFormatException e)
            {
                type = LOCATION_TYPE_PAGE_POSITION;
            }
        }
        return createReaderLocation(type);
    }

    /**
     * Builds an empty location of the class that matches the type.
     */
    public static ReaderLocation createReaderLocation(int type)
    {
        switch (type)
        {
            case LOCATION_TYPE_PAGE_POSITION:
                return new PagePositionLocation(0, 0, 0);
            case LOCATION_TYPE_ANCHOR:
                return new AnchorLocation(null);
            case LOCATION_TYPE_ARTICLE:
                return new ArticleLocation(null, null);
            default:
                return new ReaderLocation(type);
        }
    }

    public int getLocationType()
    {
        return _locationType;
    }

    /**
     * The location in its string form (see the class comment).
     */
    public String getLocation()
    {
        return _location;
    }

    /**
     * Sets the location from its string form; subclasses read their fields from it.
     */
    public void setLocation(String location)
    {
        _location = location;
    }

    public String getReaderId()
    {
        return _readerId;
    }

    public void setReaderId(String readerId)
    {
        _readerId = readerId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof ReaderLocation))
            return false;
        ReaderLocation other = (ReaderLocation) o;
        String loc = getLocation();
        String otherLoc = other.getLocation();
        return _locationType == other._locationType && (loc == null ? otherLoc == null : loc.equals(otherLoc));
    }

    @Override
    public int hashCode()
    {
        String loc = getLocation();
        return 31 * _locationType + (loc == null ? 0 : loc.hashCode());
    }

    @Override
    public String toString()
    {
        return getLocation();
    }
}
