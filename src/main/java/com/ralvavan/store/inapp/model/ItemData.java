package com.ralvavan.store.inapp.model;

/**
 * A product as the application store describes it: its sku and its price, formatted by the store.
 */
public class ItemData
{
    private String _sku;
    private String _price;

    /**
     * @param sku   The store product id.
     * @param price The price, formatted by the store with its currency.
     */
    public ItemData(String sku, String price)
    {
        _sku = sku;
        _price = price;
    }

    /**
     * @return The store product id.
     */
    public String getSku()
    {
        return _sku;
    }

    /**
     * @return The price, formatted by the store with its currency.
     */
    public String getPrice()
    {
        return _price;
    }
}
