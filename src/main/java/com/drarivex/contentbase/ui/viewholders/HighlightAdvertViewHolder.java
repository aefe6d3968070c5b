/*
 * Builds the card view for an advert highlight: getInflatedLayout either plays the highlight's
 * video in a loop or loads a thumbnail sized to the image view, and onClick picks a URL from the
 * advert detail and opens it in Html5Activity. setHighlight must run before getInflatedLayout, and
 * getInflatedLayout before onClick, because onClick starts the activity with the context stored
 * during inflation. A freshly inflated view has not been measured, so the first image request
 * finds width 0 and posts one retry to the image view's queue. onResume and onClick each log an
 * analytics event carrying the highlight id and display type.
 */
package com.drarivex.contentbase.ui.viewholders;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.highlights.Highlight;
import com.drarivex.contentbase.engine.types.highlights.HighlightAdvertDetail;
import com.drarivex.game.shared.playalong.adsync.Html5Activity;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.util.Map;

public class HighlightAdvertViewHolder extends HighlightViewHolderBase {
	private ImageView mImageView;
	private VideoView mVideoView;
	private Context mContext;
	
	/**
	 * Height per unit of width for the thumbnail request, so a view 378 px wide asks for round(378
	 * * 171 / 189) = 342 px of height.
	 */
	public static final float ASPECT_RATIO = (171f / 189f);

	/**
	 * Sized URL of the last thumbnail Picasso loaded successfully; stays null for video cards, on
	 * error, and until the first load completes.
	 */
	public String cached_image_url;
	
	/**
	 * Cached measured width of the image view; 0 means not measured yet, and once nonzero it is
	 * reused without reading the view again.
	 */
	int mMeasuredThumbnailViewWidth = 0;
	
	@Override
	public View getInflatedLayout(final Context context, LayoutInflater inflater, ViewGroup container) {
		// Stored for onClick, which starts the activity with this context rather than the one
		// passed to it.
		mContext = context;
		
		View view = inflater.inflate(R.layout.frag_highlight_card_advert, container, /* attachToRoot = */ false);

		mImageView = (ImageView)view.findViewById(R.id.highlights_card_main_image);
		mVideoView = (VideoView)view.findViewById(R.id.highlights_video_view);
		
		// A video_url that is present and nonempty selects the video; otherwise the video view is
		// made INVISIBLE, so it keeps its layout space, and only the thumbnail is loaded.
		if ( (mHighlight.data != null ) && (mHighlight.data.video_url != null) && (!mHighlight.data.video_url.isEmpty()) ) {
			mVideoView.setVisibility(View.VISIBLE);
			setupVideo(mHighlight.data.video_url);
		} else {
			mVideoView.setVisibility(View.INVISIBLE);
			setImage(context);
		}

		return view;
	}
	
	@Override
	public void onClick(Context context) {
		// The detail must be a non-null HighlightAdvertDetail, or the cast or the field reads
		// below throw.
		HighlightAdvertDetail detail = (HighlightAdvertDetail)mHighlight.detail;
		String url = null;
		
		// The first nonempty URL wins: landscape only on tablets, then portrait, then defaultUrl,
		// so a phone whose detail has only landscape and default set opens defaultUrl.
		if ( (Utils.isTablet()) && (detail.android_landscape != null) && (!detail.android_landscape.isEmpty()) ) {
			url = detail.android_landscape;
		} else if ( (detail.android_portrait != null) && (!detail.android_portrait.isEmpty()) ) {
			url = detail.android_portrait;
		} else if ( (detail.defaultUrl != null) && (!detail.defaultUrl.isEmpty()) ) {
			url = detail.defaultUrl;
		}
		
		// The click event is logged even when no URL was found and nothing opens.
		Map<String, String> analyticsParams = AppAnalytics.getInstance().buildParams("id", Long.toString(mHighlight.id));
		analyticsParams.put("itemType", mHighlight.display_type);
		AppAnalytics.getInstance().onLogEvent("Highlights: HighlightsFragment: Card clicked", analyticsParams);

		if (url != null) {
			Intent intent = new Intent(mContext, Html5Activity.class);
			intent.putExtra("HTML5_URL", url);
			mContext.startActivity(intent);
		}
	}
	
	@Override
	public void setHighlight(Highlight highlight) {
		mHighlight = (Highlight)highlight;
	}
	
	private void setImage(Context context) {
		// Retry with post
		setImage(context, true);
	}

	private void setImage(final Context context, boolean retry) {
		// Called first right after inflation, before any measure pass, so this reads 0 and the
		// posted retry does the real load.
		if (mMeasuredThumbnailViewWidth == 0) mMeasuredThumbnailViewWidth = mImageView.getMeasuredWidth();
		if (mMeasuredThumbnailViewWidth != 0) {
		
			if ( (mHighlight.thumbnail != null) && !( mHighlight.thumbnail.isEmpty() ) ) {
				final int w = mMeasuredThumbnailViewWidth;
				final int h = Math.round(w * ASPECT_RATIO);

				// Both the measured width and the derived height go into the requested URL, so the
				// server-side image matches the view's size.
				final String sizedImage = ParamStringUtils.createParamUrl(mHighlight.thumbnail, w, h);
				Log.debug(HighlightAdvertViewHolder.class, "sizedImage == " + sizedImage);

				// fit() scales to the view bounds and centerCrop() trims the overflow; the
				// placeholder and error image follow the same tablet or phone choice.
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
					// Passes retry as false, so if the view is still unmeasured on this second try
					// the load is dropped rather than posted again.
					Log.debug(HighlightCategoryViewHolder.class, "width 0 so retrying with post");
					setImage(context, false);
				}
			});
		}
	}

	private void setupVideo(String vidAddress) {
		if ( (vidAddress != null) && (!vidAddress.isEmpty()) ) {
			Uri video = Uri.parse(vidAddress);
			mVideoView.setVideoURI(video);
			// The player loops and starts once prepared; any exception from start is only logged
			// and the card stays without playback.
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
	
					try {
						mp.setLooping(true);
						mp.start();
					} catch (Exception e) {
						Log.debug(HighlightAdvertViewHolder.class, "highlight video error : " + e.getMessage());
					}
				}
			});

			// listener for video end
			mVideoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
				}

			});
		}
	}
	
	@Override
	public void onResume() {
		// Needs mHighlight set, since it reads the id and display type for the visibility event.
		Map<String, String> analyticsParams = AppAnalytics.getInstance().buildParams("id", Long.toString(mHighlight.id));
		analyticsParams.put("itemType", mHighlight.display_type);
		AppAnalytics.getInstance().onLogEvent("Highlights: HighlightsFragment: Card visible", analyticsParams);
	}
}
