package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

/**
 * Listener used to get the titles page by page.
 */
public interface AllTitlesPaginatedListener extends AllTitlesListener {

    /**
     * Called when a page of titles has been retrieved.
     * @param titles the titles of the page
     * @param error the connection error describing the result of the request
     * @param moreToLoad true when the server holds more titles
     */
    void onPaginatedTitlesGot(List<TitleInfo> titles, ConnectionError error, boolean moreToLoad);
}
