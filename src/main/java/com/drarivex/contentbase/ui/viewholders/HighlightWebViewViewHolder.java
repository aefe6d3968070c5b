/*
 * Builds a highlight card for items that open in a web view, showing the headline, a type-and-date
 * subtitle, the description and a thumbnail sized to the card width. setHighlight must run before
 * getInflatedLayout, which reads mHighlight. onClick copies the web detail, including any script
 * and style injector, into a NewsItemDetails, logs a click event and opens the web view item
 * screen. onResume only logs that the card became visible, and pausing falls back to the base
 * no-op.
 */
package com.drarivex.contentbase.ui.viewholders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.highlights.Highlight;
import com.drarivex.contentbase.engine.types.highlights.HighlightWebViewDetail;
import com.drarivex.contentbase.ui.activities.WebviewNewsItemActivity;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.utils.DateUtils;

import java.util.Map;

public class HighlightWebViewViewHolder extends HighlightViewHolderBase
{

    /**
     * Width-to-height ratio for the thumbnail request; a 720 px wide view asks for round(720 /
     * 1.778) = 405 px of height.
     */
    public static final float ASPECT_RATIO = 16.0f /9.0f;

	private ImageView mImageView;
	private TextView mTitleView;
	private TextView mSubtitleView;
	private TextView mDescriptionView;
    /**
     * Holds the measured thumbnail width; zero means not yet measured, and a nonzero value is
     * reused by later calls.
     */
    int mMeasuredThumbnailViewWidth = 0;

    /**
     * Set only in the Picasso success callback to the sized URL that loaded; it stays null if the
     * load fails or never runs.
     */
    public String cached_image_url;
    
	@Override
	public void setHighlight(Highlight h)
	{
		mHighlight = h;
	}
	
	@Override
	public View getInflatedLayout(final Context context, LayoutInflater layoutInflater, ViewGroup parent)
	{
		View view = layoutInflater.inflate(R.layout.frag_highlight_card_article,
                parent, false);

		mImageView = (ImageView) view.findViewById(R.id.highlights_card_main_image);
		mTitleView = (TextView) view.findViewById(R.id.highlights_card_title);
		mSubtitleView = (TextView) view.findViewById(R.id.highlights_card_subtitle);
		mDescriptionView = (TextView) view.findViewById(R.id.highlights_card_description);

		// At this point the view is usually not measured yet, so the image load may be deferred by
		// one posted retry.
		setImage(context);

		mTitleView.setText(mHighlight.headline);
        // The subtitle label depends on display_type, compared ignoring case: "Gallery" picks the
        // pictures label. Any value other than gallery, video or article leaves the subtitle as
        // the layout sets it.
        if(mHighlight.display_type.equalsIgnoreCase("gallery"))
            mSubtitleView.setText(Config.getString("latest__content_type_pics") + "  " + DateUtils.getSmallDateStringSingleLine(mHighlight.publication_date));
        else if(mHighlight.display_type.equalsIgnoreCase("video"))
            mSubtitleView.setText(Config.getString("latest__content_type_video") + "  " + DateUtils.getSmallDateStringSingleLine(mHighlight.publication_date));
        else if(mHighlight.display_type.equalsIgnoreCase("article"))
            mSubtitleView.setText(Config.getString("latest__content_type_news") + "  " + DateUtils.getSmallDateStringSingleLine(mHighlight.publication_date));
        mDescriptionView.setText(mHighlight.description);
		
		return view;
	}

    @Override
    public void onClick(Context context)
    {
        NewsItemDetails newsItemDetails = new NewsItemDetails();

        HighlightWebViewDetail webDetail = (HighlightWebViewDetail) mHighlight.detail;

        newsItemDetails.id = webDetail.id;
        newsItemDetails.target_url = webDetail.url;
        newsItemDetails.param_image = webDetail.thumbnail;
        newsItemDetails.tags = webDetail.tags;
        newsItemDetails.title = webDetail.headline;
        newsItemDetails.description = webDetail.description;
        // Goes through a string to narrow the long to an int; a value outside the int range throws
        // NumberFormatException.
        newsItemDetails.type = Integer.parseInt(Long.toString(webDetail.content_type));
        newsItemDetails.display_type = webDetail.display_type;
        newsItemDetails.pubdateUtc = webDetail.publication_date;
        newsItemDetails.share_url = webDetail.share_url;
        newsItemDetails.link_url = webDetail.link_url;
        newsItemDetails.target_url = webDetail.target_url;

        // The injector object is always created, so the receiving screen gets a non-null injector
        // whose fields stay at their defaults when the detail has none.
        newsItemDetails.injector = new NewsItemDetails.Injector();
        if(webDetail.injector != null)
        {
            newsItemDetails.injector.id = webDetail.injector.id;
            newsItemDetails.injector.javascript = webDetail.injector.javascript;
            newsItemDetails.injector.css = webDetail.injector.css;
        }

        // The click event carries the highlight id, its display type and the id of the web detail.
        Map<String, String> params = AppAnalytics.getInstance().buildParams("id", Long.toString(mHighlight.id));
        params.put("itemType", mHighlight.display_type);
        params.put("itemId", Long.toString(((HighlightWebViewDetail) mHighlight.detail).id));
        AppAnalytics.getInstance().onLogEvent("Highlights: HighlightsFragment: Card clicked", params);

        WebviewNewsItemActivity.launch(context, newsItemDetails);
    }

    private void setImage(final Context context)
    {
        setImage(context, true);
    }

    /**
     * Measures lazily and, if the width is still zero and retryPostIfFailed is true, posts one
     * retry with false, so there are at most two attempts. A null or empty thumbnail skips the
     * load.
     */
    private void setImage(final Context context, boolean retryPostIfFailed)
    {
        if (mMeasuredThumbnailViewWidth == 0)
            mMeasuredThumbnailViewWidth = mImageView.getMeasuredWidth();
        if (mMeasuredThumbnailViewWidth != 0)
        {
            if (mHighlight.thumbnail != null && !mHighlight.thumbnail.isEmpty())
            {
                int imageWidth = mMeasuredThumbnailViewWidth;
                int imageHeight = Math.round((float) mMeasuredThumbnailViewWidth / ASPECT_RATIO);
                final String sizedImage = ParamStringUtils.createParamUrl(mHighlight.thumbnail, imageWidth, imageHeight);
                Log.debug(HighlightWebViewViewHolder.class, "sizedImage == " + sizedImage);
                Picasso.with(context)
                        .load(sizedImage)
                        .placeholder(R.drawable.placeholder_16x9)
                        .error(R.drawable.placeholder_16x9)
                        .into(mImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                cached_image_url = sizedImage;
                            }

                            @Override
                            public void onError() {
                            }
                        });
            }
        }
        else if (retryPostIfFailed)
        {
            mImageView.post(new Runnable() { @Override public void run() {
                Log.debug(HighlightWebViewViewHolder.class, "width 0 so retrying with post");
                setImage(context, false);
            } });
        }
    }

    @Override
    public void onResume()
    {

        // Logs a visible event each time the card is resumed; this holder has no media to start or
        // stop.
        Map<String, String> params = AppAnalytics.getInstance().buildParams("id", Long.toString(mHighlight.id));
        params.put("itemType", mHighlight.display_type);
        params.put("itemId", Long.toString(((HighlightWebViewDetail) mHighlight.detail).id));
        AppAnalytics.getInstance().onLogEvent("Highlights: HighlightsFragment: Card visible", params);

    }

}
