package com.ralvavan.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for collections and for the maps decoded from JSON (see {@link JSONUtils}).
 */
public class CollectionsUtils {

    /**
     * A condition on one item.
     *
     * @param <T> the item type
     */
    public interface Predicate<T> {

        /**
         * @param item the item to test
         * @return true when the item matches
         */
        boolean apply(T item);
    }

    /**
     * Returns the first item of the collection that matches the predicate.
     *
     * @return the first matching item, or null if none matches
     */
    public static <T> T find(Collection<T> collection, Predicate<T> predicate) {
        if (collection != null) {
            for (T item : collection) {
                if (predicate.apply(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new list with the items of the collection that match the predicate, in iteration
     * order.
     */
    public static <T> List<T> filter(Collection<T> collection, Predicate<T> predicate) {
        List<T> result = new ArrayList<T>();
        if (collection != null) {
            for (T item : collection) {
                if (predicate.apply(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Returns the items of the collection in a new list, in iteration order (null gives an empty
     * list).
     */
    public static <T> List<T> collectionToList(Collection<T> collection) {
        return collection != null ? new ArrayList<T>(collection) : new ArrayList<T>();
    }

    /**
     * Returns the value for the key as a String. Strings are returned as they are, numbers and
     * booleans as their text; a missing, null or other value gives the default.
     */
    public static String optStringFromMap(Map<String, ?> map, String key, String defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return defaultValue;
    }

    /**
     * Returns the value for the key as a boolean: a Boolean, a number (non zero is true) or the
     * text "true"/"false"/"1"/"0"; anything else gives the default.
     */
    public static boolean optBooleanFromMap(Map<String, ?> map, String key, boolean defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
                return true;
            }
            if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * Returns the value for the key as an int: a number or a numeric text; anything else gives
     * the default.
     */
    public static int optIntFromMap(Map<String, ?> map, String key, int defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return (int) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Returns the value for the key as a long: a number or a numeric text; anything else gives
     * the default.
     */
    public static long optLongFromMap(Map<String, ?> map, String key, long defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(((String) value).trim());
                } catch (NumberFormatException e2) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Returns the value for the key when it is a map (a copy is made when it is not a HashMap);
     * anything else gives the default.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> optHashMapFromMap(Map<String, ?> map, String key, HashMap<String, Object> defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (value instanceof HashMap) {
            return (HashMap<String, Object>) value;
        }
        if (value instanceof Map) {
            return new HashMap<String, Object>((Map<String, Object>) value);
        }
        return defaultValue;
    }

    /**
     * Returns the value for the key when it is a list, as a new list of the maps it holds (other
     * elements are skipped); anything else gives the default.
     */
    @SuppressWarnings("unchecked")
    public static List<HashMap<String, Object>> optHashMapListFromMap(Map<String, ?> map, String key, List<HashMap<String, Object>> defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (!(value instanceof Collection)) {
            return defaultValue;
        }
        List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        for (Object item : (Collection<Object>) value) {
            if (item instanceof HashMap) {
                result.add((HashMap<String, Object>) item);
            } else if (item instanceof Map) {
                result.add(new HashMap<String, Object>((Map<String, Object>) item));
            }
        }
        return result;
    }

    /**
     * Returns the value for the key when it is a list, as a new list of the text of its non null
     * elements; anything else gives the default.
     */
    @SuppressWarnings("unchecked")
    public static List<String> optStringListFromMap(Map<String, ?> map, String key, List<String> defaultValue) {
        Object value = map != null ? map.get(key) : null;
        if (!(value instanceof Collection)) {
            return defaultValue;
        }
        List<String> result = new ArrayList<String>();
        for (Object item : (Collection<Object>) value) {
            if (item != null) {
                result.add(item.toString());
            }
        }
        return result;
    }
}
