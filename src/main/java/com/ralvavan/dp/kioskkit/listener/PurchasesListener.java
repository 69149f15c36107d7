/*
 * Callback contract for reporting purchased SKU identifiers or a failure with its response code.
 */
package com.ralvavan.dp.kioskkit.listener;

import java.util.List;

public interface PurchasesListener {
    void onRetrievedPurchases(List<String> purchasesSkuRegistered);

    void onRetrievedPurchasesFailed(int responseCode, String errorSummary);
}
