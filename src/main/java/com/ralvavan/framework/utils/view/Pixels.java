package com.ralvavan.framework.utils.view;

import android.content.res.Resources;

/**
 * Conversions between density independent pixels and pixels, with the density of the device's
 * display.
 */
public class Pixels {

    /**
     * @param dips a size in density independent pixels
     * @return the size in pixels, rounded
     */
    public static int convertDipsToPixels(int dips) {
        return Math.round(dips * getDensity());
    }

    /**
     * @param pixels a size in pixels
     * @param densityCoeff the density coefficient of the screen the size is for (1 for 160 dpi)
     * @return the size in density independent pixels, rounded
     */
    public static int convertPixelsToDips(int pixels, double densityCoeff) {
        return (int) Math.round(pixels / densityCoeff);
    }

    private static float getDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }
}
