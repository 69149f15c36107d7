/*
 * Slides a single child view in from a chosen edge of this frame and back out, and hides the frame
 * itself while the child is out. Each setter stores its value and then calls applyState.
 * applyState either sets the child's translation at once or animates it over
 * ANIMATION_DURATION_MS. The off-edge offset comes from hiddenTranslationX and hiddenTranslationY,
 * sized from the child, the minimum width and the frame. The frame becomes GONE only after a slide
 * out ends with no show requested in the meantime.
 */
package com.ralvavan.framework.utils.widgets.sliding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A panel that slides its content view in from one side (left, right, top or bottom) and back
 * out. It starts hidden.
 */
public class SlidingView extends FrameLayout {

    private static final int ANIMATION_DURATION_MS = 250;

    /**
     * Gravity value for the edge, also used as the child's layout gravity; for the X offset it is
     * resolved against the layout direction, so START and END work there.
     */
    private int _slidingSide = Gravity.LEFT;
    private int _contentViewMinimumWidth;
    private View _contentView;
    /**
     * The requested state, not what is on screen: during a slide out it is already false while the
     * frame stays VISIBLE until the animation ends.
     */
    private boolean _visible;

    /**
     * @param context the context
     */
    public SlidingView(Context context) {
        super(context);
        setVisibility(View.GONE);
    }

    /**
     * @param side the side the content slides from: Gravity.LEFT, RIGHT, TOP or BOTTOM
     */
    public void setSlidingSide(int side) {
        _slidingSide = side;
        if (_contentView != null) {
            _contentView.setLayoutParams(createContentLayoutParams());
        }
        // Snaps without animation, since an offset computed for the old side no longer fits the
        // new one.
        applyState(false);
    }

    /**
     * @param minimumWidth the least width of the content view, in pixels
     */
    public void setContentViewMinimumWidth(int minimumWidth) {
        _contentViewMinimumWidth = minimumWidth;
        if (_contentView != null) {
            _contentView.setMinimumWidth(minimumWidth);
        }
    }

    /**
     * @param contentView the view that slides, replacing any previous one
     */
    public void setContentView(View contentView) {
        if (_contentView != null) {
            removeView(_contentView);
        }
        _contentView = contentView;
        if (_contentView != null) {
            _contentView.setMinimumWidth(_contentViewMinimumWidth);
            addView(_contentView, createContentLayoutParams());
        }
        // A new child is placed at once, at rest or off-edge, without sliding.
        applyState(false);
    }

    /**
     * @return the view that slides, or null
     */
    public View getContentView() {
        return _contentView;
    }

    /**
     * Slides the content in or out.
     *
     * @param visible true to show the content
     * @param animate true to slide, false to jump
     */
    public void setState(boolean visible, boolean animate) {
        _visible = visible;
        applyState(animate);
    }

    private void applyState(boolean animate) {
        if (_visible) {
            // The frame must be visible before the slide in starts or nothing would be seen;
            // hiding is left to the end of the animation.
            setVisibility(View.VISIBLE);
        }
        if (_contentView == null) {
            if (!_visible) {
                setVisibility(View.GONE);
            }
            return;
        }
        // Stops any slide in progress so the new one starts from the current translation.
        _contentView.animate().cancel();
        if (!animate) {
            _contentView.setTranslationX(_visible ? 0 : hiddenTranslationX());
            _contentView.setTranslationY(_visible ? 0 : hiddenTranslationY());
            if (!_visible) {
                setVisibility(View.GONE);
            }
            return;
        }
        // A child never laid out has width 0, so its own size is unknown; it is parked off-edge
        // and the slide waits for its first layout.
        if (_visible && getVisibility() == View.VISIBLE && _contentView.getWidth() == 0) {
            // not laid out yet: start from outside once the size is known
            _contentView.setTranslationX(hiddenTranslationX());
            _contentView.setTranslationY(hiddenTranslationY());
            final View contentView = _contentView;
            contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Removed at once so the listener fires for the first layout only.
                    v.removeOnLayoutChangeListener(this);
                    // Gives up if the child was replaced or hidden before that layout happened.
                    if (contentView != _contentView || !_visible) {
                        return;
                    }
                    contentView.animate().cancel();
                    contentView.setTranslationX(hiddenTranslationX());
                    contentView.setTranslationY(hiddenTranslationY());
                    // Clearing the listener stops a listener left by an earlier slide out from
                    // making the frame GONE when this slide in ends.
                    contentView.animate()
                            .translationX(0)
                            .translationY(0)
                            .setDuration(ANIMATION_DURATION_MS)
                            .setListener(null);
                }
            });
            return;
        }
        final boolean visible = _visible;
        _contentView.animate()
                .translationX(visible ? 0 : hiddenTranslationX())
                .translationY(visible ? 0 : hiddenTranslationY())
                .setDuration(ANIMATION_DURATION_MS)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Checks the current state too: if setState(true) came after this slide
                        // out began, the frame stays visible.
                        if (!visible && !_visible) {
                            setVisibility(View.GONE);
                        }
                    }
                });
    }

    private float hiddenTranslationX() {
        // Uses the largest of three widths, e.g. child 0 before layout, minimum 300, frame 1080
        // gives 1080, so the child starts fully outside the frame.
        int width = Math.max(_contentView.getWidth(), Math.max(_contentViewMinimumWidth, getWidth()));
        // START resolves to RIGHT in a right-to-left layout, giving a positive offset.
        switch (Gravity.getAbsoluteGravity(_slidingSide, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.RIGHT:
                return _slidingSide == Gravity.TOP || _slidingSide == Gravity.BOTTOM ? 0 : width;
            case Gravity.LEFT:
                return _slidingSide == Gravity.TOP || _slidingSide == Gravity.BOTTOM ? 0 : -width;
            default:
                return 0;
        }
    }

    private float hiddenTranslationY() {
        // Only exact TOP or BOTTOM values give a vertical offset; any other side gives 0.
        int height = Math.max(_contentView.getHeight(), getHeight());
        if (_slidingSide == Gravity.TOP) {
            return -height;
        }
        if (_slidingSide == Gravity.BOTTOM) {
            return height;
        }
        return 0;
    }

    private LayoutParams createContentLayoutParams() {
        boolean vertical = _slidingSide == Gravity.TOP || _slidingSide == Gravity.BOTTOM;
        LayoutParams params = vertical
                ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Pins the child to its edge, so translation 0 is its rest position against that edge.
        params.gravity = _slidingSide;
        return params;
    }
}
