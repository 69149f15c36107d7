package com.ralvavan.dp.kioskkit.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Local copy of one user datum kept on the server (a reading history entry, a favourite
 * title...). A reading history entry is keyed by its issue id, and its metadata is a JSON object:
 * {"timestamp": long, "crossLocation": string, "sources": {sourceId: location}}.
 */
@DatabaseTable(tableName = RemoteUserData.DB_TABLE_NAME)
public class RemoteUserData {

    public static final String DB_TABLE_NAME = "RemoteUserData";

    public static final String ID_FIELD_NAME = "id";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String KEY_FIELD_NAME = "key";
    public static final String METADATA_FIELD_NAME = "metadata";
    public static final String TIMESTAMP_FIELD_NAME = "timestamp";

    private static final String METADATA_TIMESTAMP = "timestamp";
    private static final String METADATA_CROSS_LOCATION = "crossLocation";
    private static final String METADATA_SOURCES = "sources";

    private static final Gson sGson = new Gson();

    /**
     * The key for reading history, which the controller looks up by id; "type_key" for the other
     * types, so that the same key under two types gives two rows.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = TYPE_FIELD_NAME, dataType = DataType.ENUM_STRING, index = true)
    protected RemoteUserDataInfo.Types _type;

    @DatabaseField(columnName = KEY_FIELD_NAME, dataType = DataType.STRING, index = true)
    protected String _key;

    @DatabaseField(columnName = METADATA_FIELD_NAME, dataType = DataType.LONG_STRING)
    protected String _metadata;

    @DatabaseField(columnName = TIMESTAMP_FIELD_NAME, dataType = DataType.LONG)
    protected long _timestamp;

    /**
     * Needed by ORMLite.
     */
    RemoteUserData() {
    }

    public RemoteUserData(RemoteUserDataInfo.Types type, RemoteUserDataInfo info) {
        _type = type;
        _key = info.getKey();
        _metadata = info.getMetadata();
        _timestamp = info.getTimestamp();
        _id = type == RemoteUserDataInfo.Types.READING_HISTORY ? _key : type.name() + "_" + _key;
    }

    public String getKey() {
        return _key;
    }

    public String getMetadata() {
        return _metadata;
    }

    /**
     * Puts the reading position of the given data into the old metadata: the source's location
     * replaces the one stored for that source, a non-null cross location replaces the stored one,
     * and the timestamp is updated.
     *
     * @param oldMetadata the stored metadata, may be null or unreadable (then it starts empty)
     * @return the merged metadata JSON
     */
    public static String mergeReadingHistoryMetaData(String oldMetadata, ReadingHistoryData readingHistoryData, long timestamp) {
        JsonObject metadata = parseMetadata(oldMetadata);

        JsonObject sources = metadata.has(METADATA_SOURCES) && metadata.get(METADATA_SOURCES).isJsonObject()
                ? metadata.getAsJsonObject(METADATA_SOURCES) : new JsonObject();
        if (readingHistoryData.getSourceID() != null && readingHistoryData.getLastLocation() != null) {
            sources.add(readingHistoryData.getSourceID(), sGson.toJsonTree(readingHistoryData.getLastLocation()));
        }
        metadata.add(METADATA_SOURCES, sources);

        if (readingHistoryData.getLastCrossLocation() != null) {
            metadata.addProperty(METADATA_CROSS_LOCATION, readingHistoryData.getLastCrossLocation());
        }
        metadata.addProperty(METADATA_TIMESTAMP, timestamp);

        return metadata.toString();
    }

    /**
     * The last location stored for the source, or null.
     */
    public static ReadingHistoryData.LocationInfos getLastSourceLocationFromMetadata(String metadata, String sourceId) {
        JsonObject object = parseMetadata(metadata);
        if (sourceId != null && object.has(METADATA_SOURCES) && object.get(METADATA_SOURCES).isJsonObject()) {
            JsonElement location = object.getAsJsonObject(METADATA_SOURCES).get(sourceId);
            if (location != null && !location.isJsonNull()) {
                try {
                    return sGson.fromJson(location, ReadingHistoryData.LocationInfos.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * The last cross-source location stored, or null.
     */
    public static String getLastCrossLocationFromMetadata(String metadata) {
        JsonObject object = parseMetadata(metadata);
        JsonElement crossLocation = object.get(METADATA_CROSS_LOCATION);
        return crossLocation != null && crossLocation.isJsonPrimitive() ? crossLocation.getAsString() : null;
    }

    private static JsonObject parseMetadata(String metadata) {
        if (metadata != null && !metadata.isEmpty()) {
            try {
                JsonElement element = JsonParser.parseString(metadata);
                if (element.isJsonObject()) {
                    return element.getAsJsonObject();
                }
            } catch (JsonParseException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return new JsonObject();
    }

    @Override
    public String toString() {
        return "[RemoteUserData type=" + _type + ", key=" + _key + ", timestamp=" + _timestamp + "]";
    }
}
