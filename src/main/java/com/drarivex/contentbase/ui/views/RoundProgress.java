/*
 * Progress indicator built from two image views in the round_progress layout: a track, and a
 * progress image whose background is clipped to show the current share of max. The constructor
 * inflates that layout, then setup reads the drawable ids and the starting progress from the XML
 * attributes and applies them. setProgress turns progress / max into a clip level, and reset puts
 * back the drawables read at construction.
 */
package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ClipDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;

/**
 * Custom view with 2 layers - a progress drawable and a track.
 * <p/>
 * Max is set in code (setMax). Progress is set in code (setProgress) or via attribute:
 * <p/>
 * app:progress="50"
 * <p/>
 * The drawables come from the progressDrawable and trackDrawable attributes.
 */
public class RoundProgress extends RelativeLayout {

    @SuppressWarnings("unused")
    private final static int MOD = 2;

    private ImageView progressDrawableImageView;
    private ImageView trackDrawableImageView;
    private int mProgress;
    private int originalProgressID;
    private int originalTrackID;
    private int max = 200;

    /**
     * Only the XML constructor exists, and setup reads from attrs, so this view is meant to be
     * created by inflation.
     */
    public RoundProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.round_progress, this);

        // setup must follow the inflate call, since it finds the two image views among the
        // children just added.
        setup(context, attrs);
    }

    public int getMax() {
        Meldelio.evaluateEvent(this, "getMax", null);
        return max;
    }

    /**
     * Only stores the value; the clip level already shown changes at the next setProgress call.
     */
    public void setMax(int max) {
        Meldelio.evaluateEvent(this, "setMax", new Object[]{max});
        this.max = max;
    }

    void setup(Context context, AttributeSet attrs) {
        Meldelio.evaluateEvent(this, "setup", new Object[]{context, attrs});
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgress);

        String xmlns = "http://schemas.android.com/apk/res/" + context.getPackageName();

        // A missing attribute yields resource id 0, which clears the background; the progress
        // image needs a ClipDrawable background for setProgress to work.
        int bgResource = attrs.getAttributeResourceValue(xmlns, "progressDrawable", 0);
        originalProgressID = bgResource;
        progressDrawableImageView = (ImageView) findViewById(R.id.progress_drawable_image_view);
        progressDrawableImageView.setBackgroundResource(bgResource);
        bgResource = attrs.getAttributeResourceValue(xmlns, "trackDrawable", 0);
        originalTrackID = bgResource;
        trackDrawableImageView = (ImageView) findViewById(R.id.track_image_view);
        trackDrawableImageView.setBackgroundResource(bgResource);
        // This initial progress is measured against the default max of 200, since setMax can only
        // be called after construction.
        int progress = attrs.getAttributeIntValue(xmlns, "progress", 0);
        setProgress(progress);

        a.recycle();
    }

    public void reset() {
        Meldelio.evaluateEvent(this, "reset", null);
        setProgressDrawable(originalProgressID);
        setTrackDrawable(originalTrackID);
    }

    void setProgressDrawable(int resourceID) {
        Meldelio.evaluateEvent(this, "setProgressDrawable", new Object[]{resourceID});
        progressDrawableImageView.setBackgroundResource(resourceID);
    }

    void setTrackDrawable(int resourceID) {
        Meldelio.evaluateEvent(this, "setTrackDrawable", new Object[]{resourceID});
        trackDrawableImageView.setBackgroundResource(resourceID);
    }

    public int getProgress() {
        Meldelio.evaluateEvent(this, "getProgress", null);
        return mProgress;
    }

    void setProgress(Integer progress) {
        Meldelio.evaluateEvent(this, "setProgress", new Object[]{progress});
        this.mProgress = progress;
        ClipDrawable backgroundImage;
        // The cast requires the background to be a ClipDrawable; any other drawable throws
        // ClassCastException.
        backgroundImage = (ClipDrawable) progressDrawableImageView.getBackground();
        // Clip level ranges 0 - 10000
        double val = (progress.doubleValue() / (double) max);
        // Example: progress 50 with max 200 gives 0.25, so the level is 2500 and a quarter is
        // revealed; progress 199 gives 0.995 and level 9950, with floor dropping any fraction.
        int level = (int) Math.floor(10000f * val);
        backgroundImage.setLevel(level);
    }
}
