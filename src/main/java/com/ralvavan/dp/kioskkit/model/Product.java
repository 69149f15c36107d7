package com.ralvavan.dp.kioskkit.model;

import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * A product sold for titles: an issue product or a subscription. Subscriptions of one family
 * point at the family product through subscribe_family; the store item is the internalPriceObject.
 */
@DatabaseTable(tableName = Product.DB_TABLE_NAME)
public class Product implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "Product";

    public static final String ID_FIELD_NAME = "id";
    public static final String LABEL_FIELD_NAME = "label";
    public static final String KIND_FIELD_NAME = "kind";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String TYPE_OF_ISSUE_FIELD_NAME = "typeOfIssue";
    public static final String SUBSCRIPTION_INTERVAL_FIELD_NAME = "subscriptionInterval";
    public static final String IS_SUBSCRIBED_FIELD_NAME = "isSubscribed";
    public static final String SKU_FIELD_NAME = "internalPriceObject";
    public static final String SUBSCRIPTION_FAMILY_FIELD_NAME = "subscribe_family";
    public static final String TITLE_IDS_FIELD_NAME = "titleIds";
    public static final String SUBSCRIPTIONS_FIELD_NAME = "subscriptions";

    /**
     * Prefix of the ids of the family products made on the device.
     */
    public static final String AUTO_ID_PREFIX = "auto";

    @DatabaseField(columnName = ID_FIELD_NAME, id = true, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = LABEL_FIELD_NAME, dataType = DataType.STRING)
    protected String _label;

    /**
     * ConnectionGlobals.ProductKind code.
     */
    @DatabaseField(columnName = KIND_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _kind = ConnectionGlobals.ProductKind.Unknown.getProductKind();

    @DatabaseField(columnName = TYPE_FIELD_NAME, dataType = DataType.STRING)
    protected String _type;

    @DatabaseField(columnName = TYPE_OF_ISSUE_FIELD_NAME, dataType = DataType.STRING)
    protected String _typeOfIssue;

    @DatabaseField(columnName = SUBSCRIPTION_INTERVAL_FIELD_NAME, dataType = DataType.STRING)
    protected String _subscriptionInterval;

    @DatabaseField(columnName = IS_SUBSCRIBED_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _isSubscribed;

    @DatabaseField(columnName = SKU_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true)
    protected Sku _sku;

    @DatabaseField(columnName = SUBSCRIPTION_FAMILY_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true)
    protected Product _subscriptionFamily;

    @DatabaseField(columnName = TITLE_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _titleIdsBin;

    protected transient List<String> _titleIds;

    /**
     * The products whose family is this one, loaded on access.
     */
    @ForeignCollectionField(columnName = SUBSCRIPTIONS_FIELD_NAME, eager = false, foreignFieldName = "_subscriptionFamily")
    protected ForeignCollection<Product> _subscriptions;

    public Product() {
    }

    /**
     * A new id for a family product made on the device.
     */
    public static String getAutoId() {
        return AUTO_ID_PREFIX + UUID.randomUUID().toString();
    }

    /**
     * Builds an unpersisted product from the connection model; see updateProductFromProductInfo.
     */
    public static Product getProductFromProductInfo(ProductInfo productInfo) {
        Product product = new Product();
        product.updateProductFromProductInfo(productInfo);
        return product;
    }

    /**
     * Copies the server's fields onto this product. The subscribed flag and the family are left as
     * they are; the sku is rebuilt from the server's store item id.
     */
    public void updateProductFromProductInfo(ProductInfo productInfo) {
        _id = productInfo.getProductId();
        _label = productInfo.getLabel();
        ConnectionGlobals.ProductKind kind = productInfo.getKind();
        _kind = (kind != null ? kind : ConnectionGlobals.ProductKind.Unknown).getProductKind();
        _type = productInfo.getType();
        _typeOfIssue = productInfo.getTypeOfIssue();
        _subscriptionInterval = productInfo.getSubscriptionInterval();
        setTitleIDs(productInfo.getTitleIds());
        if (!TextUtils.isEmpty(productInfo.getSku())) {
            // Keeps a price already known for the same store item.
            String price = _sku != null && productInfo.getSku().equals(_sku.getProductId()) ? _sku.getPrice() : null;
            _sku = new Sku.Builder(productInfo.getSku()).setPrice(price).build();
        } else {
            _sku = null;
        }
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        _label = label;
    }

    public void setKind(ConnectionGlobals.ProductKind kind) {
        _kind = kind.getProductKind();
    }

    public String getSubscriptionInterval() {
        return _subscriptionInterval;
    }

    public boolean isSubscribed() {
        return _isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        _isSubscribed = subscribed;
    }

    public Sku getSku() {
        return _sku;
    }

    public void setSku(Sku sku) {
        _sku = sku;
    }

    /**
     * The store price, or null without a sku.
     */
    public String getPrice() {
        return _sku != null ? _sku.getPrice() : null;
    }

    public Product getSubscriptionFamily() {
        return _subscriptionFamily;
    }

    public void setSubscriptionFamily(Product subscriptionFamily) {
        _subscriptionFamily = subscriptionFamily;
    }

    /**
     * The stored products of this family, or null for a product not read from the database.
     */
    public Collection<Product> getSubscriptions() {
        return _subscriptions;
    }

    public void setTitleIDs(List<String> titleIds) {
        _titleIds = titleIds;
        _titleIdsBin = titleIds != null ? FastSerializer.toByteArray(new ArrayList<String>(titleIds)) : null;
    }

    /**
     * Ids of the titles this product is sold for, never null.
     */
    @SuppressWarnings("unchecked")
    public List<String> getTitleIDs() {
        if (_titleIds == null) {
            _titleIds = (List<String>) FastSerializer.fromByteArray(_titleIdsBin);
            if (_titleIds == null) {
                _titleIds = new ArrayList<String>();
            }
        }
        return _titleIds;
    }

    @Override
    public String toString() {
        return "[Product id=" + _id + ", label=" + _label + ", subscribed=" + _isSubscribed + "]";
    }

    /**
     * Products are equal when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Product)) {
            return false;
        }
        return _id != null && _id.equals(((Product) o)._id);
    }

    @Override
    public int hashCode() {
        return _id != null ? _id.hashCode() : 0;
    }
}
