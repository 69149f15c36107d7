package com.ralvavan.dp.connection.listener;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;

import java.util.List;

/**
 * Listener used to get {@link FeaturedItemInfo} when retrieving {@link FeaturedItemInfo}.
 */
public interface FeaturedItemInfoListener {

    /**
     * Called after featured item elements retrieving.
     *
     * @param applicationId the application id used to retrieve the featured item elements
     * @param featuredId the featured item id
     * @param featuredItemInfos the featured item infos
     * @param error the connection error describing the result of the request
     */
    void onFeaturedItemsRetrieved(@NonNull String applicationId, @NonNull String featuredId, @NonNull List<FeaturedItemInfo> featuredItemInfos, @NonNull ConnectionError error);
}
