package com.ralvavan.dp.connection.model.search;

/**
 * Keys under which a search request gives the fields wanted for each kind of entity.
 */
public enum SearchFieldTypeEnum {
    ISSUE_FIELD("issueFields"),
    TITLE_FIELD("titleFields"),
    CATEGORY_FIELD("categoryFields");

    private final String _value;

    SearchFieldTypeEnum(String value) {
        _value = value;
    }

    /**
     * @return the key of the fields in a search request
     */
    public String getValue() {
        return _value;
    }
}
