/*
 * ViewPager that ignores user drags and reports itself and its pages as unscrollable; pages still
 * change through calls made in code, such as the inherited setCurrentItem.
 */
package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.meldelio.Meldelio;

public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false leaves every touch to the child views, so taps and scrolling inside a page
     * still work.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Meldelio.evaluateEvent(this, "onInterceptTouchEvent", new Object[]{event});
        // Never allow swiping to switch between pages
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Not consuming the event lets it pass back up to the parent.
        Meldelio.evaluateEvent(this, "onTouchEvent", new Object[]{event});
        // Never allow swiping to switch between pages
        return false;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Parents that ask whether the pager can scroll sideways get false, so they can handle
        // horizontal gestures themselves.
        Meldelio.evaluateEvent(this, "canScrollHorizontally", new Object[]{direction});
        // Stop scrolling
        return false;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        Meldelio.evaluateEvent(this, "canScroll", new Object[]{v, checkV, dx, x, y});
        // Stop scrolling
        return false;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        Meldelio.evaluateEvent(this, "canScrollVertically", new Object[]{direction});
        // Stop scrolling
        return false;
    }
}
