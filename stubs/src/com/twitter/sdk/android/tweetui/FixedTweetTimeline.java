// Stand-in for TwitterKit's fixed timeline (com.twitter.sdk.android.tweetui.FixedTweetTimeline),
// which is not served: the tweets it is built with, in their order.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

public class FixedTweetTimeline {
    final List<Tweet> tweets;

    FixedTweetTimeline(List<Tweet> tweets) {
        this.tweets = tweets != null ? new ArrayList<Tweet>(tweets) : new ArrayList<Tweet>();
    }

    public static class Builder {
        private List<Tweet> mTweets;

        public Builder setTweets(List<Tweet> tweets) {
            mTweets = tweets;
            return this;
        }

        public FixedTweetTimeline build() {
            return new FixedTweetTimeline(mTweets);
        }
    }
}
