package com.ralvavan.dp.connection.model.search;

/**
 * The kinds of entity a search can look for.
 */
public enum SearchTypeEnum {
    ISSUE("issue"),
    TITLE("title"),
    CATEGORY("category");

    private final String _value;

    SearchTypeEnum(String value) {
        _value = value;
    }

    /**
     * @return the name of the entity in a search request
     */
    public String getValue() {
        return _value;
    }
}
