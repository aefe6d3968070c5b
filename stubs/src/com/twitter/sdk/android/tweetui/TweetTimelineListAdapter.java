// Stand-in for TwitterKit's timeline adapter (com.twitter.sdk.android.tweetui.TweetTimelineListAdapter),
// which is not served: a list row per tweet of its timeline, the author over the text.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.twitter.sdk.android.core.models.Tweet;

public class TweetTimelineListAdapter extends BaseAdapter {
    private final Context mContext;
    private final FixedTweetTimeline mTimeline;

    TweetTimelineListAdapter(Context context, FixedTweetTimeline timeline) {
        mContext = context;
        mTimeline = timeline;
    }

    @Override
    public int getCount() {
        return mTimeline.tweets.size();
    }

    @Override
    public Tweet getItem(int position) {
        return mTimeline.tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        Tweet tweet = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(tweet.user == null ? ""
                : tweet.user.name + " @" + tweet.user.screenName);
        ((TextView) row.findViewById(android.R.id.text2)).setText(tweet.text);
        return row;
    }

    public static class Builder {
        private final Context mContext;
        private FixedTweetTimeline mTimeline;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTimeline(FixedTweetTimeline timeline) {
            mTimeline = timeline;
            return this;
        }

        public TweetTimelineListAdapter build() {
            return new TweetTimelineListAdapter(mContext, mTimeline);
        }
    }
}
