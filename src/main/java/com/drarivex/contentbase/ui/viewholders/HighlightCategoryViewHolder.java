/*
 * Builds the card view for a category highlight: it shows the headline, a subtitle of the category
 * name and short date, and an image sized from the image view's measured height. On tablets the
 * image comes from the detail's alt_image and on phones from its image, with the width derived
 * from the device's ratio. onClick logs a click event and asks MainActivityBase.sInstance to open
 * the app section named by the category. setHighlight must run first and the detail must be a
 * HighlightCategoryDetail; the image load is posted once because the view is unmeasured right
 * after inflation.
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
import com.drarivex.contentbase.engine.types.highlights.HighlightCategoryDetail;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.utils.DateUtils;

import java.util.Map;

public class HighlightCategoryViewHolder extends HighlightViewHolderBase {
	/**
	 * Width over height for each device class: a phone view 120 px high requests round(120 * 87.5
	 * / 60) = 175 px of width, and a tablet view 175 px high requests round(175 * 215 / 175) = 215
	 * px.
	 */
	public static final float ASPECT_RATIO_PHONE = (87.5f / 60f);
	public static final float ASPECT_RATIO_TABLET = (215f / 175f);

	private ImageView mImageView;
	private TextView mTitleView;
	private TextView mSubtitleView;

	public String cached_image_url;
	
	/**
	 * Cached measured height, not width, since the width here is derived from the height; 0 means
	 * not measured yet.
	 */
	int mMeasuredThumbnailViewHeight = 0;
	
	@Override
	public void setHighlight(Highlight highlight) {
		mHighlight = (Highlight)highlight;
	}
	
	@Override
	public View getInflatedLayout(final Context context, LayoutInflater inflater, ViewGroup container) {
		
		View view = inflater.inflate(R.layout.frag_highlight_card_category, container, /* attachToRoot = */ false);

		mImageView = (ImageView)view.findViewById(R.id.highlights_card_main_image);
		mTitleView = (TextView)view.findViewById(R.id.highlights_card_title);
		mSubtitleView = (TextView)view.findViewById(R.id.highlights_card_subtitle);
		
		setImage(context);
		mTitleView.setText(mHighlight.headline);
		// The subtitle is the category name, two spaces, then the short publication date; a
		// non-category detail makes this cast throw during inflation.
		mSubtitleView.setText( ((HighlightCategoryDetail)mHighlight.detail).name + "  " +  DateUtils.getSmallDateStringSingleLine(mHighlight.publication_date));
		
		
		return view;
	}
	
	@Override
	public void onClick(Context context) {
		Map<String, String> analyticsParams = AppAnalytics.getInstance().buildParams("id", Long.toString(mHighlight.id));
		analyticsParams.put("itemType", mHighlight.display_type);
		analyticsParams.put("itemId", Long.toString(((HighlightCategoryDetail)mHighlight.detail).id));
		AppAnalytics.getInstance().onLogEvent("Highlights: HighlightsFragment: Card clicked", analyticsParams);
			
		// The section to open is identified only by the category name, the same string shown in
		// the subtitle.
		MainActivityBase.sInstance.requestOpenAppSection(((HighlightCategoryDetail)mHighlight.detail).name);
		
	}
	
	private void setImage(Context context) {
		// Retry with post
		setImage(context, true);
	}
	
	private void setImage(final Context context, boolean retry) {
		if (mMeasuredThumbnailViewHeight == 0) {
			mMeasuredThumbnailViewHeight = mImageView.getMeasuredHeight();
		}
		if (mMeasuredThumbnailViewHeight != 0) {
		
			// Loading is gated on the thumbnail field even though the URL comes from image or
			// alt_image, so an empty thumbnail leaves the view without a load even when those are
			// set.
			if ( (mHighlight.thumbnail != null) && !( mHighlight.thumbnail.isEmpty() ) ) {
				final int w;
				
				if (!Utils.isTablet()) {
					w = Math.round(mMeasuredThumbnailViewHeight * ASPECT_RATIO_PHONE);
				} else {
					w = Math.round(mMeasuredThumbnailViewHeight * ASPECT_RATIO_TABLET);
				}

				final String imageUrl;
				
				if (Utils.isTablet()) {
					// Tablets use alt_image, matching the tablet ratio and placeholder chosen
					// around it.
					imageUrl = ((HighlightCategoryDetail)mHighlight.detail).alt_image;
				} else {
					imageUrl = ((HighlightCategoryDetail)mHighlight.detail).image;
				}
				
				// The measured height and the derived width are sent as the requested size, so the
				// server returns an image already matching the view.
				final String sizedImage = ParamStringUtils.createParamUrl(imageUrl, w, mMeasuredThumbnailViewHeight);
				Log.debug(HighlightCategoryViewHolder.class, "sizedImage == " + sizedImage);

				Picasso
				.with(context)
				.load(sizedImage)
				.placeholder(Utils.isTablet() ? R.drawable.placeholder_highlight_category_tablet : R.drawable.placeholder_highlight_category_phone)
				.error(Utils.isTablet() ? R.drawable.placeholder_highlight_category_tablet : R.drawable.placeholder_highlight_category_phone)
				.fit()
				.centerCrop()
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
					// Retries once with retry false, so a view still unmeasured at this point gets
					// no image.
					setImage(context, false);
				}
			});
		}
	}
	
	@Override
	public void onResume() {
		// Logs the visibility event with the category detail's id as itemId, next to the highlight
		// id and display type.
		Map<String, String> analyticsParams = AppAnalytics.getInstance().buildParams("id", Long.toString(mHighlight.id));
		analyticsParams.put("itemType", mHighlight.display_type);
		analyticsParams.put("itemId", Long.toString(((HighlightCategoryDetail)mHighlight.detail).id));
		AppAnalytics.getInstance().onLogEvent("Highlights: HighlightsFragment: Card visible", analyticsParams);
	}
}
