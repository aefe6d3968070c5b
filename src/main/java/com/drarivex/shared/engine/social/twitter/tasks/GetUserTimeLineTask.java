/*
 * Requests one page of the authenticated account's home timeline via getHomeTimeline, with the
 * window set by the given Paging, and reports it to an OnReceivedStatuses listener. It makes the
 * same call as TwitterHomeTimeLinePageTask, but it extends ParallelAsyncTask and has a public
 * constructor, so outside code can start it. A failure reaches the listener as onFailed with the
 * status code and retry delay, each -1 when unknown.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class GetUserTimeLineTask extends ParallelAsyncTask<Void, Void, ResponseList<twitter4j.Status>> {
    private final Paging mPaging;
    private final Twitter mTwitter;
    private final OnReceivedStatuses mListener;
    private int mErrorCode = -1;
    private int mResetTime = -1;

    public GetUserTimeLineTask(Twitter twitter, Paging paging,
            OnReceivedStatuses listener) {
        mTwitter = twitter;
        mPaging = paging;
        mListener = listener;
    }

    protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
        Meldelio.evaluateEvent(this, "doInBackground", new Object[] { params });
        try {
            // The Paging sets the window: for example, a Paging of page 2 with count 50 asks for
            // the second block of 50 tweets, skipping the newest 50.
            return mTwitter.getHomeTimeline(mPaging);
        } catch (IllegalStateException e) {
            Log.error(GetUserTimeLineTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetUserTimeLineTask.class, "TwitterException", e);
            this.mErrorCode = e.getStatusCode();
            this.mResetTime = e.getRetryAfter();
        }
        return null;
    }

    protected void onPostExecute(ResponseList<twitter4j.Status> statuses) {
        Meldelio.evaluateEvent(this, "onPostExecute", new Object[] { statuses });
        // A null result means failure, because each error path in doInBackground returns null.
        if (statuses != null) {
            this.mListener.onReceivedStatuses(statuses);
        } else {
            this.mListener.onFailed(this.mErrorCode, this.mResetTime);
        }
    }
}
