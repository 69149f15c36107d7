package com.ralvavan.dp.reader.sdk;

/**
 * A place in a document as the SDK sees it: the id of the reader it belongs to and a type
 * ({@link #TYPE_PAGE_POSITION}, {@link #TYPE_ANCHOR} or {@link #TYPE_ARTICLE}). Two locations
 * are equal when reader, type and place are equal.
 */
public abstract class Location
{
    public static final int TYPE_PAGE_POSITION = 0;
    public static final int TYPE_ANCHOR = 1;
    public static final int TYPE_ARTICLE = 4;

    protected String _readerID;

    protected Location(String readerID)
    {
        _readerID = readerID;
    }

    /**
     * @return the id of the reader the location belongs to, may be null
     */
    public String getReaderID()
    {
        return _readerID;
    }

    /**
     * @return the type of location
     */
    public abstract int getType();

    /**
     * @return the place inside the reader, as a string
     */
    protected abstract String getPlace();

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof Location))
            return false;
        Location other = (Location) o;
        return getType() == other.getType() && equal(_readerID, other._readerID) && equal(getPlace(), other.getPlace());
    }

    @Override
    public int hashCode()
    {
        int result = getType();
        result = 31 * result + (_readerID == null ? 0 : _readerID.hashCode());
        result = 31 * result + (getPlace() == null ? 0 : getPlace().hashCode());
        return result;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + _readerID + ":" + getPlace() + "]";
    }

    private static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A page of a page reader: article index, index of the page (or spread) in the article and
     * index of the sub-page in a spread.
     */
    public static class PagePositionLocation extends Location
    {
        private final int _article;
        private final int _page;
        private final int _subPage;

        public PagePositionLocation(String readerID, int article, int page, int subPage)
        {
            super(readerID);
            _article = article;
            _page = page;
            _subPage = subPage;
        }

        public int getArticle()
        {
            return _article;
        }

        public int getPage()
        {
            return _page;
        }

        public int getSubPage()
        {
            return _subPage;
        }

        @Override
        public int getType()
        {
            return TYPE_PAGE_POSITION;
        }

        @Override
        protected String getPlace()
        {
            return _article + "," + _page + "," + _subPage;
        }
    }

    /**
     * An article of a reflow reader.
     */
    public static class ArticleLocation extends Location
    {
        private final String _article;

        public ArticleLocation(String readerID, String article)
        {
            super(readerID);
            _article = article;
        }

        /**
         * @return the id of the article
         */
        public String getArticle()
        {
            return _article;
        }

        @Override
        public int getType()
        {
            return TYPE_ARTICLE;
        }

        @Override
        protected String getPlace()
        {
            return _article;
        }
    }

    /**
     * A named anchor of the document.
     */
    public static class AnchorLocation extends Location
    {
        private final String _anchor;

        public AnchorLocation(String readerID, String anchor)
        {
            super(readerID);
            _anchor = anchor;
        }

        public String getAnchor()
        {
            return _anchor;
        }

        @Override
        public int getType()
        {
            return TYPE_ANCHOR;
        }

        @Override
        protected String getPlace()
        {
            return _anchor;
        }
    }
}
