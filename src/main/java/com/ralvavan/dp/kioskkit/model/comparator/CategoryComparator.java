/*
 * Orders categories by name with case ignored and null names first, using ComparatorUtil's string
 * comparison; wrap it in ComparatorCriteria to reverse it.
 */
package com.ralvavan.dp.kioskkit.model.comparator;

import com.ralvavan.dp.kioskkit.model.Category;

import java.util.Comparator;

/**
 * Sort keys for categories, in ascending order.
 */
public enum CategoryComparator implements Comparator<Category> {

    NAME_SORT {
        @Override
        public int compare(Category first, Category second) {
            return ComparatorUtil.compareStrings(first.getName(), second.getName());
        }
    }
}
