package com.ralvavan.dp.connection.listener.storemodel;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Listener used to get store models (layouts of the store pages).
 */
public interface StoreModelInfoListener {

    /**
     * Called when a store model has been retrieved.
     * @param storeModelInfo the store model, null on error
     * @param extras extra data of the request, may be null
     * @param error the connection error describing the result of the request
     */
    void onStoreModelInfoRetrieved(StoreModelInfo storeModelInfo, HashMap<String, Object> extras, ConnectionError error);

    /**
     * Called when the localized store models have been retrieved.
     * @param storeModelInfos the store models
     * @param extras extra data of the request, may be null
     * @param error the connection error describing the result of the request
     */
    void onStoreModelInfoListRetrieved(List<StoreModelInfo> storeModelInfos, HashMap<String, Object> extras, ConnectionError error);
}
