/*
 * Adds parallax settings for a banner on top of the base store element fields. A parallaxedElement
 * of type "image" supplies ids both as a list and as a string, and type "text/html" supplies
 * markup. Any non-empty parallaxedElement switches parallax on, whatever the hasParallax flag
 * says. Missing values are then replaced with empty ones, but only when a map was given. With a
 * null map every field keeps its Java default of null or false.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StoreElementBannerInfo extends StoreElementInfo {

    private boolean _hasParallax;
    private List<String> _parallaxedElementIds;
    private String _parallaxedElementHtml;
    private String _parallaxedElementIdsString;

    public StoreElementBannerInfo(Context context, HashMap<String, Object> mapInfo) {
        super(context, mapInfo);

        if (mapInfo != null) {
            this._hasParallax = CollectionsUtils.optBooleanFromMap(mapInfo, "hasParallax", false);
            // An empty map is the default, so the isEmpty check below also covers a missing key.
            HashMap<String, Object> parallaxedElement = CollectionsUtils.optHashMapFromMap(mapInfo, "parallaxedElement", new HashMap<String, Object>());
            if (!parallaxedElement.isEmpty()) {
                String type = CollectionsUtils.optStringFromMap(parallaxedElement, "type", "");
                if (type.equals("image")) {
                    // Both fields are read from the same value key, one as a list and one as a
                    // string.
                    _parallaxedElementIds = CollectionsUtils.optStringListFromMap(parallaxedElement, "value", new ArrayList<String>());
                    _parallaxedElementIdsString = CollectionsUtils.optStringFromMap(parallaxedElement, "value", "");
                }
                if (type.equals("text/html")) {
                    _parallaxedElementHtml = CollectionsUtils.optStringFromMap(parallaxedElement, "value", "");
                }
                // This runs for every non-empty element, including unknown types. For example,
                // type "video" ends with parallax on, empty ids and empty HTML.
                this._hasParallax = true;
            }

            // When no image list was read, the ids string is reset with it so that both stay empty
            // together.
            if (_parallaxedElementIds == null) {
                _parallaxedElementIds = new ArrayList<String>();
                _parallaxedElementIdsString = "";
            }

            if (_parallaxedElementHtml == null) {
                _parallaxedElementHtml = "";
            }
        }
    }

    public boolean hasParallax() {
        return _hasParallax;
    }

    public void setHasParallax(boolean hasParallax) {
        this._hasParallax = hasParallax;
    }

    public List<String> getParallaxedElementIds() {
        return _parallaxedElementIds;
    }

    /**
     * Stores the argument unchanged, so a null here undoes the empty-list default set by the
     * constructor.
     */
    public void setParallaxedElementIds(List<String> mParallaxedElementIds) {
        this._parallaxedElementIds = mParallaxedElementIds;
    }

    public String getParallaxedElementHtml() {
        return _parallaxedElementHtml;
    }

    public void setParallaxedElementHtml(String mParallaxedElementHtml) {
        this._parallaxedElementHtml = mParallaxedElementHtml;
    }

    public String getParallaxedElementIdsString() {
        return _parallaxedElementIdsString;
    }

    public void setParallaxedElementIdsString(String mParallaxedElementIdsString) {
        this._parallaxedElementIdsString = mParallaxedElementIdsString;
    }
}
