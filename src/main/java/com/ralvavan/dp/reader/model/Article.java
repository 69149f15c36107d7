package com.ralvavan.dp.reader.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * An article: its title and its screens, each a page or a spread.
 */
public class Article
{
    private String _title;
    private List<Page> _pages = new ArrayList<Page>();

    public Article(String title)
    {
        _title = title;
    }

    public String getTitle()
    {
        return _title;
    }

    public List<Page> getPages()
    {
        return _pages;
    }

    public void addPage(Page page)
    {
        _pages.add(page);
    }

    /**
     * Number of pages or spreads of the article.
     */
    public int getNbrTotalPages()
    {
        return _pages.size();
    }

    /**
     * Number of screens the article shows; each page or spread is one screen.
     */
    public int getNbrTotalScreen()
    {
        return _pages.size();
    }

    /**
     * The page or spread at the index, or null outside the article. The context is kept for
     * readers that build their pages on demand.
     */
    public Page getPage(Context context, int index)
    {
        if (index < 0 || index >= _pages.size())
            return null;
        return _pages.get(index);
    }
}
