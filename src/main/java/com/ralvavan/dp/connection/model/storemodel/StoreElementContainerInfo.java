/*
 * Serves as the base for store elements that hold child elements. When a map is given it sets the
 * inherited render mode to Container. The child list is never filled here, so it stays null until
 * setElementInfos is called.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

public abstract class StoreElementContainerInfo extends StoreElementInfo {

    protected List<StoreElementInfo> _elementInfos;

    public StoreElementContainerInfo(Context context, HashMap<String, Object> mapInfo) {
        super(context, mapInfo);

        if (mapInfo != null) {
            this._render = StoreElementRender.Container;
        }
    }

    public List<StoreElementInfo> getElementInfos() {
        return _elementInfos;
    }

    public void setElementInfos(List<StoreElementInfo> mElementInfos) {
        this._elementInfos = mElementInfos;
    }
}
