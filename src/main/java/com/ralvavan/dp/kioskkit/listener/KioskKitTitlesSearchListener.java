package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * Receives the titles found by a search on the server.
 */
public interface KioskKitTitlesSearchListener {

    /**
     * Called with the titles matching {@code searchTerm}, or null on error.
     */
    void onTitlesWithSearchTermRetrieved(List<Title> titles, String searchTerm, ConnectionError error);
}
