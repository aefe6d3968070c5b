/*
 * Shows a tweet feed as a list inside a tab, with swipe-to-refresh. onViewCreated finds the views,
 * starts the first load, and hooks the refresh gesture to the same getTweets call. getTweets uses
 * Retrofit with Moshi to fetch Tweet objects from the URL stored under the Config key
 * "twitter-feed". On success it wraps them in a fixed timeline adapter for the ListView. Both
 * success and failure turn off the refresh spinner. onResume and onPause mark the start and end of
 * the visible time with the analytics social-view calls.
 */
package com.drarivex.contentbase.ui.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.rest.TwitterService;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.FixedTweetTimeline;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class TwitterKitFragment extends TabFragment {

    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Body of the last successful response, replaced on each successful load.
     */
    private List<Tweet> mTwitterFeed;

    /**
     * Compose tap area found in onViewCreated, or null if the layout has no such view.
     */
    private RelativeLayout mComposeArea = null;

    @Override
    protected int getLayoutId() {
		Meldelio.evaluateEvent(this, "getLayoutId", null);
        return R.layout.frag_twitter_kit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The options menu and the blank title are set only when the fragment is attached to an
        // activity.
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            setHasOptionsMenu(true);
            getActivity().setTitle("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppAnalytics.getInstance().startSocialView(); // Twitter views are tracked as social views.
    }

    @Override
    public void onPause() {
        super.onPause();

        AppAnalytics.getInstance().endSocialView();  // Twitter views are tracked as social views.
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
Meldelio.evaluateEvent(this, "onViewCreated", new Object[] { view, savedInstanceState });
        if(view != null) {
            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_social_list_view);

            mListView = (ListView) view.findViewById(R.id.listview);

            // The first load starts before the refresh listener is set and never calls
            // setRefreshing(true), so no spinner is shown for it.
            getTweets();

            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
Meldelio.evaluateEvent(this, "onRefresh", null);
                        // Turns the spinner on explicitly before reloading. onResponse or
                        // onFailure turns it off again.
                        mSwipeRefreshLayout.setRefreshing(true);

                        getTweets();
                    }
                });
                // The refresh spinner cycles through these two colour resources.
                mSwipeRefreshLayout.setColorSchemeResources(
                        R.color.highlight_text, R.color.highlight_text_inactive);
            }

            mComposeArea = (RelativeLayout) view.findViewById(R.id.layout_compose);
            if (mComposeArea != null) {
                mComposeArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
Meldelio.evaluateEvent(this, "onClick", new Object[] { v });
                    }
                });
            }

            TextView composeHashtag = (TextView) view.findViewById(R.id.tweet_compose_hashtag);
            if (composeHashtag != null) {
                // The hashtag text comes from Config rather than from the layout.
                composeHashtag.setText(Config.getString("twitter-hash-tag"));
            }
        }
    }

    private void getTweets() {
Meldelio.evaluateEvent(this, "getTweets", null);
        // The full feed URL is passed whole to twitterFeed.
        String actualUrl = Config.getString("twitter-feed");

        // The base URL is required by Retrofit but unused, as the feed call takes a full URL.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.canBeAnything.whyDoWeNeedThisRetrofit.com/")
                .addConverterFactory(MoshiConverterFactory.create())
                .build();

        // A new Retrofit instance and service are built on every call, including each refresh.
        TwitterService service = retrofit.create(TwitterService.class);
        Call<List<Tweet>> feed = service.twitterFeed(actualUrl);
        // enqueue runs the request in the background, and Retrofit on Android delivers these
        // callbacks on the main thread, so the views can be updated directly inside them.
        feed.enqueue(new Callback<List<Tweet>>() {
            @Override
            public void onResponse(Call<List<Tweet>> call, Response<List<Tweet>> response) {
Meldelio.evaluateEvent(this, "onResponse", new Object[] { call, response });
                Log.debug(InstagramFragment.class, "refreshFeedData RetroFit onResponse()");
                // A response that arrives after the fragment has left its activity is dropped,
                // because getActivity() is needed to build the adapter. In that case the spinner
                // is left as it is.
                if (getActivity() != null) {
                    // A non-2xx status is sent to onFailure with errorBody() appended to the
                    // message, so HTTP errors and network errors end the same way.
                    if (!response.isSuccessful()) {
                        Log.debug(InstagramFragment.class, "response unsuccessful");
                        onFailure(call,
                                new Throwable("response unsuccessful, reason == " + response.errorBody()));
                        return;
                    }
                    mTwitterFeed = response.body();
                    // FixedTweetTimeline serves exactly the fetched list, so each refresh replaces
                    // the whole adapter instead of adding to it.
                    FixedTweetTimeline timeline = new FixedTweetTimeline.Builder().setTweets(mTwitterFeed).build();
                    final TweetTimelineListAdapter adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(timeline).build();
                    mListView.setAdapter(adapter);
                    mSwipeRefreshLayout.setRefreshing(false);
                }

            }

            @Override
            public void onFailure(Call<List<Tweet>> call, Throwable t) {
Meldelio.evaluateEvent(this, "onFailure", new Object[] { call, t });
                Log.debug(InstagramFragment.class, "refreshFeedData RetroFit onFailure()");
                Log.debug(InstagramFragment.class, "onFailure message == " + t.getMessage());
                Log.debug(InstagramFragment.class, "onFailure cause == " + t.getCause());

                // Runs for network errors and for unsuccessful responses forwarded from
                // onResponse. It only stops the spinner, and the list keeps whatever adapter it
                // already had.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
