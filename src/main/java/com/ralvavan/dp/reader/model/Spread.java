package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of several pages side by side (a scene). Its size is the size of the whole spread;
 * its sub-pages are laid out left to right.
 */
public class Spread extends Page
{
    private String _id;
    private List<Page> _pages = new ArrayList<Page>();

    public Spread(String id, String name, Constants.Size size)
    {
        super(name, size);
        _id = id;
    }

    public String getId()
    {
        return _id;
    }

    public List<Page> getPages()
    {
        return _pages;
    }

    public int getNumberOfPages()
    {
        return _pages.size();
    }

    /**
     * Adds a sub-page; it takes the spread's position with the next sub-page index.
     */
    public void addPage(Page page)
    {
        page.setPosition(_articleIndex, _indexInArticle, _pages.size());
        _pages.add(page);
    }

    /**
     * Moves the spread and its sub-pages together.
     */
    @Override
    public void setPosition(int articleIndex, int indexInArticle, int subPageIndex)
    {
        super.setPosition(articleIndex, indexInArticle, 0);
        for (int i = 0; i < _pages.size(); i++)
            _pages.get(i).setPosition(articleIndex, indexInArticle, i);
    }

    @Override
    public List<ReaderLocation> getLocations()
    {
        List<ReaderLocation> locations = new ArrayList<ReaderLocation>();
        for (Page page : _pages)
            locations.addAll(page.getLocations());
        return locations;
    }
}
