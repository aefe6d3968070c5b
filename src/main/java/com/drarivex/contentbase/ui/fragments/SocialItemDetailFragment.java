/*
 * Shows one tweet in detail and lets the signed-in user follow or unfollow its author, reply,
 * retweet or undo a retweet, and favourite or unfavourite it. onCreateView binds the views, reuses
 * or adds a shared headless TwitterFragment that supplies the Twitter client, and routes every
 * button click through one internal SocialListItemListener. That listener checks sign-in state in
 * the TweetStore singleton and then either asks for login or starts a background task. Each task
 * calls the Twitter client in doInBackground, then in onPostExecute updates TweetStore, shows a
 * popup and sets the toggle or follow button to the outcome. setStatus may be called before or
 * after the view exists, because updateUI waits on mViewReady and onCreateView draws any status
 * already set.
 */
package com.drarivex.contentbase.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.SocialItemDetailActivity;
import com.drarivex.contentbase.ui.utils.SocialViewUtils;
import com.drarivex.contentbase.ui.views.FollowButton;
import com.drarivex.contentbase.ui.views.SocialUpdatePopUp;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.oAuth.TellyToTwitterOAuth;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.ui.fragments.ErrorDialogFragment;
import com.drarivex.shared.ui.fragments.StatusUpdateDialogFragment;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.fragments.TwitterFragment;
import com.drarivex.shared.ui.utils.CircleTransform;
import com.drarivex.shared.ui.utils.DateUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.MediaEntity;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.URLEntity;
import twitter4j.User;

/**
 * Listens to two sources of sign-in events: the OAuth singleton, which this registers with in
 * onCreateView and leaves in onDestroy, and the TwitterFragment, which this registers with in
 * onResume and leaves in onPause.
 */
public class SocialItemDetailFragment extends TabFragment implements TellyToTwitterOAuth.TellyToTwitterListener, TwitterFragment.TwitterFragmentListener {
    /**
     * Ids of users whose follow or unfollow request is running. The tasks add an id in
     * doInBackground on a worker thread and remove it in onPostExecute on the UI thread, so the
     * set is synchronized. socialListItemAttemptingFollow reads it.
     */
    private final Set<Long> mFollowing = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * The tweet on screen. It stays null until setStatus is called, and the click handlers
     * dereference it without a check, so a status must be set before any button is used.
     */
    private twitter4j.Status mStatus = null;
    private TextView mAuthorName = null;
    private TextView mUsername = null;
    private TextView mStatusText = null;
    private TextView mTime = null;
    private TextView mRetweetCount = null;
    private FollowButton mFollow = null;
    private ToggleButton mRetweet = null;
    private ToggleButton mFavourite = null;
    private ImageView mAvatar = null;
    private ImageView mMediaEntityImage = null;
    private WebView mWebView = null;
    private FrameLayout mWebViewContainer;
    private LinearLayout mLoading;
    /**
     * Becomes true only after every view field below has been bound. updateUI does nothing until
     * then.
     */
    private boolean mViewReady = false;
    /**
     * Set in onCreateView to true when screen density is above 1, for example 2.0 on an xhdpi
     * device. It makes updateAvatarImage request the larger avatar.
     */
    private Boolean mUseBiggerTwitterAvatar = false;

    /**
     * Twitter client that every background task uses. It is read from mTwitterFragment in
     * onCreateView and read again after each sign-in or logout callback, so tasks started later
     * use the current account.
     */
    private Twitter mTwitter = null;
    private SocialViewUtils.SocialListItemListener mListener = null;
    private SocialViewUtils.TwitterClickListener mLoginListener = null;

    /**
     * Headless fragment kept in the activity's fragment manager under the tag "TwitterFragment".
     * Sign-in is started through it.
     */
    private TwitterFragment mTwitterFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the layout from getLayoutId. When it returns null, all binding
        // and listener setup is skipped and null is returned.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // Use the larger Twitter avatar on high-density screens
            mUseBiggerTwitterAvatar = getResources().getDisplayMetrics().density > 1;

            if (getActivity() != null) {
                // Looks the fragment up by tag first, so another onCreateView in the same activity
                // reuses the one already added instead of adding a duplicate.
                mTwitterFragment = (TwitterFragment) getActivity().getSupportFragmentManager().findFragmentByTag("TwitterFragment");

                if (mTwitterFragment == null) {
                    mTwitterFragment = new TwitterFragment();
                    // commit only schedules the add. The new instance is still used on the next
                    // line to read its client.
                    getActivity().getSupportFragmentManager().beginTransaction().add(mTwitterFragment, "TwitterFragment").commit();
                }

                setTwitter(mTwitterFragment.getTwitter());

                {
                    // Only twitterLoginClicked does anything here: it records an analytics event
                    // and starts sign-in through mTwitterFragment. The two contestant callbacks
                    // are left empty.
                    mLoginListener = new SocialViewUtils.TwitterClickListener() {
                        @Override
                        public void twitterLoginClicked() {
                            AppAnalytics.getInstance().socialViewTappedTwitterLogin();
                            mTwitterFragment.signIn();
                        }

                        @Override
                        public void followContestantClicked() {
                        }

                        @Override
                        public void unfollowContestantClicked() {
                        }
                    };

                    // Single dispatch point for all tweet actions. Most handlers check
                    // TweetStore's sign-in state first and, when signed out, undo any toggle the
                    // click already changed and ask for login.
                    mListener = new SocialViewUtils.SocialListItemListener() {

                        @Override
                        public void socialListItemUnfollowRequested(twitter4j.Status item) {
                            // For a retweet the unfollow targets the original tweet's author, not
                            // the account that retweeted it. The unfollow path does no sign-in
                            // check of its own; the follow button's click handler does it.
                            if (item.isRetweet()) {
                                new UnfollowTask().executeInParallel(item.getRetweetedStatus().getUser().getId());
                            } else {
                                new UnfollowTask().executeInParallel(item.getUser().getId());
                            }
                        }

                        @Override
                        public void socialListItemUnfavouriteRequested(twitter4j.Status item) {
                            // When signed out, the favourite toggle is unchecked again, because a
                            // ToggleButton flips its own checked state before its click listener
                            // runs.
                            if (TweetStore.getInstance().getAccount().isSignedIn()) {
                                new UnFavouriteTask().executeInParallel(item.getId());
                            } else {
                                mFavourite.setChecked(false);
                                if (mLoginListener != null) {
                                    mLoginListener.twitterLoginClicked();
                                }
                            }
                        }

                        @Override
                        public void socialListItemRetweetPressed(twitter4j.Status item) {
                            if (TweetStore.getInstance().getAccount().isSignedIn()) {
                                // Compares the original author of a retweet, or else the tweet's
                                // own author, with the signed-in user id. Retweeting your own
                                // tweet is refused with a popup, and the self-flipped toggle is
                                // unchecked.
                                if ((item.isRetweet() ? item.getRetweetedStatus().getUser() : item.getUser()).getId() == TweetStore.getInstance().getAccount().getUserId()) {
                                    popupUpdate(Config.getString("twitter__retweet_own_tweet"), false);
                                    mRetweet.setChecked(false);
                                } else {
                                    // This check reads the protected flag of item's own user,
                                    // which for a retweet is the account that retweeted rather
                                    // than the original author.
                                    if (item.getUser().isProtected()) {
                                        popupUpdate(Config.getString("twitter__retweet_protected"), false);
                                        mRetweet.setChecked(false);
                                    } else {

                                        // Both branches act on the original status id: for a
                                        // retweet of status 5, the id used is 5. The TweetStore
                                        // record for that id chooses between removing the user's
                                        // retweet and creating one.
                                        if (item.isRetweet()) {
                                            long originalStatusId = item.getRetweetedStatus().getId();
                                            if (TweetStore.getInstance().hasUserRetweeted(originalStatusId)) {
                                                new RemoveRetweetTask().executeInParallel(originalStatusId);
                                            } else {
                                                new RetweetTask().executeInParallel(originalStatusId);
                                            }
                                        } else {
                                            long originalStatusId = item.getId();
                                            if (TweetStore.getInstance().hasUserRetweeted(originalStatusId)) {
                                                new RemoveRetweetTask().executeInParallel(originalStatusId);
                                            } else {
                                                new RetweetTask().executeInParallel(originalStatusId);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Signed out: the click already checked the toggle, so it is reset
                                // before login is requested.
                                mRetweet.setChecked(false);
                                if (mLoginListener != null) {
                                    mLoginListener.twitterLoginClicked();
                                }
                            }
                        }

                        @Override
                        public void socialListItemReplyRequested(twitter4j.Status item) {
                            if (TweetStore.getInstance().getAccount().isSignedIn()) {
                                AppAnalytics.getInstance().socialViewTweetReply();

                                // Builds the reply prefix from the original author, for example
                                // author "abc" gives "@abc ". It passes the original status id as
                                // the reply target, so replying to a retweet answers the retweeted
                                // tweet.
                                Boolean isRetweet = item.isRetweet();
                                String authorScreenName = isRetweet ? item.getRetweetedStatus().getUser().getScreenName() : item.getUser().getScreenName();
                                String inReplyToName = "@" + authorScreenName + " ";
                                StatusUpdateDialogFragment frag = StatusUpdateDialogFragment.newInstance(inReplyToName, isRetweet ? item.getRetweetedStatus().getId() : item.getId());
                                frag.show(getActivity().getSupportFragmentManager(), "reply");
                            } else if (mLoginListener != null) {
                                mLoginListener.twitterLoginClicked();
                            }
                        }

                        @Override
                        public void socialListItemFollowRequested(twitter4j.Status item) {
                            if (TweetStore.getInstance().getAccount().isSignedIn()) {
                                // Passes the whole User, not just an id, so that FollowTask can
                                // read the protected flag and choose its success message.
                                if (item.isRetweet()) {
                                    new FollowTask().executeInParallel(item.getRetweetedStatus().getUser());
                                } else {
                                    new FollowTask().executeInParallel(item.getUser());
                                }
                            } else if (mLoginListener != null) {
                                mLoginListener.twitterLoginClicked();
                            }
                        }

                        @Override
                        public void socialListItemFavouriteRequested(twitter4j.Status item) {
                            if (TweetStore.getInstance().getAccount().isSignedIn()) {
                                // Passes the id of item itself. Unlike the retweet and reply
                                // paths, a retweet is not resolved to its original here.
                                new FavouriteTask().executeInParallel(item.getId());
                            } else {
                                mFavourite.setChecked(false);
                                if (mLoginListener != null) {
                                    mLoginListener.twitterLoginClicked();
                                }
                            }
                        }

                        @Override
                        public boolean socialListItemAttemptingFollow(User user) {
                            // True while a follow or unfollow for this user is running, based on
                            // mFollowing.
                            return mFollowing.contains(user.getId());
                        }

                        @Override
                        public void socialListItemRequestLogin() {
                            if (mLoginListener != null) {
                                mLoginListener.twitterLoginClicked();
                            }
                        }
                    };

                    mAvatar = (ImageView) view.findViewById(R.id.avatar);
                    mMediaEntityImage = (ImageView) view.findViewById(R.id.image_media_entity);
                    mWebView = (WebView) view.findViewById(R.id.twitter_webview);
                    mWebViewContainer = (FrameLayout) view.findViewById(R.id.twitter_webview_container);
                    mLoading = (LinearLayout) view.findViewById(R.id.webview_loading);
                    // Loading text
                    TextView loadingText = (TextView) view.findViewById(R.id.text_loading);
                    // The loading label comes from Config by key rather than from string
                    // resources, like all user-facing text in this class.
                    loadingText.setText(Config.getString("general__loading"));

                    mFollow = (FollowButton) view.findViewById(R.id.follow_button);
                    mTime = (TextView) view.findViewById(R.id.time);
                    mAuthorName = (TextView) view.findViewById(R.id.author_name);
                    mUsername = (TextView) view.findViewById(R.id.username);
                    mStatusText = (TextView) view.findViewById(R.id.status);

                    // Action buttons
                    Button replyButton = (Button) view.findViewById(R.id.reply);
                    mRetweet = (ToggleButton) view.findViewById(R.id.retweet);
                    mRetweetCount = (TextView) view.findViewById(R.id.retweets);
                    mFavourite = (ToggleButton) view.findViewById(R.id.favourite);

                    // Signed-out taps only request login. Signed-in taps are ignored while the
                    // button is busy, which stops a second request while one is running; each task
                    // finishes by calling setFollowing on the button.
                    mFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!TweetStore.getInstance().getAccount().isSignedIn()) {
                                mListener.socialListItemRequestLogin();
                            } else {
                                if (!mFollow.isBusy()) {
                                    mFollow.setBusy();
                                    User author;
                                    if (mStatus.isRetweet()) {
                                        author = mStatus.getRetweetedStatus().getUser();
                                    } else {
                                        author = mStatus.getUser();
                                    }

                                    // When a follow request to this author is already pending,
                                    // only a popup is shown and no task starts. Otherwise the
                                    // account's friend list decides between unfollow and follow.
                                    if (author.isFollowRequestSent()) {
                                        // Show pop-up
                                        popupUpdate(Config.getString("twitter__protected_account_follow_request_pending"), false);
                                    } else if (TweetStore.getInstance().getAccount().isFriend(author)) {
                                        mListener.socialListItemUnfollowRequested(mStatus);
                                    } else {
                                        mListener.socialListItemFollowRequested(mStatus);
                                    }
                                }
                            }
                        }
                    });

                    replyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mListener.socialListItemReplyRequested(mStatus);
                        }
                    });

                    mRetweet.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mListener.socialListItemRetweetPressed(mStatus);
                        }
                    });

                    mFavourite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Chooses favourite or unfavourite from TweetStore's record for the
                            // status id, not from the toggle's checked state, which has already
                            // flipped by the time this runs.
                            if (TweetStore.getInstance().isUserFavourite(mStatus.getId())) {
                                mListener.socialListItemUnfavouriteRequested(mStatus);
                            } else {
                                mListener.socialListItemFavouriteRequested(mStatus);
                            }
                        }
                    });

                    // Shared by the name, avatar and username views. It opens the original
                    // author's profile page on Twitter through an ACTION_VIEW intent, which
                    // usually opens a browser; for a retweet that is the retweeted author.
                    View.OnClickListener tweetAuthorClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String username = mStatus.isRetweet() ? mStatus.getRetweetedStatus().getUser().getScreenName() : mStatus.getUser().getScreenName();

                            // Avatar click / username click
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + username));
                            startActivity(browserIntent);
                        }
                    };

                    mAuthorName.setOnClickListener(tweetAuthorClickListener);
                    mAvatar.setOnClickListener(tweetAuthorClickListener);
                    mUsername.setOnClickListener(tweetAuthorClickListener);

                    // Set only after every field and listener is in place, because updateUI uses
                    // all of them without null checks.
                    mViewReady = true;

                    // Draws a status that setStatus received before the view existed.
                    if (mStatus != null) {
                        updateUI();
                    }
                }
                // Registers for the OAuth server results that arrive in the onTBTwitter callbacks.
                // The cast requires the host activity to be an AppCompatActivity. onDestroy
                // removes the registration.
                TellyToTwitterOAuth.getInstance().addListener((AppCompatActivity)getActivity(), this);
            }
        }
        return view;
    }

    /**
     * Stores the status and redraws it. Before the view is ready, updateUI returns without
     * drawing, and onCreateView draws the status later.
     */
    public void setStatus(twitter4j.Status status) {
        this.mStatus = status;
        updateUI();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_social_status_item_detail;
    }

    /**
     * Detaches from the TwitterFragment so its events reach this fragment only while it is
     * resumed. onResume attaches it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        mTwitterFragment.setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The sponsor logo tracking event is sent on each resume, but only on non-tablet devices.
        if (!Utils.isTablet()) {
            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        }
        mTwitterFragment.setListener(this);
    }

    /**
     * Loads the avatar with Picasso, sized to the avatar dimension and cropped to a circle, with
     * the default avatar shown while loading and on error. On a dense screen, for example,
     * "pic_normal.jpg" becomes "pic_bigger.jpg". A null or empty URL loads the default avatar with
     * no circle transform.
     */
    void updateAvatarImage(String url) {
        Context context = getActivity().getApplicationContext();
        int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.social_detail_avatar_size);

        if (url != null && !url.isEmpty()) {
            if (mUseBiggerTwitterAvatar) {
                url = url.replace("_normal", "_bigger");
            }

            Picasso.with(context)
                    .load(url)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .resize(avatarSize, avatarSize)
                    .transform(new CircleTransform())
                    .into(mAvatar);

        } else {
            Picasso.with(context)
                    .load(R.drawable.default_avatar)
                    .resize(avatarSize, avatarSize)
                    .into(mAvatar);
        }
    }

    /**
     * Shows the tweet's media image when a URL is given and hides it with GONE otherwise, so it
     * takes no layout space. It does nothing if the image view is missing from the layout.
     */
    private void updateMediaEntityImage(String url) {
        if (this.mMediaEntityImage != null) {

            if (url != null && !url.isEmpty()) {
                Picasso.with(getActivity().getApplicationContext())
                        .load(url)
                        .into(mMediaEntityImage);
                mMediaEntityImage.setVisibility(View.VISIBLE);
            } else {
                mMediaEntityImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills every view from mStatus. Times, avatar and retweet state all come from the original
     * tweet when mStatus is a retweet.
     */
    private void updateUI() {
        // Every view field used below is bound in onCreateView, which then sets mViewReady.
        if (mViewReady) {
            String authorName = SocialViewUtils.getTweetAuthor(mStatus);
            // The trailing space added here does not last, because updateStandardUI sets mUsername
            // again without it.
            String username = SocialViewUtils.getTweetUser(mStatus, getActivity().getApplicationContext()) + " ";
            long tweetTimeStamp;
            // A retweet shows when the original was posted, not when it was retweeted.
            if (mStatus.isRetweet()) {
                tweetTimeStamp = mStatus.getRetweetedStatus().getCreatedAt().getTime();
            } else {
                tweetTimeStamp = mStatus.getCreatedAt().getTime();
            }

            String time = DateUtils.getTwitterTimeOffset(tweetTimeStamp, System.currentTimeMillis());
            // The "one" format is used for counts of 0 and 1, and the "other" format only above 1.
            // For example, a count of 3 is passed as "3" into the "twitter__retweets_other"
            // format, so both Config strings need one string placeholder.
            String retweets = String.format(Config.getString("twitter__retweets_one"), String.valueOf(mStatus.getRetweetCount()));
            if (mStatus.getRetweetCount() > 1) {
                retweets = String.format(Config.getString("twitter__retweets_other"), String.valueOf(mStatus.getRetweetCount()));
            }

            mAuthorName.setText(authorName);

            mUsername.setText(username);
            mTime.setText(time);
            mRetweetCount.setText(retweets);
            // Tags the avatar with the status id under the key R.id.schedule_item_id, which code
            // outside this method can read back from the view.
            mAvatar.setTag(R.id.schedule_item_id, mStatus.getId());

            // For a retweet the avatar is the original author's, and a null image URL leaves the
            // avatar unchanged. For a normal tweet the URL is passed even if null, and
            // updateAvatarImage then shows the default avatar.
            if (mStatus.isRetweet() && mStatus.getRetweetedStatus() != null && mStatus.getRetweetedStatus().getUser() != null) {
                User retweetAuthor = mStatus.getRetweetedStatus().getUser();
                if (retweetAuthor.getProfileImageURL() != null) {
                    updateAvatarImage(retweetAuthor.getProfileImageURL());
                }
            } else {
                updateAvatarImage(mStatus.getUser().getProfileImageURL());
            }

            updateStandardUI();

            // The retweet toggle reflects whether TweetStore has a retweet recorded for the
            // original status id, which is the same key RetweetTask stores under.
            if (mStatus.isRetweet()) {
                Boolean isReweeted = TweetStore.getInstance().hasUserRetweeted(mStatus.getRetweetedStatus().getId());
                mRetweet.setChecked(isReweeted);
            } else {
                mRetweet.setChecked(TweetStore.getInstance().hasUserRetweeted(mStatus.getId()));
            }

            // Favourite state is shown only for a signed-in account. When signed out the toggle is
            // always unchecked.
            if (TweetStore.getInstance().getAccount().isSignedIn()) {
                mFavourite.setChecked(TweetStore.getInstance().isUserFavourite(mStatus.getId()));
            } else {
                mFavourite.setChecked(false);
            }

            // INVISIBLE rather than GONE hides the follow button on the user's own tweets while
            // keeping its space, so the layout does not shift.
            if (SocialViewUtils.isUsersTweet(mStatus)) {
                mFollow.setVisibility(View.INVISIBLE);
            } else {
                mFollow.setVisibility(View.VISIBLE);
                mFollow.setFollowing(SocialViewUtils.isFollowingAuthor(mStatus));
            }
        }
    }

    /**
     * Renders the tweet text as clickable HTML links, then picks at most one preview: the first
     * media image or, failing that, the first linked URL in a web view.
     */
    private void updateStandardUI() {
        String status_text = SocialViewUtils.getStatusWithDisplayURLsAndLinks(mStatus);
        // The result is cast to Spannable so that removeUnderlines can change its spans in place.
        // The text is then set with links kept clickable.
        Spannable status_html = (Spannable) Html.fromHtml(status_text);
        SocialViewUtils.removeUnderlines(status_html);

        mStatusText.setEllipsize(TextUtils.TruncateAt.END);
        mStatusText.setLinksClickable(true);
        // Without LinkMovementMethod the link spans would draw but would not respond to taps.
        mStatusText.setMovementMethod(LinkMovementMethod.getInstance());
        mStatusText.setText(status_html);

        // Username is not clickable as links
        mUsername.setLinksClickable(false);
        mUsername.setMovementMethod(null);
        // The username is reset without link handling, so a tap reaches the author click listener
        // rather than a link.
        mUsername.setText(SocialViewUtils.getTweetUser(mStatus, getActivity().getApplicationContext()));
        mTime.setVisibility(View.VISIBLE);

        boolean showUrlEntity = true;

        // Attempt to show the first piece of twitter image media we find
        MediaEntity[] entries = mStatus.getMediaEntities();

        // Only the first media entity is shown. When one exists, the URL preview is suppressed;
        // for example, a tweet with a photo and a link shows only the photo.
        if (entries != null && entries.length > 0) {
            updateMediaEntityImage(entries[0].getMediaURL());
            showUrlEntity = false;
        } else {
            updateMediaEntityImage(null);
        }

        // Show a web view if this isn't a small phone
        if (!Utils.isSmallPhone()) {
            URLEntity[] urlEntries = mStatus.getURLEntities();

            // The first URL entity is previewed only when no media image took its place. Otherwise
            // updateWebView(null) removes the web view.
            if (urlEntries != null && urlEntries.length > 0 && showUrlEntity) {
                updateWebView(urlEntries[0].getURL());
            } else {
                updateWebView(null);
            }
        }
    }

    /**
     * Recreates the WebView in code if destroyWebview removed it earlier and adds it to the
     * container. With a URL, it shows the loading overlay until the page finishes. Without one, it
     * destroys the view and hides the overlay, so the next call with a URL builds a fresh WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void updateWebView(String url) {
        if (mWebView == null) {
            mWebView = new WebView(getActivity());

            if (mWebViewContainer != null) {
                mWebViewContainer.addView(mWebView);
            }
        }

        if (url != null && !url.isEmpty()) {
            if (mLoading != null) {
                mLoading.setVisibility(View.VISIBLE);
            }

            mWebView.setBackgroundColor(Color.TRANSPARENT);
            // The client keeps every link followed inside this WebView instead of handing it to
            // another app, and hides mLoading in onPageFinished.
            mWebView.setWebViewClient(new WebViewClientProgress(mLoading) {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

            WebSettings webSettings = mWebView.getSettings();

            if (webSettings != null) {
                // The settings are applied each time a URL is loaded, so a freshly created WebView
                // gets the same configuration as the one from the layout.
                webSettings.setUseWideViewPort(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabaseEnabled(true);
                webSettings.setGeolocationEnabled(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices
                // skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    webSettings.setMediaPlaybackRequiresUserGesture(false);
                }
            }
            mWebView.loadUrl(url);
            mWebView.setVisibility(View.VISIBLE);
        } else {
            destroyWebview();

            if (mLoading != null) {
                mLoading.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * WebViewClient that loads every navigation in the same view and hides the given loading
     * layout when a page finishes. A null layout is tolerated.
     */
    private class WebViewClientProgress extends WebViewClient {

        private final LinearLayout mLoadingLayout;

        public WebViewClientProgress(LinearLayout loading) {
            mLoadingLayout = loading;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mLoadingLayout != null) {
                mLoadingLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows a transient popup anchored on the activity's content root, where tick chooses the
     * icon. It does nothing once the fragment is detached, which matters because task results can
     * arrive after the user leaves.
     */
    private void popupUpdate(String text, boolean tick) {
        if (getActivity() != null) {
            SocialUpdatePopUp popup = SocialUpdatePopUp.newInstance(getActivity());
            popup.setText(text);
            popup.setIcon(tick);
            popup.popup(getActivity().findViewById(android.R.id.content));
        }
    }

    private void setTwitter(Twitter twitter) {
        this.mTwitter = twitter;
    }

    /**
     * Unfollows a user id off the UI thread. The id stays in mFollowing until onPostExecute, and
     * the result is true on success and false on any TwitterException.
     */
    private class UnfollowTask extends ParallelAsyncTask<Long, Void, Boolean> {

        /**
         * Kept in a field so that onPostExecute, which receives only the Boolean, knows which user
         * to update.
         */
        private long mUnfollowId = 0;

        @Override
        protected Boolean doInBackground(Long... userIds) {
            boolean result;
            try {
                mUnfollowId = userIds[0];
                mFollowing.add(mUnfollowId);
                mTwitter.destroyFriendship(userIds[0]);
                result = true;
            } catch (TwitterException e) {
                Log.error(getClass(), "UnfollowTask error:" + e.getLocalizedMessage());
                AppAnalytics.getInstance().twitterError(e.getErrorCode());
                AppAnalytics.getInstance().onHandledException(e);
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Removed on both outcomes, so a failed request does not leave the user marked as in
            // progress.
            mFollowing.remove(mUnfollowId);

            if (result) {
                // Removing the friend from TweetStore makes the next follow-button tap choose
                // follow again. The button ends as not following on success and as following on
                // failure.
                TweetStore.getInstance().getAccount().removeFriend(mUnfollowId);
                popupUpdate(Config.getString("twitter__unfollowing_success"), true);
            } else {
                mFollow.setFollowing(true);
                popupUpdate((Config.getString("twitter__unfollowing_failed")), false);
            }
            mFollow.setFollowing(result ? false : true);
        }
    }

    /**
     * Follows the given User off the UI thread. It keeps the user's id in mFollowing while the
     * request runs and remembers the protected flag for the success message.
     */
    private class FollowTask extends ParallelAsyncTask<User, Void, Boolean> {

        private long mFollowedId = 0;
        private Boolean isProtected = false;

        @Override
        protected Boolean doInBackground(User... user) {
            boolean result ;
            try {
                AppAnalytics.getInstance().socialViewTweetFollow();
                mFollowedId = user[0].getId();
                isProtected = user[0].isProtected();
                mFollowing.add(mFollowedId);
                mTwitter.createFriendship(user[0].getId());
                result = true;
            } catch (TwitterException e) {
                Log.error(getClass(), "FollowTask error:" + e.getLocalizedMessage());
                AppAnalytics.getInstance().twitterError(e.getErrorCode());
                AppAnalytics.getInstance().onHandledException(e);
                result =  false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mFollowing.remove(mFollowedId);

            // Success on a protected account reports that a follow request was sent rather than
            // that the user is now followed. The account is added as a friend in TweetStore in
            // either case.
            if (result) {
                TweetStore.getInstance().getAccount().addFriend(mFollowedId);
                if(!isProtected) {
                    popupUpdate(Config.getString("twitter__following_success"), true);
                } else {
                    popupUpdate(Config.getString("twitter__protected_account_follow_request_sent"), true);
                }
            } else {
                popupUpdate(Config.getString("twitter__following_failed"), false);
            }
            // The button shows following exactly when the request succeeded.
            mFollow.setFollowing(result);
        }
    }

    /**
     * Favourites a status id. A non-null result means success and null means failure, and
     * onPostExecute sets the toggle from that.
     */
    private class FavouriteTask extends ParallelAsyncTask<Long, Void, twitter4j.Status> {

        @Override
        protected twitter4j.Status doInBackground(Long... statusIds) {
            twitter4j.Status status = null;
            try {
                AppAnalytics.getInstance().socialViewFavouriteTweet();
                status = mTwitter.createFavorite(statusIds[0]);
            } catch (TwitterException e) {
                Log.error(getClass(), "FavouriteTask error: " + e.getLocalizedMessage());
                AppAnalytics.getInstance().twitterError(e.getErrorCode());
                AppAnalytics.getInstance().onHandledException(e);
                // Only for error code 139, the status is fetched instead. A successful fetch
                // returns non-null, so the action is then reported and recorded as a favourite.
                // Any other error code returns null and is reported as a failure.
                if (e.getErrorCode() == 139) {
                    try {
                        // Fetch the status itself when error 139 is returned
                        status = mTwitter.showStatus(statusIds[0]);
                    } catch (TwitterException e1) {
                        Log.error(getClass(), "FavouriteTask error: " + e1.getLocalizedMessage());
                        AppAnalytics.getInstance().twitterError(e1.getErrorCode());
                        AppAnalytics.getInstance().onHandledException(e1);

                        // doInBackground runs off the UI thread, so the toggle change is posted to
                        // the view's thread instead of being made here.
                        mFavourite.post(new Runnable() {
                            @Override
                            public void run() {
                                mFavourite.setChecked(true);
                            }
                        });
                    }
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(twitter4j.Status newTweet) {
            if (newTweet != null) {
                // The favourite is recorded under the id of the status returned by Twitter, which
                // isUserFavourite checks on the next tap.
                TweetStore.getInstance().addFavourite(newTweet.getId());
                popupUpdate(Config.getString("twitter__favourite_success"), true);
                mFavourite.setChecked(true);
            } else {
                popupUpdate(Config.getString("twitter__favourite_failed"), false);
                mFavourite.setChecked(false);
            }
        }
    }

    /**
     * Mirror of FavouriteTask for removing a favourite. Non-null means success, and error code 34
     * triggers a fetch of the status whose success is treated as removal.
     */
    private class UnFavouriteTask extends ParallelAsyncTask<Long, Void, twitter4j.Status> {

        @Override
        protected twitter4j.Status doInBackground(Long... statusIds) {
            twitter4j.Status status = null;
            try {
                AppAnalytics.getInstance().socialViewUnfavouriteTweet();
                status = mTwitter.destroyFavorite(statusIds[0]);

            } catch (TwitterException e) {
                Log.error(getClass(), "UnFavouriteTask error: " + e.getLocalizedMessage());
                AppAnalytics.getInstance().twitterError(e.getErrorCode());
                AppAnalytics.getInstance().onHandledException(e);
                if (e.getErrorCode() == 34) {
                    // Fetch the status itself when error 34 is returned
                    try {
                        status = mTwitter.showStatus(statusIds[0]);
                    } catch (TwitterException e1) {
                        Log.error(getClass(), "UnFavouriteTask error: " + e1.getLocalizedMessage());
                        AppAnalytics.getInstance().twitterError(e1.getErrorCode());
                        AppAnalytics.getInstance().onHandledException(e1);
                        mFavourite.post(new Runnable() {
                            @Override
                            public void run() {
                                mFavourite.setChecked(false);
                            }
                        });
                    }
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(twitter4j.Status newTweet) {
            if (newTweet != null) {
                // Unfavourite success
                TweetStore.getInstance().removeFavourite(newTweet.getId());
                popupUpdate(Config.getString("twitter__unfavourite_success"), true);
                mFavourite.setChecked(false);
            } else {
                popupUpdate(Config.getString("twitter__unfavourite_failed"), false);
                mFavourite.setChecked(true);
            }
        }
    }

    /**
     * Retweets an original status id. On success it records in TweetStore which of the user's
     * statuses is the retweet, and RemoveRetweetTask later needs that record.
     */
    private class RetweetTask extends ParallelAsyncTask<Long, Void, twitter4j.Status> {

        private long mStatusIdToRetweet;

        @Override
        protected twitter4j.Status doInBackground(Long... statusIds) {
            twitter4j.Status usersRetweet = null;

            try {
                mStatusIdToRetweet = statusIds[0];
                AppAnalytics.getInstance().socialViewRetweet();
                usersRetweet = mTwitter.retweetStatus(mStatusIdToRetweet);
            } catch (TwitterException e) {
                Log.error(getClass(), "RetweetTask error:" + e.getLocalizedMessage());
                AppAnalytics.getInstance().twitterError(e.getErrorCode());
                AppAnalytics.getInstance().onHandledException(e);
                mRetweet.post(new Runnable() {
                    @Override
                    public void run() {
                        mRetweet.setChecked(false);
                    }
                });
            }
            return usersRetweet;
        }

        @Override
        protected void onPostExecute(twitter4j.Status usersRetweet) {
            if (usersRetweet != null) {
                // Maps the original id to the user's new retweet id. For example, retweeting
                // status 5 that returns status 9 stores 5 to 9.
                TweetStore.getInstance().addRetweet(mStatusIdToRetweet, usersRetweet.getId());

                popupUpdate(Config.getString("twitter__retweet_success"), true);
                mRetweet.setChecked(true);
            } else {
                popupUpdate(Config.getString("twitter__retweet_failed"), false);
                mRetweet.setChecked(false);
            }
        }
    }

    /**
     * Undoes a retweet by deleting the user's own retweet status, looked up in TweetStore from the
     * original id.
     */
    private class RemoveRetweetTask extends ParallelAsyncTask<Long, Void, twitter4j.Status> {

        long mRetweetedStatusId;

        @Override
        protected twitter4j.Status doInBackground(Long... statusIds) {
            twitter4j.Status removedRetweet = null;
            try {
                AppAnalytics.getInstance().socialViewRemoveRetweet();
                mRetweetedStatusId = statusIds[0];
                // With the earlier mapping of 5 to 9, removing the retweet of 5 deletes status 9.
                long usersRetweetStatusId = TweetStore.getInstance().getUserRetweet(mRetweetedStatusId);
                removedRetweet = mTwitter.destroyStatus(usersRetweetStatusId);

            } catch (TwitterException e) {
                Log.error(getClass(), "RemoveRetweetTask error: ", e);
                AppAnalytics.getInstance().twitterError(e.getErrorCode());
                AppAnalytics.getInstance().onHandledException(e);

                mRetweet.post(new Runnable() {
                    @Override
                    public void run() {
                        mRetweet.setChecked(true);
                    }
                });
            }
            return removedRetweet;
        }

        @Override
        protected void onPostExecute(twitter4j.Status result) {
            if (result != null) {
                // Dropping the mapping makes hasUserRetweeted false, so the next tap retweets
                // again.
                TweetStore.getInstance().removeRetweet(mRetweetedStatusId);
                popupUpdate(Config.getString("twitter__remove_retweet_success"), true);
                mRetweet.setChecked(false);
            } else {
                popupUpdate(Config.getString("twitter__remove_retweet_failure"), false);
                mRetweet.setChecked(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the WebView and stops OAuth callbacks before the fragment goes away.
        destroyWebview();
        TellyToTwitterOAuth.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Detaches the WebView from its parent before destroying it, and clears the field so that
     * updateWebView builds a new one if needed.
     */
    private void destroyWebview() {
        if (mWebView != null) {
            ViewGroup viewGroup = (ViewGroup) this.mWebView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Once Twitter sign-in finishes, the same account is also authenticated with the DrariVex
     * server. The result comes back through the onTBTwitter callbacks.
     */
    @Override
    public void twitterFragmentSignedIn() {
        TellyToTwitterOAuth.getInstance().authenticateTwitterUserToDrariVexServer(false);
    }

    @Override
    public void onTBTwitterComplete(CommonsHttpOAuthConsumer mDrarivexOAuthConsumer, boolean signInForced) {
        // Switches to the UI thread for the toast and the client refresh, because the fragment is
        // not assumed to receive this callback on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContextProvider.getContext(), Config.getString("twitter__toast_signed_in_to_twitter"), Toast.LENGTH_SHORT).show();

                // Reads the client again so tasks started after sign-in use the signed-in account.
                if (mTwitterFragment != null && mTwitterFragment.getTwitter() != null) {
                    setTwitter(mTwitterFragment.getTwitter());
                }
            }
        });
    }

    @Override
    public void onTBTwitterFail(final OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, final Exception exception) {
        // Update UI
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Logs with the detail activity's class as the tag. The error dialog is shown only
                // while the fragment is still attached.
                Log.debug(SocialItemDetailActivity.class, "onTBTwitterFail ErrorType:" + String.valueOf(errorType) + " Exception:" + exception.getLocalizedMessage());
                if (getActivity() != null) {
                    ErrorDialogFragment.show(getActivity().getSupportFragmentManager(), Config.getString("twitter__error_title"), exception.getLocalizedMessage(), "TWITTER_ERROR");
                }

                // Drops all stored tokens after a failed server authentication, then reads the
                // client again so the fragment matches the cleared state.
                TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
                if (mTwitterFragment != null && mTwitterFragment.getTwitter() != null) {
                    setTwitter(mTwitterFragment.getTwitter());
                }
            }
        });
    }

    @Override
    public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer mDrarivexOAuthConsumer) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContextProvider.getContext(), Config.getString("general__logged_out"), Toast.LENGTH_SHORT).show();
                if (mTwitterFragment != null && mTwitterFragment.getTwitter() != null) {
                    setTwitter(mTwitterFragment.getTwitter());
                }
            }
        });
    }

    @Override
    public void onTBTwitterLogoutFail() {
        // A failed logout also clears the tokens, without any UI change.
        TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
    }

    /**
     * Cancelled sign-in needs no action, since no task or UI state was changed.
     */
    @Override
    public void onTBTwitterCancelled() {

    }
}
