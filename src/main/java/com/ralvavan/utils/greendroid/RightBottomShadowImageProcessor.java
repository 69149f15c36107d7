package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;

/**
 * Draws a blurred shadow cast to the right and the bottom of the image: the result is larger
 * than the image by the shadow size on those two sides.
 */
public class RightBottomShadowImageProcessor extends ShadowImageProcessor {

    /**
     * A processor with no shadow until a size is set.
     */
    public RightBottomShadowImageProcessor() {
    }

    @Override
    public Bitmap processImage(Bitmap bitmap) {
        return drawWithShadow(bitmap, 0, 0, _shadowSize, _shadowSize, _shadowSize / 2, _shadowSize / 2);
    }
}
