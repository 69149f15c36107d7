/*
 * Maps one category row for ORMLite. Plain fields hold scalar values, the parent is a foreign
 * reference, and several fields hold long strings stored as given. Only the metadata string is
 * decoded again, through one Gson shared by every instance, into a fresh map on each call.
 * Identity rests on the id alone, so hash-based collections treat two instances with the same id
 * as one category.
 */
package com.ralvavan.dp.kioskkit.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A kiosk category. Root categories have no parent; the list and map fields are kept as the
 * JSON strings the controller builds.
 */
@DatabaseTable(tableName = Category.DB_TABLE_NAME)
public class Category implements Serializable {

    /**
     * Fixed, so Java serialization of a Category does not depend on a version id computed from the
     * class shape.
     */
    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "Category";

    public static final String ID_FIELD_NAME = "id";
    public static final String NAME_FIELD_NAME = "name";
    public static final String DESCRIPTION_FIELD_NAME = "description";
    public static final String ITEMS_COUNT_FIELD_NAME = "itemsCount";
    public static final String SUBCATEGORIES_COUNT_FIELD_NAME = "subcategoriesCount";
    public static final String CATEGORY_PARENT_FIELD_NAME = "categoryParentId";
    public static final String HEADER_IMAGES_IDS_FIELD_NAME = "headerImagesIds";
    public static final String IMAGES_IDS_FIELD_NAME = "imagesIds";
    public static final String HEADER_TEXT_FIELD_NAME = "headerText";
    public static final String METADATA_FIELD_NAME = "metadata";
    public static final String TYPE_OF_ITEMS_FIELD_NAME = "typeOfItems";

    /**
     * Static and shared, since a Gson instance can be used from several threads at once.
     */
    private static final Gson sGson = new Gson();

    /**
     * The string id is the primary key and the only field that equals and hashCode read.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = NAME_FIELD_NAME, dataType = DataType.STRING)
    protected String _name;

    @DatabaseField(columnName = DESCRIPTION_FIELD_NAME, dataType = DataType.STRING)
    protected String _description;

    @DatabaseField(columnName = ITEMS_COUNT_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _itemsCount;

    @DatabaseField(columnName = SUBCATEGORIES_COUNT_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _subcategoriesCount;

    /**
     * Stored as the parent's id column and indexed, so rows can be looked up by parent.
     */
    @DatabaseField(columnName = CATEGORY_PARENT_FIELD_NAME, foreign = true, index = true)
    protected Category _categoryParent;

    /**
     * These long-string columns keep whatever text the setters were given; nothing here checks
     * that it is JSON.
     */
    @DatabaseField(columnName = HEADER_IMAGES_IDS_FIELD_NAME, dataType = DataType.LONG_STRING)
    protected String _headerImagesIdsString;

    @DatabaseField(columnName = IMAGES_IDS_FIELD_NAME, dataType = DataType.LONG_STRING)
    protected String _imagesIdsString;

    @DatabaseField(columnName = HEADER_TEXT_FIELD_NAME, dataType = DataType.LONG_STRING)
    protected String _headerText;

    @DatabaseField(columnName = METADATA_FIELD_NAME, dataType = DataType.LONG_STRING)
    protected String _metaDatasString;

    /**
     * ENUM_STRING stores the constant's name rather than its ordinal.
     */
    @DatabaseField(columnName = TYPE_OF_ITEMS_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected CategoryTypeOfItems _typeOfItems;

    /**
     * ORMLite needs a no-argument constructor to build instances from rows.
     */
    public Category() {
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public int getItemsCount() {
        return _itemsCount;
    }

    public void setItemsCount(int itemsCount) {
        _itemsCount = itemsCount;
    }

    public int getSubcategoriesCount() {
        return _subcategoriesCount;
    }

    public void setSubcategoriesCount(int subcategoriesCount) {
        _subcategoriesCount = subcategoriesCount;
    }

    /**
     * The parent category; read from the database it carries only its id.
     */
    public Category getCategoryParent() {
        return _categoryParent;
    }

    public void setCategoryParent(Category categoryParent) {
        _categoryParent = categoryParent;
    }

    public void setHeaderImagesIdsString(String headerImagesIdsJson) {
        _headerImagesIdsString = headerImagesIdsJson;
    }

    public void setImagesIdsString(String imagesIdsJson) {
        _imagesIdsString = imagesIdsJson;
    }

    public void setHeaderText(String headerText) {
        _headerText = headerText;
    }

    public void setMetaDatasString(String metaDatasJson) {
        _metaDatasString = metaDatasJson;
    }

    /**
     * The metadata decoded from its JSON, never null.
     */
    public Map<String, Object> getMetaDatas() {
        Map<String, Object> metadatas = null;
        // A null string skips parsing. Malformed text throws JsonParseException, which is caught,
        // and the JSON literal null makes fromJson return null; all three cases end as an empty
        // map at the return.
        if (_metaDatasString != null) {
            try {
                // The anonymous TypeToken subclass captures the generic map type for Gson. Numbers
                // in the values come back as Double, so {"a":1} yields a=1.0.
                metadatas = sGson.fromJson(_metaDatasString, new TypeToken<HashMap<String, Object>>() { }.getType());
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        // A new map is returned each time, and edits to it are not written back to
        // _metaDatasString.
        return metadatas != null ? metadatas : new HashMap<String, Object>();
    }

    public void setTypeOfItems(CategoryTypeOfItems typeOfItems) {
        _typeOfItems = typeOfItems;
    }

    @Override
    public String toString() {
        return "[Category id=" + _id + ", name=" + _name + "]";
    }

    /**
     * Categories are equal when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also accepts subclasses of Category.
        if (!(o instanceof Category)) {
            return false;
        }
        // Two distinct instances whose ids are both null are never equal.
        return _id != null && _id.equals(((Category) o)._id);
    }

    @Override
    public int hashCode() {
        // Null ids hash to 0, which keeps this consistent with equals.
        return _id != null ? _id.hashCode() : 0;
    }
}
