/*
 * Stores one row per title-product pair, keyed by both ids joined with an underscore. The foreign
 * columns hold the title and product ids, and ORMLite loads the full objects again when a row is
 * read.
 */
package com.ralvavan.dp.kioskkit.model.enums;

import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Link between a title and a product sold for it.
 */
@DatabaseTable(tableName = TitleProduct.DB_TABLE_NAME)
public class TitleProduct {

    public static final String DB_TABLE_NAME = "TitleProduct";

    public static final String ID_FIELD_NAME = "id";
    public static final String TITLE_FIELD_NAME = "titleId";
    public static final String PRODUCT_FIELD_NAME = "productId";

    /**
     * "titleId_productId", so saving a link again replaces it.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true, dataType = DataType.STRING)
    protected String _id;

    /**
     * foreignAutoRefresh makes ORMLite load the whole Title when a link is read, not just its id,
     * so getTitle() returns usable fields; the product column works the same way.
     */
    @DatabaseField(columnName = TITLE_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true)
    protected Title _title;

    @DatabaseField(columnName = PRODUCT_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true)
    protected Product _product;

    /**
     * Needed by ORMLite.
     */
    TitleProduct() {
    }

    public TitleProduct(Title title, Product product) {
        _title = title;
        _product = product;
        // Both objects must be non-null with ids set; title "t1" and product "p2" give the id
        // "t1_p2".
        _id = title.getId() + "_" + product.getId();
    }

    public Title getTitle() {
        return _title;
    }

    public Product getProduct() {
        return _product;
    }
}
