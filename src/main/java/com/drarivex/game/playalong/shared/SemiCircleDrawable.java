package com.drarivex.game.playalong.shared;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Fills a pie wedge of its bounds. By default it is a full 360-degree circle.
 */
class SemiCircleDrawable extends Drawable
{
    private final Paint paint;
    private int color;
    private final RectF rectF;
    private float startAngle = 0;
    private float sweepAmount = 360;

    private SemiCircleDrawable(int colour)
    {
        this.color = colour;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(colour);
        paint.setStyle(Paint.Style.FILL);

        rectF = new RectF();
    }

    public SemiCircleDrawable()
    {
        this(0xFF0000FF);
    }

    /**
     * Shifts by 90 so that 0 points up instead of to the right. A negative start wraps to 360 minus
     * its size. For example, start 30 gives -60, which becomes 300, and a sweep of -10 covers the
     * 10 degrees before the start.
     */
    public void setAngles(float start, float sweep)
    {
        // angles, as we report them, go from vertical point
        startAngle = start - 90;
        sweepAmount = sweep;

        if (startAngle < 0)
        {
            startAngle = 360 - Math.abs(startAngle);
        }

        if (sweepAmount < 0)
        {
            startAngle += sweepAmount;
            sweepAmount = Math.abs(sweepAmount);
        }
    }

    public int getColor()
    {
        return color;
    }

    public void setColor(int newColor)
    {
        color = newColor;
        paint.setColor(newColor);
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.save();
        rectF.set(getBounds());
        // useCenter true joins the arc to the centre, giving a filled wedge rather than a chord.
        canvas.drawArc(rectF, startAngle, sweepAmount, true, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int i)
    {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
    }

    @Override
    public int getOpacity()
    {
        return 0;
    }
}
