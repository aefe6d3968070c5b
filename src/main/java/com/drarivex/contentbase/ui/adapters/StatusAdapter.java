/*
 * Feeds a list with a tweet timeline made of up to three header rows and then the statuses. The
 * headers are an advert banner, a next-show notice, and one shared slot that holds either a
 * sign-in prompt or a follow-contestant toggle. When there are no statuses, a single placeholder
 * row stands in for them. getCount, getItem and getItemViewType must agree on how many header rows
 * come before the statuses: getItem subtracts them to index mStatuses, and getView picks a layout
 * from the type. The setters do not notify the list, so a refresh is needed before changes show.
 */
package com.drarivex.contentbase.ui.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.utils.BannerAdRequestListener;
import com.drarivex.contentbase.ui.utils.SocialViewUtils;
import com.drarivex.contentbase.ui.views.SocialListItem;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Status;

public class StatusAdapter extends BaseAdapter
{
	private List<Status> mStatuses;
	/**
	 * View type ids are the enum ordinals, so the count and this cached array must stay in step
	 * with StatusViewType.
	 */
	private final int mStatusViewCount = StatusViewType.values().length;
	private final Activity mActivity;
	private final StatusViewType[] mStatusViews = StatusViewType.values();
	/**
	 * Defaults to true, so a new adapter reserves the sign-in row until told otherwise.
	 */
	private boolean mShouldShowLogin = true;
    private boolean mShouldShowAdvert = false;
	private boolean mShouldShowNextShow = false;
	/**
	 * Chooses which placeholder fills an empty list: loading while true, no-tweets once hidden.
	 */
	private boolean mShowLoading = true;
	/**
	 * Works as a one-shot request: the advert branch clears it only after handing the banner view
	 * to the listener.
	 */
	private boolean mRefreshBannerAd = false;
	private boolean mIsContestant = false;
	private ContestantJson mCurrentContestant = null;

	public void setRefreshBannerAd(boolean refreshBannerAd) {
		mRefreshBannerAd = refreshBannerAd;
	}

	// Login listener
	private SocialViewUtils.TwitterClickListener mLoginListener = null;
    private BannerAdRequestListener mBannerAdRequestListener = null;
	/**
	 * -1 matches no row, because positions start at 0.
	 */
	private int mSelectedPosition = -1;
	/**
	 * The banner view is cached across getView calls and released by willBeDestroyed.
	 */
	private View mBannerAdView = null;

	public enum StatusViewType
	{
		TYPE_LOADING,
		TYPE_STATUS,
		TYPE_NEXT_SHOW,
		TYPE_LOGIN,
		TYPE_OFFLINE,
		TYPE_NO_TWEETS,
        TYPE_ADVERT,
		TYPE_CONTESTANT_FOLLOWING
	}

	public void setTweets(List<Status> statuses)
	{
		if( statuses != null )
		{
			Log.debug(StatusAdapter.class, "setTweets size=" + statuses.size());
		}
		
        // Takes its own copy, and null becomes an empty list, so the size and isEmpty calls
        // elsewhere stay valid.
        mStatuses = statuses != null ? new ArrayList<Status>(statuses) : new ArrayList<Status>();
	}

	public void resetTweets()
	{
		// Clears whichever list is currently held, in place.
		mStatuses.clear();
	}

	public StatusAdapter(Activity forActivity, boolean isContestant, boolean showNextShow)
	{
		this.mActivity = forActivity;
		this.mIsContestant = isContestant;
		mShouldShowNextShow = showNextShow;
		// Starts from the tweets TweetStore already holds.
		mStatuses = TweetStore.getInstance().getAllTweets();
	}

	@Override
	public int getCount()
	{
		int count = 0;
		if (mShouldShowNextShow)
		{
			count++;
		}

        if (mShouldShowAdvert)
        {
            count++;
        }

		// The login and follow rows share one slot, so at most one is counted. The follow row
		// counts only in contestant mode with a followable contestant.
		if(mShouldShowLogin || (mIsContestant && (followableContestant())))
		{
			count++;
		}

		// An empty list still yields one placeholder row (loading, no tweets or offline).
		if (mStatuses ==null || mStatuses.isEmpty ()) // A loading or "no tweets" item?
        {
			count++;
        }

		if(mStatuses !=null)
		{
			count += mStatuses.size();
		}
		return count;
	}

    public int getFirstTweetPosition()
    {
        // Statuses sit after all headers. For example, with next show and login on and 5 tweets,
        // the count is 7 and the first tweet is at 2.
        return (mStatuses.isEmpty()) ? -1 : getCount() - mStatuses.size();
    }

	@Override
	public Status getItem(int position)
	{
		Status theItem = null;
		// Example: with next show and login on, position 2 becomes offset 0, the first status.
		int offsetPosition = position;
		if (mShouldShowNextShow)
		{
			offsetPosition--;
		}

        if (mShouldShowAdvert)
        {
            offsetPosition--;
        }

		if(mShouldShowLogin || (mIsContestant && (followableContestant())))
		{
			offsetPosition--;
		}

		// Header and placeholder rows fall outside this range and return null.
		if ((offsetPosition >= 0) && ((mStatuses != null) && !mStatuses.isEmpty ()) && (offsetPosition < mStatuses.size()))
		{
			theItem = mStatuses.get(offsetPosition);
		}
		return theItem;
	}

	private boolean followableContestant()
	{
		boolean followable = false;
		if(mCurrentContestant !=null)
		{
			// A contestant is followable only when it has a non-empty name and a non-empty
			// twitter_follow.
			final boolean haveKeyData = (mCurrentContestant.name != null) && !mCurrentContestant.name.isEmpty() &&
					(mCurrentContestant.data != null) && (mCurrentContestant.data.twitter_follow != null) &&
					!mCurrentContestant.data.twitter_follow.isEmpty();

			followable = haveKeyData;
		}
		return followable;
	}

    @Override
    public long getItemId(final int position)
    {
        // Rows without a status, such as headers and placeholders, get id -1.
        long id = -1;
        Status status = getItem(position);
        if(status != null)
        {
            id = status.getId();
        }
        return id;
    }

    @Override
	public int getItemViewType(final int position)
	{
		StatusViewType theType = StatusViewType.TYPE_STATUS;
		// Headers are ordered advert, next show, then login or follow, so position 0 is the first
		// flag that is set.
		if(position == 0 )
		{
            if(mShouldShowAdvert)
            {
                return StatusViewType.TYPE_ADVERT.ordinal();
            }
            else if (mShouldShowNextShow)
			{
				return StatusViewType.TYPE_NEXT_SHOW.ordinal();
			}
			else if (mShouldShowLogin)
			{
				return StatusViewType.TYPE_LOGIN.ordinal();
			}
			else if (mIsContestant && followableContestant())
			{
				// Show "Follow Contestant" button
				return StatusViewType.TYPE_CONTESTANT_FOLLOWING.ordinal();
			}
		}

		// Example: advert and login on with next show off gives advert at 0 and login at 1.
		if(position == 1)
		{
            if(mShouldShowAdvert && mShouldShowNextShow)
            {
                return StatusViewType.TYPE_NEXT_SHOW.ordinal();
            }
			else if(mShouldShowAdvert && mShouldShowLogin)
			{
				return StatusViewType.TYPE_LOGIN.ordinal();
			}
			else if(mShouldShowAdvert && mIsContestant && followableContestant())
			{
				// Show "Follow Contestant" button
				return StatusViewType.TYPE_CONTESTANT_FOLLOWING.ordinal();
			}
			else if(mShouldShowNextShow && mShouldShowLogin)
			{
				return StatusViewType.TYPE_LOGIN.ordinal();
			}
			else if(mShouldShowNextShow && mIsContestant && followableContestant())
			{
				// Show "Follow Contestant" button
				return StatusViewType.TYPE_CONTESTANT_FOLLOWING.ordinal();
			}
		}

		// Position 2 can only be a header when all three header kinds are present.
		if(position == 2)
		{
			if(mShouldShowAdvert && mShouldShowNextShow && mShouldShowLogin)
			{
				return StatusViewType.TYPE_LOGIN.ordinal();
			}
			else if(mShouldShowAdvert && mShouldShowNextShow && mIsContestant && followableContestant())
			{
				// Show "Follow Contestant" button
				return StatusViewType.TYPE_CONTESTANT_FOLLOWING.ordinal();
			}
		}

		// No internet?
		if (!Utils.hasInternet() && mStatuses.isEmpty())
		{
			// Offline takes precedence only when there are no statuses; cached statuses still show
			// as status rows without a connection.
			theType = StatusViewType.TYPE_OFFLINE;
		}
		else
        {
			// No tweets?
			if(mStatuses.isEmpty())
			{
                // This placeholder is only reached when the list is empty and the device is
                // online.
                if (mShowLoading)
                {
                    theType = StatusViewType.TYPE_LOADING;
                }
                else
                {
                    theType = StatusViewType.TYPE_NO_TWEETS;
                }
			}
            else
            {
                // Status
                theType = StatusViewType.TYPE_STATUS;
            }
		}



		return theType.ordinal();
	}

	@Override
	public int getViewTypeCount()
	{
		// Must be at least the largest ordinal plus one, so every type returned by getItemViewType
		// has its own recycle pool.
		return mStatusViewCount;
	}

    public void setContestant(ContestantJson contestant)
    {
		mCurrentContestant = contestant;
    }


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Maps the ordinal back to the enum through the cached values array.
		StatusViewType viewType = mStatusViews[getItemViewType(position)];
		View listItem = null;
		LayoutInflater inflater = LayoutInflater.from(this.mActivity);
		switch (viewType)
		{
			case TYPE_LOADING:
			{
				listItem = inflater.inflate(R.layout.li_social_loading, parent, false);
				TextView loadingText = (TextView) listItem.findViewById(R.id.text_loading);
                loadingText.setText(Config.getString("general__loading"));
				break;
			}

            case TYPE_NEXT_SHOW:
            {
                listItem = inflater.inflate(R.layout.li_next_show, parent, false);
                TextView nextShowText = (TextView) listItem.findViewById(R.id.text_next_show);
                nextShowText.setText(Config.getString("latest__next_show_default"));
                TextView nextShowTimeText = (TextView) listItem.findViewById(R.id.nextShowTimeText);

                if(nextShowTimeText != null)
                {
                    // Reads the stored next-show text, falling back to the default string when it
                    // is missing or empty.
                    String nextShow = GameUtils.getStringPref("next_show",Config.getString("latest__next_show_default") );
                    if(nextShow != null && !nextShow.isEmpty())
                    {
                        nextShowTimeText.setText(nextShow);
                    }
                    else
                    {
                        nextShowTimeText.setText(Config.getString("latest__next_show_default"));
                    }
                }

                break;
            }

			case TYPE_LOGIN:
				listItem = inflater.inflate(R.layout.li_social_login, parent, false);

				listItem.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (mLoginListener != null)
						{
							mLoginListener.twitterLoginClicked();
						}
					}
				});

				 TextView loginLabel = (TextView) listItem.findViewById(R.id.social_login_label);
                 loginLabel.setText(Config.getString("twitter__sign_in_to_twitter"));
				 // Changes the prompt to a follow-specific message when a followable contestant is
				 // set in contestant mode.
				 if(mIsContestant && followableContestant() && loginLabel != null)                {
                     loginLabel.setText(Config.getString("twitter__sign_in_to_follow_contestant"));
                 }

				break;
			case TYPE_STATUS:
				// Only status rows reuse convertView; every other branch inflates a new view on
				// each call.
				listItem = createStatusView(position,convertView,parent);
				break;

			case TYPE_OFFLINE:
			{
				listItem = inflater.inflate(R.layout.li_social_offline, parent, false);
				TextView offlineStatusText = (TextView) listItem.findViewById(R.id.text_offline);
                offlineStatusText.setText(Config.getString("twitter__offline"));
				break;
			}
			case TYPE_NO_TWEETS:
				listItem = inflater.inflate(R.layout.li_social_no_tweets, parent, false);
				TextView noTweetsText = (TextView) listItem.findViewById(R.id.text_no_tweets);
                noTweetsText.setText(Config.getString("twitter__no_tweets"));
				break;

            case TYPE_ADVERT:

                // The banner is inflated once and returned on every call, ignoring convertView, so
                // a loaded ad survives scrolling.
                if(mBannerAdView == null)
                {
					mBannerAdView = inflater.inflate(R.layout.li_advert, parent, false);
                }
				if (mRefreshBannerAd)
				{
                    // If the config, its bannerAdSocialView or its type is missing, or no listener
                    // is set, the flag stays true and the next getView tries again.
                    final Config.BannerAdUrls bannerAdUrls = Config.getConfigurationObject("banner-ad-urls", Config.BannerAdUrls.class);


                    if(bannerAdUrls != null && bannerAdUrls.bannerAdSocialView != null && bannerAdUrls.bannerAdSocialView.type != null)
                    {
                        // Hook to the requestor
                        if((mBannerAdView != null) && (mBannerAdRequestListener != null))
                        {

                            // WebView banner?
                            if (bannerAdUrls.bannerAdSocialView.type.equalsIgnoreCase("webview"))
                            {
                                final WebView adWebView = (WebView) mBannerAdView.findViewById(R.id.banner_webview);
                                if(adWebView != null)
                                {
                                    mBannerAdRequestListener.bannerAdWebViewRequested(adWebView);
									// Clears the flag after handing over the view, so the ad is
									// requested once per setRefreshBannerAd(true).
									mRefreshBannerAd = false;
									if(mActivity != null){
										adWebView.setBackgroundColor(mActivity.getResources().getColor(android.R.color.transparent));
									}
                                }
                            }

                            else if (bannerAdUrls.bannerAdSocialView.type.equalsIgnoreCase("image"))
                            {
                                final ImageView adImageView = (ImageView) mBannerAdView.findViewById(R.id.banner_image);
                                if (adImageView != null)
                                {
                                    mBannerAdRequestListener.bannerAdRequested(adImageView);
									mRefreshBannerAd = false;

									adImageView.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											// A tap opens the configured adlink in a popup.
											Utils.showPopupLink(mActivity, bannerAdUrls.bannerAdSocialView.adlink);
										}
									});
                                }
                            }
                        }
                    }
                }
                listItem = mBannerAdView;
                break;


			case TYPE_CONTESTANT_FOLLOWING:

				listItem = inflater.inflate(R.layout.li_social_login, parent, false);
				// twitter_follow must hold a numeric user id, because it is parsed with
				// Long.parseLong.
				boolean isFollowingContestant = TweetStore.getInstance().getAccount().isFriend(Long.parseLong(mCurrentContestant.data.twitter_follow));

				TextView loginButtonMsg = (TextView) listItem.findViewById(R.id.social_login_label);
				if( loginButtonMsg!= null)
				{

					loginButtonMsg.setText(isFollowingContestant ? Config.getString("twitter__following_contestant") : Config.getString("twitter__not_following_contestant"));
					if(isFollowingContestant)
					{
						loginButtonMsg.setTextColor(listItem.getResources().getColor(R.color.xfactor_blue));
					}
				}

				// In case they're following the contestant, tell them
				if(isFollowingContestant)
				{
					// Drops the button background when already following, so the row reads as a
					// status rather than an action.
					listItem.setBackgroundColor(Color.TRANSPARENT);
				}

				listItem.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Rechecks the friendship at click time, so the action matches the state
						// when tapped, not when the row was built.
						boolean following = TweetStore.getInstance().getAccount().isFriend(Long.parseLong(mCurrentContestant.data.twitter_follow));
						if(following)
						{
							mLoginListener.unfollowContestantClicked();
						}
						else
						{
							mLoginListener.followContestantClicked();
						}
					}
				});

				break;

		}
		return listItem;
	}

	private View createStatusView(int position, View convertView, ViewGroup parent)
	{
		SocialListItem listItem = null;
		// A recycled view is kept only if it is a SocialListItem, since other row types share the
		// parent list.
		if(convertView != null && convertView instanceof SocialListItem)
		{
			listItem = (SocialListItem) convertView;
		}
		if(listItem == null)
		{
			LayoutInflater inflater = LayoutInflater.from(this.mActivity);
			listItem = (SocialListItem) inflater.inflate(R.layout.frag_social_status_item, parent, false);
		}

		Status aStatus = getItem(position);
		listItem.setStatus(aStatus);
		// Highlights only the row whose position equals mSelectedPosition.
		if (mSelectedPosition == position)
		{
			listItem.setSelected(true);
		} else
		{
			listItem.setSelected(false);
		}
		listItem.updateUI();
		return listItem;
	}

    public void setShouldShowLogin(boolean shouldShow)
	{
		String msg = shouldShow ? "Login visible" : "Login hidden";
		Log.debug(StatusAdapter.class, msg);
		mShouldShowLogin = shouldShow;
	}

    public void setShouldShowAdvert(boolean shouldShow)
    {
        String msg = shouldShow ? "Advert banner visible" : "Advert banner hidden";
        Log.debug(StatusAdapter.class, msg);
        mShouldShowAdvert = shouldShow;
    }

	public void setLoginListener(SocialViewUtils.TwitterClickListener listener)
	{
		mLoginListener = listener;
	}

    public void setBannerAdRequestListener(BannerAdRequestListener listener)
    {
        mBannerAdRequestListener = listener;
    }

    public void hideLoading(boolean hidden)
    {
        final String msg = hidden ? "Loading hidden" : "Loading visible";
        Log.debug(StatusAdapter.class,msg);
		// The parameter means hidden, so it is stored inverted.
		mShowLoading = !hidden;
    }

	public boolean isShowingLoading()
	{
		return mShowLoading;
	}

    public void willBeDestroyed()
    {
		// Releases the cached banner, so the next advert row inflates a new one.
		mBannerAdView = null;
    }

	public void setSelectedPosition(int selectedPosition)
	{
		mSelectedPosition = selectedPosition;
	}
}
