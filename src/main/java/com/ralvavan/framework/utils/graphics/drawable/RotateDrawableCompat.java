package com.ralvavan.framework.utils.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws another drawable turned by a fixed angle around its center.
 */
public class RotateDrawableCompat extends Drawable implements Drawable.Callback {

    private final Drawable _drawable;
    private final int _degrees;

    /**
     * @param drawable the drawable to turn
     * @param degrees the angle, clockwise, in degrees
     */
    public RotateDrawableCompat(Drawable drawable, int degrees) {
        _drawable = drawable;
        _degrees = degrees;
        if (_drawable != null) {
            _drawable.setCallback(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (_drawable == null) {
            return;
        }
        Rect bounds = getBounds();
        int save = canvas.save();
        canvas.rotate(_degrees, bounds.exactCenterX(), bounds.exactCenterY());
        _drawable.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (_drawable != null) {
            _drawable.setBounds(bounds);
        }
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return _drawable != null && _drawable.setState(state);
    }

    @Override
    public boolean isStateful() {
        return _drawable != null && _drawable.isStateful();
    }

    @Override
    public int getIntrinsicWidth() {
        return _drawable != null ? _drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return _drawable != null ? _drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        if (_drawable != null) {
            _drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (_drawable != null) {
            _drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return _drawable != null ? _drawable.getOpacity() : android.graphics.PixelFormat.TRANSPARENT;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
