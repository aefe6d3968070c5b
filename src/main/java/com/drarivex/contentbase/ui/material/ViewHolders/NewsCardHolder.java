package com.drarivex.contentbase.ui.material.ViewHolders;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.news.NewsItemStateStore;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.utils.DateUtils;

/**
 * <p/>
 * The card view holder for a news feed item.
 *
 */
public class NewsCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    /**
     * Zero means the thumbnail has not been measured yet; once non-zero it is kept for every later
     * bind of this holder.
     */
    private int mMeasuredThumbnailViewWidth;
    private NewsItem mNewsItem;
    private OnNewsItemClickListener mListener;

    private ImageView mImagePlay = null;
    private ImageView mImageTypeVideo = null;
    private ImageView mImageTypeGallery = null;
    private ImageView mCardNewBadge = null;
    private ImageView mCardThumbnail = null;
    private TextView mCardNewsType = null;
    private TextView mCardDate = null;
    private TextView mCardCaption = null;
    private TextView mDateTextContestantPhone = null;
    private TextView mSummaryTextViewContestantPhone = null;
    /**
     * Set only by the two-argument constructor, after this(card) has run, so the base constructor
     * always sees false.
     */
    private boolean mContestant = false;

    private final int mColorArticle;
    private final int mColorGallery;
    private final int mColorVideo;
    private final int mColorNew;
    private final int mColorRead;

    private FrameLayout mLayoutGuidanceWarning;
    private TextView mCardGuidanceWarning;
    /**
     * Construct the news card view holder and cache the main card views that surface it's content (title, date,
     * and thumbnail).
     *
     * @param card     - Pre-inflated card view.
     */
    public NewsCardHolder(View card)
    {
        super(card);

        // cache the content views
        mImagePlay = (ImageView) card.findViewById(R.id.image_play);
        mImageTypeGallery = (ImageView) card.findViewById(R.id.image_type_gallery);
        mImageTypeVideo = (ImageView) card.findViewById(R.id.image_type_video);
        mCardNewBadge = (ImageView) card.findViewById(R.id.image_new_badge);
        mCardThumbnail = (ImageView) card.findViewById(R.id.card_thumbnail);
        mCardDate = (TextView) card.findViewById(R.id.card_date);
        mCardNewsType = (TextView) card.findViewById(R.id.card_news_item_type);
        mCardCaption = (TextView) card.findViewById(R.id.card_caption);
        mSummaryTextViewContestantPhone = (TextView) card.findViewById(R.id.contestantVideoItemTitleText);
        mDateTextContestantPhone = (TextView) card.findViewById(R.id.newsItemContestantDate);

        // cache values used to color code the type label and caption background
        mColorArticle = card.getResources().getColor(R.color.card_news_color_article);
        mColorGallery = card.getResources().getColor(R.color.card_news_color_gallery);
        mColorVideo = card.getResources().getColor(R.color.card_news_color_video);
        mColorNew = card.getResources().getColor(R.color.card_news_type_new);
        mColorRead = card.getResources().getColor(R.color.card_news_type_read);

        mLayoutGuidanceWarning = (FrameLayout) card.findViewById(R.id.layout_guidance_warning);
        mCardGuidanceWarning = (TextView) card.findViewById(R.id.card_guidence_warning);
        card.setOnClickListener(this);

        // Set the highlight ripple hotspot for Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The highlight view must exist and have a background, or setHotspot throws on touch.
            card.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @TargetApi(21)
                public boolean onTouch(View v, MotionEvent event) {
                    // get the touch co-ordinates, find the highlight view, set the hotspot = xy
                    v.findViewById(R.id.material_highlight).
                            getBackground().
                            setHotspot(event.getX(), event.getY());
                    // Returning false leaves the event unconsumed, so the click listener and the
                    // ripple still fire.
                    return false;
                }
            });
        }
    }

    public NewsCardHolder(View card, boolean contestant){
        this(card);
        mContestant = contestant;
    }

    /**
     * Builds the news card content view model and installs the given callback to the created views.
     *
     * @param newsItem     - The view model content news feed item for that populates this card.
     * @param listener - THe callback that receives a click event if clicked.
     * @param isImageLoaderScrolling - true to load the thumbnail at high priority, false for low priority.
     */
    public void bindModel(NewsItem newsItem, OnNewsItemClickListener listener, boolean isImageLoaderScrolling)
    {
        // A null item leaves the views and mNewsItem as they were; only the listener is replaced.
        if (newsItem != null)
        {
            populate(newsItem, isImageLoaderScrolling);
        }

        mListener = listener;
    }

    /**
     * Populates all content views on this card from the given news feed model.
     * @param newsItem - The view model for the content view.
     */
    private void populate(NewsItem newsItem, boolean isImageLoaderScrolling)
    {
        // cache the view model
        mNewsItem = newsItem;

        // update the thumbnails
        setThumbnail(isImageLoaderScrolling);

        // format the date and add to the card
        if (Config.getBoolean("latest-item-date-absolute"))
        {
            setDateText(DateUtils.formatAbsoluteDateTime(newsItem.pubdateUtc));
        }
        else
        {
            setDateText(DateUtils.formatRelativeDate(newsItem.pubdateUtc));
        }

        setSummaryText(newsItem);

        // set the card new status
        boolean isUnread = NewsItemStateStore.getInstance().isUnread(newsItem);
        // Runs after setSummaryText, so when new flags are enabled the read/new color replaces the
        // type color on the type label.
        setNewFlag(isUnread);

        if (mLayoutGuidanceWarning != null) {
            // A null or empty warning hides the whole warning frame; mCardGuidanceWarning is
            // assumed present whenever the frame is.
            if (newsItem.data != null && newsItem.data.guidance_warning != null && !newsItem.data.guidance_warning.isEmpty()) {
                mLayoutGuidanceWarning.setVisibility(View.VISIBLE);
                mCardGuidanceWarning.setText(newsItem.data.guidance_warning);
            } else {
                mLayoutGuidanceWarning.setVisibility(View.GONE);
            }
        }
    }

    private void setSummaryText(NewsItem newsItem) {
        if (newsItem != null && newsItem.title != null) {

            // set the news type text and color if necessary
            if (null != mCardNewsType)
            {
                // hide all icons by default
                if (null != mImagePlay) {
                    // Icons are reset on every bind because holders are reused; otherwise a
                    // previous item's icon would remain.
                    mImagePlay.setVisibility(View.GONE);
                }
                if (null != mImageTypeGallery) {
                    mImageTypeGallery.setVisibility(View.GONE);
                }
                if (null != mImageTypeVideo) {
                    mImageTypeVideo.setVisibility(View.GONE);
                }

                String typename = "";
                Resources resources = AppContextProvider.getContext().getResources();

                // Unknown display types leave the label empty and keep whatever colors the views
                // already had; a null display_type makes the string switch throw.
                switch (newsItem.display_type)
                {
                    case "article":
                        if (Config.getBoolean("latest-item-color-coded"))
                        {
                            mCardNewsType.setTextColor(mColorArticle);
                            mCardCaption.setBackgroundColor(mColorArticle);
                        }
                        typename = Config.getString("latest__content_type_news");
                        break;

                    case "photogallery":
                        if (Config.getBoolean("latest-item-color-coded"))
                        {
                            mCardNewsType.setTextColor(mColorGallery);
                            mCardCaption.setBackgroundColor(mColorGallery);
                        }
                        typename = Config.getString("latest__content_type_pics");
                        // With the alternate flag, videos get a type icon instead of the play
                        // overlay, and galleries get their icon only under this flag.
                        if (resources.getBoolean(R.bool.alternate_news_card_type_images) && null != mImageTypeGallery) {
                            mImageTypeGallery.setVisibility(View.VISIBLE);
                        }
                        break;

                    case "video":
                        if (Config.getBoolean("latest-item-color-coded"))
                        {
                            mCardNewsType.setTextColor(mColorVideo);
                            mCardCaption.setBackgroundColor(mColorVideo);
                        }
                        typename = Config.getString("latest__content_type_video");
                        if (resources.getBoolean(R.bool.alternate_news_card_type_images)) {
                            if (null != mImageTypeVideo) {
                                mImageTypeVideo.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != mImagePlay) {
                                mImagePlay.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                }

                mCardNewsType.setText(typename);
            }

            // The caption view wins; the contestant summary is used only in layouts without a
            // caption.
            if (null != mCardCaption )
            {
                mCardCaption.setText(newsItem.title);
            }
            else if (null != mSummaryTextViewContestantPhone)
            {
                mSummaryTextViewContestantPhone.setText(newsItem.title);
            }
        }
    }

    /**
     * Toggle the date display format
     * @param date
     */
    private void setDateText(String date)
    {
        if (Config.getBoolean("latest-item-date-doubleline"))
        {
            // we can accept a line break in the datestamp composite
            if (date.contains(" ") && !mContestant)
                date = date.replace(" ", "\n");
        }

        if (Config.getBoolean("latest-item-date-uppercase"))
        {
            // Applied after the line-break step; it only changes letter case, so the breaks are
            // kept.
            date = date.toUpperCase();
        }

        // update the views text value
        if (null != mCardDate) {
            mCardDate.setText(date);
        } else if (null != mDateTextContestantPhone) {
            mDateTextContestantPhone.setText(date);
        }
    }

    /**
     * Sets the news item 'read flag' and reflects it appropriately on the card.
     * @param showUnread - true for unread icon/color, false for read
     */
    private void setNewFlag(boolean showUnread)
    {
        // only show the read state if new flags are enabled
        if(Config.getBoolean("latest-item-new-flags")) {

            // show the unread state somewhere
            if (null != mCardDate & !mContestant)
            {
                // Contestant cards keep their date background and text color.
                mCardDate.setBackgroundResource(showUnread ? R.drawable.datestamp_new : R.drawable.datestamp_read);

                Resources resources = AppContextProvider.getContext().getResources();

                mCardDate.setTextColor(showUnread ? resources.getColor(R.color.card_news_date_text_new) : resources
                        .getColor(R.color.card_news_date_text_read));

            }

            if (null != mCardNewsType)
            {
                mCardNewsType.setTextColor(showUnread ? mColorNew : mColorRead);
            }

            if (null != mCardNewBadge) {
                mCardNewBadge.setVisibility(showUnread ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Attempts to load the thumbnail into the card. If the image view hasn't
     * been measured yet, it will post on the thread queue and wait for the image view to measure.
     * @param highPriority - If true, load at high priority, otherwise at low priority.
     */
    private void setThumbnail(boolean highPriority)
    {
        setThumbnail(highPriority, true); // highPriority, postOnLoop
    }

    /**
     * Loads the thumbnail sized to the measured image view width.
     * @param highPriority - If true, load at high priority, otherwise at low priority.
     * @param postOnLoop - If true, a runnable will be posted to the ui thread message loop to await an image view measurement to occur.
     */
    private void setThumbnail(Boolean highPriority, boolean postOnLoop)
    {
        // see if we can get the image width from the thumbnail view, or defer if it hasn't been measured yet.
        if (mMeasuredThumbnailViewWidth == 0)
        {
            // Zero until the view has been laid out, so this is retried until a width is obtained.
            mMeasuredThumbnailViewWidth = mCardThumbnail.getMeasuredWidth();
        }

        // The URL is sized from the measured width in pixels, with the height following a 16:9
        // ratio.
        if (mMeasuredThumbnailViewWidth != 0)
        {
            if (mNewsItem != null && mNewsItem.param_image != null && !mNewsItem.param_image.isEmpty())
            {
                // create and request the image based on the measured width in px.
                final String sizedImage = ParamStringUtils.createParamUrl(mNewsItem.param_image, mMeasuredThumbnailViewWidth,
                        ParamStringUtils.ImageRatio.RATIO_16BY9);

                // The scrolling flag from bindModel maps straight to the request priority: true
                // gives high, false gives low.
                Picasso.Priority priority = Picasso.Priority.LOW;
                if (highPriority) {
                    priority = Picasso.Priority.HIGH;
                }

                Picasso.with(AppContextProvider.getContext())
                        .load(sizedImage)
                        .placeholder(R.drawable.placeholder_16x9)
                        .error(R.drawable.placeholder_16x9)
                        .priority(priority)
                        .fit()
                        .centerCrop()
                        .into(mCardThumbnail, new Callback() {
                            @Override
                            public void onSuccess() {
                                // remember the url the image was loaded from
                                mNewsItem.cached_image_url = sizedImage;
                            }

                            @Override
                            public void onError() {
                            }
                        });
            }
        }
        else if (postOnLoop == true)
        {
            mCardThumbnail.post(new Runnable()
            {
                @Override
                public void run()
                {
                    setThumbnail(highPriority, false);
                }
            });
        }
    }

    @Override
    public void onClick(View v)
    {
        // The listener is called before the item is marked read, so it still sees the unread state
        // in the store.
        if (mListener != null)
        {
            mListener.onItemClick(mNewsItem);
        }

        // Only unread items are written to the store, so repeated clicks do no further writes.
        if (NewsItemStateStore.getInstance().isUnread(mNewsItem))
        {
            NewsItemStateStore.getInstance().setRead(mNewsItem);
            setNewFlag(false);
        }
    }

    /**
     * The click call back.
     */
    public interface OnNewsItemClickListener
    {
        public void onItemClick(NewsItem newsItem);
    }
}
