/*
 * Adds two media flags, active and cache, to the banner element model. They are read from the same
 * response map after the parent constructor has filled the shared fields, and a null map leaves
 * both false.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.HashMap;

public class StoreElementMediaInfo extends StoreElementBannerInfo {

    private boolean _cache;
    /**
     * Protected so that StoreElementVideoInfo can read it once this constructor has set it.
     */
    protected boolean _active;

    public boolean isCache() {
        return _cache;
    }

    public void setCache(boolean cache) {
        _cache = cache;
    }

    public boolean isActive() {
        return _active;
    }

    public void setActive(boolean active) {
        _active = active;
    }

    public StoreElementMediaInfo(Context context, HashMap<String, Object> infoElementAsHash) {
        super(context, infoElementAsHash);

        if (infoElementAsHash != null) {
            _active = CollectionsUtils.optBooleanFromMap(infoElementAsHash, "active", false);
            _cache = CollectionsUtils.optBooleanFromMap(infoElementAsHash, "cache", false);
        }
    }
}
