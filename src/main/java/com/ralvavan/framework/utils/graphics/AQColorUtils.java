package com.ralvavan.framework.utils.graphics;

import android.graphics.Color;

/**
 * Color helpers.
 */
public class AQColorUtils {

    /**
     * @param color an ARGB color
     * @param factor the factor applied to its alpha (clamped to 0..255 after scaling)
     * @return the color with its alpha multiplied by the factor
     */
    public static int scaleAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        alpha = Math.max(0, Math.min(255, alpha));
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
