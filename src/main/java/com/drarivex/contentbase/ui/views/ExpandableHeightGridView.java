package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, once expanded, measures to the height of all its rows, so it can sit inside a
 * scrolling parent with other content.
 */
public class ExpandableHeightGridView extends GridView
{
    private boolean mExpanded = false;

    public ExpandableHeightGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded)
    {
        mExpanded = expanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (mExpanded)
        {
            // The largest size a measure spec holds, so every row is laid out.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mExpanded)
        {
            getLayoutParams().height = getMeasuredHeight();
        }
    }
}
