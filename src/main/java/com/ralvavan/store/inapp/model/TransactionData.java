package com.ralvavan.store.inapp.model;

/**
 * A purchase owned by the user, as the application store gives it back when transactions are restored.
 */
public class TransactionData
{
    private String _sku;
    private String _receipJson;
    private String _signature;
    private String _apiVersion;
    private boolean _isSandboxMode;

    /**
     * @param sku           The store product id.
     * @param receipJson    The store receipt, as JSON.
     * @param signature     The store signature of the receipt.
     * @param apiVersion    The version of the store API that produced the receipt.
     * @param isSandboxMode true when the receipt comes from the store's test environment.
     */
    public TransactionData(String sku, String receipJson, String signature, String apiVersion, boolean isSandboxMode)
    {
        _sku = sku;
        _receipJson = receipJson;
        _signature = signature;
        _apiVersion = apiVersion;
        _isSandboxMode = isSandboxMode;
    }

    /**
     * @return The store product id.
     */
    public String getSku()
    {
        return _sku;
    }

    /**
     * @return The store receipt, as JSON.
     */
    public String getReceipJson()
    {
        return _receipJson;
    }

    /**
     * @return The store signature of the receipt.
     */
    public String getSignature()
    {
        return _signature;
    }

    /**
     * @return The version of the store API that produced the receipt.
     */
    public String getApiVersion()
    {
        return _apiVersion;
    }

    /**
     * @return true when the receipt comes from the store's test environment.
     */
    public boolean isSandboxMode()
    {
        return _isSandboxMode;
    }
}
