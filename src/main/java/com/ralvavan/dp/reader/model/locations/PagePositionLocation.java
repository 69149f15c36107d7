package com.ralvavan.dp.reader.model.locations;

/**
 * Position of a page: article index, index of the page (or spread) in the article and index of
 * the sub-page in a spread (0 for a single page). The location string is
 * "article,page,subPage", for example "0,3,1".
 */
public class PagePositionLocation extends ReaderLocation
{
    private static final long serialVersionUID = 1L;

    private int _articleIndex;
    private int _indexInArticle;
    private int _subPageIndex;

    public PagePositionLocation(int articleIndex, int indexInArticle, int subPageIndex)
    {
        super(LOCATION_TYPE_PAGE_POSITION);
        _articleIndex = articleIndex;
        _indexInArticle = indexInArticle;
        _subPageIndex = subPageIndex;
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

    @Override
    public String getLocation()
    {
        return _articleIndex + "," + _indexInArticle + "," + _subPageIndex;
    }

    /**
     * Reads "article,page[,subPage]"; missing or malformed numbers are 0.
     */
    @Override
    public void setLocation(String location)
    {
        int[] values = new int[3];
        if (location != null)
        {
            String[] parts = location.trim().split("[\\s,]+");
            for (int i = 0; i < parts.length && i < 3; i++)
            {
                try
                {
                    values[i] = Integer.parseInt(parts[i]);
                }
                catch (NumberFormatException e)
                {
                    values[i] = 0;
                }
            }
        }
        _articleIndex = values[0];
        _indexInArticle = values[1];
        _subPageIndex = values[2];
    }
}
