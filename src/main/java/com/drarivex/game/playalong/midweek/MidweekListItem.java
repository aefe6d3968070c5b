/*
 * An image row that loads a remote image through Picasso at the width the row has been laid out
 * to, with rounded corners and a placeholder. setImageUrl always stores the requested url and
 * fallback resource, but only loads them once a width is known. A layout listener added after
 * inflation captures the first positive width, replays the stored request, and then removes
 * itself. Calls made before layout are therefore deferred, not lost.
 */
package com.drarivex.game.playalong.midweek;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.ui.utils.RoundedTransform;

public class MidweekListItem extends FrameLayout {

    private ImageView mImage;
    private Context mContext;
    /**
     * Zero until the first layout with a width; while zero, setImageUrl only records state.
     */
    private int mMeasuredWidth = 0;

    /**
     * The latest request, kept so the layout listener can replay it once the width is known.
     */
    private String mUrl = "";
    private int mDefaultImageRes = -1;

    public MidweekListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public MidweekListItem(Context context) {
        this(context, null, 0);
        mContext = context;
    }

    public MidweekListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Skipped in the layout editor, where no image is looked up or loaded.
        if (!isInEditMode()) {
            mImage = (ImageView) findViewById(R.id.item_image);
            mImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // On the first layout with a width, capture it and replay the last stored url.
                    // The listener then removes itself, so later width changes are not picked up.
                    mMeasuredWidth = mImage.getWidth();
                    // The replay also runs while the width is still 0, in which case setImageUrl
                    // only stores the values; the listener stays attached until a positive width
                    // appears.
                    setImageUrl(mUrl, mDefaultImageRes);

                    if (mImage != null && mMeasuredWidth > 0) {
                        // Below API 16 only the older removal method exists.
                        if (Build.VERSION.SDK_INT < 16) {
                            mImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            mImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
        }
    }

    public void setImageUrl(String url, int default_image_res_id) {

        // Hold the new desired state
        mUrl = url;
        mDefaultImageRes = default_image_res_id;

        // Each call overwrites the stored request, so the last one before layout is the one
        // replayed.
        if (mMeasuredWidth > 0) {
            String param_url;

            // With an empty url the fallback resource itself is loaded, with the same rounding and
            // no fade.
            if (!TextUtils.isEmpty(url)) {
                // The request url is built from the measured width and the fixed ratio constant,
                // so the image is requested at the row's actual width.
                param_url = ParamStringUtils.createParamUrl(
                        url,
                        mMeasuredWidth,
                        ParamStringUtils.ImageRatio.RATIO_2_22TO1);

                // The fallback resource shows during loading and again if the load fails.
                Picasso.with(mContext)
                        .load(param_url)
                        .placeholder(mDefaultImageRes)
                        .error(mDefaultImageRes)
                        .noFade()
                        .transform(new RoundedTransform(2, 2))
                        .into(mImage);
            } else {
                Picasso.with(mContext)
                        .load(mDefaultImageRes)
                        .noFade()
                        .transform(new RoundedTransform(2, 2))
                        .into(mImage);
            }
        }
    }
}
