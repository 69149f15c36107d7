/*
 * Sorts titles by name with case ignored, or by creation date oldest first; null names or dates
 * come before set ones, so titles without a creation date lead a date sort.
 */
package com.ralvavan.dp.kioskkit.model.comparator;

import com.ralvavan.dp.kioskkit.model.Title;

import java.util.Comparator;

/**
 * Sort keys for titles, in ascending order.
 */
public enum TitleComparator implements Comparator<Title> {

    NAME_SORT {
        @Override
        public int compare(Title first, Title second) {
            return ComparatorUtil.compareStrings(first.getName(), second.getName());
        }
    },

    CREATION_DATE_SORT {
        @Override
        public int compare(Title first, Title second) {
            return ComparatorUtil.compareDates(first.getCreationDate(), second.getCreationDate());
        }
    }
}
