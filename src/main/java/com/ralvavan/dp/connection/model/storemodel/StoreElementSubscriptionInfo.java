/*
 * Adds a hide-subscription flag to the container element model. The flag is read after the parent
 * constructor runs, and a null map leaves it false.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.HashMap;

public class StoreElementSubscriptionInfo extends StoreElementContainerInfo{

    private boolean _hideSubscription;

    public StoreElementSubscriptionInfo(Context context, HashMap<String, Object> infoElementAsHash) {
        super(context, infoElementAsHash);
        if (infoElementAsHash != null){
            // The response key is "hideSubscribed", while the field and its accessors use
            // hideSubscription.
            _hideSubscription = CollectionsUtils.optBooleanFromMap(infoElementAsHash, "hideSubscribed", false);
        }
    }

    public boolean hideSubscription() {
        return _hideSubscription;
    }

    public void setHideSubscription(boolean hideSubscription) {
        this._hideSubscription = hideSubscription;
    }
}
