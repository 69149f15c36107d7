package com.ralvavan.dp.connection.model.product;

/**
 * Keys of the product request parameters.
 */
public enum WSProductKey {
    PRODUCT_SKUS("productSkus"),
    PRODUCT_TYPES("productTypes");

    private final String _value;

    WSProductKey(String value) {
        _value = value;
    }

    /**
     * @return the key of the parameter in a request
     */
    public String getValue() {
        return _value;
    }
}
