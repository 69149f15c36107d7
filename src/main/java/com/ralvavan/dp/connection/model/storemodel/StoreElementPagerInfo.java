/*
 * Parses an element through the parent constructor, then forces the render mode to Pager, whatever
 * "render" the response held.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import java.util.HashMap;

public class StoreElementPagerInfo extends StoreElementInfo {

    public StoreElementPagerInfo(Context context, HashMap<String, Object> infoElementAsHash) {
        super(context, infoElementAsHash);
        _render = StoreElementRender.Pager;
    }
}
