/*
 * Orders category-issue links by their integer order value, smallest first; Integer.compare avoids
 * the overflow that subtracting two extreme orders could cause.
 */
package com.ralvavan.dp.kioskkit.model.comparator;

import com.ralvavan.dp.kioskkit.model.CategoryIssue;

import java.util.Comparator;

/**
 * Sort keys for category-issue links, in ascending order.
 */
public enum CategoryIssueComparator implements Comparator<CategoryIssue> {

    ORDER_SORT {
        @Override
        public int compare(CategoryIssue first, CategoryIssue second) {
            return Integer.compare(first.getOrder(), second.getOrder());
        }
    }
}
