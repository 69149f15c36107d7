package com.ralvavan.dp.kioskkit.service.featureditem.interfaces;

import com.ralvavan.dp.kioskkit.service.featureditem.listener.FeaturedItemServiceListener;

/**
 * Interface describing methods to get and request the featured items of a key.
 */
public interface FeaturedItemServiceInterface {

    /**
     * Gets the featured items of {@code key} from the local database.
     *
     * @param key      featured item key
     * @param listener listener called with the items
     */
    void getFeaturedItemsWithKey(String key, FeaturedItemServiceListener listener);

    /**
     * Requests the featured items of {@code key} from the server.
     *
     * @param key      featured item key
     * @param listener listener called with the items
     */
    void requestFeaturedItemsWithKey(String key, FeaturedItemServiceListener listener);

    /**
     * Stops notifying {@code listener} of the running database read of {@code key}.
     */
    void stopGetFeaturedItemsWithId(String key, FeaturedItemServiceListener listener);

    /**
     * Stops notifying {@code listener} of the running request of {@code key}.
     */
    void stopRequestFeaturedItemWithId(String key, FeaturedItemServiceListener listener);

    /**
     * Tells whether the featured items of {@code key} have already been requested and are up to date.
     */
    boolean hasFeaturedItemsAlreadyBeenRequested(String key);
}
