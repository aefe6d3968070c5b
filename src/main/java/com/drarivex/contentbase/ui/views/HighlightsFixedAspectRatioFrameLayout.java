package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.Utils;

/**
 * A {@link FrameLayout} that resize itself to match a specified aspect ratio.
 * <p/>
 * The supported ratios shall be added as static values below, then ensure you pass the appropriate value (i.e.
 * {@link #TYPE_16_9} for the attribute highlightAspectRatio in highlightsFixedAspectRatioFrameLayout.
 */
public class HighlightsFixedAspectRatioFrameLayout extends FrameLayout {
    /** Highlights card: 496:340 on tablets (width from height), 360:344 otherwise (height from width). */
    public static final int TYPE_CATEGORY_CARD = 0;

    public HighlightsFixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    /** Simple 16by9 ratio */
    public static final int TYPE_16_9 = 1;

    /** The type of ratio (factor) to be used */
    public static int ratio = -1;

    /** The ratio type declared for this instance */
    private int mRatio = -1;

    public HighlightsFixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.HighlightsFixedAspectRatioFrameLayout, 0, 0);
        try {
            ratio = mRatio = a.getInteger(R.styleable.HighlightsFixedAspectRatioFrameLayout_highlightAspectRatio, -1);
        } finally {
            a.recycle();
        }
    }

    public HighlightsFixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.HighlightsFixedAspectRatioFrameLayout, 0, 0);
        try {
            ratio = mRatio = a.getInteger(R.styleable.HighlightsFixedAspectRatioFrameLayout_highlightAspectRatio, -1);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Meldelio.evaluateEvent(this, "onMeasure", new Object[]{widthMeasureSpec, heightMeasureSpec});
        // The 496:340 card ratio: tablets derive width from height, other devices derive height
        // from width. Any ratio value other than 0 or 1, including the -1 default, leaves
        // measuring unchanged.
        if (mRatio == TYPE_CATEGORY_CARD && Utils.isTablet()) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // A height of 340 gives a width of 496, and 170 gives 248.
            int width = Math.round((height * 496f) / 340f);
            // The new width reuses the height's measure mode.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, heightMode);
        } else if (mRatio == TYPE_CATEGORY_CARD && (!Utils.isTablet())) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // A width of 360 gives a height of 344, and 720 gives 688.
            int height = Math.round((width * 344f) / 360f);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, widthMode);
        } else if (mRatio == TYPE_16_9) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // A width of 1080 gives 607.5, which rounds to 608.
            int height = Math.round((width * 9f) / 16f);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, widthMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
