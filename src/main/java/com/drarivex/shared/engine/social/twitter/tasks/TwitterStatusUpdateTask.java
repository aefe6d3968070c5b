/*
 * Posts a prepared StatusUpdate to Twitter on a background thread and returns the created tweet
 * through the nested OnReceivedStatus callback. doInBackground calls updateStatus and keeps a
 * readable error message when it fails. onPostExecute then calls onReceivedStatus with the new
 * status, or onFailed with that message.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterStatusUpdateTask extends AsyncTask<Void, Void, twitter4j.Status> {
    private final Twitter mTwitter;
    private final OnReceivedStatus mListener;
    private final StatusUpdate mUpdateStatus;
    /**
     * Null until one of the catch blocks fills it, so a null result with no exception caught gives
     * onFailed(null).
     */
    private String mErrorMessage = null;

    public TwitterStatusUpdateTask(Twitter twitter, StatusUpdate updateStatus, OnReceivedStatus listener) {
        mTwitter = twitter;
        mListener = listener;
        mUpdateStatus = updateStatus;
    }

    /**
     * onPostExecute calls exactly one of these two methods, chosen by whether the result is null.
     */
    public interface OnReceivedStatus {
        public void onReceivedStatus(twitter4j.Status status);

        public void onFailed(String errorMessage);
    }

    @Override
    protected twitter4j.Status doInBackground(Void... params) {
        Meldelio.evaluateEvent(this, "doInBackground", new Object[]{params});
        try {
            return mTwitter.updateStatus(mUpdateStatus);
        } catch (IllegalStateException e) {
            Log.error(TwitterStatusUpdateTask.class, "IllegalStateException", e);
            // IllegalStateException carries no API error text, so a fixed message is passed on
            // instead.
            mErrorMessage = "Unknown error occurred.";
        } catch (TwitterException e) {
            Log.error(TwitterStatusUpdateTask.class, "TwitterException", e);
            // Uses the error text from the API response rather than the exception's full message.
            mErrorMessage = e.getErrorMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(twitter4j.Status result) {
        Meldelio.evaluateEvent(this, "onPostExecute", new Object[]{result});
        if (result != null) {
            mListener.onReceivedStatus(result);
        } else {
            mListener.onFailed(mErrorMessage);
        }
    }
}
