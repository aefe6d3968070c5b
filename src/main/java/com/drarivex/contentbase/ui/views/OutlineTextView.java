package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.meldelio.Meldelio;

/**
 * Text view which draws a different coloured stroke (border) on the characters' boundaries. Useful
 * for enhanced readability.
 */
public class OutlineTextView extends TextView {

    private float mStrokeWidth;
    /**
     * Null means no stroke has been set, and onDraw then draws the text only once.
     */
    private Integer mStrokeColor;
    private Paint.Join mStrokeJoin;
    private float mStrokeMiter;

    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Defines the stroke (border).
     * 
     * @param width Stroke width
     * @param color Stroke colour
     * @param join Border joins
     * @param miter Miter
     */
    void setStroke(float width, int color, Paint.Join join, float miter) {
        Meldelio.evaluateEvent(this, "setStroke", new Object[]{width, color, join, miter});
        mStrokeWidth = width;
        mStrokeColor = color;
        mStrokeJoin = join;
        mStrokeMiter = miter;
    }

    /**
     * Defines the stroke (border) with round joins.
     * 
     * @param width Stroke width
     * @param color Stroke colour
     */
    public void setStroke(float width, int color) {
        Meldelio.evaluateEvent(this, "setStroke", new Object[]{width, color});
        // The miter only affects MITER joins, so with ROUND it has no effect.
        setStroke(width, color, Paint.Join.ROUND, 5);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        Meldelio.evaluateEvent(this, "onDraw", new Object[]{canvas});
        // This first pass always runs, with or without a stroke.
        super.onDraw(canvas);
        // The text colour is read before the stroke colour replaces it.
        int restoreColor = getCurrentTextColor();
        if (mStrokeColor != null) {
            TextPaint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(mStrokeJoin);
            paint.setStrokeMiter(mStrokeMiter);
            setTextColor(mStrokeColor);
            paint.setStrokeWidth(mStrokeWidth);
            // The stroke is centred on each glyph outline, so half of its width falls inside the
            // characters.
            super.onDraw(canvas);
            // Style must return to FILL before the last pass. Drawing the fill after the stroke
            // covers the inner half, leaving only an outer border.
            paint.setStyle(Paint.Style.FILL);
            setTextColor(restoreColor);
            super.onDraw(canvas);
        }
    }
}
