/*
 * Abstract base for gallery adapters over a fixed array of gallery images. Its view holder loads
 * each image with Picasso at a URL sized to the image view's measured width in a 16:9 ratio. The
 * holder registers as a global layout listener when built, and both layout and populate drive
 * setImage. setImage does nothing until a nonzero width has been measured and stored. If the item
 * already has a cached URL that differs from the sized one, the cached image is shown first and
 * then swapped for the sized image; otherwise the sized image is loaded directly. Because the
 * class is abstract and does not implement getView, concrete subclasses must create the rows and
 * supply the image view id.
 */
package com.drarivex.contentbase.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.meldelio.Meldelio;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.types.NewsItemDetails;

public abstract class GalleryImageAdapter extends BaseAdapter {

    /**
     * Binds one gallery image to one ImageView. It keeps the first measured width so that every
     * later load and prefetch requests the same sized URL.
     */
    abstract static class ViewHolderBase implements ViewTreeObserver.OnGlobalLayoutListener {
        final ImageView mImage;
        NewsItemDetails.GalleryImage mGalleryImage;
        /**
         * Zero means no width has been measured yet. setImage assigns it only while it is zero, so
         * once set it stays fixed for the life of the holder.
         */
        int mMeasuredImageViewWidth;

        public ViewHolderBase(View view) {
            // getImageResId runs inside this constructor, before any subclass field initialisers,
            // so implementations should return a value that does not depend on subclass fields.
            mImage = (ImageView) view.findViewById(getImageResId());
            mImage.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        public void populate(NewsItemDetails.GalleryImage galleryImage) {
            Meldelio.evaluateEvent(this, "populate", new Object[]{galleryImage});
            // The image is reloaded only when nothing was bound yet or the image URL differs,
            // ignoring case. If the URLs match, the earlier GalleryImage object stays bound, and
            // later cached_image_url updates go to that older object.
            if (mGalleryImage == null || mGalleryImage.param_image == null || !mGalleryImage.param_image.equalsIgnoreCase(galleryImage.param_image)) {
                mGalleryImage = galleryImage;
                setImage();
            }
        }

        public void fetchOffScreenImage(NewsItemDetails.GalleryImage prefetch) {
            Meldelio.evaluateEvent(this, "fetchOffScreenImage", new Object[]{prefetch});
            // Warms Picasso's cache for a neighbouring item, using the same width and ratio that
            // setImage will use, so the later load of that exact URL can be served from cache.
            // Nothing is fetched before a width is known.
            if (prefetch != null && prefetch.param_image != null && !prefetch.param_image.isEmpty() && mMeasuredImageViewWidth != 0) {
                String imageUrl = ParamStringUtils.createParamUrl(prefetch.param_image, mMeasuredImageViewWidth, ParamStringUtils.ImageRatio.RATIO_16BY9);
                Picasso.with(AppContextProvider.getContext()).load(imageUrl).fetch();
            }
        }

        protected abstract int getImageResId();

        @Override public void onGlobalLayout() {
            Meldelio.evaluateEvent(this, "onGlobalLayout", null);
            // The listener is removed once a width is measured, so layout triggers at most one
            // setImage with a width. Later calls rely on the stored width.
            if (mImage.getMeasuredWidth() > 0) {
                mImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Runs even when the width is still 0. setImage then returns early, and because the
            // listener was not removed, the next layout pass tries again.
            setImage();
        }

        void setImage() {
            Meldelio.evaluateEvent(this, "setImage", null);
            // The view's width is read only once, so later resizes of the view do not change the
            // requested image size.
            if (mMeasuredImageViewWidth == 0) {
                mMeasuredImageViewWidth = mImage.getMeasuredWidth();
            }
            if (mMeasuredImageViewWidth == 0 || mGalleryImage.param_image == null || mGalleryImage.param_image.isEmpty()) {
                return;
            }
            // The sized URL is final so both callbacks can compare it and store it once a load
            // succeeds.
            final String sizedImage = ParamStringUtils.createParamUrl(mGalleryImage.param_image, mMeasuredImageViewWidth, ParamStringUtils.ImageRatio.RATIO_16BY9);
            // We can load from cache first - check
            if (!mGalleryImage.cached_image_url.isEmpty() && !mGalleryImage.cached_image_url.equalsIgnoreCase(sizedImage)) {
                // We can load from cache - then fetch the one of the correct size and set it
                Log.debug(getClass(), "Picasso using cached image as placeholder: " + mGalleryImage.cached_image_url);
                // The cached image is drawn fitted into the view, without a fade, with the 16:9
                // placeholder while it loads or if it fails.
                Picasso.with(AppContextProvider.getContext())
                        .load(mGalleryImage.cached_image_url)
                        .noFade()
                        .placeholder(R.drawable.placeholder_16x9)
                        .error(R.drawable.placeholder_16x9)
                        .fit()
                        .into(mImage, new Callback() {
                                     @Override
                                     public void onSuccess() {
                                         Meldelio.evaluateEvent(this, "onSuccess", null);
                                         // We can load from cache - then fetch the one of the correct size and set it
                                         Log.debug(getClass(), "Cached image load succeeded. Picasso now fetching sized image: " + sizedImage);
                                         // The drawable currently shown, which is the cached image
                                         // just loaded, becomes the placeholder, so it stays on
                                         // screen until the sized bitmap replaces it.
                                         Picasso.with(AppContextProvider.getContext())
                                                 .load(sizedImage)
                                                 .noFade()
                                                 .fit()
                                                 .placeholder(mImage.getDrawable())
                                                 .error(R.drawable.placeholder_16x9)
                                                 .into(mImage, new Callback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        Meldelio.evaluateEvent(this, "onSuccess", null);
                                                        // Storing the sized URL makes the next setImage find
                                                        // the cached URL equal to the sized one and take the
                                                        // direct branch instead of loading twice.
                                                        mGalleryImage.cached_image_url = sizedImage;
                                                    }

                                                    @Override
                                                    public void onError() {
                                                        Meldelio.evaluateEvent(this, "onError", null);
                                                        // do nothing
                                                    }
                                                 });
                                     }

                                     @Override
                                     public void onError() {
                                         Meldelio.evaluateEvent(this, "onError", null);
                                         // Cached image failed - fetch the one of the correct size directly
                                         Log.debug(getClass(), "Cached image load failed. Picasso now fetching sized image: " + sizedImage);
                                         // On this fallback path, success does not update
                                         // cached_image_url, so the next setImage will again try
                                         // the old cached URL first.
                                         Picasso.with(AppContextProvider.getContext())
                                                 .load(sizedImage)
                                                 .placeholder(R.drawable.placeholder_16x9)
                                                 .error(R.drawable.placeholder_16x9)
                                                 .noFade()
                                                 .fit()
                                                 .into(mImage);
                                     }
                                 }
                        );
            } else {
                // We must load one from the network

                Log.debug(getClass(), "Picasso fetching sized image: " + sizedImage);
                // Unlike the cached branch, this request has no fit(), so Picasso does not resize
                // the bitmap to the view bounds here.
                Picasso.with(AppContextProvider.getContext())
                        .load(sizedImage)
                        .placeholder(R.drawable.placeholder_16x9)
                        .error(R.drawable.placeholder_16x9)
                        .into(mImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                Meldelio.evaluateEvent(this, "onSuccess", null);
                                // Records the URL that loaded, so a later rebind of this holder
                                // can use it as the cached placeholder.
                                mGalleryImage.cached_image_url = sizedImage;
                            }

                            @Override
                            public void onError() {
                                Meldelio.evaluateEvent(this, "onError", null);
                                // do nothing
                            }
                        });
            }
        }
    }

    private final Context mContext;
    /**
     * Held by reference. getCount reads its length directly, while getGalleryImage checks for null
     * and bounds.
     */
    private final NewsItemDetails.GalleryImage[] mGalleryImages;

    GalleryImageAdapter(Context context, NewsItemDetails.GalleryImage[] galleryImages) {
        mContext = context;
        mGalleryImages = galleryImages;
    }

    Context getContext() {
        Meldelio.evaluateEvent(this, "getContext", null);
        return mContext;
    }

    @Override
    public int getCount() {
        Meldelio.evaluateEvent(this, "getCount", null);
        return mGalleryImages.length;
    }

    @Override
    public Object getItem(int position) {
        Meldelio.evaluateEvent(this, "getItem", new Object[]{new Integer(position)});
        return getGalleryImage(position);
    }

    public NewsItemDetails.GalleryImage getGalleryImage(int position) {
        Meldelio.evaluateEvent(this, "getGalleryImage", new Object[]{new Integer(position)});
        // Positions outside the array return null rather than throwing. For example, position 5 in
        // a five-element array gives null.
        return (mGalleryImages != null && position >= 0 && position < mGalleryImages.length) ? mGalleryImages[position] : null;
    }

    @Override
    public long getItemId(int position) {
        Meldelio.evaluateEvent(this, "getItemId", new Object[]{new Integer(position)});
        // The row id is the position itself, so ids are stable only while the array does not
        // change.
        return position;
    }
}
