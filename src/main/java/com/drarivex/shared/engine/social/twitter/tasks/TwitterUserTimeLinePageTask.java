/*
 * Fetches one page of a user's tweet timeline in the background and passes it to a shared
 * OnReceivedStatuses listener. doInBackground calls getUserTimeline with the user id when mUserId
 * is positive, or the overload without an id otherwise; both calls use the caller's Paging. On a
 * TwitterException it keeps the HTTP status code and the retry-after value so that onPostExecute
 * can hand both to onFailed. Any other failure leaves both at -1.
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

class TwitterUserTimeLinePageTask extends ParallelAsyncTask<Void, Void, ResponseList<twitter4j.Status>> {
    private final Twitter mTwitter;
    private final long mUserId;
    private final OnReceivedStatuses mListener;
    private final Paging mPaging;
    /**
     * -1 means no code was captured; it reaches onFailed when an IllegalStateException, not a
     * TwitterException, ended the request.
     */
    private int mErrorCode = -1;
    /**
     * Filled from the exception's getRetryAfter value, so a listener that gets onFailed(code, -1)
     * received no retry hint.
     */
    private int mResetTime = -1;

    private TwitterUserTimeLinePageTask(Twitter twitter, long userId, Paging paging, OnReceivedStatuses listener) {
        super();
        // Logs the requested id when the task is built, before it runs, so a 0 or negative id
        // shows up ahead of the own-timeline call.
        Log.debug(TwitterUserTimeLinePageTask.class, "userId=" + userId);
        mTwitter = twitter;
        mUserId = userId;
        mPaging = paging;
        mListener = listener;
    }

    @Override
    protected ResponseList<twitter4j.Status> doInBackground(Void... params) {
        Meldelio.evaluateEvent(this, "doInBackground", new Object[]{params});
        try {
            // A non-positive user id means the authenticated user's own timeline
            if (mUserId > 0) {
                System.out.println("return"+mTwitter.getUserTimeline(mUserId, mPaging));
                return mTwitter.getUserTimeline(mUserId, mPaging);
            }
            System.out.println("return2"+mTwitter.getUserTimeline(mPaging));
            // Reached when userId is 0 or below; this overload loads the timeline of the account
            // the Twitter instance is authenticated as.
            return mTwitter.getUserTimeline(mPaging);
        } catch (IllegalStateException e) {
            Log.error(TwitterUserTimeLinePageTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterUserTimeLinePageTask.class, "TwitterException", e);
            mErrorCode = e.getStatusCode();
            // Both fields are set in the same catch, so they come from the same exception or both
            // stay -1.
            mResetTime = e.getRetryAfter();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ResponseList<twitter4j.Status> result) {
        Meldelio.evaluateEvent(this, "onPostExecute", new Object[]{result});
        // A non-null but empty page is still a success; only null routes to onFailed.
        if (result != null) {
            mListener.onReceivedStatuses(result);
        } else {
            mListener.onFailed(mErrorCode, mResetTime);
        }
    }
}
