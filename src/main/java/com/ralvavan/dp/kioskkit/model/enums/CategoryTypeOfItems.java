package com.ralvavan.dp.kioskkit.model.enums;

/**
 * What a category holds: subcategories, issues or titles.
 */
public enum CategoryTypeOfItems {
    CATEGORY,
    ISSUE,
    TITLE
}
