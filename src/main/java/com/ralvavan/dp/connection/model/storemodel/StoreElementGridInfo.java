package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.HashMap;

/**
 * Holds grid display settings parsed on top of the base store element.
 */
public class StoreElementGridInfo extends StoreElementInfo {

    private boolean _autofill;
    private int _minNumberOfElements;
    private boolean _hasSeeAllButton;
    private String _label;

    public StoreElementGridInfo(Context context, HashMap<String, Object> mapInfo) {
        super(context, mapInfo);

        // Missing keys default to autofill false, 10 elements, a see-all button and an empty
        // label. A null map instead leaves false, 0, false and null.
        if (mapInfo != null) {
            this._autofill = CollectionsUtils.optBooleanFromMap(mapInfo, "autofill", false);
            // Ten is used only when the key is absent; any value the map provides is kept without
            // a range check.
            this._minNumberOfElements = CollectionsUtils.optIntFromMap(mapInfo, "minNumberOfElements", 10);
            this._hasSeeAllButton = CollectionsUtils.optBooleanFromMap(mapInfo, "hasSeeAllButton", true);
            this._label = CollectionsUtils.optStringFromMap(mapInfo, "label", "");
        }
    }

    public boolean hasSeeAllButton() {
        return _hasSeeAllButton;
    }

    public void setHasSeeAllButton(boolean mHasSeeAllButton) {
        this._hasSeeAllButton = mHasSeeAllButton;
    }

    public int getMinNumberOfElements() {
        return _minNumberOfElements;
    }

    /**
     * Accepts any int, including zero or negative values, without checking it.
     */
    public void setMinNumberOfElements(int mMinNumberOfElements) {
        this._minNumberOfElements = mMinNumberOfElements;
    }

    public boolean isAutofill() {
        return _autofill;
    }

    public void setAutofill(boolean mAutofill) {
        this._autofill = mAutofill;
    }

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        _label = label;
    }
}
