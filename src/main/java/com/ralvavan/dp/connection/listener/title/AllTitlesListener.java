package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

/**
 * Listener used to get the titles.
 */
public interface AllTitlesListener {

    /**
     * Called when the titles have been retrieved.
     * @param titles the titles
     * @param error the connection error describing the result of the request
     */
    void onAllTitlesFinished(List<TitleInfo> titles, ConnectionError error);
}
