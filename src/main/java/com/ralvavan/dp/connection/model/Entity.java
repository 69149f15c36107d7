package com.ralvavan.dp.connection.model;

/**
 * Keys of the entities in the server responses.
 */
public enum Entity {
    PRODUCTS("products"),
    PRODUCT("product");

    private final String _value;

    Entity(String value) {
        _value = value;
    }

    /**
     * @return the key of the entity in a response
     */
    public String getValue() {
        return _value;
    }
}
