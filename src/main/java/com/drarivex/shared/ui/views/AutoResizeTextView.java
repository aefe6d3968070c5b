package com.drarivex.shared.ui.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits its bounds, never below the minimum text size.
 * The size set through setTextSize (or the layout) is the largest it uses.
 */
public class AutoResizeTextView extends TextView {

    private float mMaxTextSize;
    private float mMinTextSize;
    private boolean mResizing;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMaxTextSize = getTextSize();
        mMinTextSize = mMaxTextSize;
    }

    /**
     * @param minTextSize in pixels
     */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        requestLayout();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!mResizing) {
            mMaxTextSize = getTextSize();
            requestLayout();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        if (width <= 0 || height <= 0 || text == null || text.length() == 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        while (size > mMinTextSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
            if (layout.getHeight() <= height) {
                break;
            }
            size -= 1;
        }
        size = Math.max(size, mMinTextSize);
        if (size != getTextSize()) {
            mResizing = true;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            mResizing = false;
        }
    }
}
