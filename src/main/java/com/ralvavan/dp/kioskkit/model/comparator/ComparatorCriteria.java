package com.ralvavan.dp.kioskkit.model.comparator;

import java.util.Comparator;

/**
 * One sort key (a constant of IssueComparator, TitleComparator, CategoryComparator...) with its
 * direction.
 */
public class ComparatorCriteria {

    private final Comparator<?> _comparator;
    private final boolean _ascending;

    /**
     * An ascending sort on the key.
     */
    public ComparatorCriteria(Comparator<?> comparator) {
        this(comparator, true);
    }

    public ComparatorCriteria(Comparator<?> comparator, boolean ascending) {
        _comparator = comparator;
        _ascending = ascending;
    }

    public Comparator<?> getComparator() {
        return _comparator;
    }

    public boolean isAscending() {
        return _ascending;
    }
}
