package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

/**
 * Listener used to get the titles matching a search.
 */
public interface TitleSearchListener {

    /**
     * Called when the search is over.
     * @param result the matching titles
     * @param error the connection error describing the result of the request
     */
    void onSearchFinished(List<TitleInfo> result, ConnectionError error);
}
