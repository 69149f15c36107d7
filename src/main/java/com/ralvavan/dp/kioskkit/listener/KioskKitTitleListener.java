package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * Receives one title or a list of titles.
 */
public interface KioskKitTitleListener {

    /**
     * Called with the title, once saved.
     */
    void onTitleUpdated(Title title, ConnectionError error);

    /**
     * Called with the titles, once saved.
     */
    void onTitlesUpdated(List<Title> titles, ConnectionError error);
}
