package com.drarivex.shared.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.NinePatchDrawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.meldelio.Meldelio;

/**
 * ImageView for displaying a bitmap with an attached Nine-Patch or regular bitmap mask.
 */
public class MaskedImageView extends AspectRatioImageView {

    /**
     * -1 marks "no mask" in mMaskId. mWidth and mHeight start at the same value until the first
     * masked draw.
     */
    private static final int NO_MASK = -1;

    private int mMaskId = NO_MASK;
    private int mWidth = NO_MASK;
    private int mHeight = NO_MASK;
    private NinePatchDrawable mMaskNinePatchDrawable = null;
    private Bitmap mMaskBitmap = null;
    private boolean mMaskIsNinePatch = false;
    private Paint mPaint = null;
    /**
     * DST_IN keeps the already drawn image only where the mask has alpha. Result alpha is image
     * alpha times mask alpha.
     */
    private final PorterDuffXfermode mPorterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    public MaskedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public MaskedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public MaskedImageView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        Meldelio.evaluateEvent(this, "initPaint", null);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Filtering is off for drawing the mask. Smoothing comes from createScaledBitmap instead.
        mPaint.setFilterBitmap(false);
    }

    /**
     * Set the mask using a resource id which may be a nine-patch or regular image.
     *
     * @param resourceId
     *            Nine-Patch or regular image resource.
     */
    @Deprecated
    public void setImageMaskResource(int resourceId) {
        Meldelio.evaluateEvent(this, "setImageMaskResource", new Object[]{resourceId});
        // Repeating the current id does nothing, so the resource is not decoded again.
        if (mMaskId == resourceId) {
            // There is no change in the mask
            return;
        }

        // Zero or negative ids clear the mask, and onDraw then returns early because mMaskId is
        // negative.
        if (resourceId <= 0) {
            // new resource is a non existing mask
            mMaskId = NO_MASK;
            mMaskNinePatchDrawable = null;
            mMaskBitmap = null;
        } else {
            // New resource is an actual mask.
            mMaskId = resourceId;
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                    resourceId);
            final byte[] chunk = bitmap.getNinePatchChunk();
            // The nine-patch chunk decides which mask field is kept. The other is nulled so onDraw
            // draws only one of them.
            mMaskIsNinePatch = NinePatch.isNinePatchChunk(chunk);
            if (mMaskIsNinePatch) {
                // A nine-patch is loaded as a drawable so it stretches by its patches rather than
                // uniformly.
                mMaskNinePatchDrawable = (NinePatchDrawable) getResources()
                        .getDrawable(resourceId);
                mMaskBitmap = null;
            } else {
                mMaskBitmap = bitmap;
                mMaskNinePatchDrawable = null;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas onDrawCanvas) {
        Meldelio.evaluateEvent(this, "onDraw", new Object[]{onDrawCanvas});
        // The layer keeps image and mask in one offscreen buffer, so DST_IN leaves masked-out
        // pixels transparent over whatever is behind the view.
        final int saveCount = onDrawCanvas.saveLayerAlpha(0.0f, 0.0f, onDrawCanvas.getWidth(), onDrawCanvas.getHeight(), 255, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
        super.onDraw(onDrawCanvas);

        if (mMaskId < 0) {
            // no mask to draw
            onDrawCanvas.restoreToCount(saveCount);
            return;
        }

        // Create a new transparent bitmap as a layer and a clean canvas to
        // draw on
        mWidth = onDrawCanvas.getWidth();
        mHeight = onDrawCanvas.getHeight();
        // A new full-size bitmap on every masked draw: a 400×300 canvas takes 400 × 300 × 4 =
        // 480,000 bytes.
        final Bitmap layer = Bitmap.createBitmap(mWidth, mHeight,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(layer);

        // Draw the mask stretched over the whole layer.
        if (mMaskIsNinePatch && mMaskNinePatchDrawable != null) {
            mMaskNinePatchDrawable.setBounds(0, 0, mWidth, mHeight);
            mMaskNinePatchDrawable.getPaint().setAntiAlias(true);
            mMaskNinePatchDrawable.draw(canvas);
        } else if (mMaskBitmap != null) {
            Bitmap maskScaled = Bitmap.createScaledBitmap(mMaskBitmap, mWidth, mHeight, true);
            canvas.drawBitmap(maskScaled, 0, 0, mPaint);
        }

        // Draw the layer with a destination_in porter duff xfer mode to use the alpha of our
        // mask to determine the opacity.
        mPaint.setXfermode(mPorterDuffXfermode);
        onDrawCanvas.drawBitmap(layer, 0, 0, mPaint);

        // Clears the xfermode so the mask bitmap draws plainly into the layer on the next frame,
        // since it shares mPaint.
        mPaint.setXfermode(null);
        onDrawCanvas.restoreToCount(saveCount);
    }

    /**
     * Clean up some resources for the GC's sake.
     */
    void destroy() {
        Meldelio.evaluateEvent(this, "destroy", null);
        mMaskNinePatchDrawable = null;
        // Only a bitmap mask is recycled. Afterwards mPaint is null, and a masked onDraw would use
        // it, so destroy is the last call on this view.
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
            mMaskBitmap = null;
        }
        mPaint = null;
    }
}
