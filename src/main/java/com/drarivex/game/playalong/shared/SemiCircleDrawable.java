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
     * Shifts by 90 so that 0 points up instead of to the right. Negative results wrap to 359 minus
     * their size. For example, start 30 gives -60, which becomes 299, and a sweep of -10 becomes
     * 349.
     */
    public void setAngles(float start, float sweep)
    {
        // angles, as we report them, go from vertical point
        startAngle = start - 90;
        sweepAmount = sweep;

        if (startAngle < 0)
        {
            startAngle = 359 - Math.abs(startAngle);
        }

        if (sweepAmount < 0)
        {
            sweepAmount = 359 - Math.abs(sweepAmount);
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
