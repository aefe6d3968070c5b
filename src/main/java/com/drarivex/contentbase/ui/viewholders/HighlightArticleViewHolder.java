/*
 * Builds the card view for an article highlight: it shows the headline, a subtitle of the
 * configured news label and short date, the description, and a 16:9 thumbnail sized to the image
 * view's measured width. onClick copies the article detail into a NewsItemDetails and hands it to
 * ArticleNewsItemActivity.launch, logging a click event first. setHighlight must run before
 * getInflatedLayout, and onClick and onResume need the highlight's detail to be a
 * HighlightArticleDetail. Because the view is unmeasured right after inflation, the image load is
 * posted once and retried.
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
import com.drarivex.contentbase.engine.types.highlights.HighlightArticleDetail;
import com.drarivex.contentbase.ui.activities.ArticleNewsItemActivity;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.utils.DateUtils;

import java.util.Map;

public class HighlightArticleViewHolder extends HighlightViewHolderBase {
	/**
	 * Width over height, so the height is w / ASPECT_RATIO: a 640 px wide view requests round(640
	 * / (16 / 9)) = 360 px.
	 */
	public static final float ASPECT_RATIO = (16f / 9f);

	private ImageView mImageView;
	private TextView mTitleView;
	private TextView mSubtitleView;
	private TextView mDescriptionView;

	/**
	 * Sized URL of the last thumbnail that loaded successfully; null until then and left unchanged
	 * on error.
	 */
	public String cached_image_url;
	
	/**
	 * Cached measured width; 0 means the view has not been measured, and a nonzero value is never
	 * refreshed.
	 */
	int mMeasuredThumbnailViewWidth = 0;
	
	@Override
	public void setHighlight(Highlight highlight) {
		mHighlight = (Highlight)highlight;
	}
	
	@Override
	public View getInflatedLayout(final Context context, LayoutInflater inflater, ViewGroup container) {
		
		View view = inflater.inflate(R.layout.frag_highlight_card_article, container, /* attachToRoot = */ false);

		mImageView = (ImageView)view.findViewById(R.id.highlights_card_main_image);
		mTitleView = (TextView)view.findViewById(R.id.highlights_card_title);
		mSubtitleView = (TextView)view.findViewById(R.id.highlights_card_subtitle);
		mDescriptionView = (TextView)view.findViewById(R.id.highlights_card_description);

		// Runs before the text is set and before the view is measured, so the first attempt always
		// takes the posted retry path.
		setImage(context);

		mTitleView.setText(mHighlight.headline);
		// The subtitle is the configured news label, two spaces, then the publication date in
		// short single-line form.
		mSubtitleView.setText(Config.getString("latest__content_type_news") + "  " +  DateUtils.getSmallDateStringSingleLine(mHighlight.publication_date));
		mDescriptionView.setText(mHighlight.description);
		
		return view;
	}
	
	@Override
	public void onClick(Context context) {
		final NewsItemDetails newsItem = new NewsItemDetails();
		final HighlightArticleDetail articleDetail;
		
		// Throws ClassCastException if the detail is not a HighlightArticleDetail.
		articleDetail = (HighlightArticleDetail)mHighlight.detail;
		newsItem.id = articleDetail.id;
		newsItem.target_url = articleDetail.url;
		newsItem.param_image = articleDetail.thumbnail;
		newsItem.tags = articleDetail.tags;
		newsItem.title = articleDetail.headline;
		newsItem.description = articleDetail.description;
		// The long content type goes through its decimal string into an int, so a value outside
		// the int range makes parseInt throw NumberFormatException.
		newsItem.type = Integer.parseInt(Long.toString(articleDetail.content_type));
		newsItem.display_type = articleDetail.display_type;
		newsItem.pubdateUtc = articleDetail.publication_date;
		newsItem.share_url = articleDetail.share_url;
		newsItem.link_url = articleDetail.link_url;
		newsItem.body_html = articleDetail.body;
		
		Map<String, String> analyticsParams = AppAnalytics.getInstance().buildParams("id", Long.toString(mHighlight.id));
		analyticsParams.put("itemType", mHighlight.display_type);
		// itemId is the article detail's own id, logged alongside the highlight's id.
		analyticsParams.put("itemId", Long.toString(((HighlightArticleDetail)mHighlight.detail).id));
		AppAnalytics.getInstance().onLogEvent("Highlights: HighlightsFragment: Card clicked", analyticsParams);

		// Uses the context passed in, unlike the advert card, so this works without a prior
		// inflation.
		ArticleNewsItemActivity.launch(context, newsItem);
	}
	
	private void setImage(Context context) {
		// Retry with post
		setImage(context, true);
	}
	
	private void setImage(final Context context, boolean retry) {
		if (mMeasuredThumbnailViewWidth == 0) {
			mMeasuredThumbnailViewWidth = mImageView.getMeasuredWidth();
		}
		if (mMeasuredThumbnailViewWidth != 0) {
		
			if ( (mHighlight.thumbnail != null) && !( mHighlight.thumbnail.isEmpty() ) ) {
				final int w = mMeasuredThumbnailViewWidth;
				// Divides by the ratio, unlike the advert card which multiplies, because this
				// ratio is width over height.
				final int h = Math.round(w / ASPECT_RATIO);

				final String sizedImage = ParamStringUtils.createParamUrl(mHighlight.thumbnail, w, h);
				Log.debug(HighlightArticleViewHolder.class, "sizedImage == " + sizedImage);

				// No fit() or centerCrop() here, so scaling is left to the ImageView's own scale
				// type.
				Picasso
				.with(context)
				.load(sizedImage)
				.placeholder(R.drawable.placeholder_16x9)
				.error(R.drawable.placeholder_16x9)
				.into(mImageView,
						new Callback() {
							@Override
							public void onSuccess() {
								cached_image_url = sizedImage;
							}
		
							@Override
							public void onError() {
							}
						}
				);
		
			}
		
		} else if (retry) {
			// Initial request - view has not been measured
			mImageView.post(new Runnable() {
				@Override
				public void run() {
					// One retry only: with retry false a still-unmeasured view skips the load.
					Log.debug(HighlightArticleViewHolder.class, "width 0 so retrying with post");
					setImage(context, false);
				}
			});
		}
	}
	
	@Override
	public void onResume() {
		Map<String, String> analyticsParams = AppAnalytics.getInstance().buildParams("id", Long.toString(mHighlight.id));
		analyticsParams.put("itemType", mHighlight.display_type);
		// Casts the detail again, so a non-article detail throws here as well as in onClick.
		analyticsParams.put("itemId", Long.toString(((HighlightArticleDetail)mHighlight.detail).id));
		AppAnalytics.getInstance().onLogEvent("Highlights: HighlightsFragment: Card visible", analyticsParams);
	}
}
