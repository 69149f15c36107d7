package com.ralvavan.dp.connection.model;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.HashMap;

/**
 * This class store the information of one featured item of a featured item group (key).
 */
public final class FeaturedItemInfo {

    /**
     * What a click on the item opens.
     */
    public enum FeaturedItemLinkType {
        none,
        url,
        video
    }

    /**
     * How the media of the item is displayed.
     */
    public enum FeaturedItemMediaType {
        none,
        parallax
    }

    private String _id;
    private String _key;
    private int _index;

    /**
     * Builds a featured item from one entry of the response.
     *
     * @param context the calling context
     * @param key     the key (group) of the featured items the entry belongs to
     * @param info    the entry map; its "index" gives the position of the item in the group
     */
    public FeaturedItemInfo(Context context, String key, HashMap<String, Object> info) {
        _id = CollectionsUtils.optStringFromMap(info, "id", "");
        _key = key;
        _index = CollectionsUtils.optIntFromMap(info, "index", 0);
    }

    public String getId() {
        return _id;
    }

    /**
     * @return the key (group) of the featured items this item belongs to
     */
    public String getKey() {
        return _key;
    }

    /**
     * @return the position of the item in its group
     */
    public int getIndex() {
        return _index;
    }
}
