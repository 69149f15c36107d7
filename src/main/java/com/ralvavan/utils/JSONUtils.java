package com.ralvavan.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns JSON text into plain Java values: an object gives a {@code HashMap<String, Object>}, an
 * array an {@code ArrayList<Object>}, an integral number a {@link BigInteger}, any other number a
 * {@link Double}, a boolean a {@link Boolean}, a string a {@link String} and null gives null.
 */
public class JSONUtils {

    /**
     * Parses a JSON object.
     *
     * @param json the JSON text
     * @return the object as a map, or null when the text is null, is not valid JSON or is not an
     * object
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> dictionaryWithJSONString(String json) {
        if (json == null) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element != null && element.isJsonObject()) {
                return (HashMap<String, Object>) getValueFromJsonElement(element);
            }
        } catch (JsonParseException e) {
            // not valid JSON: null is returned
        }
        return null;
    }

    /**
     * Converts a JSON element into plain Java values (see the class comment).
     *
     * @param element the element, may be null
     * @return the converted value
     */
    public static Object getValueFromJsonElement(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                map.put(entry.getKey(), getValueFromJsonElement(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            JsonArray array = (JsonArray) element;
            ArrayList<Object> list = new ArrayList<Object>(array.size());
            for (JsonElement item : array) {
                list.add(getValueFromJsonElement(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                return number.toBigIntegerExact();
            } catch (ArithmeticException e) {
                return number.doubleValue();
            }
        }
        return primitive.getAsString();
    }
}
