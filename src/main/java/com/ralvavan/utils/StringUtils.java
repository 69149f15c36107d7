package com.ralvavan.utils;

import android.text.TextUtils;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * Joins the string form of the items with the separator; a null item gives an empty string
     * (same contract as commons-lang's StringUtils.join).
     *
     * @param items the items to join, may be null
     * @param separator the separator, null means no separator
     * @return the joined string, or null when items is null
     */
    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang.StringUtils.join(items, separator);
    }

    /**
     * Returns the first value that is neither null nor empty.
     *
     * @param values the candidates, in order
     * @return the first non empty value, or null if there is none
     */
    public static String firstNonNullOrEmpty(String... values) {
        if (values != null) {
            for (String value : values) {
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Copies at most n bytes of src into dst, like C's strncpy: the copy stops at the first zero
     * byte of src, and the rest of the n bytes of dst are filled with zeros.
     *
     * @param dst the destination buffer
     * @param src the source bytes
     * @param n the number of bytes to write in dst
     */
    public static void strcpy(byte[] dst, byte[] src, int n) {
        int count = Math.min(n, dst.length);
        int i = 0;
        for (; i < count && i < src.length && src[i] != 0; i++) {
            dst[i] = src[i];
        }
        for (; i < count; i++) {
            dst[i] = 0;
        }
    }
}
