/*
 * Persists a store product id as the primary key of the Sku table, together with its price text.
 * ORMLite fills it through the package-private constructor when reading rows, and callers create
 * it through the nested Builder, giving the price at build time or later through setPrice.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A store item (in-app product id) with its displayed price. Issues and products point at it.
 */
@DatabaseTable(tableName = Sku.DB_TABLE_NAME)
public class Sku implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "Sku";

    public static final String PRODUCT_ID_FIELD_NAME = "productId";
    public static final String PRICE_FIELD_NAME = "price";

    /**
     * The product id is the table's primary key and has no setter, so it stays fixed after
     * build(); two Skus with one id map to the same row.
     */
    @DatabaseField(columnName = PRODUCT_ID_FIELD_NAME, id = true, dataType = DataType.STRING)
    protected String _productId;

    @DatabaseField(columnName = PRICE_FIELD_NAME, dataType = DataType.STRING)
    protected String _price;

    /**
     * Needed by ORMLite.
     */
    Sku() {
    }

    public String getProductId() {
        return _productId;
    }

    public String getPrice() {
        return _price;
    }

    public void setPrice(String price) {
        _price = price;
    }

    @Override
    public String toString() {
        return "[Sku productId=" + _productId + ", price=" + _price + "]";
    }

    /**
     * Builds a Sku from its store product id.
     */
    public static class Builder {

        private final String _productId;
        private String _price;

        public Builder(String productId) {
            _productId = productId;
        }

        public Builder setPrice(String price) {
            _price = price;
            return this;
        }

        /**
         * Copies the builder's values into a fresh Sku; the price stays null when setPrice was
         * never called, and each build() call gives a separate object with the same key.
         */
        public Sku build() {
            Sku sku = new Sku();
            sku._productId = _productId;
            sku._price = _price;
            return sku;
        }
    }
}
