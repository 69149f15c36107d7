/*
 * Adds a label to the base store element. It is "" when the map lacks the key, and stays null when
 * no map is given.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.HashMap;

public class StoreElementCardInfo extends StoreElementInfo {

    private String _label;
    public StoreElementCardInfo(Context context, HashMap<String, Object> mapInfo) {
        super(context, mapInfo);

        if (mapInfo != null) {
            _label = CollectionsUtils.optStringFromMap(mapInfo, "label", "");
        }
    }

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        _label = label;
    }
}
