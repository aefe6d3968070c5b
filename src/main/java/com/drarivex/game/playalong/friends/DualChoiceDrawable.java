/*
 * Draws one half of a ring as a stroked open arc inside the drawable's bounds. Two instances, one
 * LEFT and one RIGHT, on stacked views can frame one round avatar in two colours. The colour and
 * side are fixed at construction, while the stroke width and alpha can be changed later on the
 * shared Paint.
 */
package com.drarivex.game.playalong.friends;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.meldelio.Meldelio;

public class DualChoiceDrawable extends Drawable {
    private final RectF mRectF;
    private final Paint mPaint;

    public enum Orientation { LEFT, RIGHT }
    private final Orientation mAngle;

    public DualChoiceDrawable(int color, Orientation angle, float strokewidth) {
        mAngle = angle;

        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokewidth);

        mPaint.setAntiAlias(true);
        mRectF = new RectF();
    }

    public void setStrokeWidth(float strokeWidth) {
        Meldelio.evaluateEvent(this, "setStrokeWidth", new Object[]{strokeWidth});
        mPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        Meldelio.evaluateEvent(this, "draw", new Object[]{canvas});
        canvas.save();
        Rect bounds = getBounds();
        // The stroke is centred on the oval fitted to the bounds, so half of its width lies
        // outside them.
        mRectF.set(bounds);
        // Android measures angles clockwise from three o'clock. LEFT sweeps 95° to 265° across the
        // left side, and RIGHT sweeps 275° to 445° (85°) across the right side, leaving a 10° gap
        // between the halves at the top and at the bottom.
        if(mAngle == Orientation.LEFT) {
            canvas.drawArc(mRectF, 95.0f, 170.0f, false, mPaint);
        }
        else if(mAngle == Orientation.RIGHT) {
            canvas.drawArc(mRectF, 275.0f, 170.0f, false, mPaint);

        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        Meldelio.evaluateEvent(this, "setAlpha", new Object[]{alpha});
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        Meldelio.evaluateEvent(this, "setColorFilter", new Object[]{colorFilter});
        // Does not support filter, ignore
    }

    @Override
    public int getOpacity() {
        Meldelio.evaluateEvent(this, "getOpacity", null);
        return PixelFormat.UNKNOWN;
    }
}
