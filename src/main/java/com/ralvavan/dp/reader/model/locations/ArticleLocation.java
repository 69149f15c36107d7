package com.ralvavan.dp.reader.model.locations;

/**
 * Location of an article of a reflow reader; the location string is the article id.
 */
public class ArticleLocation extends ReaderLocation
{
    private static final long serialVersionUID = 1L;

    public ArticleLocation(String readerId, String articleId)
    {
        super(LOCATION_TYPE_ARTICLE);
        _readerId = readerId;
        _location = articleId;
    }
}
