/*
 * Shows one video news item: its title, its publication date, a 16:9 thumbnail sized to the image
 * view's measured width, and an HTML description in a WebView. It also sets up a play button that
 * starts the video activity for a result. It extends NewsItemFragment and overrides its populate
 * steps. populateViewSummary and populateViewCommon fill the shared parts, and populateViewDetails
 * loads the description and wires the play button from the NewsItemDetails it is given. The
 * description WebView is kept in a field so it can be destroyed when the view is recreated or the
 * fragment is destroyed. The thumbnail width is read from layout, waiting for a global layout pass
 * if the view has not been measured yet.
 */
package com.drarivex.contentbase.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.news.NewsItemStateStore;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.activities.VideoNewsItemActivity;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.utils.DateUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

public class VideoDetailNewsItemFragment extends NewsItemFragment {

    /**
     * Description WebView found in populateViewDetails and kept so onCreateView and onDestroy can
     * destroy it; null before any details are shown and after it is destroyed.
     */
    private WebView mVideoDetailDescriptionText = null;
    /**
     * Last measured pixel width of the thumbnail. It stays zero until layout has run, and it is
     * passed to ParamStringUtils.createParamUrl as the width of the image to request.
     */
    private int mMeasuredWidth = 0;

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_video_detail_news_item;
    }

    @Override
    public void onResume() {
        AppAnalytics.getInstance().onLogEvent("Latest:VideoDetailNewsItemFragment:onResume");
        // The sponsor logo tracking event is sent only when the device is not a tablet.
        if (!Utils.isTablet()) {
            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A WebView left from an earlier view is destroyed before the base class builds a new
        // view, so the field does not keep the old one alive.
        if (null != mVideoDetailDescriptionText) {
            mVideoDetailDescriptionText.destroy();
            mVideoDetailDescriptionText = null;
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void populateViewSummary(View view, NewsItem newsItemSummary) {
        super.populateViewSummary(view, newsItemSummary);
        // Only the background is set here, and the HTML is loaded later in populateViewDetails.
        // The null check lets layouts without this view pass.
        WebView detailsText = (WebView) view.findViewById(R.id.videoDetailNewsMainText);
        if (null != detailsText) {
            detailsText.setBackgroundColor(getResources().getColor(R.color.latest_content_background));
        }
    }

    @Override
    protected void populateViewDetails(View view, NewsItemDetails newsItemDetails) {

        // Unlike populateViewSummary there is no null check here, so the layout must contain
        // videoDetailNewsMainText or the next line throws a NullPointerException.
        mVideoDetailDescriptionText = (WebView) view.findViewById(R.id.videoDetailNewsMainText);
        mVideoDetailDescriptionText.setBackgroundColor(getResources().getColor(R.color.latest_content_background));
        mVideoDetailDescriptionText.getSettings().setDefaultFontSize(mVideoDetailDescriptionText.getResources().getInteger(R.integer.cms_webview_font_size));
        // Loads the string built by getHtml with no base URL and no history URL.
        mVideoDetailDescriptionText.loadDataWithBaseURL(null, getHtml(newsItemDetails), "text/html", "UTF-8", null);
        ImageView playButton = (ImageView) view.findViewById(R.id.play_button);

        if (null != playButton) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.debug(getClass(), "#$# detail play button clicked");
                    // The video activity is started for a result with request code
                    // MainActivityBase.LATEST_VIDEO_ENDED_REQUEST_CODE.
                    VideoNewsItemActivity.launchForResult(getActivity(), getNewsItemSummary(), MainActivityBase.LATEST_VIDEO_ENDED_REQUEST_CODE);
                }
            });
        }
        // The base class populate step runs after the play button is wired, and the analytics
        // event with the item id and title is logged last.
        super.populateViewDetails(view, newsItemDetails);
        AppAnalytics.getInstance().videoDetailViewed(newsItemDetails.id, newsItemDetails.title);
    }

    /**
     * Builds the WebView markup: a style block that colours links, then a font tag with the body
     * colour, then a body tag with zero margin and padding followed by the raw description. For
     * example, a body colour of 0xFF336699 becomes "#336699".
     */
    String getHtml(NewsItemDetails newsItemDetails) {

        int body_color = getResources().getColor(R.color.article_body_color);
        int link_color = getResources().getColor(R.color.article_link_color);
        // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six uppercase hex digits,
        // so 0xFF000012 gives "#000012" rather than "#12".
        String body_color_hex = String.format("#%06X", (0xFFFFFF & body_color));
        String link_color_hex = String.format("#%06X", (0xFFFFFF & link_color));

        // construct the css separately to the content
        String font_link_color = "<style type='text/css'> a {color:" + link_color_hex + ";}</style>"; // css colour change hack
        String font_color = "<font color='" + body_color_hex + "'>";
        String body_html = newsItemDetails.description;


        // The body tag is prepended to the description, so in the returned string it comes after
        // the style and font tags.
        body_html = "<body style=\"margin: 0; padding: 0\">" + body_html;
        return font_link_color + font_color + body_html;
    }

    @Override
    protected void populateViewCommon(View view, NewsItemBase newsItemBase) {
        super.populateViewCommon(view, newsItemBase);

        TextView videoNewsItemTitle = (TextView) view.findViewById(R.id.newsItemTitleText);
        videoNewsItemTitle.setText(newsItemBase.title);

        // set date of publication in localised form
        String datestamp;
        // The unread flag is passed to both date setters below.
        boolean isNew = NewsItemStateStore.getInstance().isUnread(newsItemBase);
        // The config flag picks an absolute date and time or a relative date that
        // setDateTextAppendingAgo finishes with "ago"; the uppercase flag applies in both cases.
        if (Config.getBoolean("latest-item-date-absolute")) {
            datestamp = DateUtils.formatAbsoluteDateTime(newsItemBase.pubdateUtc);
            if (Config.getBoolean("latest-item-date-uppercase"))
                datestamp = datestamp.toUpperCase();
            setDateText(view, datestamp, isNew);
        } else {
            datestamp = DateUtils.formatRelativeDate(newsItemBase.pubdateUtc);
            if (Config.getBoolean("latest-item-date-uppercase"))
                datestamp = datestamp.toUpperCase();
            setDateTextAppendingAgo(view, datestamp, isNew);
        }

        // load the video detail thumbnail image
        final ImageView videoNewsItemImage = (ImageView)view.findViewById(R.id.videoDetailNewsItemImage);

        // The measured width is zero until the view has been through a layout pass, which is why
        // the else branch waits for one.
        mMeasuredWidth = videoNewsItemImage.getMeasuredWidth();

        if (mMeasuredWidth > 0) {

            loadArticleImage(videoNewsItemImage, newsItemBase);

        } else {

            ViewTreeObserver vto = videoNewsItemImage.getViewTreeObserver();

            // Each layout pass checks the width again; the image loads on the first pass with a
            // positive width, and the listener then removes itself so the load happens only once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mMeasuredWidth = videoNewsItemImage.getMeasuredWidth();
                    if (mMeasuredWidth > 0) {

                        loadArticleImage(videoNewsItemImage, newsItemBase);

                        ViewTreeObserver vto = videoNewsItemImage.getViewTreeObserver();
                        // The observer is fetched again instead of reusing the one captured above,
                        // because that earlier observer may no longer be alive when this callback
                        // runs.
                        vto.removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Does nothing when the thumbnail is null or param_image is null or empty. Otherwise it builds
     * a sized 16:9 URL from param_image and mMeasuredWidth.
     */
    private void loadArticleImage(final ImageView thumbnail, final NewsItemBase newsItemBase) {

        if (null != thumbnail && null != newsItemBase.param_image && !newsItemBase.param_image.isEmpty()) {

            //
            // Load the sized image asynchronously with Picasso:
            final String sizedImage = ParamStringUtils.createParamUrl(newsItemBase.param_image, mMeasuredWidth,
                    ParamStringUtils.ImageRatio.RATIO_16BY9);

            // With no usable cached URL, or one equal to param_image ignoring case, the sized
            // image is loaded straight away. Otherwise the cached image is shown first and the
            // sized one replaces it, so the view does not go blank.
            if (newsItemBase.cached_image_url == null || newsItemBase.cached_image_url.isEmpty() ||
                    newsItemBase.cached_image_url.equalsIgnoreCase(newsItemBase.param_image)) {
                Picasso.with(AppContextProvider.getContext())
                        .load(sizedImage)
                        .placeholder(R.drawable.placeholder_16x9)
                        .error(R.drawable.placeholder_16x9)
                        .into(thumbnail);
            } else {
                // need to first get cached image so we don't blank.
                Picasso.with(AppContextProvider.getContext())
                        .load(newsItemBase.cached_image_url)
                        .placeholder(R.drawable.placeholder_16x9)
                        .error(R.drawable.placeholder_16x9)
                        .into(thumbnail, new Callback() {
                            @Override
                            public void onSuccess() {
                                // The drawable already shown serves as both placeholder and error
                                // image, and noFade is set, so the cached picture stays on screen
                                // while the sized one loads or if it fails.
                                Picasso.with(AppContextProvider.getContext())
                                        .load(sizedImage)
                                        .fit()
                                        .noFade()
                                        .placeholder(thumbnail.getDrawable())
                                        .error(thumbnail.getDrawable())
                                        .into(thumbnail, new Callback() {
                                            // Once the sized URL loads, it is stored as
                                            // cached_image_url, so the next call for this item
                                            // shows it first before requesting the sized image
                                            // again.
                                            @Override
                                            public void onSuccess() {
                                                // successfully loaded the sized image... remember it for future use
                                                newsItemBase.cached_image_url = sizedImage;
                                            }

                                            // If the sized load fails, the cached image already on
                                            // screen is left as it is.
                                            @Override
                                            public void onError() {
                                            }
                                        });
                            }

                            // If the cached image fails, the sized image is loaded with the
                            // standard placeholder instead.
                            @Override
                            public void onError() {
                                // the cached image failed to load, so fetch the sized image directly

                                Log.debug(getClass(), "Cached image load failed. Picasso now fetching sized image: " + sizedImage);
                                Picasso.with(AppContextProvider.getContext())
                                        .load(sizedImage)
                                        .fit()
                                        .noFade()
                                        .placeholder(R.drawable.placeholder_16x9)
                                        .error(R.drawable.placeholder_16x9)
                                        .into(thumbnail);

                            }
                        });
            }
        }
    }
    /**
     * The WebView is detached from its parent before destroy is called, and the field is cleared
     * before the base class's onDestroy runs.
     */
    @Override
    public void onDestroy() {
        if (null != mVideoDetailDescriptionText) {
            ViewGroup viewgroup = (ViewGroup) mVideoDetailDescriptionText.getParent();
            if (null != viewgroup) {
                viewgroup.removeView(mVideoDetailDescriptionText);
            }
            mVideoDetailDescriptionText.destroy();
            mVideoDetailDescriptionText = null;
        }

        super.onDestroy();
    }
}
