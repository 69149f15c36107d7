package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

/**
 * Listener used to get one title.
 */
public interface TitleListener {

    /**
     * Called when the title has been retrieved.
     * @param titleInfo the title, null on error
     * @param error the connection error describing the result of the request
     */
    void onTitleFinished(TitleInfo titleInfo, ConnectionError error);
}
