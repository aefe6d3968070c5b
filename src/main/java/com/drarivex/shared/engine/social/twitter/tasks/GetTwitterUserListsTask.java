/*
 * Fetches the Twitter lists owned by the given user id in the background and reports them through
 * this class's own OnReceivedUserLists interface. It logs with android.util.Log under the class's
 * canonical name and keeps no error code. As a result, onFailed cannot tell a network error from a
 * rejected request.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.meldelio.Meldelio;

import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

class GetTwitterUserListsTask extends AsyncTask<Void, Void, List<UserList>> {
    /**
     * The canonical class name is the log tag for both error branches.
     */
    private static final String TAG = GetTwitterUserListsTask.class.getCanonicalName();
    private final Twitter mTwitter;
    private final long mUserId;
    private final OnReceivedUserLists mListener;

    public interface OnReceivedUserLists {
        void onFailed();

        void onReceivedUserLists(List<UserList> list);
    }

    private GetTwitterUserListsTask(Twitter twitter, long userId,
            OnReceivedUserLists listener) {
        mTwitter = twitter;
        mUserId = userId;
        mListener = listener;
    }

    protected List<UserList> doInBackground(Void... params) {
        Meldelio.evaluateEvent(this, "doInBackground", new Object[] { params });
        try {
            return mTwitter.getUserLists(mUserId);
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.e(TAG, "TwitterException", e);
        }
        return null;
    }

    protected void onPostExecute(List<UserList> userLists) {
        Meldelio.evaluateEvent(this, "onPostExecute", new Object[] { userLists });
        // Any non-null list counts as success, even an empty one.
        if (userLists != null) {
            mListener.onReceivedUserLists(userLists);
        } else {
            mListener.onFailed();
        }
    }
}
