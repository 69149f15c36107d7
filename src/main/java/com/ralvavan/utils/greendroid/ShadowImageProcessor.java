package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws a blurred shadow around the image: the result is larger than the image by the shadow
 * size on every side.
 */
public class ShadowImageProcessor implements ImageProcessor {

    protected int _shadowSize;
    protected int _shadowColor = Color.BLACK;

    /**
     * A processor with no shadow until a size is set.
     */
    public ShadowImageProcessor() {
    }

    /**
     * @param shadowSize the shadow size, in pixels
     */
    public void setShadowSize(int shadowSize) {
        _shadowSize = Math.max(0, shadowSize);
    }

    /**
     * @param shadowColor the shadow color (ARGB)
     */
    public void setShadowColor(int shadowColor) {
        _shadowColor = shadowColor;
    }

    @Override
    public Bitmap processImage(Bitmap bitmap) {
        return drawWithShadow(bitmap, _shadowSize, _shadowSize, _shadowSize, _shadowSize, 0, 0);
    }

    /**
     * Draws the bitmap on a larger transparent bitmap, over its blurred shadow.
     *
     * @param left the margin added on the left, and so on
     * @param dx the shift of the shadow to the right
     * @param dy the shift of the shadow down
     */
    protected Bitmap drawWithShadow(Bitmap bitmap, int left, int top, int right, int bottom, int dx, int dy) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + left + right, bitmap.getHeight() + top + bottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (_shadowSize > 0) {
            Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setColor(_shadowColor);
            shadowPaint.setMaskFilter(new BlurMaskFilter(_shadowSize, BlurMaskFilter.Blur.NORMAL));
            canvas.drawRect(left + dx, top + dy, left + dx + bitmap.getWidth(), top + dy + bitmap.getHeight(), shadowPaint);
        }
        canvas.drawBitmap(bitmap, left, top, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
