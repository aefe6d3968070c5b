package com.drarivex.shared.ui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the image's corners by radius pixels, inset by margin
 * pixels on every side.
 */
public class RoundedTransform implements Transformation {

    private final int mRadius;
    private final int mMargin;

    public RoundedTransform(int radius, int margin) {
        mRadius = radius;
        mMargin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        RectF rect = new RectF(mMargin, mMargin, source.getWidth() - mMargin, source.getHeight() - mMargin);
        new Canvas(result).drawRoundRect(rect, mRadius, mRadius, paint);
        if (source != result) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "rounded(" + mRadius + "," + mMargin + ")";
    }
}
