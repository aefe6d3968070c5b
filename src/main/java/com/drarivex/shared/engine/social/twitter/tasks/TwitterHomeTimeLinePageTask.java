/*
 * Requests one page of the authenticated account's home timeline, using the given Paging, on a
 * plain AsyncTask, and reports it to an OnReceivedStatuses listener. The background step returns
 * null on either caught exception, storing the HTTP status and retry delay only for a
 * TwitterException. onPostExecute then runs on the UI thread and uses that null to choose onFailed
 * over onReceivedStatuses.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

class TwitterHomeTimeLinePageTask extends AsyncTask<Void, Void, ResponseList<twitter4j.Status>> {
    private final Paging mPaging;
    private final Twitter mTwitter;
    private final OnReceivedStatuses mListener;
    /**
     * A value of -1 in either field means the service supplied no value or the failure was not a
     * TwitterException.
     */
    private int mErrorCode = -1;
    private int mResetTime = -1;

    private TwitterHomeTimeLinePageTask(Twitter twitter, Paging paging,
            OnReceivedStatuses listener) {
        mTwitter = twitter;
        mPaging = paging;
        mListener = listener;
    }

    protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
        Meldelio.evaluateEvent(this, "doInBackground", new Object[] { params });
        try {
            return mTwitter.getHomeTimeline(mPaging);
        } catch (IllegalStateException e) {
            Log.error(TwitterHomeTimeLinePageTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterHomeTimeLinePageTask.class, "TwitterException", e);
            this.mErrorCode = e.getStatusCode();
            this.mResetTime = e.getRetryAfter();
        }
        return null;
    }

    protected void onPostExecute(ResponseList<twitter4j.Status> statuses) {
        Meldelio.evaluateEvent(this, "onPostExecute", new Object[] { statuses });
        // Only a null result marks failure, so an empty page still goes to onReceivedStatuses.
        if (statuses != null) {
            this.mListener.onReceivedStatuses(statuses);
        } else {
            this.mListener.onFailed(this.mErrorCode, this.mResetTime);
        }
    }
}
