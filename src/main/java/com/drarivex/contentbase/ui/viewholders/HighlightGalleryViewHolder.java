/*
 * Shows a gallery highlight as a card with a main image, a title, a subtitle, and a ViewPager
 * strip that is one thumbnail wide and whose adapter repeats the photos ten times. Selecting a
 * page swaps the main image to the photo before that thumbnail. A Handler started in onResume and
 * stopped in onPause advances the strip every 2500 ms. The selected photo index is shared state:
 * page selection and thumbnail taps write it, and onClick reads it to open
 * GalleryNewsItemNewActivity at one photo. setHighlight must run before getInflatedLayout, and
 * sizes come from measured widths, so some sizing and loading steps are deferred with post() until
 * layout has run.
 */
package com.drarivex.contentbase.ui.viewholders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.highlights.Highlight;
import com.drarivex.contentbase.engine.types.highlights.HighlightGalleryDetail;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemNewActivity;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.utils.DateUtils;

import java.util.Map;

public class HighlightGalleryViewHolder extends HighlightViewHolderBase {
    private ImageView mImageView;
    private TextView mTitleView;
    private TextView mSubtitleView;
    private LayoutInflater mInflater;
    private View mPagerContainer;
    private View mClickCatcher;
    private ViewPager mThumbnailPager;
    private Context mContext;
    /**
     * Sized URL of the last main image Picasso loaded successfully; it stays unchanged when a load
     * fails.
     */
    public String cached_image_url;
    /**
     * Photo index shared between page selection, thumbnail taps and onClick; onClick subtracts one
     * from it before launching.
     */
    private int mCurrentSelectedPos;
    /**
     * Non-null only while auto-paging runs; stopTimer clears it and startTimer replaces it.
     */
    private Handler mPageTurnTimer;
    /**
     * Cached width of the main image; 0 means it has not been measured yet, and setImage keeps the
     * first non-zero value.
     */
    int mMeasuredViewWidth = 0;

    /**
     * Heights are derived as width / ASPECT_RATIO, so a 16:9 box.
     */
    public final static float ASPECT_RATIO = 16f/9f;

    @Override
    public void setHighlight(Highlight highlight){
        Meldelio.evaluateEvent(this, "setHighlight", new Object[] { highlight });

        this.mHighlight = highlight;
    }

    @Override
    public View getInflatedLayout(Context context, LayoutInflater inflater, ViewGroup root) {
        Meldelio.evaluateEvent(this, "getInflatedLayout", new Object[] { context, inflater, root });
        // Inflated with attachToRoot false, so the caller decides where the returned view is
        // added.
        View view = inflater.inflate(R.layout.frag_highlight_card_gallery, root, false);

        mImageView = (ImageView)view.findViewById(R.id.highlights_card_main_image);
        mTitleView = (TextView)view.findViewById(R.id.highlights_card_title);
        mSubtitleView = (TextView)view.findViewById(R.id.highlights_card_subtitle);
        mPagerContainer = view.findViewById(R.id.highlights_card_viewpager_container);
        mClickCatcher = view.findViewById(R.id.highlights_card_gallery_click_catcher);

        mThumbnailPager = (ViewPager)view.findViewById(R.id.highlights_card_gallery_thumbnail_viewpager);

        Log.debug(HighlightGalleryViewHolder.class, "viewpager container width == " + mPagerContainer.getWidth());

        // Before layout the measured width is 0, so thumbnail sizing waits for a post() that runs
        // after mContext is assigned below.
        if( mPagerContainer.getMeasuredWidth() > 0 ){
            fixViewpagerThumbSize();
        } else {
            mPagerContainer.post(new Runnable() {
                @Override
                public void run() {
                    Meldelio.evaluateEvent(this, "run", null);

                    fixViewpagerThumbSize();
                }
            });
        }

        if (mClickCatcher != null) {
            mClickCatcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[] { v });

                    HighlightGalleryViewHolder.this.onClick(mContext);
                }
            });
        }

        // The strip does not take clicks itself; taps reach each thumbnail's own listener.
        mThumbnailPager.setClickable(false);
        mThumbnailPager.setPageMargin(0);
        // Keeps up to 20 pages on each side alive, so neighbouring thumbnails are not recreated
        // while paging.
        mThumbnailPager.setOffscreenPageLimit(20);
        // The pager is sized to one thumbnail, so it must not clip children for neighbouring pages
        // to draw past its bounds.
        mThumbnailPager.setClipChildren(false);

        mThumbnailPager.setAdapter(new ViewAdapter());

        mThumbnailPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Meldelio.evaluateEvent(this, "onPageScrolled", new Object[] { position, positionOffset, positionOffsetPixels });

            }

            @Override
            public void onPageSelected(int position) {

                Meldelio.evaluateEvent(this, "onPageSelected", new Object[] { position });

                // Maps the adapter position back to a photo index; with 5 photos, position 7 gives
                // 2 and the main image shows photos[1], while position 5 gives 0 and shows
                // photos[4].
                mCurrentSelectedPos = (position) % ((HighlightGalleryDetail) mHighlight.detail).photos.length;
                int correctedPos = mCurrentSelectedPos % ((HighlightGalleryDetail) mHighlight.detail).photos.length;

                // the main image shows the photo before the selected thumbnail
                if (correctedPos - 1 >= 0) {
                    correctedPos = correctedPos - 1;
                } else {
                    correctedPos = ((HighlightGalleryDetail) mHighlight.detail).photos.length - 1;
                }

                String url = ((HighlightGalleryDetail) mHighlight.detail).photos[correctedPos].image;

                // The pager's context is used here because this listener may fire before mContext
                // is assigned.
                setImage(mThumbnailPager.getContext(), url);

                if (mCurrentSelectedPos == ((HighlightGalleryDetail) mHighlight.detail).photos.length) {
                    mThumbnailPager.setCurrentItem(0, false);
                    mCurrentSelectedPos = 0;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                Meldelio.evaluateEvent(this, "onPageScrollStateChanged", new Object[] { state });

            }
        });

        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The card starts with the highlight's own thumbnail, not a gallery photo, until a page is
        // selected.
        setImage(context, mHighlight.thumbnail);

        mTitleView.setText(mHighlight.headline);
        // The subtitle is a configured content-type label, two spaces, then the short publication
        // date.
        mSubtitleView.setText(Config.getString("latest__content_type_pics") + "  " + DateUtils.getSmallDateStringSingleLine(mHighlight.publication_date));

        return view;
    }

    private void fixViewpagerThumbSize() {
        Meldelio.evaluateEvent(this, "fixViewpagerThumbSize", null);

        // Splits the container width among the configured thumbnail count; for example 1080 px and
        // 4 thumbnails give a 270 px page, and 270 / 1.777… rounds to a height of 152.
        float desiredWidth = mPagerContainer.getMeasuredWidth();
        int numItems = mContext.getResources().getInteger(R.integer.highlights_gallery_thumbnail_strip_amount);
        int width = Math.round(desiredWidth / numItems);
        int height = Math.round(width / HighlightGalleryViewHolder.ASPECT_RATIO);
        mThumbnailPager.getLayoutParams().height = height;
        mThumbnailPager.getLayoutParams().width = width;
        mThumbnailPager.requestLayout();
    }

    @Override
    public void onPause() {
        Meldelio.evaluateEvent(this, "onPause", null);

        super.onPause();

        if(mThumbnailPager != null) {
            stopTimer();
        }
    }

    @Override
    public void onResume() {
        Meldelio.evaluateEvent(this, "onResume", null);

        // Logs a card-visible analytics event each time the card resumes; the cast assumes detail
        // is a HighlightGalleryDetail.
        Map<String, String> params = AppAnalytics.getInstance().buildParams("id", Long.toString(mHighlight.id));
        params.put("itemType", mHighlight.display_type);
        params.put("itemId", Long.toString(((HighlightGalleryDetail) mHighlight.detail).id));
        AppAnalytics.getInstance().onLogEvent("Highlights: HighlightsFragment: Card visible", params);

        if(mThumbnailPager != null){
            startTimer();
        }
    }


    private void loadThumbnail(final int pos, ImageView imageView){
        Meldelio.evaluateEvent(this, "loadThumbnail", new Object[] { pos, imageView });

        // Uses the same size math as fixViewpagerThumbSize, so the requested image matches the
        // page size; nothing loads while the container is unmeasured.
        if(mPagerContainer != null && mPagerContainer.getMeasuredWidth() > 0) {
            float desiredWidth = mPagerContainer.getMeasuredWidth();
            int numThumbs = mContext.getResources().getInteger(R.integer.highlights_gallery_thumbnail_strip_amount);
            int width = Math.round(desiredWidth / numThumbs);
            int height = Math.round(width / HighlightGalleryViewHolder.ASPECT_RATIO);

            // The photo URL is rewritten with the target width and height so the server returns an
            // image sized for the thumbnail.
            String sizedImage = ParamStringUtils.createParamUrl(((HighlightGalleryDetail) mHighlight.detail).photos[pos].image, width, height);

            Picasso.with(mContext)
                    .load(sizedImage)
                    .placeholder(R.drawable.placeholder_16x9)
                    .error(R.drawable.placeholder_16x9)
                    .fit()
                    .centerCrop()
                    .into(imageView);
        }
    }

    private class ViewAdapter extends PagerAdapter {

        @Override
        public float getPageWidth(int position) {

            Meldelio.evaluateEvent(this, "getPageWidth", new Object[] { position });

            return 1.0f;
        }

        @Override
        public int getCount() {

            Meldelio.evaluateEvent(this, "getCount", null);

            // the photos repeat ten times so the strip can keep paging forward
            return ((HighlightGalleryDetail) mHighlight.detail).photos.length * 10;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {

            Meldelio.evaluateEvent(this, "isViewFromObject", new Object[] { view, o });

            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            Meldelio.evaluateEvent(this, "instantiateItem", new Object[] { container, position });

            // Positions run from 0 to photos.length*10-1, and the modulo folds them back onto a
            // real photo.
            final int index = position % ((HighlightGalleryDetail) mHighlight.detail).photos.length;

            final ImageView iv = (ImageView)mInflater.inflate(R.layout.item_highlight_gallery_thumbnail, container, false);

            // Checks the laid-out width rather than the measured one; if it is still 0, the load
            // is retried once after the thumbnail is posted, and loadThumbnail skips it if still
            // unmeasured.
            if(mPagerContainer != null && mPagerContainer.getWidth()> 0 ){
                loadThumbnail(index, iv);
            } else {
                iv.post(new Runnable() {
                    @Override
                    public void run() {
                        Meldelio.evaluateEvent(this, "run", null);

                        loadThumbnail(index, iv);
                    }
                });
            }

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[] { v });

                    // onClick steps back one photo before launching, so the photo after the tapped
                    // one is stored.
                    mCurrentSelectedPos = (index + 1) % ((HighlightGalleryDetail) mHighlight.detail).photos.length;

                    HighlightGalleryViewHolder.this.onClick(mContext);

                }
            });

            // The view itself is the page key returned below, which is why isViewFromObject
            // compares by identity.
            container.addView(iv);

            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            Meldelio.evaluateEvent(this, "destroyItem", new Object[] { container, position, object });

            // Removing the view that instantiateItem added keeps the container in step with the
            // pages the pager holds.
            container.removeView((ImageView) object);
        }

    }

    @Override
    public void onClick(Context c) {

        Meldelio.evaluateEvent(this, "onClick", new Object[] { c });

        // Copies the highlight's detail fields into the shape the gallery activity takes.
        NewsItemDetails newsItemDetails = new NewsItemDetails();
        HighlightGalleryDetail details = (HighlightGalleryDetail) mHighlight.detail;
        newsItemDetails.id = details.id;
        newsItemDetails.target_url = details.url;
        newsItemDetails.param_image = details.thumbnail;
        newsItemDetails.tags = details.tags;
        newsItemDetails.title = details.headline;
        newsItemDetails.description = details.description;
        // content_type is a long, and going through its decimal string throws
        // NumberFormatException if the value falls outside the int range.
        newsItemDetails.type = Integer.parseInt(Long.toString(details.content_type));
        newsItemDetails.display_type = details.display_type;
        newsItemDetails.pubdateUtc = details.publication_date;
        newsItemDetails.share_url = details.share_url;
        newsItemDetails.link_url = details.link_url;

        // One GalleryImage per photo, in the same order, so a photo index here is also an index
        // into this array.
        NewsItemDetails.GalleryImage[] gallery_images = new NewsItemDetails.GalleryImage[details.photos.length];
        for (int i = 0; i < details.photos.length; i++) {
            NewsItemDetails.GalleryImage g = new NewsItemDetails.GalleryImage();
            g.param_image = details.photos[i].image;
            g.desc = details.photos[i].description;
            g.gallery = details.photos[i].gallery;
            g.share_url = details.photos[i].share_url;

            gallery_images[i] = g;
        }
        newsItemDetails.gallery_images = gallery_images;

        Map<String, String> params = AppAnalytics.getInstance().buildParams("id", Long.toString(mHighlight.id));
        params.put("itemType", mHighlight.display_type);
        params.put("itemId", Long.toString(((HighlightGalleryDetail) mHighlight.detail).id));
        AppAnalytics.getInstance().onLogEvent("Highlights: HighlightsFragment: Card clicked", params);

        // The photo one before the stored position is launched, wrapping 0 to the last photo.
        int correctedPos = mCurrentSelectedPos;
        // With 5 photos, a tap on index 4 stored (4+1)%5=0, which wraps here to 4, so the tapped
        // photo opens; a stored 2 from page selection opens photos[1], matching the main image.
        if (correctedPos - 1 >= 0) {
            correctedPos = correctedPos - 1;
        } else {
            correctedPos = ((HighlightGalleryDetail) mHighlight.detail).photos.length - 1;
        }
        GalleryNewsItemNewActivity.launch(c, newsItemDetails, correctedPos);
    }


    private void setImage(Context ctx, String url){

        Meldelio.evaluateEvent(this, "setImage", new Object[] { ctx, url });

        setImage(ctx, url, true);
    }

    private void setImage(final Context ctx, final String url, final boolean retry){
        Meldelio.evaluateEvent(this, "setImage", new Object[] { ctx, url, retry });

        // The measured width is read only once it is non-zero and then reused, so later calls skip
        // re-measuring.
        if(mMeasuredViewWidth == 0) {
            mMeasuredViewWidth = mImageView.getMeasuredWidth();
        }

        if(mMeasuredViewWidth != 0) {
            // Only a non-empty url is loaded.
            if (url != null && ( ! url.isEmpty())) {

                int width = mMeasuredViewWidth;
                // A measured width of 1080 gives 1080 / 1.777… = 607.5, and Math.round makes that
                // 608.
                int height = Math.round(width / HighlightGalleryViewHolder.ASPECT_RATIO);

                final String sizedImage = ParamStringUtils.createParamUrl(url, width, height);


                // The image currently shown serves as both placeholder and error image, so the old
                // picture stays visible while loading and after a failure.
                Drawable currentDrawable = mImageView.getDrawable();

                Picasso.with(ctx)
                        .load(sizedImage)
                        .placeholder(currentDrawable)
                        .error(currentDrawable)
                        .into(mImageView, new Callback() {
                            @Override
                            public void onSuccess() {

                                Meldelio.evaluateEvent(this, "onSuccess", null);

                                cached_image_url = sizedImage;
                            }

                            @Override
                            public void onError() {

                                Meldelio.evaluateEvent(this, "onError", null);

                            }

                        });
            }
        } else if(retry) {
            // not measured yet: try once more after layout
            mImageView.post(new Runnable() {
                @Override
                public void run() {

                    Meldelio.evaluateEvent(this, "run", null);

                    setImage(ctx, url, false);
                }
            });
        }
    }

    private synchronized void stopTimer( ){

        Meldelio.evaluateEvent(this, "stopTimer", null);

        if(mPageTurnTimer != null ){
            // Passing null clears every pending Runnable on this Handler, which stops the page
            // turn already scheduled.
            mPageTurnTimer.removeCallbacksAndMessages(null);//this removes all messages and callbacks
            mPageTurnTimer = null;
        }
    }

    private synchronized void startTimer(){

        Meldelio.evaluateEvent(this, "startTimer", null);

        // Cancels any earlier schedule first, so repeated onResume calls never leave two page-turn
        // loops running.
        stopTimer();

        // new Handler() binds to the calling thread's Looper, so the page turns run on the thread
        // that called startTimer.
        mPageTurnTimer = new Handler();
        mPageTurnTimer.postDelayed(new Runnable() {
            @Override
            public void run() {

                Meldelio.evaluateEvent(this, "run", null);

                int nextItem;
                // With 5 photos the count is 50, so item 48 moves to 49 and item 49 jumps back to
                // 1 instead of running past the end.
                if(mThumbnailPager.getCurrentItem() < mThumbnailPager.getAdapter().getCount() - 1) {
                    nextItem = mThumbnailPager.getCurrentItem() + 1;
                } else {
                    nextItem = 1;//if we wrap around, go back to item 1
                }

                mThumbnailPager.setCurrentItem(nextItem);
                // Re-arms itself after each turn, so paging continues every 2500 ms until
                // stopTimer removes the callback.
                startTimer();
            }
        }, 2500);
    }


}
