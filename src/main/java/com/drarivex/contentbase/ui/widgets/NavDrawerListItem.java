/*
 * A navigation drawer row that keeps its own selection flag and list position, and colors a child
 * label to show whether it is selected. The label is looked up once when inflation finishes.
 * setItemSelected therefore needs onFinishInflate to have run outside edit mode. setLabel quietly
 * does nothing while the label is still null.
 */
package com.drarivex.contentbase.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;

public class NavDrawerListItem extends RelativeLayout {

    /**
     * These hold color resource ids, not resolved colors. getResources() turns them into colors on
     * every selection change.
     */
    private final int mSelectedColor = R.color.navitem_selected;
    private final int mUnSelectedColor = R.color.navitem_unselected;
    private boolean mDrawerSelected = false;
    private TextView mDrawerLabel;
    /**
     * Stays -1 until setPosition is called.
     */
    private int mPosition = -1;

    public NavDrawerListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        Meldelio.evaluateEvent(this, "onFinishInflate", null);
        super.onFinishInflate();
        // In the layout editor the lookup is skipped, so mDrawerLabel stays null there.
        if (!isInEditMode()) {
            mDrawerLabel = (TextView) findViewById(R.id.txt_drawer_label);
        }
    }
    
    public void setItemSelected(boolean selected) {
        Meldelio.evaluateEvent(this, "setItemSelected", new Object[] { Boolean.valueOf(selected)});
        mDrawerSelected = selected;
        if (mDrawerSelected) {
            mDrawerLabel.setTextColor(getResources().getColor(mSelectedColor));
        } else {
            mDrawerLabel.setTextColor(getResources().getColor(mUnSelectedColor));
        }
    }
    
    @Override
    public boolean isSelected() {
        Meldelio.evaluateEvent(this, "isSelected", null);
        return mDrawerSelected;
    }

    public void setLabel(String label) {
        Meldelio.evaluateEvent(this, "setLabel", new Object[] { label});
        if (mDrawerLabel != null) {
            mDrawerLabel.setText(label);
        }
    }

    public int getPosition() {
        Meldelio.evaluateEvent(this, "getPosition", null);
        return mPosition;
    }

    public void setPosition(int pos) {
        Meldelio.evaluateEvent(this, "setPosition", new Object[] { Integer.valueOf(pos)});
        mPosition = pos;
    }
}
