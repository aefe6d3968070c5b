/*
 * Shows a Twitter timeline inside a tab. It runs in one of two modes: the combined feed held by
 * the shared TweetStore, or one contestant's list fetched through a proxy timeline task. onCreate
 * finds or adds a headless TwitterFragment, which handles sign-in, polling and the Twitter client.
 * onViewCreated builds the StatusAdapter, wires the banner ad, login, follow and row-click
 * listeners, and then starts loading. TweetStore and OAuth callbacks are posted to the UI thread
 * with runOnUiThread, where they push data into the adapter and stop the swipe spinner. The
 * adapter exists only after onViewCreated, so onResume, these callbacks and updateContestantView
 * all depend on the view having been created first.
 */
package com.drarivex.contentbase.ui.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.SocialItemDetailActivity;
import com.drarivex.contentbase.ui.adapters.StatusAdapter;
import com.drarivex.contentbase.ui.utils.BannerAdRequestListener;
import com.drarivex.contentbase.ui.utils.SocialViewUtils;
import com.drarivex.contentbase.ui.views.SocialListItem;
import com.drarivex.contentbase.ui.views.SocialUpdatePopUp;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.oAuth.TellyToTwitterOAuth;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.engine.social.twitter.listeners.OnTwitProxyReceivedStatus;
import com.drarivex.shared.engine.social.twitter.tasks.GetTwitProxyTimeline;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.fragments.ErrorDialogFragment;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.fragments.TwitterFragment;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.List;
import java.util.Random;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.TwitterException;

/**
 * This fragment deals with displaying the TabFragment within the Social Tab
 *
 */
public class SocialFragment extends TabFragment implements TwitterFragment.TwitterFragmentListener, TweetStore.TweetStoreListener, TellyToTwitterOAuth.TellyToTwitterListener {

    /**
     * selectTweet reads its header view count, because list positions include headers while
     * adapter positions do not.
     */
    private ListView mListView;
    private StatusAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ImageView mImageBG = null;
    /**
     * -1 means no background image. Only onViewCreated reads this, so setImageBG must be called
     * before the view is created to have any effect.
     */
    private int mImageBGResId = -1;

    /**
     * Field initializers run before this body, so these assignments stick. They are also kept in
     * the saved instance state, so an instance rebuilt through the empty constructor restores
     * them in onCreate.
     */
    public SocialFragment(boolean isContestantTweetView, boolean showNextShowBanner) {
        mIsContestantTweetView = isContestantTweetView;
        mShowNextShowBanner = showNextShowBanner;
    }



    /**
     * Runs on the UI thread after TweetStore reports added tweets. It reloads the combined tweets
     * into the adapter, hides the loading row if the store is still empty, and ends the
     * pull-to-refresh spinner.
     */
    private final Runnable mHandleRefreshCompleteNewTweetsTask = new Runnable() {
        public void run() {
            refreshTweetList();

            if (!TweetStore.getInstance().hasTweets()) {
                mAdapter.hideLoading(true);
            }
            mAdapter.notifyDataSetChanged();

            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * A not-modified refresh leaves the list untouched. Only when the store is empty and the
     * loading row is still showing is that row hidden, so an empty feed stops showing loading once
     * the refresh completes.
     */
    private final Runnable mHandleRefreshCompleteNoNewTweetsTask = new Runnable() {
        public void run() {
            if (!TweetStore.getInstance().hasTweets()) {
                if (mAdapter.isShowingLoading()) {
                    mAdapter.hideLoading(true);
                    mAdapter.notifyDataSetChanged();
                }
            }

            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Contestant shown in contestant mode. It is set through setContestant before the view exists,
     * or through updateContestantView afterwards, and also serves to spot stale timeline
     * responses.
     */
    private ContestantJson mCurrentContestant = null;
    private boolean mIsContestantTweetView = false;
    private boolean mShowNextShowBanner = false;
    /**
     * Latest proxy timeline task. Either of its callbacks clears it.
     */
    private GetTwitProxyTimeline mContestantTwitProxyTimelineTask = null;
    private SocialItemDetailFragment mDetailFragment = null;
    private RelativeLayout mComposeArea = null;
    private TwitterFragment mTwitterFragment = null;
    /**
     * Starts true, so the first OAuth completion shows no toast and only flips this flag. Every
     * later completion shows the signed-in toast.
     */
    private Boolean mQuietTwitterSignIn = true;
    private SocialListItem mPrevSelectedItem = null;

    /**
     * Used when the system recreates the fragment. The two mode flags then come back from saved
     * state in onCreate.
     */
    public SocialFragment() {
    }

    @Override
    protected int getLayoutId() {
        // Contestant mode uses its own layout. onViewCreated tolerates either layout lacking the
        // optional views, since each findViewById result is null-checked.
        return mIsContestantTweetView ? R.layout.tab_contestant_social : R.layout.tab_social;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The current values act as defaults, so flags set by the constructor survive when the
            // bundle lacks the keys.
            mIsContestantTweetView = savedInstanceState.getBoolean("SocialFragment.isContestantTweetView", mIsContestantTweetView);
            mShowNextShowBanner = savedInstanceState.getBoolean("SocialFragment.showNextShowBanner", mShowNextShowBanner);
        }

        if (getActivity() != null &&
                getActivity().getSupportFragmentManager() != null) {
            // Looking up the headless TwitterFragment by tag lets recreated instances of this
            // fragment share the one the fragment manager kept. A new one is added only when none
            // exists, so no duplicate is added.
            mTwitterFragment = (TwitterFragment)getActivity().getSupportFragmentManager().findFragmentByTag("TwitterFragment");
            if (mTwitterFragment == null) {
                mTwitterFragment = new TwitterFragment();
                getActivity().getSupportFragmentManager().beginTransaction().add(mTwitterFragment, "TwitterFragment").commit();
            }

            setHasOptionsMenu(true);
            getActivity().setTitle("");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("SocialFragment.isContestantTweetView", mIsContestantTweetView);
        outState.putBoolean("SocialFragment.showNextShowBanner", mShowNextShowBanner);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with endSocialView in onPause.
        AppAnalytics.getInstance().startSocialView();

        // The listener is set here and cleared in onPause, so TwitterFragment calls back into this
        // fragment only while it is resumed.
        mTwitterFragment.setListener(this);

        if (!mIsContestantTweetView) {
            // Only the main view registers with TweetStore and turns on polling. The contestant
            // view gets its data from the proxy task instead. Polling is turned off again in
            // onStop.
            TweetStore.getInstance().setListener(this);
            mTwitterFragment.enablePolling();

            boolean shouldShowAdvert = false;

            // The banner setting is read from config for the device type on every resume. Only an
            // enabled flag touches the adapter, so a disabled flag leaves the adapter's earlier
            // setting in place.
            if (Utils.isTablet()) {
                // tablet
                if (Config.getBoolean("banner-ad-android-tablet-enabled")) {
                    shouldShowAdvert = true;
                    mAdapter.setRefreshBannerAd(shouldShowAdvert);
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                // phone
                if (Config.getBoolean("banner-ad-android-phone-enabled")) {
                    shouldShowAdvert = true;
                    mAdapter.setRefreshBannerAd(shouldShowAdvert);
                    mAdapter.notifyDataSetChanged();
                }
            }

            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        }

        // Redraws the rows so they reflect anything that changed while paused, such as sign-in
        // state.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        AppAnalytics.getInstance().endSocialView();

        mTwitterFragment.setListener(null);
    }

    @Override
    public void onStop() {
        super.onStop();

        mTwitterFragment.disablePolling();
    }

    /**
     * Signs out through TwitterFragment. The main view also empties its tweets and hides the
     * loading row, while the contestant view keeps its tweets. Both views show the login row
     * again.
     */
    public void onSignOut() {
        mTwitterFragment.signOut();

        if (!mIsContestantTweetView) {
            mAdapter.resetTweets();
            mAdapter.hideLoading(false);
        }

        mAdapter.setShouldShowLogin(true);
        mAdapter.notifyDataSetChanged();
    }

    public void setImageBG(int resId) {
        mImageBGResId = resId;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registered before the null-view check, so the removeListener in onDestroyView always has
        // a matching add.
        TellyToTwitterOAuth.getInstance().addListener((AppCompatActivity)getActivity(), this);

        if (view == null) {
            return;
        }

        mImageBG = (ImageView) view.findViewById(R.id.image_social_bg);
        // Negative ids, including the -1 default, leave the layout's own background untouched.
        if (mImageBGResId >= 0 && mImageBG != null) {
            mImageBG.setImageResource(mImageBGResId);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_social_list_view);
        if (mSwipeRefreshLayout != null) {
            // A pull refreshes every TweetStore feed. The spinner is stopped by the runnables
            // above once TweetStore reports back.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    TweetStore.getInstance().refreshAllTweetFeeds();
                }
            });

            mSwipeRefreshLayout.setColorSchemeResources(R.color.highlight_text, R.color.highlight_text_inactive);
        }

        // Set next show banner, but only if we are on the main social view
        if(!mIsContestantTweetView) {
            // Tablets hide the next-show banner and phones refresh it. Neither happens in
            // contestant mode.
            if (Utils.isTablet()) {
                // tablet
                AppUtils.hideNextShowBanner(view);
            } else {
                // phone
                AppUtils.updateNextShowBanner(view);
            }
        }

        mListView = (ListView) view.findViewById(R.id.listview);

        // A new adapter is built each time the view is created. State set earlier, such as the
        // contestant, is therefore replayed into it further down.
        mAdapter = new StatusAdapter(getActivity(), mIsContestantTweetView, mShowNextShowBanner);
        boolean shouldShowAdvert = false;
        // Same config check as in onResume, but here it decides the adapter's initial ad settings.
        if (Utils.isTablet()) {
            // tablet
            if (Config.getBoolean("banner-ad-android-tablet-enabled")) {
                shouldShowAdvert = true;
            }
        } else {
            // phone
            if (Config.getBoolean("banner-ad-android-phone-enabled")) {
                shouldShowAdvert = true;
            }
        }

        if(shouldShowAdvert) {
            mAdapter.setRefreshBannerAd(true);
        }
        mAdapter.setLoginListener(new SocialViewUtils.TwitterClickListener() {
            @Override
            public void twitterLoginClicked() {
                // Time to sign in.
                AppAnalytics.getInstance().socialViewTappedTwitterLogin();
                mTwitterFragment.signIn();
            }

            @Override
            public void followContestantClicked() {
                // Acts only when the contestant has a non-empty twitter_follow, which is parsed as
                // a numeric Twitter user id and handed to the background task.
                if (mCurrentContestant != null && mCurrentContestant.data != null) {
                    if (mCurrentContestant.data.twitter_follow != null && !mCurrentContestant.data.twitter_follow.isEmpty()) {
                        // Time to follow the contestant!
                        new FollowTask().executeInParallel(new Long[]{Long.parseLong(mCurrentContestant.data.twitter_follow)});
                        AppAnalytics.getInstance().contestantsTappedTwitterFollow(mCurrentContestant.id, mCurrentContestant.name);
                    }
                }
            }

            @Override
            public void unfollowContestantClicked() {
                if (mCurrentContestant != null && mCurrentContestant.data != null) {
                    if (mCurrentContestant.data.twitter_follow != null && !mCurrentContestant.data.twitter_follow.isEmpty()) {
                        // Time to unfollow the contestant!
                        new UnfollowTask().executeInParallel(new Long[]{Long.parseLong(mCurrentContestant.data.twitter_follow)});
                    }
                }
            }
        });

        // Formats the phone template from the banner-ad-urls config with a new random integer each
        // time the view is created. The single resulting URL is used by both ad callbacks below.
        // Without that config the URL is an empty string.
        Random rand = new Random();
        Config.BannerAdUrls bannerAdUrls = Config.getConfigurationObject("banner-ad-urls", Config.BannerAdUrls.class);
        String ad_url = bannerAdUrls != null && bannerAdUrls.bannerAdSocialView != null ?
                String.format(bannerAdUrls.bannerAdSocialView.phone, rand.nextInt()) : "";
        final String bannerAdUrl = ad_url;

        mAdapter.setBannerAdRequestListener(new BannerAdRequestListener() {
                @Override
                public void bannerAdRequested(ImageView container) {
                    // Dimensions are resolved to pixels and truncated to int before being added to
                    // the URL as size parameters.
                    int height = (int)getResources().getDimension(R.dimen.banner_ad_social_height);
                    int width = (int)getResources().getDimension(R.dimen.banner_ad_social_width);

                    // add the banner size to the ad URL
                    String param_url = ParamStringUtils.createParamUrl(bannerAdUrl, width, height);

                    Picasso.with(AppContextProvider.getContext()).load(param_url).into(container);
                }

                @Override
                public void bannerAdWebViewRequested(WebView container) {
                    Utils.doPrepareWebBannerAd(getActivity(), container, true);

                    // only load the ad when connected, otherwise show a blank page
                    if(Utils.hasInternet()) {
                        container.loadUrl(bannerAdUrl);
                    } else {
                        container.loadUrl("about:blank");
                    }
                }
            });
        mAdapter.setShouldShowAdvert(shouldShowAdvert);
        // The login row is shown only while the stored account is not signed in.
        // onTBTwitterComplete later turns it off.
        mAdapter.setShouldShowLogin(!TweetStore.getInstance().getAccount().isSignedIn());

        AdapterView.OnItemClickListener clicklistener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Forwards both the list position and the tapped row view. selectTweet takes the
                // status from the view itself.
                selectTweet(position, itemView);
            }
        };

        if (!mIsContestantTweetView) {
            // The main view loads every feed now, and the results arrive through
            // tweetStoreTweetsAdded. The contestant view replays a contestant stored by
            // setContestant before the view existed.
            refreshAllTweetFeeds();
            mAdapter.notifyDataSetChanged();
        } else if (mCurrentContestant != null) {
            updateContestantView(mCurrentContestant);
        }

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(clicklistener);

        mComposeArea = (RelativeLayout) view.findViewById(R.id.layout_compose);
        if (mComposeArea != null) {
            // Tapping the compose area hands the tweet composer off to TwitterFragment.
            mComposeArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mTwitterFragment != null) {
                        mTwitterFragment.comment();
                    }
                }
            });
        }

        TextView composeHashtag = (TextView) view.findViewById(R.id.tweet_compose_hashtag);
        if (composeHashtag != null) {
            // Fills the compose hashtag from config text.
            composeHashtag.setText(Config.getString("twitter__hashtag"));
        }
    }

    public void selectTweet(int position, View viewToSelect) {
        int headerviews = mListView.getHeaderViewsCount();
        // Subtracting the header count turns a list position into an adapter position. For
        // example, with one header, list position 3 is adapter item 2. Only status rows open a
        // detail screen, and taps on rows of any other view type do nothing.
        int itemViewType = mAdapter.getItemViewType(position - headerviews);

        if (itemViewType == StatusAdapter.StatusViewType.TYPE_STATUS.ordinal()) {
            showSocialItemDetail(((SocialListItem) viewToSelect).getStatus());
        }
    }

    @Override
    public void onDestroyView() {
        // Matches the addListener in onViewCreated.
        TellyToTwitterOAuth.getInstance().removeListener(this);

        if (mAdapter != null) {
            // Skipped when the view was never built and the adapter is still null.
            mAdapter.willBeDestroyed();
        }
        mDetailFragment = null;

        super.onDestroyView();
    }

    /**
     * Results come back through the TweetStoreListener callbacks, not as a return value.
     */
    private void refreshAllTweetFeeds() {
        TweetStore.getInstance().refreshAllTweetFeeds();
    }

    private void refreshTweetList() {
        // In contestant mode the adapter holds proxy results, so the combined store is not pushed
        // into it.
        if (!mIsContestantTweetView) {
            mAdapter.setTweets(TweetStore.getInstance().getAllTweets());
        }
    }

    /**
     * Runs the unfollow request off the UI thread. The id is kept in a field so onPostExecute can
     * update the stored account. TwitterException and IllegalStateException are logged and turned
     * into a false result, which shows the failure popup.
     */
    private class UnfollowTask extends ParallelAsyncTask<Long, Void, Boolean> {

        private long mUnfollowId = 0;
        @Override
        protected Boolean doInBackground(Long... userId) {
            try {
                mUnfollowId = userId[0];
                mTwitterFragment.getTwitter().destroyFriendship(userId[0]);

                return true;
            }

            catch (TwitterException e) {
                Log.error(StatusAdapter.class, "TwitterException", e);
            }
            catch (IllegalStateException e) {
                Log.error(StatusAdapter.class, "IllegalStateException", e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Keeps the local friend list in step with the server only after a successful
                // request.
                TweetStore.getInstance().getAccount().removeFriend(mUnfollowId);
                popupUpdate(Config.getString("twitter__unfollowing_success"), true);
            }
            else {
                popupUpdate(Config.getString("twitter__unfollowing_failed"), false);
            }
        }
    }

    /**
     * Mirror of UnfollowTask for following. The analytics event is sent before the request, so it
     * is counted even when following fails.
     */
    private class FollowTask extends ParallelAsyncTask<Long, Void, Boolean> {

        private long mFollowedId = 0;
        @Override
        protected Boolean doInBackground(Long... userid) {
            try {
                AppAnalytics.getInstance().socialViewTweetFollow();

                mFollowedId = userid[0];
                mTwitterFragment.getTwitter().createFriendship(mFollowedId);

                return true;
            }

            catch (TwitterException e) {
                Log.error(StatusAdapter.class, "TwitterException", e);
            }
            catch (IllegalStateException e) {
                Log.error(StatusAdapter.class, "IllegalStateException", e);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Adds the followed id to the stored account only on success, then shows the
                // success popup.
                TweetStore.getInstance().getAccount().addFriend(mFollowedId);
                popupUpdate(Config.getString("twitter__following_success"), true);
            }
            else {
                popupUpdate(Config.getString("twitter__following_failed"), false);
            }
        }
    }

    private void selectFirstTweet() {
        // Works from the adapter's first tweet position. A negative value means there is no tweet,
        // and nothing is selected.
        int firstTweetPos = mAdapter.getFirstTweetPosition();

        if (firstTweetPos >= 0) {
            // Converts that position to a child index relative to the first visible row. For
            // example, first tweet 5 with first visible row 3 gives child 2.
            int relPos = firstTweetPos - mListView.getFirstVisiblePosition();

            if (relPos <= mListView.getChildCount()) {

                View view = mListView.getChildAt(relPos);
                selectTweet(firstTweetPos, view);
            }
         }
    }

    @Override
    public void twitterFragmentSignedIn() {
        // Authenticates the Twitter user with the server. This fragment hears the outcome through
        // the TellyToTwitter callbacks below, registered in onViewCreated.
        TellyToTwitterOAuth.getInstance().authenticateTwitterUserToDrariVexServer(false);
    }

    @Override
    public void tweetStoreTweetsAdded() {
        // Once there is no activity nothing is posted, since the refresh work needs the UI thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(mHandleRefreshCompleteNewTweetsTask);
        }
    }

    @Override
    public void tweetStoreTweetsNotModified() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(mHandleRefreshCompleteNoNewTweetsTask);
        }
    }

    /**
     * Modified feeds need no handling here. Added and not-modified feeds are handled above.
     */
    @Override
    public void tweetStoreTweetsModified() {
    }

    private void showSocialItemDetail(twitter4j.Status statusItem) {
        // Opens the status in its own activity.
        SocialItemDetailActivity.launch(getActivity(), statusItem);
    }

    @Override
    public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, boolean quiet) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Once signed in, the login row goes away and the main view reloads its feeds
                    // with the new credentials.
                    mAdapter.setShouldShowLogin(false);
                    if (!mIsContestantTweetView) {
                        refreshAllTweetFeeds();
                    }
                    mAdapter.notifyDataSetChanged();

                    if (!mQuietTwitterSignIn) {
                        Toast.makeText(AppContextProvider.getContext(), Config.getString("twitter__toast_signed_in_to_twitter"), Toast.LENGTH_SHORT).show();
                    } else {
                        mQuietTwitterSignIn = false;
                    }
                }
            });

        }
    }

    @Override
    public void onTBTwitterFail(final OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, final Exception e) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.debug(SocialFragment.class, "onTBTwitterFail ErrorType:" + errorType + " Exception:" + e.getLocalizedMessage());
                    // The activity is checked again here because it may have gone between posting
                    // this runnable and running it.
                    if (getActivity() != null) {
                        ErrorDialogFragment.show(getActivity().getSupportFragmentManager(), Config.getString("twitter__error_title"), e.getLocalizedMessage(), "TWITTER_ERROR");
                    }

                    // Clears the stored tokens after showing the error, so the next attempt starts
                    // from a signed-out state.
                    TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
                }
            });
        }
    }

    @Override
    public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer mDrarivexOAuthConsumer) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Confirms the logout and, in the main view, reloads the feeds now that the
                    // account is signed out.
                    Toast.makeText(getActivity(), Config.getString("general__logged_out"), Toast.LENGTH_SHORT).show();
                    if (!mIsContestantTweetView) {
                        refreshAllTweetFeeds();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onTBTwitterLogoutFail() {
        // A failed logout still clears the local tokens quietly.
        TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
    }

    @Override
    public void onTBTwitterCancelled() {
    }

    public void setContestant(ContestantJson contestant) {
        // Only stores the contestant and needs no adapter, so it can be called before the view
        // exists. onViewCreated applies it later.
        mCurrentContestant = contestant;
    }

    public void updateContestantView(final ContestantJson contestant) {
        // Needs the adapter, so it must run after onViewCreated. It empties the list and sets the
        // contestant before any new request is made. A contestant that is null or has no
        // twitter_display leaves an empty list and sends no request.
        mCurrentContestant = contestant;
        // reset the adapter
        mAdapter.resetTweets();
        mAdapter.hideLoading(false);
        mAdapter.setContestant(mCurrentContestant);
        mAdapter.notifyDataSetChanged();

        if (mCurrentContestant != null && mCurrentContestant.data != null && mCurrentContestant.data.twitter_display != null) {
            requestContestantTwitProxyTimeline(mCurrentContestant.data.twitter_display);
        }
    }

    private void requestContestantTwitProxyTimeline(final String listName) {
        Log.debug(TweetStore.class, "requestContestantTwitProxyTimeline");
        // Each call starts its own request, even while an earlier one is pending. Results of a
        // request made for a contestant that is no longer current are ignored.
        if (listName != null) {
            final ContestantJson requestedContestant = mCurrentContestant;

            // Both callbacks clear the task field on the thread they arrive on and post the list
            // changes to the UI thread.
            mContestantTwitProxyTimelineTask = new GetTwitProxyTimeline(new OnTwitProxyReceivedStatus() {
                @Override
                public void onReceivedStatuses(final List<twitter4j.Status> statuses) {
                    Log.debug(TweetStore.class, "ContestantTwitProxyTimeline:onReceivedStatuses:size=" + statuses.size());
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Compared by reference, so only a response for the contestant
                                // object that is still current reaches the adapter.
                                if (requestedContestant != mCurrentContestant) {
                                    return;
                                }
                                mAdapter.setTweets(statuses);
                                mAdapter.hideLoading(true);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    mContestantTwitProxyTimelineTask = null;
                }

                @Override
                public void onFailed(int errorCode) {
                    Log.debug(TweetStore.class, "requestTwitProxyTimeline:onFailed:error: " + errorCode);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (requestedContestant != mCurrentContestant) {
                                    return;
                                }
                                mAdapter.hideLoading(true);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    mContestantTwitProxyTimelineTask = null;
                }
            });
            // The request URL is the configured base with the list name appended directly.
            mContestantTwitProxyTimelineTask.executeInParallel(new String[]{Config.getString("social-twitproxy-lists-url") + listName});
        }
    }

    private void popupUpdate(final String text, final boolean success) {
        // Nothing is shown when the fragment is detached or has no activity.
        if (!isDetached() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SocialUpdatePopUp popup = SocialUpdatePopUp.newInstance(getActivity());

                    popup.setText(text);
                    popup.setIcon(success);

                    // Anchors the popup to the window's content view, so it overlays the whole
                    // screen rather than just this fragment.
                    popup.popup(getActivity().getWindow().findViewById(android.R.id.content));

                    // Redraws the rows after a follow or unfollow result.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
