package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.HashMap;

/**
 * <p>
 * StoreElementListInfo is the pure POJO that emulates a json response about a StoreElementListInfo
 *
 */
public class StoreElementListInfo extends StoreElementInfo {

    /**
     * Read from the response only when a map is given; with a null map both booleans stay false
     * rather than taking the true defaults.
     */
    private boolean _hasSeeAllButton;
    private boolean _hasLimit;
    private int _limit;
    private String _label;

    /**
     * Constructor of a StoreElementListInfo.
     *
     * @param context                      Android context.
     * @param infoElementAsHash            Element info, an unique item from the response value for the data key.
     */
    public StoreElementListInfo(final Context context, final HashMap<String, Object> infoElementAsHash) {
        super(context, infoElementAsHash);
        if (infoElementAsHash != null) {
            // Both flags default to true when the key is absent.
            _hasSeeAllButton = CollectionsUtils.optBooleanFromMap(infoElementAsHash, "hasSeeAllButton", true);
            _hasLimit = CollectionsUtils.optBooleanFromMap(infoElementAsHash, "hasLimit", true);
            // A missing limit gives 0 even though hasLimit defaults to true.
            _limit = CollectionsUtils.optIntFromMap(infoElementAsHash, "limit", 0);
            _label = CollectionsUtils.optStringFromMap(infoElementAsHash, "label", "");
        }

    }

    public boolean hasLimit() {
        return _hasLimit;
    }

    public void setHasLimit(boolean hasLimit) {
        this._hasLimit = hasLimit;
    }

    public int getLimit() {
        return _limit;
    }

    public void setLimit(int limit) {
        this._limit = limit;
    }

    public boolean hasSeeAllButton() {
        return _hasSeeAllButton;
    }

    public void setHasSeeAllButton(boolean hasSeeAllButton) {
        this._hasSeeAllButton = hasSeeAllButton;
    }

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        this._label = label;
    }

}
