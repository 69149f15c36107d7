package com.ralvavan.utils.view;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;

import java.util.HashMap;

/**
 * Helpers for the store model sent by the server.
 */
public class StoreModelUtils {

    /**
     * Reads the height of a store element for this device, in density independent pixels: the
     * "heights" map gives one per device type ("phone", "tablet"); without an entry for this
     * device type, the element's "height" is used.
     *
     * @param context the context, for the device type
     * @param element the element as decoded from JSON
     * @return the height in dips, 0 when none is given
     */
    public static int parseHeights(Context context, HashMap<String, Object> element) {
        int height = CollectionsUtils.optIntFromMap(element, "height", 0);
        HashMap<String, Object> heights = CollectionsUtils.optHashMapFromMap(element, "heights", null);
        if (heights != null) {
            String deviceKey = DeviceUtils.getDeviceType(context) == DeviceUtils.DeviceType.PHONE ? "phone" : "tablet";
            height = CollectionsUtils.optIntFromMap(heights, deviceKey, height);
        }
        return height;
    }
}
