/*
 * Loads a page of tweets from the list whose slug matches mSlug, among the lists owned by the
 * given user. The first run looks the list up in the getUserLists results and stores its id in the
 * static sListId. Every later instance in the same process skips the lookup and reads that id
 * directly, whatever user and slug it was given. Errors flow through mErrorCode and mResetTime to
 * onFailed, as in the other status tasks.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.util.Log;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

class TwitterGetUsersListSlugTask extends ParallelAsyncTask<Void, Void, ResponseList<twitter4j.Status>> {
    private static final String TAG = TwitterGetUsersListSlugTask.class.getCanonicalName();
    private final Paging mPaging;
    private final String mSlug;
    // Id of the matching list, cached after the first successful lookup
    private static long sListId = -1;
    private final Twitter mTwitter;
    private final long mUserId;
    private final OnReceivedStatuses mListener;
    private int mErrorCode = -1;
    private int mResetTime = -1;

    private TwitterGetUsersListSlugTask(Twitter twitter, long userId,
            Paging paging, String slug, OnReceivedStatuses listener) {
        mTwitter = twitter;
        mUserId = userId;
        mPaging = paging;
        mSlug = slug;
        mListener = listener;
    }

    @Override
    protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
        Meldelio.evaluateEvent(this, "doInBackground", new Object[] { params });
        try {
            // A negative value means no id has been cached yet; -1 is the starting value.
            if (sListId < 0) {
                ResponseList<UserList> userLists = mTwitter.getUserLists(mUserId);
                // The first list whose slug exactly equals mSlug wins. For example, with lists
                // slugged "news" and "sport" and mSlug "sport", the second list's id is cached and
                // its statuses are returned.
                for (UserList list : userLists) {
                    if (list.getSlug().equals(mSlug)) {
                        sListId = list.getId();
                        Log.d(Long.toString(sListId),
                                "List id for twiiter from where we are getting tweet id = "
                                        + Long.toString(sListId) + mUserId);
                        return mTwitter.getUserListStatuses(list.getId(), mPaging);
                    }
                }
            } else {
                return mTwitter.getUserListStatuses(sListId, mPaging);
            }
            // No list matched, so nothing is cached. No exception set the error fields, so the
            // listener gets onFailed(-1, -1).
            return null;
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.e(TAG, "TwitterException", e);
            mErrorCode = e.getStatusCode();
            mResetTime = e.getRetryAfter();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ResponseList<twitter4j.Status> statuses) {
        Meldelio.evaluateEvent(this, "onPostExecute", new Object[] { statuses });
        if (statuses != null) {
            mListener.onReceivedStatuses(statuses);
        } else {
            mListener.onFailed(mErrorCode, mResetTime);
        }
    }
}
