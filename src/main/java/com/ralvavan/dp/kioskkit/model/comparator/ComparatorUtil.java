package com.ralvavan.dp.kioskkit.model.comparator;

import java.util.Comparator;
import java.util.Date;

/**
 * Builds one comparator out of sort criteria.
 */
public final class ComparatorUtil {

    private ComparatorUtil() {
    }

    /**
     * A comparator that applies the criteria in order: the second one decides only between items
     * the first one finds equal, and so on. The keys must all be for the type being sorted.
     */
    public static <T> Comparator<T> getComparator(final ComparatorCriteria... criteria) {
        return new Comparator<T>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(T first, T second) {
                for (ComparatorCriteria criterion : criteria) {
                    int result = ((Comparator<T>) criterion.getComparator()).compare(first, second);
                    if (result != 0) {
                        return criterion.isAscending() ? result : -result;
                    }
                }
                return 0;
            }
        };
    }

    /**
     * Compares strings ignoring case, nulls first.
     */
    static int compareStrings(String first, String second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        return first.compareToIgnoreCase(second);
    }

    /**
     * Compares dates, nulls first.
     */
    static int compareDates(Date first, Date second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        return first.compareTo(second);
    }
}
