package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class store Category information.
 */
public final class CategoryInfo {
    private String _categoryId;
    private String _name;
    private String _description;
    private int _itemsCount;
    private int _subcategoriesCount;
    private List<String> _headerImagesIds;
    private List<String> _imagesIds;
    private String _headerText;
    private Map<String, Object> _metadata;
    private String _typeOfItems;

    /**
     * Builds a category from a parsed response map. A null map gives an empty category: empty
     * strings and lists, no metadata, counts of 0.
     */
    public CategoryInfo(HashMap<String, Object> info) {
        this._categoryId = CollectionsUtils.optStringFromMap(info, "id", "");
        this._name = CollectionsUtils.optStringFromMap(info, "name", "");
        this._description = CollectionsUtils.optStringFromMap(info, "description", "");
        this._itemsCount = CollectionsUtils.optIntFromMap(info, "itemsCount", 0);
        this._subcategoriesCount = CollectionsUtils.optIntFromMap(info, "subcategoriesCount", 0);
        this._headerImagesIds = CollectionsUtils.optStringListFromMap(info, "headerImagesIds", new ArrayList<String>());
        this._imagesIds = CollectionsUtils.optStringListFromMap(info, "imagesIds", new ArrayList<String>());
        this._headerText = CollectionsUtils.optStringFromMap(info, "headerText", "");
        this._metadata = CollectionsUtils.optHashMapFromMap(info, "metadata", null);
        // "issue", "title" or empty, matched without case by the callers
        this._typeOfItems = CollectionsUtils.optStringFromMap(info, "typeOfItems", "");
    }

    public String getCategoryId() {
        return this._categoryId;
    }

    public String getName() {
        return this._name;
    }

    public String getDescription() {
        return this._description;
    }

    public int getItemsCount() {
        return this._itemsCount;
    }

    public int getSubcategoriesCount() {
        return this._subcategoriesCount;
    }

    public List<String> getHeaderImagesIds() {
        return this._headerImagesIds;
    }

    public List<String> getImagesIds() {
        return this._imagesIds;
    }

    public String getHeaderText() {
        return this._headerText;
    }

    public Map<String, Object> getMetadata() {
        return this._metadata;
    }

    /**
     * @return the kind of items the category holds ("issue" or "title"), never null
     */
    public String getTypeOfItems() {
        return this._typeOfItems;
    }
}
