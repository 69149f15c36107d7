/*
 * Join row for ORMLite that ties a Title to a Category and keeps the title's order within that
 * category. Both foreign fields are auto-refreshed, so rows read from the database come back with
 * full Title and Category objects rather than bare ids.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link between a category and one of its titles, with the title's position in the category.
 */
@DatabaseTable(tableName = CategoryTitle.DB_TABLE_NAME)
public class CategoryTitle {

    public static final String DB_TABLE_NAME = "CategoryTitle";

    public static final String ID_FIELD_NAME = "id";
    public static final String TITLE_FIELD_NAME = "titleId";
    public static final String CATEGORY_FIELD_NAME = "categoryId";
    public static final String ORDER_FIELD_NAME = "position";

    /**
     * "categoryId_titleId", so saving a link again replaces it.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true, dataType = DataType.STRING)
    protected String _id;

    /**
     * Indexed, so links can be looked up from either the title side or the category side.
     */
    @DatabaseField(columnName = TITLE_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true)
    protected Title _title;

    @DatabaseField(columnName = CATEGORY_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true)
    protected Category _category;

    @DatabaseField(columnName = ORDER_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _order;

    /**
     * Needed by ORMLite.
     */
    CategoryTitle() {
    }

    /**
     * The category and the title must be non-null. With category id "c1" and title id "t4", the id
     * is "c1_t4". A null id is concatenated as "null", so it gives "null_t4".
     */
    public CategoryTitle(Title title, Category category, int order) {
        _title = title;
        _category = category;
        _order = order;
        _id = category.getId() + "_" + title.getId();
    }

    public Title getTitle() {
        return _title;
    }

    public Category getCategory() {
        return _category;
    }

    public int getOrder() {
        return _order;
    }
}
