package com.ralvavan.store.inapp;

import android.content.Context;

import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.HashMap;
import java.util.List;

/**
 * Abstract class that needs to be extended from for any in-app billing system (Google Play, Amazon Appstore, ...)
 */
public abstract class InAppManager
{
    /**
     * Error codes passed to {@link InAppBillingPurchaseListener#onInAppPurchaseError(int, String, boolean)}
     * (3 is a purchase cancelled by the user, 5 a consumable already owned).
     */
    public static final int IN_APP_ERROR = 1;
    public static final int IN_APP_ERROR_ALREADY_OWNED = 2;
    public static final int IN_APP_ERROR_ITEM_UNAVAILABLE = 4;

    protected Context _context;

    public InAppManager(Context context)
    {
        _context = context;
    }

    /**
     * @return The store profile this manager works with.
     */
    public abstract InAppManagerFactory.InAppStoreProfile getInAppStoreProfile();

    /**
     * @return true when the receipts of this store come from its test environment.
     */
    public abstract boolean isSandboxMode();

    /**
     * Check whether the store can give the details (price) of its products.
     *
     * @return true if {@link #requestItemData(List, InAppBillingItemDatasListener)} can be used.
     */
    public abstract boolean isItemDataSupported();

    /**
     * Check whether the store can give back the purchases of the user.
     *
     * @return true if {@link #requestRestoreTransactions(InAppBillingRestoreListener)} can be used.
     */
    public abstract boolean isRestoreTransactionsEnabled();

    /**
     * Request the details of the given products.
     *
     * @param skus     The store product ids.
     * @param listener Receives the details of the products the store knows.
     */
    public abstract void requestItemData(List<String> skus, InAppBillingItemDatasListener listener);

    /**
     * Request the purchase of a product.
     *
     * @param sku              The store product id.
     * @param itemType         The kind of product.
     * @param developerPayload Values sent with the purchase and given back in its receipt.
     * @param listener         Receives the purchase to validate, or the error.
     */
    public abstract void requestPurchase(String sku, InAppItemType itemType, HashMap<String, String> developerPayload, InAppBillingPurchaseListener listener);

    /**
     * Request the purchases owned by the user.
     *
     * @param listener Receives the owned purchases, or the error.
     */
    public abstract void requestRestoreTransactions(InAppBillingRestoreListener listener);

    /**
     * Kinds of products: one-off items and subscriptions.
     */
    public enum InAppItemType
    {
        inapp, subs
    }

    public interface InAppBillingItemDatasListener
    {
        /**
         * Send the details of the requested products.
         *
         * @param itemDatas The details of the products the store knows, or null when the store could not answer.
         */
        void onItemDataReceived(List<ItemData> itemDatas);
    }

    public interface InAppBillingPurchaseListener
    {
        /**
         * Send the purchase made in the store, to be validated.
         *
         * @param purchaseData The purchase and its receipt.
         * @return true if the purchase is accepted as it is, the manager then reports
         *         {@link #onInAppPurchaseValidated(String, String)}; false if the caller validates it itself.
         */
        boolean onRequestShouldBeValidated(PurchaseData purchaseData);

        /**
         * Notify the caller that the purchase has been validated.
         *
         * @param productId  The store product id.
         * @param purchaseId The store id of the purchase.
         */
        void onInAppPurchaseValidated(String productId, String purchaseId);

        /**
         * Notify the caller that the purchase has failed.
         *
         * @param code                     An error code, e.g. one of the IN_APP_ERROR codes.
         * @param additionalInfo           A message that tells the cause.
         * @param errorMessageAlreadyShown true if the store already showed the error to the user.
         */
        void onInAppPurchaseError(int code, String additionalInfo, boolean errorMessageAlreadyShown);
    }

    public interface InAppBillingRestoreListener
    {
        /**
         * Send the purchases owned by the user.
         *
         * @param transactions The owned purchases, empty when there is none.
         */
        void onTransactionsRestored(List<TransactionData> transactions);

        /**
         * Notify the caller that the owned purchases could not be read.
         *
         * @param errorNumber      The store error code.
         * @param failProductOwned A message that tells the cause.
         */
        void onTransactionsFailed(int errorNumber, String failProductOwned);
    }
}
