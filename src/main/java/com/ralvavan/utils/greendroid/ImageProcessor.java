package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;

/**
 * Transforms an image after it is loaded and before it is cached and shown.
 */
public interface ImageProcessor {

    /**
     * @param bitmap the loaded image
     * @return the transformed image (a new bitmap)
     */
    Bitmap processImage(Bitmap bitmap);
}
