/*
 * Offers three sort keys for issues: name and title bundle id compare with case ignored,
 * publication date compares chronologically, and in all three a null value sorts before any
 * non-null one.
 */
package com.ralvavan.dp.kioskkit.model.comparator;

import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.Comparator;

/**
 * Sort keys for issues, in ascending order.
 */
public enum IssueComparator implements Comparator<Issue> {

    NAME_SORT {
        @Override
        public int compare(Issue first, Issue second) {
            return ComparatorUtil.compareStrings(first.getName(), second.getName());
        }
    },

    PUBLICATION_DATE_SORT {
        @Override
        public int compare(Issue first, Issue second) {
            return ComparatorUtil.compareDates(first.getPublicationDate(), second.getPublicationDate());
        }
    },

    TITLE_BUNDLE_ID_SORT {
        @Override
        public int compare(Issue first, Issue second) {
            // Equal bundle ids compare as 0, so combined with PUBLICATION_DATE_SORT in
            // ComparatorUtil.getComparator this orders each title's issues by date.
            return ComparatorUtil.compareStrings(first.getTitleBundleId(), second.getTitleBundleId());
        }
    }
}
