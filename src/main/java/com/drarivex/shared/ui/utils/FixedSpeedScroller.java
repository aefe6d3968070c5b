package com.drarivex.shared.ui.utils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls all take the same time, whatever the distance. ContestantsFragment
 * puts it into its ViewPager so every page change moves at one pace.
 */
public class FixedSpeedScroller extends Scroller {

    private static final int DURATION_MS = 600;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, DURATION_MS);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, DURATION_MS);
    }
}
