/*
 * Loads one page of tweets from a Twitter list, with the page chosen by the Paging passed in, and
 * delivers it to an OnReceivedStatuses listener. Error details from a TwitterException are stored
 * in fields on the worker thread. AsyncTask then runs onPostExecute on the UI thread, which reads
 * those fields, so the listener sees them only through onFailed.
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

class GetTwitterUserListPageTask extends AsyncTask<Void, Void, ResponseList<twitter4j.Status>> {
    private final Paging mPaging;
    private final Twitter mTwitter;
    private final OnReceivedStatuses mListener;
    private final int mUserListId;
    /**
     * Both stay -1 unless a TwitterException sets them, so an IllegalStateException reaches
     * onFailed as (-1, -1).
     */
    private int mErrorCode = -1;
    private int mResetTime = -1;

    private GetTwitterUserListPageTask(Twitter twitter, int userListId,
            Paging paging, OnReceivedStatuses listener) {
        mTwitter = twitter;
        mPaging = paging;
        mListener = listener;
        mUserListId = userListId;
    }

    protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
        Meldelio.evaluateEvent(this, "doInBackground", new Object[] { params });
        try {
            return mTwitter.getUserListStatuses(mUserListId, mPaging);
        } catch (IllegalStateException e) {
            Log.error(GetTwitterUserListPageTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetTwitterUserListPageTask.class, "TwitterException", e);
            this.mErrorCode = e.getStatusCode();
            // getRetryAfter gives the number of seconds the service asks the caller to wait before
            // sending another request.
            this.mResetTime = e.getRetryAfter();
        }
        return null;
    }

    protected void onPostExecute(ResponseList<twitter4j.Status> statuses) {
        Meldelio.evaluateEvent(this, "onPostExecute", new Object[] { statuses });
        // Null means failure here, because every error path in doInBackground returns null.
        if (statuses != null) {
            this.mListener.onReceivedStatuses(statuses);
        } else {
            this.mListener.onFailed(this.mErrorCode, this.mResetTime);
        }
    }
}
