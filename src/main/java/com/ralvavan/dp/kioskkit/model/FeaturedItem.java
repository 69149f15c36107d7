/*
 * Stores one featured entry copied from a FeaturedItemInfo: its id, the key of its list and its
 * index within that list. The key column is indexed, so all entries of one list can be read back
 * together.
 */
package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A featured item (banner, highlighted issue...) stored under the key of the list it came in,
 * at its position in that list.
 */
@DatabaseTable(tableName = FeaturedItem.DB_TABLE_NAME)
public class FeaturedItem {

    public static final String DB_TABLE_NAME = "FeaturedItem";

    public static final String ID_FIELD_NAME = "id";
    public static final String KEY_FIELD_NAME = "key";
    public static final String INDEX_FIELD_NAME = "index";

    /**
     * The item id alone is the primary key, so one id can hold only one key and one index at a
     * time.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = KEY_FIELD_NAME, dataType = DataType.STRING, index = true)
    protected String _key;

    @DatabaseField(columnName = INDEX_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _index;

    /**
     * Needed by ORMLite.
     */
    FeaturedItem() {
    }

    /**
     * Copies the three values from the info object, which must be non-null.
     */
    public FeaturedItem(FeaturedItemInfo featuredItemInfo) {
        _id = featuredItemInfo.getId();
        _key = featuredItemInfo.getKey();
        _index = featuredItemInfo.getIndex();
    }

    public String getId() {
        return _id;
    }

    public String getKey() {
        return _key;
    }

    @Override
    public String toString() {
        return "[FeaturedItem id=" + _id + ", key=" + _key + ", index=" + _index + "]";
    }
}
