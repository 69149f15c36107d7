package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.List;

/**
 * Listener used to get the navigation menu of the application.
 */
public interface NavigationMenuListener {

    /**
     * Called when the navigation menu has been retrieved.
     * @param menuItems the menu entries (category infos), null on error
     * @param error the connection error describing the result of the request
     */
    void onNavigationMenuRetrieved(List<?> menuItems, ConnectionError error);
}
