/*
 * Contract for looking up SKUs by product id, with flags passed through and results delivered to a
 * callback.
 */
package com.ralvavan.dp.kioskkit;

import android.support.annotation.NonNull;

import com.ralvavan.dp.kioskkit.listener.callbacks.CallbackByIDs;
import com.ralvavan.dp.kioskkit.model.Sku;

import java.util.List;

/**
 * Module to retrieve skus
 */
public interface SkuModuleInterface {

    void retrieveSkuList(@NonNull List<String> productIDs, int flags, @NonNull CallbackByIDs<Sku> callback);
}
