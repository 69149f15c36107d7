package com.ralvavan.dp.connection.model;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class store Product information (an issue or a subscription sold by the store).
 */
public final class ProductInfo {
    private String _productId;
    private String _sku;
    private String _label;
    private String _type;
    private ConnectionGlobals.ProductKind _kind;
    private String _subscriptionInterval;
    private String _typeOfIssue;
    private List<String> _titleIds;
    private List<ProductInfo> _subscriptionProducts;

    /**
     * Builds a product from a parsed response map. Like the products of a title, each entry of
     * "subscriptions" wraps its product under a "product" key. A null map gives an empty
     * product.
     */
    public ProductInfo(Map<String, Object> info) {
        this._productId = CollectionsUtils.optStringFromMap(info, "id", "");
        this._sku = CollectionsUtils.optStringFromMap(info, "sku", "");
        this._label = CollectionsUtils.optStringFromMap(info, "label", "");
        this._type = CollectionsUtils.optStringFromMap(info, "type", "");
        // "ISSUE_PRODUCT" gives Issue, any other kind Subscription
        this._kind = ConnectionGlobals.ProductKind.getProductKind(CollectionsUtils.optStringFromMap(info, "kind", ""));
        this._subscriptionInterval = CollectionsUtils.optStringFromMap(info, "subscriptionInterval", "");
        this._typeOfIssue = CollectionsUtils.optStringFromMap(info, "typeOfIssue", "");
        this._titleIds = CollectionsUtils.optStringListFromMap(info, "titleIds", new ArrayList<String>());

        this._subscriptionProducts = new ArrayList<ProductInfo>();
        for (HashMap<String, Object> subscription : CollectionsUtils.optHashMapListFromMap(info, "subscriptions", new ArrayList<HashMap<String, Object>>())) {
            this._subscriptionProducts.add(new ProductInfo(CollectionsUtils.optHashMapFromMap(subscription, "product", subscription)));
        }
    }

    public String getProductId() {
        return this._productId;
    }

    public String getSku() {
        return this._sku;
    }

    public String getLabel() {
        return this._label;
    }

    public String getType() {
        return this._type;
    }

    public ConnectionGlobals.ProductKind getKind() {
        return this._kind;
    }

    /**
     * @return the length of a subscription period ("unlimited" for a product without end)
     */
    public String getSubscriptionInterval() {
        return this._subscriptionInterval;
    }

    public String getTypeOfIssue() {
        return this._typeOfIssue;
    }

    /**
     * @return the ids of the titles the product gives access to
     */
    public List<String> getTitleIds() {
        return this._titleIds;
    }

    /**
     * @return the subscription products grouped under this product, never null
     */
    public List<ProductInfo> getSubscriptionProducts() {
        return this._subscriptionProducts;
    }
}
