package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Fetches the ids of the accounts the signed-in user follows, off the main thread, and reports
 * once on the main thread.
 */
class GetTwitterFriendsIdsTask extends AsyncTask<Void, Void, IDs> {
    private final Twitter mTwitter;
    private final OnReceivedTwitterFriendsIdsListener mListener;

    /**
     * Constructor
     *
     * @param twitter  twitter4j Twitter instance
     * @param listener the listener to signal when results are ready
     */
    private GetTwitterFriendsIdsTask(Twitter twitter,
                                     OnReceivedTwitterFriendsIdsListener listener) {
        mTwitter = twitter;
        mListener = listener;
    }

    @Override
    protected IDs doInBackground(Void... params) {
        try {
            // Cursor -1 asks for the first page only; later pages are never requested, so very
            // long lists are cut short.
            return mTwitter.getFriendsIDs(-1);
        } catch (IllegalStateException e) {
            Log.error(GetTwitterFriendsIdsTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetTwitterFriendsIdsTask.class, "TwitterException", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(IDs twitterFriendsIds) {
        // A null result means one of the caught exceptions occurred.
        if (twitterFriendsIds != null) {
            mListener.onReceivedTwitterFriendsIds(twitterFriendsIds.getIDs());
        } else {
            mListener.onFailed();
        }
    }

    /**
     * Listener used when asynchronously obtaining a Twitter friends ids list
     */
    public interface OnReceivedTwitterFriendsIdsListener {
        /**
         * Called upon failure to retrieve a Twitter friends ids list
         */
        void onFailed();

        /**
         * Called upon receiving a Twitter friends ids list
         */
        void onReceivedTwitterFriendsIds(long[] twitterFriendsIds);
    }
}
