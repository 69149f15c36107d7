package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of an article: its name (caption), its size in document units, its image and thumbnail
 * files, its reading motions and layout elements, and its position (article index, index in the
 * article and, inside a spread, sub-page index). The part names the downloadable resource that
 * brings the page's files.
 */
public class Page
{
    protected String _name;
    protected Constants.Size _size = new Constants.Size();
    protected String _imagePath;
    protected String _thumbnailPath;
    protected int _articleIndex;
    protected int _indexInArticle;
    protected int _subPageIndex;
    protected List<ReadingMotion> _readingMotions = new ArrayList<ReadingMotion>();
    protected List<LayoutElementDescription> _layoutElements = new ArrayList<LayoutElementDescription>();

    public Page(String name, Constants.Size size)
    {
        _name = name;
        if (size != null)
            _size = size;
    }

    public String getName()
    {
        return _name;
    }

    public Constants.Size getSize()
    {
        return _size;
    }

    /**
     * Full path of the page image, or null when the page has none (PDF pages are drawn from the
     * PDF file).
     */
    public String getImagePath()
    {
        return _imagePath;
    }

    public void setImagePath(String imagePath)
    {
        _imagePath = imagePath;
    }

    /**
     * Full path of the thumbnail, falling back to the page image.
     */
    public String getThumbnailPath()
    {
        return _thumbnailPath != null ? _thumbnailPath : _imagePath;
    }

    public void setThumbnailPath(String thumbnailPath)
    {
        _thumbnailPath = thumbnailPath;
    }

    public int getArticleIndex()
    {
        return _articleIndex;
    }

    public int getIndexInArticle()
    {
        return _indexInArticle;
    }

    public int getSubPageIndex()
    {
        return _subPageIndex;
    }

    public void setPosition(int articleIndex, int indexInArticle, int subPageIndex)
    {
        _articleIndex = articleIndex;
        _indexInArticle = indexInArticle;
        _subPageIndex = subPageIndex;
    }

    public List<ReadingMotion> getReadingMotions()
    {
        return _readingMotions;
    }

    public List<LayoutElementDescription> getLayoutElements()
    {
        return _layoutElements;
    }

    /**
     * The page positions this page shows: one for a page, one per sub-page for a spread.
     */
    public List<ReaderLocation> getLocations()
    {
        List<ReaderLocation> locations = new ArrayList<ReaderLocation>();
        locations.add(new PagePositionLocation(_articleIndex, _indexInArticle, _subPageIndex));
        return locations;
    }

    @Override
    public String toString()
    {
        return _name;
    }
}
