package com.ralvavan.dp.reader.reflownextgen;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;

/**
 * The toolbar's reflow item: a badge with the number of reflow articles linked from the pages
 * shown.
 */
public class ReflowNextGenMenuItem extends FrameLayout
{
    private TextView _count;

    /**
     * Made by the layout inflater from afdpreader_reflow_nextgen_menu_item_layout.
     */
    public ReflowNextGenMenuItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        _count = findViewById(R.id.reflow_article_count);
    }

    /**
     * @param count the number shown in the badge
     */
    public void setArticleCount(String count)
    {
        _count.setText(count);
    }

    /**
     * Paints the badge: its text in the background colour on a round of the foreground colour.
     */
    public void setColor(@ColorInt int backgroundColor, @ColorInt int foregroundColor)
    {
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.OVAL);
        badge.setColor(foregroundColor);
        _count.setBackground(badge);
        _count.setTextColor(backgroundColor);
    }
}
