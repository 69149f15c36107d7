/*
 * Join row for ORMLite that ties an Issue to a Category and keeps the issue's order within that
 * category. Both foreign fields are auto-refreshed, so rows read from the database come back with
 * full Issue and Category objects rather than bare ids.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link between a category and one of its issues, with the issue's position in the category.
 */
@DatabaseTable(tableName = CategoryIssue.DB_TABLE_NAME)
public class CategoryIssue {

    public static final String DB_TABLE_NAME = "CategoryIssue";

    public static final String ID_FIELD_NAME = "id";
    public static final String ISSUE_FIELD_NAME = "issueId";
    public static final String CATEGORY_FIELD_NAME = "categoryId";
    public static final String ORDER_FIELD_NAME = "position";

    /**
     * "categoryId_issueId", so saving a link again replaces it.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true, dataType = DataType.STRING)
    protected String _id;

    /**
     * Indexed, so links can be looked up from either the issue side or the category side.
     */
    @DatabaseField(columnName = ISSUE_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true)
    protected Issue _issue;

    @DatabaseField(columnName = CATEGORY_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true)
    protected Category _category;

    @DatabaseField(columnName = ORDER_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _order;

    /**
     * Needed by ORMLite.
     */
    CategoryIssue() {
    }

    /**
     * The category and the issue must be non-null. With category id "c1" and issue id "i9", the id
     * is "c1_i9". A null id is concatenated as "null", so it gives "null_i9".
     */
    public CategoryIssue(Issue issue, Category category, int order) {
        _issue = issue;
        _category = category;
        _order = order;
        _id = category.getId() + "_" + issue.getId();
    }

    public Issue getIssue() {
        return _issue;
    }

    public Category getCategory() {
        return _category;
    }

    public int getOrder() {
        return _order;
    }
}
