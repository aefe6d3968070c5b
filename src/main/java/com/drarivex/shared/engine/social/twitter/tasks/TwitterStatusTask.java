/*
 * Fetches one tweet by id off the main thread and reports it to an OnReceivedStatus listener.
 * doInBackground calls showStatus and keeps the HTTP status code of any TwitterException, then
 * onPostExecute sends a non-null tweet to onReceivedStatus and a null result to onFailed with that
 * code.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatus;

import twitter4j.Twitter;
import twitter4j.TwitterException;

class TwitterStatusTask extends AsyncTask<Void, Void, twitter4j.Status> {
    private final Twitter mTwitter;
    private final long mStatusId;
    private final OnReceivedStatus mListener;
    /**
     * Stays -1 unless a TwitterException supplied a status code, so an IllegalStateException also
     * reaches onFailed as -1.
     */
    private int mErrorCode = -1;

    private TwitterStatusTask(Twitter twitter, long statusId, OnReceivedStatus listener) {
        mTwitter = twitter;
        mListener = listener;
        mStatusId = statusId;
    }

    @Override
    protected twitter4j.Status doInBackground(Void... params) {
        Meldelio.evaluateEvent(this, "doInBackground", new Object[]{params});
        try {
            return mTwitter.showStatus(mStatusId);
        } catch (IllegalStateException e) {
            Log.error(TwitterStatusTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterStatusTask.class, "TwitterException", e);
            // Set on the worker thread and read later in onPostExecute; a response with HTTP
            // status 404 ends as onFailed(404).
            mErrorCode = e.getStatusCode();
        }
        // Null is the only failure signal that onPostExecute checks.
        return null;
    }

    @Override
    protected void onPostExecute(twitter4j.Status result) {
        Meldelio.evaluateEvent(this, "onPostExecute", new Object[]{result});
        if (result != null) {
            mListener.onReceivedStatus(result);
        } else {
            mListener.onFailed(mErrorCode);
        }
    }
}
