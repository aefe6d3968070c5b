/*
 * Keeps an in-memory collection of tweets, sorted in descending Status order, merged from the
 * signed-in user's timeline, a proxy timeline feed and tweets the user composes, along with the
 * user's retweet and favourite ids. A main-thread Handler drives polling. Each poll requests the
 * proxy timeline, and every third poll, or an explicit refresh, also requests the user timeline
 * and favourites when signed in. Async task callbacks pass each batch through handleTweets,
 * processTweets and filterTweet, which applies per-source rules, drops duplicates by id or
 * retweeted id, inserts and re-sorts. A weakly held listener is then told whether anything
 * changed. updateFromSocialConfig reloads filter terms and account lists from config, clears
 * stored state and restarts polling.
 */
package com.drarivex.shared.engine.social.twitter;

import android.os.Handler;
import android.os.Looper;

import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;
import com.drarivex.shared.engine.social.twitter.listeners.OnTwitProxyReceivedStatus;
import com.drarivex.shared.engine.social.twitter.tasks.GetTwitProxyTimeline;
import com.drarivex.shared.engine.social.twitter.tasks.GetUserFavouritesTask;
import com.drarivex.shared.engine.social.twitter.tasks.GetUserTimeLineTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;

/**
 * All tweet state lives in instance fields; getInstance hands out one lazily created shared
 * instance, though the public constructor can still build separate stores.
 */
public class TweetStore
{
    /**
     * Picks the rules in filterTweet: USER_TIMELINE and USER_COMPOSED_TWEET go through
     * filterTimelineTweet, TWIT_PROXY through filterTwitProxy; only USER_TIMELINE batches advance
     * the since-id.
     */
    public enum TweetSource
    {
        USER_TIMELINE,
        TWIT_PROXY,
        USER_COMPOSED_TWEET
    }

    /**
     * With value 3 the runnable's ++mPollCount % 3 is zero on polls 3, 6, 9, so user feeds are
     * fetched on every third poll while the proxy feed is fetched on each.
     */
    private static final int TWITTER_POLL_FREQUENCY = 3; // Poll twitter every x pollEvents
    private static TweetStore sStore = null;
    private final TwitterAccount mTwitterAccount;

    /**
     * Swaps the arguments to Status.compareTo, so sorting with it gives descending natural order.
     */
    final static Comparator<Status> sTweetComparator = new Comparator<Status>()
    {
        @Override
        public int compare(Status lhs, Status rhs)
        {
            return rhs.compareTo(lhs);
        }
    };
    /**
     * Bound to the main looper, so the poll runnable, failure retries and the added/modified
     * notifications all run on the main thread.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-sorted with sTweetComparator after every insert; tweetWithID scans it linearly and
     * getAllTweets deep-copies it for callers.
     */
    private final List<twitter4j.Status> mOrderedTweets = new ArrayList<twitter4j.Status>();
    /**
     * Holds the first User object seen for each user id; later tweets from the same user do not
     * replace it.
     */
    private final HashMap<Long, twitter4j.User> mUsers = new HashMap<Long, twitter4j.User>();
    /**
     * Since-id for the next user timeline request; 0 means no timeline batch has been seen yet, so
     * the request carries no lower bound. cleanUp resets it.
     */
    private long mMaxUserTimeLineTweetID;
    /**
     * Reset to 0 by startPolling so the every-third-poll cycle restarts with each start.
     */
    private int mPollCount = 0;
    /**
     * Pre-increment before the modulo means the first scheduled poll counts as 1, so it fetches
     * only the proxy feed.
     */
    private final Runnable mPollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            refreshAllTweetFeeds((++mPollCount % TWITTER_POLL_FREQUENCY) == 0);
        }
    };
    /**
     * Stored lowercased with mLocale so contains checks against lowercased tweet text compare like
     * with like.
     */
    private final ArrayList<String> mFilterTerms = new ArrayList<String>();
    /**
     * Proxy tweets from these user ids are accepted without a term match; ids in neither list are
     * rejected by filterTwitProxy.
     */
    private final ArrayList<Long> mDoNotFilterUserIds = new ArrayList<Long>();
    /**
     * Proxy tweets from these user ids need at least one filter term in their text.
     */
    private final ArrayList<Long> mApplyFilterUserIds = new ArrayList<Long>();
    /**
     * Maps a tweet id to the id of the signed-in user's retweet of it.
     */
    private final HashMap<Long, Long> mUserRetweets = new HashMap<Long, Long>();
    private final Set<Long> mUserFavourites = new HashSet<Long>();
    /**
     * Held weakly so the store does not keep the listener alive; null when none is set.
     */
    private WeakReference<TweetStoreListener> mListener = null;
    private boolean mStarted = false;
    /**
     * Each task field is non-null while its request is in flight, and the matching request method
     * does nothing until the field is cleared.
     */
    private GetTwitProxyTimeline mTwitProxyTimelineTask = null;
    private GetUserTimeLineTask mGetUserTimeLineTask = null;
    private GetUserFavouritesTask mGetUserFavouritesTask = null;
    /**
     * Used for every lowercasing here; start replaces it with the app configuration's locale.
     */
    private Locale mLocale = Locale.getDefault();

    /**
     * Creates the shared store on the first call and returns that same instance afterwards.
     */
    public static TweetStore getInstance()
    {
        if (sStore == null)
        {
            sStore = new TweetStore();
        }
        return sStore;
    }

    public TweetStore()
    {
        Log.debug(TweetStore.class, "Creating TwitterAccount");
        mTwitterAccount = new TwitterAccount();
    }

    /**
     * A null array keeps the current terms, while an empty array clears them. Terms are lowercased
     * once with the locale current at this call, so a later locale change in start does not redo
     * them.
     */
    void setFilterTerms(String[] filterTerms)
    {
        Log.debug(TweetStore.class, "setFilterTerms=" + Arrays.toString(filterTerms));
        if (filterTerms != null)
        {
            mFilterTerms.clear();
            for (String filter : filterTerms)
            {
                mFilterTerms.add(filter.toLowerCase(mLocale));
            }
        }
    }

    /**
     * Order matters: cleanUp empties tweets, id lists, retweets, favourites and the since-id
     * first, then terms and account lists are rebuilt from config. restart runs last, so polling
     * resumes only if the store had been started. Filter terms are not cleared by cleanUp; they
     * change only when config supplies a non-null array.
     */
    public void updateFromSocialConfig()
    {
        Log.debug(TweetStore.class, "updateFromSocialConfig");
        cleanUp();
        setFilterTerms(com.drarivex.shared.engine.config.Config.getStringArray("filter-terms"));

        // Go through new accounts
        final com.drarivex.shared.engine.config.Config.AccountsCollection[] accountsCollection = com.drarivex.shared.engine.config.Config.getConfigurationObjectArray("accounts-collection",
                com.drarivex.shared.engine.config.Config.AccountsCollection.class);

        for (com.drarivex.shared.engine.config.Config.AccountsCollection collection : accountsCollection)
        {
            // The flag belongs to the collection, so every account in it lands in the same list; a
            // collection with applyTermsFilter true and accounts A and B puts both ids into
            // mApplyFilterUserIds.
            boolean shouldFilter = collection.applyTermsFilter;
            for (com.drarivex.shared.engine.config.Config.Account account : collection.accounts)
            {
                if (shouldFilter)
                {
                    mApplyFilterUserIds.add(Long.valueOf(account.userID));
                }
                else
                {
                    mDoNotFilterUserIds.add(Long.valueOf(account.userID));
                }
            }
        }
        restart();
    }

    /**
     * Leaves filter terms, the listener, in-flight task fields and mPollCount untouched.
     */
    private synchronized void cleanUp()
    {
        Log.debug(TweetStore.class, "cleanUp");
        mUsers.clear();
        mOrderedTweets.clear();
        mDoNotFilterUserIds.clear();
        mApplyFilterUserIds.clear();
        mUserRetweets.clear();
        mUserFavourites.clear();
        mMaxUserTimeLineTweetID = 0;
    }

    /**
     * The locale is refreshed on every call, but networking starts only when the store is not
     * already started, so repeated calls do not restart polling.
     */
    public void start()
    {
        Log.debug(TweetStore.class, "start");
        mLocale = AppContextProvider.getContext().getResources().getConfiguration().locale;
        if (!mStarted)
        {
            mStarted = true;
            startNetworking();
        }
    }

    /**
     * Clears mStarted and cancels the pending poll; requests already in flight still deliver their
     * results.
     */
    public void stop()
    {
        Log.debug(TweetStore.class, "stop");
        stopNetworking();
    }

    /**
     * stopNetworking forces mStarted to false, so the previous value is saved and restored first;
     * startNetworking then polls again only if the store was started before this call.
     */
    public void restart()
    {
        Log.debug(TweetStore.class, "restart");
        final boolean started = mStarted;
        stopNetworking();
        mStarted = started;
        startNetworking();
    }

    /**
     * Reloads config and clears all stored tweets, retweets and favourites, then restarts.
     */
    public void reset()
    {
        Log.debug(TweetStore.class, "reset");
        updateFromSocialConfig();
    }

    /**
     * Without internet no poll event is registered, so polling stays off until startNetworking
     * runs again or refreshAllTweetFeeds is called.
     */
    private void startNetworking()
    {
        if (mStarted)
        {
            Log.debug(TweetStore.class, "startNetworking");
            if (Utils.hasInternet())
            {
                startPolling();
            }
        }
    }

    private void refreshTwitProxyTimeline()
    {
        Log.debug(TweetStore.class, "refreshTwitProxyTimeline");
        requestTwitProxyTimeline();
    }

    private void refreshUserTimeline()
    {
        Log.debug(TweetStore.class, "refreshUserTimeline");
        requestUserTimelineTweetsFromTwitterRESTApi();
    }

    private void refreshUserFavourites()
    {
        Log.debug(TweetStore.class, "refreshUserFavourites");
        requestUserFavourites();
    }

    /**
     * Removes only the poll runnable; retry runnables posted from onFailed stay queued.
     */
    private void cancelPollEvent()
    {
        Log.debug(TweetStore.class, "cancelPollEvent");
        mMainThreadHandler.removeCallbacks(mPollRunnable);
    }

    /**
     * Removing first keeps at most one poll pending. The config interval is in seconds and
     * multiplied by 1000 for the Handler, so 60 gives 60000 ms.
     */
    private void registerPollEvent()
    {
        mMainThreadHandler.removeCallbacks(mPollRunnable); // remove existing one
        mMainThreadHandler.postDelayed(mPollRunnable, com.drarivex.shared.engine.config.Config.getLong("social-twitter-poll-interval") * 1000);
        Log.debug(TweetStore.class, "RegisterPollEvent interval: " + com.drarivex.shared.engine.config.Config.getLong("social-twitter-poll-interval")
                + "sec");
    }

    /**
     * Skipped while a request is in flight or when not signed in. It asks for up to 200 statuses,
     * and once a timeline batch has been seen only statuses newer than mMaxUserTimeLineTweetID.
     */
    private void requestUserTimelineTweetsFromTwitterRESTApi()
    {
        Log.debug(TweetStore.class, "requestUserTimelineTweetsFromTwitterRESTApi");
        if (mGetUserTimeLineTask == null)
        {
            if (getAccount().isSignedIn())
            {
                final Paging paging = new Paging();
                paging.setCount(200);
                if (mMaxUserTimeLineTweetID > 0)
                {
                    paging.setSinceId(mMaxUserTimeLineTweetID);
                }
                mGetUserTimeLineTask = new GetUserTimeLineTask(getAccount().getTwitter(), paging, new OnReceivedStatuses()
                {
                    @Override
                    public void onReceivedStatuses(ResponseList<Status> statuses)
                    {
                        Log.debug(TweetStore.class, "GetUserTimeLineTask:onReceivedStatuses: size=" + statuses.size());
                        handleTweets(statuses, TweetSource.USER_TIMELINE);
                        mGetUserTimeLineTask = null;
                    }

                    @Override
                    public void onFailed(int error, int resetAfter)
                    {
                        AppAnalytics.getInstance().twitterError(error);
                        Log.debug(TweetStore.class, "GetUserTimeLineTask:onFailed:error: " + error + " resetAfter: " + resetAfter);
                        // With a positive resetAfter the task field stays set until the retry
                        // runs, so polls in between skip this request; the retry fires after
                        // resetAfter seconds, e.g. 15 gives 15000 ms.
                        if (resetAfter > 0)
                        {
                            mMainThreadHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mGetUserTimeLineTask = null;
                                    requestUserTimelineTweetsFromTwitterRESTApi();
                                }
                            }, resetAfter * 1000);
                        }
                        else
                        {
                            // Without a reset delay the slot is freed at once and the listener
                            // hears that nothing changed.
                            mGetUserTimeLineTask = null;
                            notifyListenerOfNoTweets();
                        }
                    }
                });
                mGetUserTimeLineTask.executeInParallel();
            }
        }
    }

    /**
     * Same single-flight and retry scheme as the timeline request, but a failure without reset
     * delay does not notify the listener.
     */
    private void requestUserFavourites()
    {
        if (mGetUserFavouritesTask == null)
        {
            if (getAccount().isSignedIn())
            {
                mGetUserFavouritesTask = new GetUserFavouritesTask(getAccount().getTwitter(), new OnReceivedStatuses()
                {
                    @Override
                    public void onReceivedStatuses(ResponseList<Status> statuses)
                    {
                        Log.debug(TweetStore.class, "GetUserFavouritesTask: size=" + statuses.size());
                        handleFavourites(statuses);
                        mGetUserFavouritesTask = null;
                    }

                    @Override
                    public void onFailed(int error, int resetAfter)
                    {
                        AppAnalytics.getInstance().twitterError(error);
                        Log.debug(TweetStore.class, "GetUserFavouritesTask:onFailed:error: " + error + " resetAfter: " + resetAfter);
                        if (resetAfter > 0)
                        {
                            mMainThreadHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mGetUserFavouritesTask = null;
                                    requestUserFavourites();
                                }
                            }, resetAfter * 1000);
                        }
                        else
                        {
                            mGetUserFavouritesTask = null;
                        }
                    }
                });
                mGetUserFavouritesTask.executeInParallel();
            }
        }
    }

    /**
     * Runs whether or not the user is signed in, fetching from the configured proxy URL. A failure
     * notifies no-change and is retried only by the next poll.
     */
    private void requestTwitProxyTimeline()
    {
        Log.debug(TweetStore.class, "requestTwitProxyTimeline");
        if (mTwitProxyTimelineTask == null)
        {
            mTwitProxyTimelineTask = new GetTwitProxyTimeline(new OnTwitProxyReceivedStatus()
            {
                @Override
                public void onReceivedStatuses(List<Status> statuses)
                {
                    Log.debug(TweetStore.class, "TwitProxyTimelineTask:onReceivedStatuses:size=" + statuses.size());
                    handleTweets(statuses, TweetSource.TWIT_PROXY);
                    mTwitProxyTimelineTask = null;
                }

                @Override
                public void onFailed(int error)
                {
                    Log.debug(TweetStore.class, "requestTwitProxyTimeline:onFailed:error: " + error);
                    notifyListenerOfNoTweets();
                    mTwitProxyTimelineTask = null;
                }
            });
            mTwitProxyTimelineTask.executeInParallel(com.drarivex.shared.engine.config.Config.getString("social-twitproxy-url"));
        }
    }

    private void stopNetworking()
    {
        Log.debug(TweetStore.class, "stopNetworking");
        mStarted = false;
        cancelPollEvent();
    }

    /**
     * Resets the poll counter, cancels any pending poll and refreshes every feed right away; that
     * refresh registers the next poll.
     */
    private void startPolling()
    {
        Log.debug(TweetStore.class, "startPolling");
        mPollCount = 0;
        cancelPollEvent();
        refreshAllTweetFeeds();
    }

    /**
     * Matches either a status's own id or, for a stored retweet, its original's id. If retweet R
     * of tweet T is stored, tweetWithID(T) returns R. Returns null when nothing matches.
     */
    Status tweetWithID(long id)
    {
        for (Status tweet : mOrderedTweets)
        {
            if (tweet.getId() == id)
            {
                return tweet;
            }
            else if ((tweet.isRetweet()) && (tweet.getRetweetedStatus().getId() == id))
            {
                return tweet;
            }
        }
        return null;
    }

    public boolean hasTweets()
    {
        return !mOrderedTweets.isEmpty();
    }

    /**
     * Deep-copies the list by a Java serialization round trip, so callers get Status objects
     * separate from the store's. On any failure it logs, reports the exception and returns an
     * empty list. Non-Status elements are skipped, and the copy's cost grows with the store size.
     */
    public List<Status> getAllTweets()
    {
        final long time = System.currentTimeMillis();
        Object obj = null;
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(mOrderedTweets);
            out.flush();
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            obj = in.readObject();
        }
        catch (Exception e)
        {
            Log.error(getClass(), "getAllTweets() failed:" + e.getLocalizedMessage());
            AppAnalytics.getInstance().onHandledException(e);
        }
        Log.debug(TweetStore.class, "getAllTweets (deep copy) took: " + (System.currentTimeMillis() - time) + "ms");
        final List<Status> theTweets = new ArrayList<Status>();
        if ((obj != null) && (obj instanceof List))
        {
            for (Object x : (List) obj)
            {
                if ((x != null) && (x instanceof Status))
                {
                    theTweets.add((Status) x);
                }
            }
        }
        return theTweets;
    }

    public TwitterAccount getAccount()
    {
        return mTwitterAccount;
    }

    /**
     * Returns the tweet when it was stored and null when it was rejected. Each stored tweet
     * triggers a full re-sort, so a batch of n accepted tweets sorts n times.
     */
    private synchronized twitter4j.Status filterTweet(twitter4j.Status tweet, TweetSource currentSource)
    {

        if ((currentSource == TweetSource.USER_TIMELINE) || (currentSource == TweetSource.USER_COMPOSED_TWEET))
        {
            if (!filterTimelineTweet(tweet))
            {
                tweet = null;
            }
        }
        else
        {
            if (!filterTwitProxy(tweet))
            {
                tweet = null;
            }
        }

        // Some timeline branches, such as own tweets and mentions, never check the retweeted
        // original, so duplicates by id or by original id are rejected here before insertion.
        if (tweet != null)
        {
            if (tweetWithID(tweet.getId()) != null)
            {
                tweet = null;
            }
            else if ((tweet.isRetweet()) && (tweetWithID(tweet.getRetweetedStatus().getId()) != null))
            {
                tweet = null;
            }
            else
            {
                mOrderedTweets.add(tweet);
                Collections.sort(mOrderedTweets, sTweetComparator);
                if (!mUsers.containsKey(tweet.getUser().getId()))
                {
                    mUsers.put(tweet.getUser().getId(), tweet.getUser());
                }
            }
        }
        return tweet;
    }

    /**
     * Rejects statuses already stored, statuses without a user and users in neither id list. With
     * terms ["sale"] and a user in the apply list, "Big SALE today" lowercases to contain "sale"
     * and is accepted. With no terms, apply-list users are always rejected.
     */
    private boolean filterTwitProxy(twitter4j.Status tweet)
    {
        final String tweetLower = tweet.getText().toLowerCase(mLocale);

        boolean isGood = false;

        if (tweetWithID(tweet.getId()) == null)
        {
            if (tweet.getUser() == null)
            {
                isGood = false;
            }
            else if (mDoNotFilterUserIds.contains(tweet.getUser().getId()))
            {
                isGood = true;
            }
            else if (mApplyFilterUserIds.contains(tweet.getUser().getId()))
            {
                for (String filter : mFilterTerms)
                {
                    if (tweetLower.contains(filter))
                    {
                        isGood = true;
                        break;
                    }
                }
            }
        }

        return isGood;
    }

    private boolean filterTimelineTweet(twitter4j.Status tweet)
    {
        // keep track of any of the users retweets
        if (tweet.isRetweetedByMe())
        {
            // Keyed by this status's own id, with the user's retweet id as value. addRetweet also
            // posts a modified notification for each such status, even when it is rejected below.
            addRetweet(tweet.getId(), tweet.getCurrentUserRetweetId());
        }
        final String tweetLower = tweet.getText().toLowerCase(mLocale);

        // handle 'to me' / 'from me' tweets
        boolean ret = true;
        // A status whose id, or retweeted id, is already stored is never added twice.
        if (tweetWithID(tweet.getId()) != null)
        {

            ret = false;
        }
        else if (getAccount().isSignedIn())
        {
            // A status the user retweeted is kept without any term filter unless its original is
            // already stored.
            if (tweet.isRetweetedByMe())
            {
                if ((tweet.isRetweet()) && (tweetWithID(tweet.getRetweetedStatus().getId()) != null))
                {
                    ret = false;
                }
                else if (tweetWithID(tweet.getId()) != null)
                {
                    ret = false;
                }

            }
            else if ((tweet.isRetweet()) && (tweet.getUser().getId() == getAccount().getUserId()))
            {
                // A retweet made by the signed-in user is kept unless the original is already
                // stored.
                if (tweetWithID(tweet.getRetweetedStatus().getId()) != null)
                {
                    ret = false;
                }
            }
            else if ((tweet.getUser().getId() == getAccount().getUserId())
                    || ((tweet.isRetweet()) && (tweet.getRetweetedStatus().getUser().getId() == getAccount().getUserId()))
                    || (tweetLower.contains(getAccount().getScreenName().toLowerCase(mLocale))))
            {
                // tweets from the user, retweets of the user and mentions of the user are always kept
            }
            else
            {
                // Other users' statuses must contain a filter term; with no terms every one is
                // kept. With terms ["goal"], "What a Goal" is kept and "hello" is rejected.
                if (tweet.isRetweet() && (tweetWithID(tweet.getRetweetedStatus().getId()) != null))
                {
                    ret = false;
                }
                else if (!mFilterTerms.isEmpty())
                {
                    ret = false;
                    for (String filter : mFilterTerms)
                    {
                        if (tweetLower.contains(filter))
                        {
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }
        else
        {
            // When signed out the same rule applies to every status, since no own-tweet or mention
            // exceptions exist without an account.
            if (tweet.isRetweet() && (tweetWithID(tweet.getRetweetedStatus().getId()) != null))
            {
                ret = false;
            }
            else if (!mFilterTerms.isEmpty())
            {
                ret = false;
                for (String filter : mFilterTerms)
                {
                    if (tweetLower.contains(filter))
                    {
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Composed tweets follow the timeline rules but never move the since-id, because their source
     * is not USER_TIMELINE.
     */
    public void addUserTweet(twitter4j.Status status)
    {
        processTweets(Arrays.asList(status), TweetSource.USER_COMPOSED_TWEET);
    }

    /**
     * Filters each status in order, then sends one notification for the whole batch.
     */
    private void processTweets(List<twitter4j.Status> tweetArray, final TweetSource currentSource)
    {
        Log.debug(TweetStore.class, "processTweets size=" + tweetArray.size() + " source=" + currentSource.toString());
        final long time = System.currentTimeMillis();
        boolean newTweetsAdded = false;
        for (twitter4j.Status tweet : tweetArray)
        {
            if (filterTweet(tweet, currentSource) != null)
            {
                newTweetsAdded = true;
            }
        }

        if (!tweetArray.isEmpty())
        {
            // Takes the first status's id, which for a timeline response is its newest, and only
            // ever raises the since-id. Stored 100 and a batch starting at 150 gives 150, while a
            // batch starting at 90 leaves 100. This holds even when every status in the batch was
            // rejected.
            final long lastTweetId = tweetArray.get(0).getId();
            if ((currentSource == TweetSource.USER_TIMELINE) && (lastTweetId > mMaxUserTimeLineTweetID))
            {
                mMaxUserTimeLineTweetID = lastTweetId;
            }
        }
        Log.debug(TweetStore.class, "processTweets took " + (System.currentTimeMillis() - time) + "ms");
        // An empty or fully rejected batch still reports no change, so the listener hears once per
        // completed request.
        if (newTweetsAdded)
        {
            notifyListenerOfNewTweets();
        }
        else
        {
            notifyListenerOfNoTweets();
        }

    }

    /**
     * Calls the listener directly on the calling thread, unlike the added and modified
     * notifications, which are posted to the main thread.
     */
    private void notifyListenerOfNoTweets()
    {
        Log.debug(TweetStore.class, "notifyListenerOfNoTweets");
        if ((mListener != null) && (mListener.get() != null))
        {
            mListener.get().tweetStoreTweetsNotModified();
        }
    }

    /**
     * The listener is looked up when the posted runnable runs, so one cleared or collected in
     * between receives nothing.
     */
    private void notifyListenerOfNewTweets()
    {
        Log.debug(TweetStore.class, "notifyListenerOfNewTweets");
        mMainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if ((mListener != null) && (mListener.get() != null))
                {
                    mListener.get().tweetStoreTweetsAdded();
                }
            }
        });
    }

    private void notifyListenerOfModifiedTweets()
    {
        Log.debug(TweetStore.class, "notifyListenerOfModifiedTweets");
        mMainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if ((mListener != null) && (mListener.get() != null))
                {
                    mListener.get().tweetStoreTweetsModified();
                }
            }
        });
    }

    /**
     * Passing null clears the listener.
     */
    public void setListener(TweetStoreListener listener)
    {
        Log.debug(TweetStore.class, "setListener");
        if (listener == null)
        {
            mListener = null;
        }
        else
        {
            mListener = new WeakReference<TweetStoreListener>(listener);
        }
    }

    private void handleTweets(List<twitter4j.Status> statuses, TweetSource source)
    {
        Log.debug(TweetStore.class, "handleTweets size=" + statuses.size() + " source=" + source.toString());
        processTweets(statuses, source);
    }

    /**
     * Counts only ids not already in the set, so re-fetching known favourites causes no
     * notification. With 3 favourites of which 2 are known, count is 1 and a modified notification
     * is posted if the store holds tweets.
     */
    private void handleFavourites(ResponseList<Status> statuses)
    {
        Log.debug(TweetStore.class, "handleFavourites size=" + statuses.size());
        int count = 0;
        for (twitter4j.Status status : statuses)
        {
            if (addFavourite(status.getId()))
            {
                ++count;
            }
        }
        if ((count > 0) && hasTweets())
        {
            notifyListenerOfModifiedTweets();
        }
    }

    /**
     * A manual refresh always includes the user feeds when signed in.
     */
    public void refreshAllTweetFeeds()
    {
        refreshAllTweetFeeds(true);
    }

    /**
     * @param user - if true an additional request is made to the users timeline feed
     */
    void refreshAllTweetFeeds(boolean user)
    {
        // User feeds need both sign-in and the flag, while the proxy feed is always requested.
        // Re-registering resets the timer, so a manual refresh pushes the next poll a full
        // interval away.
        if (mTwitterAccount.isSignedIn() && user)
        {
            refreshUserTimeline();
            refreshUserFavourites();
        }
        refreshTwitProxyTimeline();
        registerPollEvent();
    }

    /**
     * Overwrites any earlier retweet id for the same tweet and always notifies.
     */
    public void addRetweet(long tweetId, long retweetId)
    {
        Log.debug(TweetStore.class, "addRetweet RetweetedStatus=" + tweetId + " UserRetweet=" + retweetId);
        mUserRetweets.put(tweetId, retweetId);
        notifyListenerOfModifiedTweets();
    }

    /**
     * Call only after hasUserRetweeted returns true: the map returns null for an unknown id, and
     * unboxing that null to long throws.
     */
    public long getUserRetweet(long tweetId)
    {
        return mUserRetweets.get(tweetId);
    }

    /**
     * Notifies even when no mapping existed for the id.
     */
    public void removeRetweet(long tweetId)
    {
        Log.debug(TweetStore.class, "removeRetweet of RetweetedStatus=" + tweetId);
        mUserRetweets.remove(tweetId);
        notifyListenerOfModifiedTweets();
    }

    public Boolean hasUserRetweeted(long tweetId)
    {
        return mUserRetweets.containsKey(tweetId);
    }

    /**
     * Returns true only when the id was new. Unlike removeFavourite it sends no notification;
     * handleFavourites decides that for whole batches.
     */
    public boolean addFavourite(long tweetId)
    {
        Log.debug(TweetStore.class, "addFavourite Status=" + tweetId);
        return mUserFavourites.add(tweetId);
    }

    /**
     * Notifies even when the id was not a favourite.
     */
    public void removeFavourite(long tweetId)
    {
        Log.debug(TweetStore.class, "removeFavourite Status=" + tweetId);
        mUserFavourites.remove(tweetId);
        notifyListenerOfModifiedTweets();
    }

    public Boolean isUserFavourite(long tweetId)
    {
        return mUserFavourites.contains(tweetId);
    }

    /**
     * tweetStoreTweetsNotModified is called directly on whichever thread ran the notifying code,
     * while tweetStoreTweetsAdded and tweetStoreTweetsModified are posted to the main thread.
     */
    public interface TweetStoreListener
    {
        /**
         * Tweets have been requested but no new ones have been added to the store
         */
        public void tweetStoreTweetsNotModified();

        /**
         * New tweets have been added to the store. No existing tweet has changed.
         */
        public void tweetStoreTweetsAdded();

        /**
         * No new tweets have been added but state of the tweet has changes (retweetet)
         */
        public void tweetStoreTweetsModified();

    }
}
