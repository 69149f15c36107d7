/*
 * Orders category-title links by ascending order value: orders 3, 1, 2 sort to 1, 2, 3, and equal
 * orders compare as 0, so a following criterion can decide.
 */
package com.ralvavan.dp.kioskkit.model.comparator;

import com.ralvavan.dp.kioskkit.model.CategoryTitle;

import java.util.Comparator;

/**
 * Sort keys for category-title links, in ascending order.
 */
public enum CategoryTitleComparator implements Comparator<CategoryTitle> {

    ORDER_SORT {
        @Override
        public int compare(CategoryTitle first, CategoryTitle second) {
            return Integer.compare(first.getOrder(), second.getOrder());
        }
    }
}
