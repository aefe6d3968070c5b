package com.drarivex.shared.ui.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.meldelio.Meldelio;

/**
 * A simple text view with our custom font applied to it.
 */
public class TextViewCustomFont extends TextView {
    public TextViewCustomFont(Context context) {
        // Every constructor chains to the three-argument one, so the font is applied exactly once.
        this(context, null);
    }

    public TextViewCustomFont(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextViewCustomFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontViewHelper.setCustomFont(this, context, attrs);
    }

    /**
     * Ignores touch events that fall within the bottom padding of the text view, and otherwise
     * keeps the default handling.
     *
     * @param event
     *            Defined Android object for a simple touch event.
     */
    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        Meldelio.evaluateEvent(this, "dispatchTouchEvent", new Object[]{event});

        // Be sure that the user is touching the "real" bottom of the text view, above the
        // bottom padding
        if (event.getY() <= (getMeasuredHeight() - getPaddingBottom())) {
            return super.dispatchTouchEvent(event);
        }

        return false;
    }
}
