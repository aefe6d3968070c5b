/*
 * Shows one news article: the body HTML goes into a transparent WebView behind link and text
 * colour styling taken from resources, the title and publish date fill text views, and a header
 * image is fetched at a size built from the image view's measured width. The date is absolute or
 * relative depending on two config flags. The image loader first shows any remembered URL that
 * differs from the sized one, then swaps in the sized image and stores its URL on the item so
 * later loads start from it. A gesture overlay passes strokes to a gesture library loaded in
 * onCreateView, and a confident "x" opens the server settings screen.
 */
package com.drarivex.contentbase.ui.fragments;

import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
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
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.activities.ServerSettingsActivity;
import com.drarivex.shared.ui.utils.DateUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.ArrayList;

public class ArticleNewsItemFragment extends NewsItemFragment implements GestureOverlayView.OnGesturePerformedListener {
    /**
     * Loaded in onCreateView and read by onGesturePerformed, so gestures are only recognised once
     * the view has been created; a failed load is only logged.
     */
    private GestureLibrary mLibrary;
    private WebView mArticleNewsMainText;
    private View shareButton;
    /**
     * Image view width in pixels, passed to the image URL builder; it stays 0 until
     * populateViewCommon reads a measured width, and loadArticleImage only runs once it is above
     * 0.
     */
    private int mMeasuredWidth = 0;

    /**
     * Each resume logs an analytics event and sends the sponsor logo tracking event before the
     * superclass resume runs.
     */
    public void onResume() {
        AppAnalytics.getInstance().onLogEvent("Latest:ArticleNewsItemFragment:onResume");
        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        super.onResume();
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.frag_article_news_item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // A WebView kept from an earlier view is destroyed before a new view is inflated, so the
        // old instance is not left holding its page.
        if (mArticleNewsMainText != null) {
            mArticleNewsMainText.destroy();
            mArticleNewsMainText = null;
        }

        mLibrary = GestureLibraries.fromRawResource(getActivity(), R.raw.gestures);
        if (!mLibrary.load()) {
            Log.debug(ArticleNewsItemFragment.class, "Unable to load gesture library");
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void populateViewDetails(View view, NewsItemDetails newsItemDetails) {
        mArticleNewsMainText = (WebView) view.findViewById(R.id.articleNewsMainText);
        // Fully transparent (alpha 0), so the layout background shows behind the article text.
        mArticleNewsMainText.setBackgroundColor(0x00000000);

        // The styled HTML from getHtml is loaded with no base URL and no history URL.
        mArticleNewsMainText.loadDataWithBaseURL(
                null,
                getHtml(newsItemDetails),
                "text/html",
                "UTF-8",
                null
        );
        // The default font size comes from an integer resource, so it can differ between resource
        // configurations.
        mArticleNewsMainText.getSettings().setDefaultFontSize(
                mArticleNewsMainText.getResources().getInteger(R.integer.cms_webview_font_size));
        
        
        shareButton = view.findViewById(R.id.share_button);
        // The share button is optional in the layout; without it no click handler is set.
        if (shareButton != null) {
        	shareButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					share();
				}
			});
        }


        // Without the overlay the error is logged and gestures simply never reach
        // onGesturePerformed.
        GestureOverlayView gestureOverlayView = (GestureOverlayView) view.findViewById(R.id.gestureOverlayView);
        if (gestureOverlayView != null) {
            gestureOverlayView.addOnGesturePerformedListener(this);
        } else {
            Log.error(ArticleNewsItemFragment.class, "Couldn't find GestureOverlayView");
        }
        // The superclass is called after the WebView and listeners are set up; the article view is
        // then reported to analytics with its id and title.
        super.populateViewDetails(view, newsItemDetails);
        
        AppAnalytics.getInstance().newsArticleViewed(newsItemDetails.id, newsItemDetails.title, getActivity());
    }

    @Override
    protected void populateViewSummary(View view, NewsItem newsItemSummary) {
        super.populateViewSummary(view, newsItemSummary);

        // The summary layout may not contain the WebView, so it is null-checked before being made
        // transparent.
        WebView webview = (WebView) view.findViewById(R.id.articleNewsMainText);
        if (webview != null) {
            webview.setBackgroundColor(0x00000000);
        }
    }

    /**
     * Prepends a link colour style, an opening font tag and a margin-free body tag to the item's
     * body HTML, which is appended as is. Masking with 0xFFFFFF drops the alpha byte: a colour of
     * 0xFF336699 becomes "#336699".
     */
    String getHtml(NewsItemDetails newsItemDetails) {

        int bodyColor = getResources().getColor(R.color.article_body_color);
        int linkColor = getResources().getColor(R.color.article_link_color);

        String bodyColorHex = String.format("#%06X", (0xFFFFFF & bodyColor));
        String linkColorHex = String.format("#%06X", (0xFFFFFF & linkColor));

        String font_link_color = "<style type='text/css'> a {color:" + linkColorHex + ";}</style>";
        String font_color = "<font color='" + bodyColorHex + "'>";

        String body_html = newsItemDetails.body_html;

        return font_link_color + font_color + "<body style=\"margin: 0; padding: 0\">" + body_html;
    }

    @Override
    protected void populateViewCommon(View view, NewsItemBase newsItemBase) {
        super.populateViewCommon(view, newsItemBase);

        TextView articleNewsItemTitle = (TextView) view.findViewById(R.id.newsItemTitleText);
        articleNewsItemTitle.setText(newsItemBase.title);
        
        // The unread state is passed to both date setters along with the formatted text.
        boolean isNew = NewsItemStateStore.getInstance().isUnread(newsItemBase);

        String datestamp;
        // With the absolute flag set the full date and time is shown; otherwise a relative date
        // goes to the setter that appends "ago". The uppercase flag applies in either case.
        if(Config.getBoolean("latest-item-date-absolute")) {
            datestamp = DateUtils.formatAbsoluteDateTime(newsItemBase.pubdateUtc);
            if(Config.getBoolean("latest-item-date-uppercase")) {
                datestamp = datestamp.toUpperCase();
            }
            setDateText(view, datestamp, isNew);
        }
        else {
            datestamp = DateUtils.formatRelativeDate(newsItemBase.pubdateUtc);
            if(Config.getBoolean("latest-item-date-uppercase")) {
                datestamp = datestamp.toUpperCase();
            }
            setDateTextAppendingAgo(view, datestamp, isNew);
        }

        final ImageView articleNewsItemImage = (ImageView) view.findViewById(R.id.articleNewsItemImage);
        // Reads 0 when the image view has not been laid out yet.
        mMeasuredWidth = articleNewsItemImage.getMeasuredWidth();
        
        // The sized image URL needs the view width, so wait for layout if it is not measured yet
        if (mMeasuredWidth > 0) {
            	loadArticleImage(articleNewsItemImage, newsItemBase);
        	} else {
	            // The listener stays attached through layout passes that still report 0 and
	            // removes itself at the first positive width, so the image is requested once per
	            // listener.
	            articleNewsItemImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	                @Override public void onGlobalLayout() {
	                	mMeasuredWidth = articleNewsItemImage.getMeasuredWidth();
	                	if (mMeasuredWidth > 0) {
	                		articleNewsItemImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	                		loadArticleImage(articleNewsItemImage, newsItemBase);
	                	}
	                }
	            });
        	}
    }

    /**
     * Does nothing when the view is missing or the item has no param_image; otherwise it picks
     * between a two-step load (cached URL, then sized URL) and a direct sized load.
     */
    private void loadArticleImage(final ImageView thumbnail, final NewsItemBase newsItemBase) {

        if(thumbnail != null && newsItemBase.param_image != null && !newsItemBase.param_image.isEmpty()) {

            // The sized URL depends on mMeasuredWidth and a 16:9 ratio, so different widths
            // produce different URLs and the cached URL comparison below can fail.
            final String sizedImage = ParamStringUtils.createParamUrl(newsItemBase.param_image, mMeasuredWidth, ParamStringUtils.ImageRatio.RATIO_16BY9);

            // If a cached image url is set and differs from the sized image
            if (newsItemBase.cached_image_url != null &&
                    !newsItemBase.cached_image_url.isEmpty() &&
                    newsItemBase.cached_image_url.equalsIgnoreCase(sizedImage) == false) {

                // First load the cached image so that something is displayed in the article quickly
                //  and then load the sized image
                Picasso
                        .with(AppContextProvider.getContext())
                        .load(newsItemBase.cached_image_url)
                        .placeholder(R.drawable.placeholder_16x9)
                        .error(R.drawable.placeholder_16x9)
                        .into(thumbnail, new Callback() {
                            @Override
                            public void onSuccess() {
                                // When the cached image is shown, load the sized image,
                                //  keeping the cached one on display if that fails.
                                Log.debug(getClass(), "Cached image load succeeded. Picasso now fetching sized image: " + sizedImage);

                                // Fetch the correctly sized image:
                                Picasso
                                        .with(AppContextProvider.getContext())
                                        .load(sizedImage)
                                        .placeholder(thumbnail.getDrawable())
                                        .error(thumbnail.getDrawable())
                                        .into(thumbnail, new Callback() {
                                            @Override
                                            public void onSuccess() {
                                                // Remember the sized image url for later loads
                                                newsItemBase.cached_image_url = sizedImage;
                                            }
                                            @Override
                                            public void onError() {
                                            }
                                        });
                            }

                            @Override
                            public void onError() {

                                // Cached image not loaded, so load the sized image instead.
                                Log.debug(getClass(), "Cached image load failed. Picasso now fetching sized image: " + sizedImage);

                                // This fallback load has no callback, so a success here does not
                                // record the sized URL in cached_image_url.
                                Picasso
                                        .with(AppContextProvider.getContext())
                                        .load(sizedImage)
                                        .placeholder(R.drawable.placeholder_16x9)
                                        .error(R.drawable.placeholder_16x9)
                                        .into(thumbnail);
                            }
                        });

            // No cached url stored for this item, or it already equals the sized image
            } else {
                // The sized image goes straight into the view with the 16:9 placeholder shown
                // while loading and on error.
                Picasso
                        .with(AppContextProvider.getContext())
                        .load(sizedImage)
                        .placeholder(R.drawable.placeholder_16x9)
                        .error(R.drawable.placeholder_16x9)
                        .into(thumbnail, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Remember the sized image url for later loads
                                newsItemBase.cached_image_url = sizedImage;
                            }
                            @Override
                            public void onError() {
                            }
                        });
            }
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is detached from its parent before being destroyed and the field is cleared,
        // so onCreateView will not destroy it a second time.
        if (mArticleNewsMainText != null) {
            ViewGroup p = (ViewGroup)
                    mArticleNewsMainText.getParent();
            if (p != null) {
                p.removeView(mArticleNewsMainText);
            }
            mArticleNewsMainText.destroy();
            mArticleNewsMainText = null;
        }
        super.onDestroy();
    }

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // Predictions come back ordered best score first, so only the first entry needs checking
        // below.
        ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

        Log.debug(ArticleNewsItemFragment.class, "onGesturePerformed");

        // We want at least one prediction
        if (predictions.isEmpty()) return;
        Prediction prediction = predictions.get(0);
        Log.debug(ArticleNewsItemFragment.class, "gesture prediction: " + prediction.name + ", " + prediction.score);

        // We want at least some confidence in the result
        if (prediction.score > 3.0) {
            // Only a prediction named "x" (any case) with a score above 3.0 opens the settings;
            // for example, "x" scoring 2.5 is ignored.
            if (prediction.name.equalsIgnoreCase("x")) {
                showDebugSettings();
            }
        }
    }

    /**
     * Opens the server settings activity from the hosting activity.
     */
    private void showDebugSettings() {
        Intent settingsIntent = new Intent(getActivity(), ServerSettingsActivity.class);
        startActivity(settingsIntent);
    }
}
