package com.drarivex.contentbase.ui.adapters;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.meldelio.Meldelio;

/**
 * Scales pages by distance from the centre. Pages at 0.25 or further away use MIN_SCALE, and
 * nearer pages scale linearly up to MAX_SCALE at 0.
 */
public class ContestantPageTransformer implements ViewPager.PageTransformer {

    public static final float MIN_SCALE = 1.f;
    public static final float MAX_SCALE = 1.f;

    @Override
    public void transformPage(View page, float position) {
        Meldelio.evaluateEvent(this, "transformPage", new Object[]{page, position});

        // With both constants at 1, the factor is 1 - |p| * 4 * 0 = 1 at every position, so pages
        // keep full size either way.
        if (position <= -0.25 || position >= 0.25) {
            page.setScaleX(MIN_SCALE);
            page.setScaleY(MIN_SCALE);

        } else {

            // We are in favour of current item. This piece of
            // code is pretty basic. Play with the position and
            // multipliers to find out something cooler than this

            float scaleFactor = MAX_SCALE
                    - Math.abs(position) * 4.f * (MAX_SCALE - MIN_SCALE);
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);

        }

    }

}
