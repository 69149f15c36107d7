package com.ralvavan.dp.kioskkit.listener.product;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;

import java.util.List;

/**
 * Receives the products matching a list of SKUs.
 */
public interface ProductsBySku {

    /**
     * Called with the products, or null on error.
     */
    void callback(List<Product> products, boolean moreToLoad, ConnectionError error);
}
