/*
 * Shows one Instagram feed item as a detail screen: avatar, photo or looping video, username, like
 * count, relative date and caption, plus a button that opens the item's link. The item can arrive
 * through setFeedItem before or after the views are bound in onCreateView, so both call updateItem
 * and whichever runs last fills the screen. For video items the fragment registers itself as the
 * prepare listener, keeps the prepared MediaPlayer, starts it muted and lets a tap on the video
 * toggle sound. mVideoMediaPlayer and mVideoMuted are shared between onPrepared and the touch
 * handler, and together they drive which of the two sound icons is visible.
 */
package com.drarivex.contentbase.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.meldelio.Meldelio;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.instagram.InstagramFeedItem;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.utils.CircleTransform;
import com.drarivex.shared.ui.utils.DateUtils;

/**
 * Implements OnPreparedListener so it can be handed to the video view in updateVideoItem and
 * receive its MediaPlayer.
 */
public class InstagramDetailFragment extends TabFragment implements MediaPlayer.OnPreparedListener {

	private ImageView mAvatar;
	private ImageView mItemImage;
	private ImageView mVideoMutedIcon;
	private ImageView mVideoNotMutedIcon;
	private VideoView mItemVideo;
	private TextView mTextUsername;
	private TextView mTextLikes;
	private TextView mTextDate;
	private TextView mTextCaption;
 	/**
 	 * Stays null until onPrepared stores it, which only happens when the item's showAudioIcon is
 	 * true; the touch handler does nothing to the sound while it is null.
 	 */
 	MediaPlayer mVideoMediaPlayer;
	/**
	 * Starts true to match the zero volume that onPrepared sets, and each tap flips it.
	 */
	boolean mVideoMuted = true;
	private InstagramFeedItem mInstagramItem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// If the base class returns no view, setup stops before any view lookups.
		if (view == null) {
			return null;
		}
		LinearLayout instagramFollowButton = (LinearLayout)view.findViewById(R.id.instagram_button);
		if (instagramFollowButton != null) {
			instagramFollowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Meldelio.evaluateEvent(this, "onClick", new Object[] { v });
					// A missing or empty link makes the click do nothing, with neither an
					// analytics event nor an intent.
					if ((mInstagramItem != null) && (mInstagramItem.getLink() != null)
							&& (!mInstagramItem.getLink().isEmpty())) {
						AppAnalytics.getInstance().instagramDetailViewOnInstagramClicked(mInstagramItem.getId(),
								mInstagramItem.getLink());
						openInstagramImage(mInstagramItem.getLink());
					}
				}
			});
		}

		TextView viewOnInstagramText = (TextView)view.findViewById(R.id.text_view_on_instagram);
		viewOnInstagramText.setText(Config.getString("instagram_detail__open_in_instagram_button"));

		mAvatar = (ImageView) view.findViewById(R.id.avatar);
		mItemImage = (ImageView) view.findViewById(R.id.image_item);
		mVideoMutedIcon = (ImageView) view.findViewById(R.id.image_muted_icon);
		mVideoNotMutedIcon = (ImageView) view.findViewById(R.id.image_sound_icon);
		// Set Gone so it can be set Visible only when needed.
		mVideoMutedIcon.setVisibility(View.GONE);
		mVideoNotMutedIcon.setVisibility(View.GONE);

		mItemVideo = (VideoView) view.findViewById(R.id.video_item);
		mTextUsername = (TextView) view.findViewById(R.id.username);
		mTextLikes = (TextView) view.findViewById(R.id.text_likes);
		mTextDate = (TextView) view.findViewById(R.id.text_date);
		mTextCaption = (TextView) view.findViewById(R.id.text_caption);

		// This covers the case where setFeedItem ran before the views existed.
		updateItem();

		return view;
	}

	@Override
	protected int getLayoutId() {
		Meldelio.evaluateEvent(this, "getLayoutId", null);
		return R.layout.frag_instagram_detail;
	}

	private void updateItem() {
		Meldelio.evaluateEvent(this, "updateItem", null);
		// Without both an item and bound views the method has no effect, which makes early calls
		// from setFeedItem harmless.
		if ((mInstagramItem != null) && (mItemVideo != null)) {
			// image urls
			updateAvatarImage(mInstagramItem.getUser().getProfilePicture());
			// The still image is loaded even for video items, where it is then hidden.
			updateItemImage(mInstagramItem.getImages().getStandardResolution().getUrl());

			if (mInstagramItem.hasVideoUrl()) {
				mItemVideo.setVisibility(View.VISIBLE);
				mItemImage.setVisibility(View.GONE);
				updateVideoItem(mInstagramItem.getVideos().getStandardResolution().getUrl());
			} else {
				mItemVideo.setVisibility(View.GONE);
				mItemImage.setVisibility(View.VISIBLE);
			}

			//Stats
			if (mTextUsername != null) {
				mTextUsername.setText(mInstagramItem.getUser().getUsername());
			}
			if (mTextLikes != null) {
				// The count is passed as a String, so the configured pattern needs a string
				// placeholder; with a pattern such as "%s likes", a count of 12 gives "12 likes".
				mTextLikes.setText(String.format(Config.getString("instagram_detail__number_of_likes"),
						String.valueOf(mInstagramItem.getLikes().getCount())));
			}
			if (mTextDate != null) {
				String date = "";
				try {
					// created time is a string of seconds, scaled to milliseconds, so "1500"
					// becomes 1500000 ms. If parsing fails, the date text is set to empty.
					date = DateUtils.getTwitterTimeOffset(Long.parseLong(mInstagramItem.getCreatedTime()) * 1000L,
							System.currentTimeMillis());
				} catch (NumberFormatException e) {
					Log.w(InstagramDetailFragment.class.getSimpleName(),
							"Could not parse created_time for instagram item");
				}
				mTextDate.setText(date);
			}
			if (mTextCaption != null) {
				// A null caption, null text or empty text all hide the caption view.
				if ((mInstagramItem.getCaption() == null)
						|| (mInstagramItem.getCaption().getText() == null)
						|| (mInstagramItem.getCaption().getText().isEmpty())) {
					mTextCaption.setVisibility(View.GONE);
				} else {
					mTextCaption.setVisibility(View.VISIBLE);
					mTextCaption.setText(mInstagramItem.getCaption().getText());
				}
			}
		}
	}

	public void setFeedItem(InstagramFeedItem instagramFeedItem) {
		Meldelio.evaluateEvent(this, "setFeedItem", new Object[] { instagramFeedItem });
		mInstagramItem = instagramFeedItem;
		// Until onCreateView has bound the views, this updateItem call changes nothing on screen.
		updateItem();
	}

	private void openInstagramImage(String link) {
		Meldelio.evaluateEvent(this, "openInstagramImage", new Object[] { link });
		Uri uri = Uri.parse(link);
		Intent instagramIntent = new Intent(Intent.ACTION_VIEW, uri);
		// Setting the package limits the intent to the Instagram app; if that app is missing,
		// ActivityNotFoundException falls back to any handler of the same URI.
		instagramIntent.setPackage("com.instagram.android");
		try {
			startActivity(instagramIntent);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
	}

	void updateAvatarImage(final String imageUrl) {
		Meldelio.evaluateEvent(this, "updateAvatarImage", new Object[] { imageUrl });
		if (mAvatar != null) {
			// getActivity() is dereferenced, so the fragment must be attached when this runs.
			Context context = getActivity().getApplicationContext();
			// The avatar is resized to a square of this size. Only URL loads get the circle
			// transform; the default avatar fallback is drawn uncropped.
			final int imageSize = context.getResources().getDimensionPixelSize(R.dimen.social_detail_avatar_size);
			if ((imageUrl != null) && (!imageUrl.isEmpty())) {
				Picasso.with(context).load(imageUrl)
						.placeholder(R.drawable.default_avatar)
						.error(R.drawable.default_avatar)
						.resize(imageSize, imageSize)
						.transform(new CircleTransform())
						.into(mAvatar);
			} else {
				Picasso.with(context).load(R.drawable.default_avatar)
						.resize(imageSize, imageSize)
						.into(mAvatar);
			}
		}
	}

	void updateItemImage(String imageUrl) {
		Meldelio.evaluateEvent(this, "updateItemImage", new Object[] { imageUrl });
		if (mItemImage != null) {
			Context context = getActivity().getApplicationContext();
			// A null or empty URL leaves the image view unchanged.
			if ((imageUrl != null) && (!imageUrl.isEmpty())) {
				Picasso.with(context).load(imageUrl)
						.placeholder(R.drawable.placeholder_square)
						.error(R.drawable.placeholder_square)
						.fit()
						.centerCrop()
						.into(mItemImage);
			}
		}
	}

	void updateVideoItem(String videoUrl) {
		Meldelio.evaluateEvent(this, "updateVideoItem", new Object[] { videoUrl });
		if (mItemVideo != null) {
			Context context = getActivity().getApplicationContext();
			// The listener is registered before the URI is set, so onPrepared receives the player
			// for this video.
			mItemVideo.setOnPreparedListener(this);
			mItemVideo.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Meldelio.evaluateEvent(this, "onTouch", new Object[] { v, event });
					boolean ret = false;
					// Every ACTION_DOWN is consumed and returns true, even when no toggle happens;
					// other actions return false.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Taps toggle sound only after onPrepared has stored a player and only for
						// items that show the audio icon.
						if ((mVideoMediaPlayer != null) &&
								(mInstagramItem.showAudioIcon())) {
							// When "Muted" turn audio on, and vice versa.
							if (mVideoMuted) {
								// Video is currently muted, turn on audio.
								mVideoMuted = false;
								mVideoMediaPlayer.setVolume(1.0f, 1.0f);
								mVideoMutedIcon.setVisibility(View.GONE);
								mVideoNotMutedIcon.setVisibility(View.VISIBLE);
							} else {
								// Currently unmuted, turn off sound
								mVideoMuted = true;
								mVideoMediaPlayer.setVolume(0.0f, 0.0f);
								mVideoMutedIcon.setVisibility(View.VISIBLE);
								mVideoNotMutedIcon.setVisibility(View.GONE);
							}
						}
						ret = true;
					}
					return ret;
				}
			});

			// Set up video url and start playing
			mItemVideo.setVideoURI(Uri.parse(videoUrl));
			// Playback is started right after the URI is set, without waiting for the prepared
			// callback.
			Meldelio.evaluateEvent(mItemVideo, "start", null);
			mItemVideo.start();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Meldelio.evaluateEvent(this, "onPrepared", new Object[] { mp });
		// When showAudioIcon is false the player is not stored, its volume and looping are left as
		// they are, and both icons stay gone.
		if ((mp != null) && (mInstagramItem.showAudioIcon())) {
			mVideoMediaPlayer = mp;
			mVideoMediaPlayer.setVolume(0.0f, 0.0f);
			mVideoMuted = true;
			mVideoMutedIcon.setVisibility(View.VISIBLE);
			mVideoNotMutedIcon.setVisibility(View.GONE);
			// Looping keeps the video replaying for as long as the screen stays open.
			mVideoMediaPlayer.setLooping(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// One analytics event is logged on each resume, including returns to this screen.
		AppAnalytics.getInstance().onLogEvent("InstagramDetailFragment:onResume");
	}
}
