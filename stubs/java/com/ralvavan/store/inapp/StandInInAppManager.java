/*
 * STAND-IN for the in-app billing services of the application stores (Google Play Billing, Amazon In-App
 * Purchasing), which can't be had here. Shared behaviour of GoogleInAppManager and AmazonInAppManager.
 *
 * Billing answers unpaid: every purchase ends in the listener's error path, and a restore finds no
 * transaction, since no purchase was ever paid. Only a test in this package may set sPaid (and fill
 * sCatalogue) to have purchases paid; nothing else can.
 */
package com.ralvavan.store.inapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Billing stand-in: a store that takes no payment. Purchases fail, restores find nothing.
 */
abstract class StandInInAppManager extends InAppManager
{
    /**
     * Whether purchases are paid. False: the store takes no payment. Set only by tests of this package.
     */
    static boolean sPaid = false;

    /**
     * The products the store sells, sku to formatted price. Empty: the store lists no product. Filled only by
     * tests of this package.
     */
    static final Map<String, String> sCatalogue = new ConcurrentHashMap<String, String>();

    private final Handler _mainHandler;

    StandInInAppManager(Context context)
    {
        super(context);
        _mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * @return The version of the store API named in the receipts.
     */
    abstract String getApiVersion();

    @Override
    public boolean isItemDataSupported()
    {
        return true;
    }

    @Override
    public boolean isRestoreTransactionsEnabled()
    {
        return true;
    }

    @Override
    public void requestItemData(List<String> skus, InAppBillingItemDatasListener listener)
    {
        // Like the real store, products it does not list are left out of the answer.
        List<ItemData> itemDatas = new ArrayList<ItemData>();
        for (String sku : skus)
        {
            String price = (sku != null) ? sCatalogue.get(sku) : null;
            if (price != null)
            {
                itemDatas.add(new ItemData(sku, price));
            }
        }
        listener.onItemDataReceived(itemDatas);
    }

    @Override
    public void requestPurchase(final String sku, final InAppItemType itemType, final HashMap<String, String> developerPayload,
            final InAppBillingPurchaseListener listener)
    {
        // The store answers later, on the main thread, as the store's purchase screen does.
        _mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!sPaid)
                {
                    listener.onInAppPurchaseError(IN_APP_ERROR, getInAppStoreProfile().getDisplayName()
                            + " billing is not available: the purchase was not paid.", false);
                }
                else if (sku == null || !sCatalogue.containsKey(sku))
                {
                    listener.onInAppPurchaseError(IN_APP_ERROR_ITEM_UNAVAILABLE, "Unknown product: " + sku, false);
                }
                else if (getOwnedPurchases().contains(sku))
                {
                    listener.onInAppPurchaseError(IN_APP_ERROR_ALREADY_OWNED, "Product already owned: " + sku, false);
                }
                else
                {
                    completePurchase(sku, itemType, developerPayload, listener);
                }
            }
        });
    }

    @Override
    public void requestRestoreTransactions(InAppBillingRestoreListener listener)
    {
        List<TransactionData> transactions = new ArrayList<TransactionData>();
        SharedPreferences owned = getOwnedPurchases();
        for (Map.Entry<String, ?> entry : owned.getAll().entrySet())
        {
            transactions.add(new TransactionData(entry.getKey(), String.valueOf(entry.getValue()), "", getApiVersion(), isSandboxMode()));
        }
        listener.onTransactionsRestored(transactions);
    }

    /**
     * Records a paid purchase and hands it to the listener for validation.
     */
    private void completePurchase(String sku, InAppItemType itemType, HashMap<String, String> developerPayload,
            InAppBillingPurchaseListener listener)
    {
        String orderId = UUID.randomUUID().toString();
        String payloadJson = (developerPayload != null) ? new JSONObject(developerPayload).toString() : "";
        String receipJson;
        try
        {
            JSONObject receipt = new JSONObject();
            receipt.put("orderId", orderId);
            receipt.put("packageName", _context.getPackageName());
            receipt.put("productId", sku);
            receipt.put("itemType", itemType.name());
            receipt.put("purchaseTime", System.currentTimeMillis());
            receipt.put("purchaseState", 0);
            receipt.put("developerPayload", payloadJson);
            receipt.put("purchaseToken", UUID.randomUUID().toString());
            receipJson = receipt.toString();
        }
        catch (JSONException e)
        {
            listener.onInAppPurchaseError(IN_APP_ERROR, e.getMessage(), false);
            return;
        }
        getOwnedPurchases().edit().putString(sku, receipJson).commit();

        PurchaseData purchaseData = new PurchaseData();
        purchaseData.setRequestId(orderId);
        if (developerPayload != null)
        {
            purchaseData.setIssueId(developerPayload.get("issueId"));
            purchaseData.setSubscriptionId(developerPayload.get("subscriptionId"));
            purchaseData.setTitleId(developerPayload.get("titleId"));
        }
        purchaseData.setPayload(payloadJson);
        // The stand-in holds no store key, so its receipts carry no signature.
        purchaseData.setReceipJson(receipJson);
        purchaseData.setSignature("");
        purchaseData.setApiVersion(getApiVersion());
        purchaseData.setIsSandboxMode(isSandboxMode());

        if (listener.onRequestShouldBeValidated(purchaseData))
        {
            listener.onInAppPurchaseValidated(sku, orderId);
        }
    }

    /**
     * @return The purchases owned on this store, sku to receipt.
     */
    private SharedPreferences getOwnedPurchases()
    {
        return _context.getSharedPreferences("StandInOwnedPurchases" + getInAppStoreProfile().name(), Context.MODE_PRIVATE);
    }
}
