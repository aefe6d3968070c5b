/*
 * Keeps the app's Twitter sign-in state in one twitter4j instance, with the consumer key and
 * secret read from string resources and the access token, token secret and screen name saved as
 * GameUtils preferences. refresh rebuilds the OAuth setup from those stored values, and the
 * account counts as signed in only when both token preferences are present. While signed in, async
 * tasks fetch the user id and the friend ids, and their callbacks fill mId and mFriendsIds later.
 * signIn saves the token and then calls refresh; signOut clears the instance token, the cookies,
 * the preferences and the cached state.
 */
package com.drarivex.shared.engine.social.twitter;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.social.twitter.tasks.TwitterFriendsIdsTask;
import com.drarivex.shared.engine.social.twitter.tasks.TwitterIdTask;

import java.util.HashSet;
import java.util.Set;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.AuthorizationFactory;
import twitter4j.conf.ConfigurationContext;

public class TwitterAccount {
    private Twitter mTwitter;
    private boolean mSignedIn;
    /**
     * -1 means no id is known; it is set before each id request starts and on sign-out.
     */
    private long mId = -1;
    private String mScreenName;
    /**
     * Filled by the friends-ids callback and edited by addFriend and removeFriend; isFriend reads
     * it only while signed in.
     */
    private final Set<Long> mFriendsIds = new HashSet<Long>();

    TwitterAccount() {
        refresh();
    }

    /**
     * Order matters: the consumer must be set on the instance before the stored access token is
     * applied. An existing instance is reused, not rebuilt.
     */
    public void refresh() {
        // create a twitter4j Twitter instance if there isn't one yet
        if (mTwitter == null) {
            createTwitterInstance(false);
        }

        setUpOAuthConsumer();

        setUpOAuthAccessToken();
    }

    void setUpOAuthAccessToken() {
        // restore any sign in details which may have been previously stored
        String twitterAccessToken = GameUtils.getStringPref("twitter_access_token", null);
        String twitterAccessTokenSecret = GameUtils.getStringPref("twitter_access_token_secret", null);
        // The screen name is reloaded even when no token is stored, so it can hold whatever value
        // was saved last.
        mScreenName = GameUtils.getStringPref("screenname", null);

        // Both token and secret must be present; if either is missing, the account counts as
        // signed out and no id or friends request starts.
        if (twitterAccessToken == null || twitterAccessTokenSecret == null) {
            // there's no stored details, this means we're not signed in
            mSignedIn = false;
        } else {
            // there is a access token and access token secret, so set that up in twitter4j now
            setUpOAuthAccessToken(twitterAccessToken, twitterAccessTokenSecret);
            mSignedIn = true;

            // get the Twitter user's id and friends ids and cache them
            requestTwitterId();
            // Received ids replace the current set, so each refresh reflects the latest list.
            requestTwitterFriendsIds();
        }
    }

    /**
     * Always replaces the current instance; with false, the new instance has no consumer or token
     * until refresh or the setUp methods run.
     */
    public void createTwitterInstance(boolean useConfigForTwitter4j) {
        mTwitter = new TwitterFactory().getInstance(AuthorizationFactory
                .getInstance(ConfigurationContext.getInstance()));
        if (useConfigForTwitter4j) {
            setUpOAuthConsumer();
            setUpOAuthAccessToken();
        }
    }

    /**
     * Resets mId to -1 first, so getUserId reports -1 until the async callback delivers the real
     * id; on failure it stays -1.
     */
    void requestTwitterId() {
        // clear any previously fetched id
        mId = -1;

        // request the id from Twitter
        TwitterIdTask getIdTask = new TwitterIdTask(mTwitter, new TwitterIdTask.OnReceivedTwitterId() {
            @Override
            public void onReceivedTwitterId(long id) {
                mId = id;
            }

            @Override
            public void onFailed() {
            }
        });
        getIdTask.execute();
    }

    void requestTwitterFriendsIds() {
        TwitterFriendsIdsTask getFriendsIdsTask = new TwitterFriendsIdsTask(mTwitter, new TwitterFriendsIdsTask.OnReceivedTwitterFriendsIdsListener() {
            @Override
            public void onReceivedTwitterFriendsIds(long[] ids) {
                Log.debug(TwitterAccount.class, "Received twitter friends list, size=" + ids.length);
                mFriendsIds.clear();
                for (long id : ids) {
                    mFriendsIds.add(id);
                }
            }

            @Override
            public void onFailed(int errorCode, int resetTime) {
                Log.debug(TwitterAccount.class, "Failed to fetch twitter friends list: " + errorCode);
                // A failed fetch empties the set, so isFriend returns false for every id until a
                // later fetch succeeds.
                mFriendsIds.clear();
            }
        });
        getFriendsIdsTask.execute();
    }

    private void setUpOAuthConsumer() {
        String twitter_key = "";
        String twitter_secret = "";

        Context ctx = AppContextProvider.getContext();
        // Without an application context, the key and secret keep their initial values. Any error
        // from setOAuthConsumer is logged and swallowed, not rethrown.
        if (null != ctx) {
            twitter_key = ctx.getResources().getString(R.string.twitter_consumer_key);
            twitter_secret = ctx.getResources().getString(R.string.twitter_consumer_secret);
        }

        try {
            mTwitter.setOAuthConsumer(twitter_key, twitter_secret);
        } catch (Exception e) {
            Log.error(TwitterAccount.class, "setUpOAuthConsumer: " + e.getLocalizedMessage());
        }
    }

    private void setUpOAuthAccessToken(String twitterAccessToken, String twitterAccessTokenSecret) {
        try {
            mTwitter.setOAuthAccessToken(new
                    AccessToken(twitterAccessToken, twitterAccessTokenSecret));
        } catch (Exception e) {
            Log.error(TwitterAccount.class, "setOAuthAccessToken: " + e.getLocalizedMessage());
            AppAnalytics.getInstance().onHandledException(e);
        }
    }

    /**
     * Reads the screen name from the current instance; if that throws, the name loaded earlier is
     * kept and saved instead. Saving the token pair before refresh is what lets refresh treat the
     * account as signed in and start the id and friends requests.
     */
    public void signIn(AccessToken accessToken) {
        String twitterAccessToken;
        String twitterAccessTokenSecret;

        twitterAccessToken = accessToken.getToken();
        twitterAccessTokenSecret = accessToken.getTokenSecret();

        try {
            mScreenName = mTwitter.getScreenName();
        } catch (Exception e) {
            Log.error(getClass(), "signIn failed: " + e.getLocalizedMessage());
            AppAnalytics.getInstance().onHandledException(e);
        }

        // store the access token and access token secret so they can be restored later
        GameUtils.saveStringPref("twitter_access_token", twitterAccessToken);
        GameUtils.saveStringPref("twitter_access_token_secret", twitterAccessTokenSecret);
        GameUtils.saveStringPref("screenname", mScreenName);

        refresh();
    }

    public void signOut() {
        // clear all the details that were provided during sign in
        mTwitter.setOAuthAccessToken(null);

        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookie is used below Lollipop, and removeAllCookies with no callback from
        // Lollipop on; either way every WebView cookie is removed, not only Twitter's.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookie();
        } else {
            cookieManager.removeAllCookies(null);
        }

        // Clearing the preferences stops a later refresh from restoring the signed-in state.
        clearStoredAuthDetails();

        // update state
        mSignedIn = false;
        mId = -1;
        mFriendsIds.clear();
    }

    private void clearStoredAuthDetails() {
        GameUtils.saveStringPref("twitter_access_token", null);
        GameUtils.saveStringPref("twitter_access_token_secret", null);
        GameUtils.saveStringPref("screenname", null);
    }

    public void removeFriend(long id) {
        mFriendsIds.remove(id);
    }

    public void addFriend(long id) {
        mFriendsIds.add(id);
    }

    /**
     * For example, signed in with friends {5, 9}, a user with id 9 gives true; while signed out or
     * after signOut, every call gives false, and a null user always gives false.
     */
    public boolean isFriend(User user) {
        return isSignedIn() && user != null && mFriendsIds.contains(user.getId());
    }

    public boolean isFriend(long id) {
        return isSignedIn() && mFriendsIds.contains(id);
    }

    public long getUserId() {
        return mId;
    }

    public boolean isSignedIn() {
        return mSignedIn;
    }

    public Twitter getTwitter() {
        return mTwitter;
    }

    public String getScreenName() {
        // Never returns null; a missing name comes back as an empty string.
        return null != mScreenName ? mScreenName : "";
    }
}
