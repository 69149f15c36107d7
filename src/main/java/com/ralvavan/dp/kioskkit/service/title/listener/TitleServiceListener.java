package com.ralvavan.dp.kioskkit.service.title.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * Receives the titles of a title service request.
 */
public interface TitleServiceListener {

    /**
     * Called with one title.
     */
    void onRequestTitleGot(Title title, ConnectionError error);

    /**
     * Called with the titles.
     */
    void onRequestTitlesGot(List<Title> titles, ConnectionError error);
}
