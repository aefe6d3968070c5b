package com.drarivex.shared.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.meldelio.Meldelio;

/**
 * A {@link WebView} that keeps its parents, such as a ViewPager, from intercepting its touch
 * events.
 */
public class FocusThiefWebView extends WebView {


    public FocusThiefWebView(Context context) {
        super(context);
    }

    public FocusThiefWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusThiefWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FocusThiefWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Passes privateBrowsing through to the platform constructor unchanged.
     */
    public FocusThiefWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }


    /**
     * Stops the parent views from intercepting the touch events while this view is touched.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Meldelio.evaluateEvent(this, "onTouchEvent", new Object[]{ev});
        // Asks every ancestor not to intercept, so swipes reach the web content instead of a
        // paging parent. The framework clears this flag when a gesture ends, so it is set again on
        // every event.
        requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(ev);
    }
}
