package com.ralvavan.dp.connection.listener.product;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

/**
 * Listener used to get products.
 */
public interface ProductsInfoListener {

    /**
     * Called when the products have been retrieved.
     * @param productInfos the products
     * @param moreToLoad true when the server holds more products
     * @param error the connection error describing the result of the request
     */
    void callback(List<ProductInfo> productInfos, boolean moreToLoad, ConnectionError error);
}
