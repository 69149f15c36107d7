/*
 * Places overlay children in one vertical frame and then draws shadows over them. Measuring first
 * sizes every visible top and bottom child, then gives content children the height those children
 * leave. Layout stacks top children downward and bottom children upward, in child order, and then
 * puts each content child just below the last top child. After the children draw, each visible bar
 * with a positive shadow size gets a gradient, drawn with one of two shared drawables. Any child
 * whose params are not this class's LayoutParams counts as content.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out the reader's bars over the page: {@link LayoutParams.Position#TOP} children are
 * stacked from the top edge, {@link LayoutParams.Position#BOTTOM} children from the bottom edge,
 * and {@link LayoutParams.Position#CONTENT} children fill the room left between them. A top or
 * bottom child with a shadow size casts a shadow of that height onto the content side.
 */
public class GlasspaneLayout extends ViewGroup
{
    public static class LayoutParams extends ViewGroup.LayoutParams
    {
        public enum Position
        {
            TOP,
            BOTTOM,
            CONTENT
        }

        public Position _position;
        /**
         * Height of the shadow cast by the child, in pixels; 0 for none.
         */
        public int _shadowSize;

        public LayoutParams(int width, int height, Position position)
        {
            super(width, height);
            _position = position;
        }

        public LayoutParams(ViewGroup.LayoutParams source)
        {
            super(source);
            // Only the position is taken from the source, and plain params become CONTENT;
            // _shadowSize starts at 0.
            _position = source instanceof LayoutParams ? ((LayoutParams) source)._position : Position.CONTENT;
        }
    }

    /**
     * Each gradient goes from translucent black at the bar edge to transparent. One drawable
     * serves every top bar, so its bounds and alpha are reset before each draw.
     */
    private final GradientDrawable _topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x66000000, 0});
    private final GradientDrawable _bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x66000000, 0});

    public GlasspaneLayout(Context context)
    {
        super(context);
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The spec sizes are used whatever the mode, so under UNSPECIFIED the layout can measure 0
        // tall.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int used = 0;
        // bars first, then the content gets what they leave
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && positionOf(child) != LayoutParams.Position.CONTENT)
            {
                // Each bar is measured against the full height, not against the height earlier
                // bars left.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                used += child.getMeasuredHeight();
            }
        }
        // Example: a height of 1000 with a 100 top bar and a 150 bottom bar leaves AT_MOST 750.
        // The max keeps bars taller than the layout from giving a negative size.
        int contentHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height - used), MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && positionOf(child) == LayoutParams.Position.CONTENT)
            {
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                // MATCH_PARENT content gets exactly the leftover height. Other heights are
                // resolved against the leftover spec with no padding.
                int childHeightSpec = lp.height == ViewGroup.LayoutParams.MATCH_PARENT
                        ? MeasureSpec.makeMeasureSpec(Math.max(0, height - used), MeasureSpec.EXACTLY)
                        : getChildMeasureSpec(contentHeightSpec, 0, lp.height);
                child.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width), childHeightSpec);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int top = 0;
        // Layout works in local coordinates, so this is the layout's own height.
        int bottom = b - t;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
            {
                continue;
            }
            if (positionOf(child) == LayoutParams.Position.TOP)
            {
                // Bars sit at x 0 at their measured width, left-aligned and not stretched.
                child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
                top += child.getMeasuredHeight();
            }
            else if (positionOf(child) == LayoutParams.Position.BOTTOM)
            {
                child.layout(0, bottom - child.getMeasuredHeight(), child.getMeasuredWidth(), bottom);
                bottom -= child.getMeasuredHeight();
            }
        }
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE && positionOf(child) == LayoutParams.Position.CONTENT)
            {
                // Content starts below all top bars and keeps its measured height. In the example
                // above it spans 100 to 850.
                child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Shadows are drawn after the children so they lie over the content.
        super.dispatchDraw(canvas);
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Invisible and gone children, foreign params and non-positive sizes cast no shadow.
            if (child.getVisibility() != VISIBLE || !(lp instanceof LayoutParams) || ((LayoutParams) lp)._shadowSize <= 0)
            {
                continue;
            }
            int shadow = ((LayoutParams) lp)._shadowSize;
            // The shadow fades with its bar: an alpha of 0.5 gives 127.
            int alpha = (int) (255 * child.getAlpha());
            if (((LayoutParams) lp)._position == LayoutParams.Position.TOP)
            {
                // A top bar's shadow starts at its bottom edge and extends shadow pixels downward.
                _topShadow.setBounds(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + shadow);
                _topShadow.setAlpha(alpha);
                _topShadow.draw(canvas);
            }
            else if (((LayoutParams) lp)._position == LayoutParams.Position.BOTTOM)
            {
                // A bottom bar's shadow ends at its top edge and extends shadow pixels upward.
                _bottomShadow.setBounds(child.getLeft(), child.getTop() - shadow, child.getRight(), child.getTop());
                _bottomShadow.setAlpha(alpha);
                _bottomShadow.draw(canvas);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // Children added without params fill the layout as content.
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.Position.CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
    {
        return new LayoutParams(p);
    }

    private static LayoutParams.Position positionOf(View child)
    {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Any other params class counts as content, the same fallback the copying constructor
        // uses.
        return lp instanceof LayoutParams ? ((LayoutParams) lp)._position : LayoutParams.Position.CONTENT;
    }
}
