package com.drarivex.contentbase.ui.views.snappyAlignedRecycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal RecyclerView of equal-width items that settles with an item at its start (or, for
 * items narrower than the view, in its middle), and scrolls the views joined to it by
 * AlignmentManager in step, item for item.
 */
public class AligningRecyclerView extends RecyclerView
{
    public interface OnScrollEndedListener
    {
        void onScrollEnded();
    }

    private float mItemWidth;
    private OnScrollEndedListener mOnScrollEndedListener;
    private final List<AligningRecyclerView> mJoined = new ArrayList<>();
    /**
     * Set on the view the user last touched: it snaps, and the others follow it.
     */
    private boolean mLeading;

    public AligningRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                if (mLeading)
                {
                    float position = getItemPosition();
                    for (AligningRecyclerView other : mJoined)
                    {
                        other.scrollToItemPosition(position);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                if (newState == SCROLL_STATE_IDLE && mLeading)
                {
                    snap();
                }
            }
        });
    }

    /**
     * Items narrower than the view get padding so the first and last can reach its middle.
     */
    public void setItemWidth(float itemWidth)
    {
        mItemWidth = itemWidth;
        int padding = Math.max(0, Math.round((getMeasuredWidth() - itemWidth) / 2));
        setClipToPadding(false);
        setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
    }

    public void setOnScrollEndedListener(OnScrollEndedListener listener)
    {
        mOnScrollEndedListener = listener;
    }

    void join(AligningRecyclerView other)
    {
        if (other != this && !mJoined.contains(other))
        {
            mJoined.add(other);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            mLeading = true;
            for (AligningRecyclerView other : mJoined)
            {
                other.mLeading = false;
                other.stopScroll();
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The position of the item at the alignment line, with the fraction scrolled past it: 2.5 is
     * half way from item 2 to item 3.
     */
    float getItemPosition()
    {
        View first = getChildCount() > 0 ? getChildAt(0) : null;
        if (first == null || mItemWidth <= 0)
        {
            return 0;
        }
        return getChildAdapterPosition(first) + (getPaddingLeft() - first.getLeft()) / mItemWidth;
    }

    void scrollToItemPosition(float position)
    {
        if (mItemWidth > 0 && getChildCount() > 0)
        {
            scrollBy(Math.round((position - getItemPosition()) * mItemWidth), 0);
        }
    }

    private void snap()
    {
        float position = getItemPosition();
        int delta = Math.round((Math.round(position) - position) * mItemWidth);
        if (delta != 0)
        {
            smoothScrollBy(delta, 0);
        }
        else if (mOnScrollEndedListener != null)
        {
            mOnScrollEndedListener.onScrollEnded();
        }
    }
}
