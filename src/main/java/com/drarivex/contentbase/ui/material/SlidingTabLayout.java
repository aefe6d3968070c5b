package com.drarivex.contentbase.ui.material;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs, one per page of a ViewPager, with a bar under the selected one. Each
 * tab is inflated from the custom tab view and labelled with its page title; tapping it selects
 * its page.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
    private final TabStrip mTabStrip;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    public SlidingTabLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId)
    {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors)
    {
        mTabStrip.mPaint.setColor(colors[0]);
        mTabStrip.invalidate();
    }

    /**
     * The listener hears the pager's page changes after this layout has followed them.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager)
    {
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null)
        {
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip()
    {
        PagerAdapter adapter = mViewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            TextView title = (TextView) tabView.findViewById(mTabViewTextViewId);
            title.setText(adapter.getPageTitle(i));
            final int position = i;
            tabView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tabView);
        }
        mTabStrip.onPageScrolled(mViewPager.getCurrentItem(), 0);
    }

    private void scrollToTab(int position, float offset)
    {
        View tab = mTabStrip.getChildAt(position);
        if (tab != null)
        {
            int x = tab.getLeft() + Math.round(offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
            scrollTo(x, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            mTabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (mViewPagerPageChangeListener != null)
            {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position)
        {
            mTabStrip.onPageScrolled(position, 0);
            scrollToTab(position, 0);
            if (mViewPagerPageChangeListener != null)
            {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            if (mViewPagerPageChangeListener != null)
            {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    private static class TabStrip extends LinearLayout
    {
        private final Paint mPaint = new Paint();
        private final int mIndicatorHeight;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context)
        {
            super(context);
            setWillNotDraw(false);
            mIndicatorHeight = Math.round(3 * getResources().getDisplayMetrics().density);
        }

        void onPageScrolled(int position, float offset)
        {
            mSelectedPosition = position;
            mSelectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            View selected = getChildAt(mSelectedPosition);
            if (selected != null)
            {
                int left = selected.getLeft();
                int right = selected.getRight();
                View next = getChildAt(mSelectedPosition + 1);
                if (mSelectionOffset > 0 && next != null)
                {
                    left = Math.round(mSelectionOffset * next.getLeft() + (1 - mSelectionOffset) * left);
                    right = Math.round(mSelectionOffset * next.getRight() + (1 - mSelectionOffset) * right);
                }
                canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mPaint);
            }
        }
    }
}
