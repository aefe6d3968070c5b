/*
 * An ImageView that draws only a pie-shaped wedge of its image. setAngles converts a start and
 * sweep into Canvas arc angles and redraws, onSizeChanged makes an oval covering the whole view,
 * and onDraw clips the canvas to the wedge from the centre before ImageView draws the image.
 */
package com.drarivex.game.playalong.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class SweepImageDrawable extends ImageView
{
    private RectF mOval;
    private Path mPath;
    private float startAngle = 0;
    /**
     * With the default sweep of 0 the wedge has no area, so no part of the image shows until
     * setAngles gives a nonzero sweep.
     */
    private float sweepAmount = 0;

    public SweepImageDrawable(Context context)
    {
        super(context);
        setDefaults();
    }

    public SweepImageDrawable(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setDefaults();
    }

    public SweepImageDrawable(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setDefaults();
    }

    private void setDefaults()
    {
        mPath = new Path();

        // clipPath needs software rendering
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setAngles(float start, float sweep)
    {
        // Offset of 270, with a negative start wrapped to 360 minus its size. For example, start 0
        // gives -270, which becomes 90, and start 300 gives 30. A negative sweep is turned into
        // the same wedge with a positive sweep.
        startAngle = start - 270;
        sweepAmount = sweep;

        if (startAngle < 0)
        {
            startAngle = 360 - Math.abs(startAngle);
        }

        if (sweepAmount < 0)
        {
            startAngle = startAngle + sweepAmount;
            sweepAmount = Math.abs(sweepAmount);
        }

        // Without this the new wedge would not appear until some other change redraws the view.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The oval fills the view, so a non-square view gives an elliptical wedge. onDraw reads
        // mOval, which is set once the view has a size.
        mOval = new RectF(0, 0, w, h);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas)
    {
        if (mPath != null)
        {
            mPath.reset();
            // The path starts at the centre, runs along the arc and returns to the centre, giving
            // a closed wedge for clipPath.
            mPath.moveTo(mOval.centerX(), mOval.centerY());
            mPath.addArc(mOval, startAngle, sweepAmount);
            mPath.lineTo(mOval.centerX(), mOval.centerY());

            canvas.clipPath(mPath);
            super.onDraw(canvas);
        }
    }
}
