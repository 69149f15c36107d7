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

    public ReflowNextGenMenuItem(Context context)
    {
        super(context);
    }

    public ReflowNextGenMenuItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ReflowNextGenMenuItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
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
     * @return the number shown in the badge
     */
    public CharSequence getArticleCount()
    {
        return _count.getText();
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
