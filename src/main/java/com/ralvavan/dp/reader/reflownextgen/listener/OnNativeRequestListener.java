package com.ralvavan.dp.reader.reflownextgen.listener;

/**
 * Told, on the UI thread, of what the reflow web page asked the app.
 */
public interface OnNativeRequestListener
{
    /**
     * The page asks to show the pages of an article.
     */
    void onGoToPdf(String articleNumber);

    /**
     * The page tells which article it shows.
     */
    void isAtArticle(String articleNumber);

    /**
     * The page read the bookmarks.
     */
    void onGetBookmarks();

    /**
     * The page bookmarked an article.
     */
    void onAddBookmark(String articleNumber);

    /**
     * The page removed the bookmark of an article.
     */
    void onDeleteBookmark(String articleNumber);
}
