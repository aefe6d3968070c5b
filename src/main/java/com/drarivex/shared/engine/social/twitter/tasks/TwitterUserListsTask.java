/*
 * Retrieves the Twitter lists for one user id on a background thread and delivers them through
 * OnReceivedUserLists. doInBackground asks getUserLists for mUserId. onPostExecute sends a
 * non-null result to onReceivedUserLists and null to onFailed.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.meldelio.Meldelio;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

class TwitterUserListsTask extends AsyncTask<Void, Void, ResponseList<UserList>> {
    /**
     * Logging goes straight to android.util.Log under the class's canonical name, unlike the
     * sibling tasks that use the engine's Log helper.
     */
    private static final String TAG = TwitterUserListsTask.class.getCanonicalName();

    private final Twitter mTwitter;
    private final OnReceivedUserLists mListener;
    private final long mUserId;

    private TwitterUserListsTask(Twitter twitter, long userId, OnReceivedUserLists listener) {
        mTwitter = twitter;
        mUserId = userId;
        mListener = listener;
    }

    public interface OnReceivedUserLists {
        public void onReceivedUserLists(ResponseList<UserList> userLists);

        public void onFailed();
    }

    @Override
    protected ResponseList<UserList> doInBackground(Void... params) {
        Meldelio.evaluateEvent(this, "doInBackground", new Object[]{params});
        try {
            // Failures are only logged here; no status code is kept, so onFailed carries no
            // detail.
            return mTwitter.getUserLists(mUserId);
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.e(TAG, "TwitterException", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(ResponseList<UserList> result) {
        Meldelio.evaluateEvent(this, "onPostExecute", new Object[]{result});
        // An empty ResponseList still counts as success; only null routes to onFailed.
        if (result != null) {
            mListener.onReceivedUserLists(result);
        } else {
            mListener.onFailed();
        }
    }
}
