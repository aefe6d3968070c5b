/*
 * Gallery item that shows a category label whose colour and highlight image follow a selection
 * state set only by code. setSelected is overridden to ignore every caller, and
 * setActuallySelected is the single path that changes the state. onFinishInflate must run first,
 * because it caches the label, the highlight and both text colours.
 */
package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;

public class CustomGalleryFrameLayout extends FrameLayout {

    private TextView mTextLabel = null;
    private ImageView mCategoryBackground;
    private int mCategoryTextColorSelected;
    private int mCategoryTextColorDeselected;

    public CustomGalleryFrameLayout(Context context) {
        super(context);
    }

    public CustomGalleryFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGalleryFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        Meldelio.evaluateEvent(this, "onFinishInflate", null);
        super.onFinishInflate();
        if (!isInEditMode()) {
            mTextLabel = (TextView) findViewById(R.id.categoryText);
            mCategoryBackground = (ImageView) findViewById(R.id.categoryHighlight);
            // The label must be present in the layout, since its resources are used here; both
            // colours are read once and reused on every selection change.
            mCategoryTextColorSelected = mTextLabel.getResources().getColor(R.color.latest_category_selected_font);
            mCategoryTextColorDeselected = mTextLabel.getResources().getColor(R.color.latest_category_deselected_font);
        }
    }

    public void setActuallySelected(boolean isActuallySelected) {
        Meldelio.evaluateEvent(this, "setActuallySelected", new Object[]{isActuallySelected});
        // Calls the superclass directly because this class's own setSelected discards its
        // argument, so this is how the View's selected flag still gets updated.
        super.setSelected(isActuallySelected);
        if (mTextLabel != null && mCategoryBackground != null) {
            if (isActuallySelected) {
                mTextLabel.setTextColor(mCategoryTextColorSelected);
                mCategoryBackground.setVisibility(View.VISIBLE);
            } else {
                mTextLabel.setTextColor(mCategoryTextColorDeselected);
                // INVISIBLE rather than GONE keeps the highlight's space in the layout when the
                // item is deselected.
                mCategoryBackground.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setSelected(boolean isSelected) {
        Meldelio.evaluateEvent(this, "setSelected", new Object[]{isSelected});
        // DO NOTHING!
        // selection state is only changed through setActuallySelected
    }

    /**
     * Returns the direct parent only when it is a Gallery, otherwise null.
     */
    private Gallery getParentGallery() {
        Meldelio.evaluateEvent(this, "getParentGallery", null);
        Gallery parentGallery = null;
        ViewParent parent = getParent();
        if (parent instanceof Gallery) {
            parentGallery = (Gallery) parent;
        }
        return parentGallery;
    }
}
