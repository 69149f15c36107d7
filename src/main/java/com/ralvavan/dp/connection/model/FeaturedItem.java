package com.ralvavan.dp.connection.model;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class store one featured item (an entry of the featured items of the store), as given by
 * the deprecated featured item request. It holds plain values only, so that lists of it can be
 * saved as JSON.
 */
public final class FeaturedItem {
    private String _id;
    private String _name;
    private String _description;
    private String _linkType;
    private String _link;
    private List<String> _imageIds;

    /**
     * Builds a featured item from one entry of the response. A null entry gives an empty item.
     *
     * @param context the calling context
     * @param entry   the entry map
     */
    public FeaturedItem(Context context, HashMap<String, Object> entry) {
        _id = CollectionsUtils.optStringFromMap(entry, "id", "");
        _name = CollectionsUtils.optStringFromMap(entry, "name", "");
        _description = CollectionsUtils.optStringFromMap(entry, "description", "");
        _linkType = CollectionsUtils.optStringFromMap(entry, "linkType", "none");
        _link = CollectionsUtils.optStringFromMap(entry, "link", "");
        _imageIds = CollectionsUtils.optStringListFromMap(entry, "imageIds", new ArrayList<String>());
    }
}
