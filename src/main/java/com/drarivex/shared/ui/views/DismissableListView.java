package com.drarivex.shared.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that tells its listener when a tap lands outside every row, so a popup list can close
 * like a tap beside it.
 */
public class DismissableListView extends ListView {

    public interface OnNoItemClickListener {
        void onNoItemClicked();
    }

    private OnNoItemClickListener mOnNoItemClickListener;

    public DismissableListView(Context context) {
        super(context);
    }

    public DismissableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DismissableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnNoItemClickListener(OnNoItemClickListener listener) {
        mOnNoItemClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && mOnNoItemClickListener != null
                && pointToPosition((int) ev.getX(), (int) ev.getY()) == INVALID_POSITION) {
            mOnNoItemClickListener.onNoItemClicked();
        }
        return super.onTouchEvent(ev);
    }
}
