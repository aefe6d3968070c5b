/*
 * Loads one page of tweets from a Twitter list on a worker thread and hands it to the nested
 * OnReceivedStatuses callback. The caller's Paging sets which page and how many tweets;
 * doInBackground passes it with the list id to getUserListStatuses. onPostExecute calls
 * onReceivedStatuses with the page, or onFailed when the fetch gave null.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

class TwitterUserListPageTask extends AsyncTask<Void, Void, ResponseList<twitter4j.Status>> {
    private final Twitter mTwitter;
    private final Paging mPaging;
    private final OnReceivedStatuses mListener;
    private final int mUserListId;

    private TwitterUserListPageTask(Twitter twitter, int userListId, Paging paging, OnReceivedStatuses listener) {
        mTwitter = twitter;
        mPaging = paging;
        mListener = listener;
        mUserListId = userListId;
    }

    public interface OnReceivedStatuses {
        public void onReceivedStatuses(ResponseList<twitter4j.Status> statuses);

        /**
         * Takes no arguments because this task records nothing about why the request failed.
         */
        public void onFailed();
    }

    @Override
    protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
        Meldelio.evaluateEvent(this, "doInBackground", new Object[]{params});
        try {
            // Either exception type ends with only a log entry, and the null return below is all
            // the listener learns.
            return mTwitter.getUserListStatuses(mUserListId, mPaging);
        } catch (IllegalStateException e) {
            Log.error(TwitterUserListPageTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterUserListPageTask.class, "TwitterException", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ResponseList<twitter4j.Status> result) {
        Meldelio.evaluateEvent(this, "onPostExecute", new Object[]{result});
        // An empty page is still non-null, so it counts as success and not as failure.
        if (result != null) {
            mListener.onReceivedStatuses(result);
        } else {
            mListener.onFailed();
        }
    }
}
