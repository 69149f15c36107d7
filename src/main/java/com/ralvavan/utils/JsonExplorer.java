package com.ralvavan.utils;

import java.util.HashMap;

/**
 * Reads values from a JSON object with defaults, without throwing on bad input.
 */
public class JsonExplorer {

    private final HashMap<String, Object> _values;

    /**
     * @param json the JSON text of an object; null or invalid text behaves as an empty object
     */
    public JsonExplorer(String json) {
        HashMap<String, Object> values = JSONUtils.dictionaryWithJSONString(json);
        _values = values != null ? values : new HashMap<String, Object>();
    }

    /**
     * @return the value for the key as text, or the default when it is missing or not a scalar
     */
    public String optString(String key, String defaultValue) {
        return CollectionsUtils.optStringFromMap(_values, key, defaultValue);
    }

    /**
     * @return the value for the key as a boolean (true/false, or a number, non zero being true),
     * or the default
     */
    public boolean optBoolean(String key, boolean defaultValue) {
        return CollectionsUtils.optBooleanFromMap(_values, key, defaultValue);
    }
}
