/*
 * Looks up one Twitter user profile by numeric id in the background and reports it through
 * OnReceivedTwitterUser. showUser runs in doInBackground, and exceptions are logged and turned
 * into a null result. onPostExecute then picks onReceivedTwitterUser or onFailed from that null
 * check.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

class TwitterUserTask extends AsyncTask<Void, Void, User> {
    private final Twitter mTwitter;
    private final long mUserId;
    private final OnReceivedTwitterUser mListener;

    private TwitterUserTask(Twitter twitter, long userId, OnReceivedTwitterUser listener) {
        mTwitter = twitter;
        mUserId = userId;
        mListener = listener;
    }

    /**
     * Called from onPostExecute; onFailed gives no reason for the failure.
     */
    public interface OnReceivedTwitterUser {
        public void onReceivedTwitterUser(User user);

        public void onFailed();
    }

    @Override
    protected User doInBackground(Void... params) {
        Meldelio.evaluateEvent(this, "doInBackground", new Object[]{params});
        try {
            // Returning inside the try means both exception types fall through to the shared null
            // return below.
            return mTwitter.showUser(mUserId);
        } catch (IllegalStateException e) {
            Log.error(TwitterUserTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterUserTask.class, "TwitterException", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(User result) {
        Meldelio.evaluateEvent(this, "onPostExecute", new Object[]{result});
        // A null user from showUser would be reported the same way as an exception.
        if (result != null) {
            mListener.onReceivedTwitterUser(result);
        } else {
            mListener.onFailed();
        }
    }
}
