/*
 * A list row that shows one tweet: its avatar, author name, handle, relative time and text. The
 * child views are looked up only in onFinishInflate, so the row must be inflated from a layout
 * before anything else is called. Callers store a Status with setStatus and then call updateUI.
 * updateUI fills the header and avatar from mStatus and then hands off to updateStandardUI for the
 * body text and click state. updateUI reads mStatus without a null check, so setStatus must come
 * first.
 */
package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.utils.SocialViewUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.ui.utils.CircleTransform;
import com.drarivex.shared.ui.utils.DateUtils;

import twitter4j.Status;
import twitter4j.User;

public class SocialListItem extends FrameLayout
{
	private final Context mContext;

	private ImageView mAvatar;

	private int mAvatarSize;

	private TextView mStatusText;

	private TextView mTime;

	private TextView mAuthorName;

	private TextView mUsername;

	private ImageView mYourTimeline;

	private FrameLayout mLayoutSelected;

	private Status mStatus = null;

	/**
	 * Set in onFinishInflate, and read by updateAvatarImage to choose the larger avatar image on
	 * dense screens.
	 */
	private Boolean mUseBiggerTwitterAvatar = false;

	public SocialListItem(Context context)
	{
		this(context, null, 0);
	}

	public SocialListItem(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SocialListItem(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		mContext = context;
	}

	@Override
	protected void onFinishInflate()
	{
		Meldelio.evaluateEvent(this, "onFinishInflate", null);

		super.onFinishInflate();

		// In the layout editor the lookups are skipped, so every view field stays null there.
		if (!isInEditMode())
		{
			mAvatar = (ImageView) findViewById(R.id.avatar);
			mAvatarSize = mContext.getResources().getDimensionPixelSize(R.dimen.status_avatar_width);
			mTime = (TextView) findViewById(R.id.time);
			mAuthorName = (TextView) findViewById(R.id.author_name);
			mUsername = (TextView) findViewById(R.id.username);
			mStatusText = (TextView) findViewById(R.id.status);
			mYourTimeline = (ImageView) findViewById(R.id.image_yourtimeline);

			// For example, a density of 2.0 gives true, while exactly 1.0 gives false and keeps
			// the original URL.
			mUseBiggerTwitterAvatar = getResources().getDisplayMetrics().density > 1;

			mLayoutSelected = (FrameLayout) findViewById(R.id.layout_selected);
		}
	}

	void updateAvatarImage(String avatarImage)
	{
		Meldelio.evaluateEvent(this, "updateAvatarImage", new Object[] { avatarImage });

		// URL could be null or empty
		if (avatarImage != null && !avatarImage.isEmpty())
		{
			// Replaces each "_normal" in the URL with "_bigger", so photo_normal.jpg becomes
			// photo_bigger.jpg; a URL without "_normal" is loaded unchanged.
			String imageUrl = mUseBiggerTwitterAvatar ? avatarImage.replace("_normal", "_bigger") : avatarImage;
			// Resized to a square with sides of status_avatar_width pixels and cropped to a
			// circle; the default avatar shows while loading and also if the load fails.
			Picasso.with(mContext).load(imageUrl).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).resize(mAvatarSize, mAvatarSize).transform(new CircleTransform()).into(mAvatar);
		}
		else
		{
			// With no URL, the default drawable is loaded at the same size but without the circle
			// crop.
			Picasso.with(mContext).load(R.drawable.default_avatar).resize(mAvatarSize, mAvatarSize).into(mAvatar);
		}
	}

	@Override
	public void setSelected(boolean selected)
	{
		Meldelio.evaluateEvent(this, "setSelected", new Object[] { new Boolean(selected) });

		// On non-tablets the overlay is left as it is, so mLayoutSelected is only touched on
		// tablets.
		if (Utils.isTablet())
		{
			if (selected)
				mLayoutSelected.setVisibility(View.VISIBLE);
			else
				mLayoutSelected.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Updates the UI with the supplied tweet
	 */
	public void updateUI()
	{
		Meldelio.evaluateEvent(this, "updateUI", null);

		String author = SocialViewUtils.getTweetAuthor(mStatus);
		// The version with a trailing space is replaced by updateStandardUI, which sets mUsername
		// again without the space.
		String username = SocialViewUtils.getTweetUser(mStatus, getContext()) + " ";

		long date;
		// For a retweet, the time shown is when the original tweet was created, not when it was
		// retweeted.
		if (mStatus.isRetweet())
		{
			date = mStatus.getRetweetedStatus().getCreatedAt().getTime();
		}
		else
		{
			date = mStatus.getCreatedAt().getTime();
		}

		String time = DateUtils.getTwitterTimeOffset(date, System.currentTimeMillis());

		mAuthorName.setText(author);
		mUsername.setText(username);
		mTime.setText(time);

		// Tag the avatar with the tweet id
		mAvatar.setTag(R.id.schedule_item_id, mStatus.getId());

		// If the retweeted user has no image URL, updateAvatarImage is not called, and a reused
		// row keeps the avatar it last showed.
		if (mStatus.isRetweet() && mStatus.getRetweetedStatus() != null && mStatus.getRetweetedStatus().getUser() != null)
		{
			User retweetedUser = mStatus.getRetweetedStatus().getUser();

			if (retweetedUser.getProfileImageURL() != null)
				updateAvatarImage(retweetedUser.getProfileImageURL());
		}
		else
		{
			updateAvatarImage(mStatus.getUser().getProfileImageURL());
		}

		updateStandardUI();
	}

	/**
	 * Makes the row itself non-clickable with a transparent background, and shows the status text
	 * ellipsized at the end with its links inert.
	 */
	private void updateStandardUI()
	{
		Meldelio.evaluateEvent(this, "updateStandardUI", null);

		if (mStatus != null)
		{
			setOnClickListener(null);
			setClickable(false);
			setBackgroundResource(android.R.color.transparent);

			mStatusText.setEllipsize(TextUtils.TruncateAt.END);
			mStatusText.setLinksClickable(false);
			mStatusText.setMovementMethod(null);
			mStatusText.setText(SocialViewUtils.getStatusWithDisplayURLs(mStatus));

			mUsername.setLinksClickable(false);
			mUsername.setMovementMethod(null);
			mUsername.setText(SocialViewUtils.getTweetUser(mStatus, getContext()));

			mYourTimeline.setVisibility(View.GONE);

			if (mStatus.getUser().getId() != TweetStore.getInstance().getAccount().getUserId() && TweetStore.getInstance().getAccount().isFriend(mStatus.getUser()))
			{
			}
		}
	}

	public Status getStatus()
	{
		Meldelio.evaluateEvent(this, "getStatus", null);

		return mStatus;
	}

	public void setStatus(Status status)
	{
		Meldelio.evaluateEvent(this, "setStatus", new Object[] { status });

		this.mStatus = status;
	}

}
