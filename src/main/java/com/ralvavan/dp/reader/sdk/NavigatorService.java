package com.ralvavan.dp.reader.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Where the reader is in the document, and the locations it moves to.
 */
public interface NavigatorService extends EngineService
{
    interface NavigationListener
    {
        /**
         * @param locations the locations now shown, never empty
         * @param userSwipe whether the user moved the page
         */
        void onNewLocations(@NonNull List<Location> locations, boolean userSwipe);
    }

    /**
     * Adds a listener; a listener added twice is called once.
     */
    void addNavigationListener(@NonNull NavigationListener listener);

    void removeNavigationListener(@NonNull NavigationListener listener);

    /**
     * @return the first location shown, or null before the first page
     */
    @Nullable
    Location getCurrentLocation();
}
