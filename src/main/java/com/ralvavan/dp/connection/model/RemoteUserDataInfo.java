package com.ralvavan.dp.connection.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvavan.utils.CollectionsUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * One user datum kept on the server (a reading position, a favorite title...): a key, its
 * metadata and the time it was written. In JSON it is written
 * <code>{"key": "...", "metadata": "...", "timestamp": 123}</code>.
 */
public final class RemoteUserDataInfo {

    private static final String KEY_KEY = "key";
    private static final String METADATA_KEY = "metadata";
    private static final String TIMESTAMP_KEY = "timestamp";

    /**
     * The kinds of user data kept on the server.
     */
    public enum Types {
        READING_HISTORY("readingHistory"),
        FAVORITE_TITLE("favoriteTitle");

        private final String _ccKey;

        Types(String ccKey) {
            _ccKey = ccKey;
        }

        /**
         * @return the name of the type in the requests
         */
        public String getCCKey() {
            return _ccKey;
        }
    }

    private String _key;
    private String _metadata;
    private long _timestamp;

    /**
     * @param key       the key of the datum
     * @param metadata  the metadata of the datum
     * @param timestamp the time the datum was written
     */
    public RemoteUserDataInfo(String key, String metadata, long timestamp) {
        _key = key;
        _metadata = metadata;
        _timestamp = timestamp;
    }

    public String getKey() {
        return _key;
    }

    public String getMetadata() {
        return _metadata;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    /**
     * Builds the data of a response collection and adds them to the given collection. Metadata
     * that are not a string are kept as their JSON text.
     *
     * @param result     the collection to fill
     * @param collection the maps of the response
     */
    public static void fromJSONCollection(Collection<RemoteUserDataInfo> result, List<Map<String, Object>> collection) {
        Gson gson = new Gson();
        for (Map<String, Object> map : collection) {
            Object metadata = map.get(METADATA_KEY);
            String metadataString = (metadata == null || metadata instanceof String) ? (String) metadata : gson.toJson(metadata);
            result.add(new RemoteUserDataInfo(CollectionsUtils.optStringFromMap(map, KEY_KEY, null), metadataString,
                    CollectionsUtils.optLongFromMap(map, TIMESTAMP_KEY, 0L)));
        }
    }

    /**
     * @param userDatas the data to write
     * @return the JSON array of the data
     */
    public static String toJSONCollection(Collection<RemoteUserDataInfo> userDatas) {
        JsonArray array = new JsonArray();
        for (RemoteUserDataInfo info : userDatas) {
            array.add(toJsonObject(info));
        }
        return array.toString();
    }

    /**
     * Appends the JSON object of one datum.
     *
     * @param builder the builder to append to
     * @param info    the datum to write
     */
    public static void toJSON(StringBuilder builder, RemoteUserDataInfo info) {
        builder.append(toJsonObject(info).toString());
    }

    /**
     * Reads one datum written by {@link #toJSON(StringBuilder, RemoteUserDataInfo)}.
     *
     * @param json the JSON object of the datum
     * @return the datum
     * @throws IllegalStateException when the text is not a JSON object
     */
    public static RemoteUserDataInfo fromJSON(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        JsonElement key = object.get(KEY_KEY);
        JsonElement metadata = object.get(METADATA_KEY);
        JsonElement timestamp = object.get(TIMESTAMP_KEY);
        return new RemoteUserDataInfo(key == null || key.isJsonNull() ? null : key.getAsString(),
                metadata == null || metadata.isJsonNull() ? null : (metadata.isJsonPrimitive() ? metadata.getAsString() : metadata.toString()),
                timestamp == null || timestamp.isJsonNull() ? 0L : timestamp.getAsLong());
    }

    private static JsonObject toJsonObject(RemoteUserDataInfo info) {
        JsonObject object = new JsonObject();
        object.addProperty(KEY_KEY, info.getKey());
        object.addProperty(METADATA_KEY, info.getMetadata());
        object.addProperty(TIMESTAMP_KEY, info.getTimestamp());
        return object;
    }
}
