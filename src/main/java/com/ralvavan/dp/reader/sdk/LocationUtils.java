package com.ralvavan.dp.reader.sdk;

import android.support.annotation.Nullable;

import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.ArticleLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

/**
 * Converts between the engine's {@link ReaderLocation}s and the SDK's {@link Location}s.
 */
public class LocationUtils
{
    /**
     * @return the engine location of an SDK location, carrying its reader id; null for null
     */
    @Nullable
    public static ReaderLocation toReaderLocation(@Nullable Location loc)
    {
        ReaderLocation result = null;
        if (loc instanceof Location.PagePositionLocation)
        {
            Location.PagePositionLocation ppl = (Location.PagePositionLocation) loc;
            result = new PagePositionLocation(ppl.getArticle(), ppl.getPage(), ppl.getSubPage());
        }
        else if (loc instanceof Location.ArticleLocation)
        {
            result = new ArticleLocation(loc.getReaderID(), ((Location.ArticleLocation) loc).getArticle());
        }
        else if (loc instanceof Location.AnchorLocation)
        {
            result = new AnchorLocation(((Location.AnchorLocation) loc).getAnchor());
        }
        if (result != null)
        {
            result.setReaderId(loc.getReaderID());
        }
        return result;
    }

    /**
     * @return the SDK location of an engine location, in the reader it names; null for null
     */
    @Nullable
    public static Location fromReaderLocation(@Nullable ReaderLocation readerLoc)
    {
        if (readerLoc == null)
        {
            return null;
        }
        String readerId = readerLoc.getReaderId();
        if (readerLoc instanceof PagePositionLocation)
        {
            PagePositionLocation ppl = (PagePositionLocation) readerLoc;
            return new Location.PagePositionLocation(readerId, ppl.getArticleIndex(), ppl.getIndexInArticle(), ppl.getSubPageIndex());
        }
        if (readerLoc.getLocationType() == ReaderLocation.LOCATION_TYPE_ARTICLE)
        {
            return new Location.ArticleLocation(readerId, readerLoc.getLocation());
        }
        return new Location.AnchorLocation(readerId, readerLoc.getLocation());
    }

    /**
     * @return the location of a page in the given reader
     */
    public static Location.PagePositionLocation fromPage(String readerId, Page page)
    {
        return new Location.PagePositionLocation(readerId, page.getArticleIndex(), page.getIndexInArticle(), page.getSubPageIndex());
    }
}
