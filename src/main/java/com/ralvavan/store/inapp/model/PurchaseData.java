package com.ralvavan.store.inapp.model;

/**
 * A purchase made through the application store, handed to the caller for validation by the kiosk server.
 * <p>
 * It is saved with Gson, so the field names are the keys of the saved form.
 */
public class PurchaseData
{
    private String _requestId;
    private String _issueId;
    private String _subscriptionId;
    private String _titleId;
    private String _payload;
    private String _receipJson;
    private String _signature;
    private String _apiVersion;
    private boolean _isSandboxMode;

    /**
     * @return The id of the purchase request, or null.
     */
    public String getRequestId()
    {
        return _requestId;
    }

    /**
     * @param requestId The id of the purchase request.
     */
    public void setRequestId(String requestId)
    {
        _requestId = requestId;
    }

    /**
     * @return The id of the bought issue, or null for a subscription.
     */
    public String getIssueId()
    {
        return _issueId;
    }

    /**
     * @param issueId The id of the bought issue.
     */
    public void setIssueId(String issueId)
    {
        _issueId = issueId;
    }

    /**
     * @return The id of the bought subscription product, or null for an issue.
     */
    public String getSubscriptionId()
    {
        return _subscriptionId;
    }

    /**
     * @param subscriptionId The id of the bought subscription product.
     */
    public void setSubscriptionId(String subscriptionId)
    {
        _subscriptionId = subscriptionId;
    }

    /**
     * @return The id of the title of the bought product.
     */
    public String getTitleId()
    {
        return _titleId;
    }

    /**
     * @param titleId The id of the title of the bought product.
     */
    public void setTitleId(String titleId)
    {
        _titleId = titleId;
    }

    /**
     * @param payload The developer payload sent with the purchase request, as JSON.
     */
    public void setPayload(String payload)
    {
        _payload = payload;
    }

    /**
     * @return The store receipt, as JSON, or null when there is none.
     */
    public String getReceipJson()
    {
        return _receipJson;
    }

    /**
     * @param receipJson The store receipt, as JSON.
     */
    public void setReceipJson(String receipJson)
    {
        _receipJson = receipJson;
    }

    /**
     * @return The store signature of the receipt, or null when there is none.
     */
    public String getSignature()
    {
        return _signature;
    }

    /**
     * @param signature The store signature of the receipt.
     */
    public void setSignature(String signature)
    {
        _signature = signature;
    }

    /**
     * @return The version of the store API that produced the receipt.
     */
    public String getApiVersion()
    {
        return _apiVersion;
    }

    /**
     * @param apiVersion The version of the store API that produced the receipt.
     */
    public void setApiVersion(String apiVersion)
    {
        _apiVersion = apiVersion;
    }

    /**
     * @return true when the receipt comes from the store's test environment.
     */
    public boolean isSandboxMode()
    {
        return _isSandboxMode;
    }

    /**
     * @param isSandboxMode true when the receipt comes from the store's test environment.
     */
    public void setIsSandboxMode(boolean isSandboxMode)
    {
        _isSandboxMode = isSandboxMode;
    }
}
