/*
 * An ImageView that draws its image clipped to a circle centred on the middle of its bottom edge,
 * so a larger radius shows more of the picture. onSizeChanged records the view bounds that onDraw
 * uses to place the circle. setRadius stores a non-negative radius and requests a redraw, and each
 * onDraw rebuilds the circular clip path before letting ImageView draw.
 */
package com.drarivex.game.shared.playalong.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.meldelio.Meldelio;

public class ArcImageDrawable extends ImageView {
    /**
     * Reused on every draw rather than allocated per frame; created in setDefaults.
     */
    private Path mPath;
    private RectF mRect;
    /**
     * Starts at 0, so the clip circle has no area until setRadius is called with a positive value.
     */
    private float arcRadius = 0f;

    public ArcImageDrawable(Context context) {
        super(context);
        setDefaults();
    }

    public ArcImageDrawable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaults();
    }

    public ArcImageDrawable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaults();
    }

    private void setDefaults(){
        Meldelio.evaluateEvent(this, "setDefaults", null);
        mPath = new Path();

        // Hardware layer from Jelly Bean MR2 up, software layer below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // onDraw calls canvas.clipPath, which hardware acceleration supports only from API 18,
            // so older devices fall back to a software layer.
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else
        {
            this.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void setRadius(float radius) {
        Meldelio.evaluateEvent(this, "setRadius", new Object[]{radius});
        arcRadius = radius;
        // A negative radius is clamped, e.g. setRadius(-5) stores 0.
        if (arcRadius < 0) {
            arcRadius = 0;
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Meldelio.evaluateEvent(this, "onSizeChanged", new Object[]{w, h, oldw, oldh});
        // The full view area; onDraw takes its horizontal centre and bottom edge as the circle
        // centre, e.g. a 200x100 view gives centre (100, 100).
        mRect = new RectF(0, 0, w, h);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        Meldelio.evaluateEvent(this, "onDraw", new Object[]{canvas});
        if (mPath != null) {

            // Clears the previous frame's circle so circles do not pile up in the path.
            mPath.reset();
            mPath.addCircle(mRect.centerX(), mRect.bottom, arcRadius, Path.Direction.CW);
            // The clip must be set before super.onDraw so the image is limited to the circle; with
            // radius 100 on a 200x100 view the visible area is the upper half-disc reaching the
            // top edge at x = 100.
            canvas.clipPath(mPath);
            super.onDraw(canvas);
        }
    }
}
