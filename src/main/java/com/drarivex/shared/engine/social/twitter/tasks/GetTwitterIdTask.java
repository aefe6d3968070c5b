package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Fetches the signed-in user's numeric id off the main thread and reports once on the main thread.
 */
class GetTwitterIdTask extends AsyncTask<Void, Void, Long> {
    private final Twitter mTwitter;
    private final OnReceivedTwitterId mListener;

    /**
     * Constructor
     *
     * @param twitter  twitter4j Twitter instance
     * @param listener the listener to signal when results are ready
     */
    private GetTwitterIdTask(Twitter twitter, OnReceivedTwitterId listener) {
        mTwitter = twitter;
        mListener = listener;
    }

    @Override
    protected Long doInBackground(Void... params) {
        try {
            // The id is boxed to Long so that null can mean failure.
            return mTwitter.getId();
        } catch (IllegalStateException e) {
            Log.error(GetTwitterIdTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetTwitterIdTask.class, "TwitterException", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Long twitterId) {
        // Unboxed only after the null check, so onReceivedTwitterId() always gets a real id.
        if (twitterId != null) {
            mListener.onReceivedTwitterId(twitterId);
        } else {
            mListener.onFailed();
        }
    }

    /**
     * Listener used when asynchronously obtaining a Twitter id
     */
    public interface OnReceivedTwitterId {
        /**
         * Called upon failure to retrieve a Twitter id
         */
        void onFailed();

        /**
         * Called upon receiving a Twitter id
         */
        void onReceivedTwitterId(long twitterId);
    }
}
