package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The root of the category strip layout (cv_categories): a scrolling row of category chips.
 */
public class CategoriesView extends FrameLayout
{
    public CategoriesView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
