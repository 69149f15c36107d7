package com.ralvavan.dp.connection.model.product;

/**
 * The kinds of product the server sells.
 */
public enum ProductType {
    SUBSCRIPTION_PRODUCT("SUBSCRIPTION_PRODUCT");

    private final String _value;

    ProductType(String value) {
        _value = value;
    }

    /**
     * @return the value of the type as the server names it
     */
    public String getValue() {
        return _value;
    }
}
