package com.drarivex.shared.engine.social.twitter.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

/**
 * Gets an OAuth request token off the main thread and reports once on the main thread.
 */
class GetTwitterRequestTokenTask extends AsyncTask<Void, Void, RequestToken> {
    private final Twitter mTwitter;
    private final OnReceivedRequestToken mListener;

    /**
     * Constructor
     *
     * @param twitter  twitter4j Twitter instance
     * @param listener the listener to signal when results are ready
     */
    private GetTwitterRequestTokenTask(Twitter twitter, OnReceivedRequestToken listener) {
        mTwitter = twitter;
        mListener = listener;
    }

    @Override
    protected RequestToken doInBackground(Void... params) {
        try {
            // An application context must be available here.
            Context ctx = AppContextProvider.getContext();
            // Twitter redirects to this callback after the user authorizes. The verifier from that
            // step is what GetTwitterAccessTokenTask exchanges for the access token.
            String twitter_callback = ctx.getResources().getString(R.string.twitter_callback);
            return mTwitter.getOAuthRequestToken(twitter_callback);
        } catch (IllegalStateException e) {
            Log.error(GetTwitterRequestTokenTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetTwitterRequestTokenTask.class, "TwitterException", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(RequestToken requestToken) {
        // A null token means one of the caught exceptions occurred.
        if (requestToken != null) {
            mListener.onReceivedRequestToken(requestToken);
        } else {
            mListener.onFailed();
        }
    }

    /**
     * Listener used when asynchronously obtaining a Twitter request token
     */
    public interface OnReceivedRequestToken {
        /**
         * Called upon failure to retrieve a Twitter request token
         */
        void onFailed();

        /**
         * Called upon receiving a Twitter request token
         */
        void onReceivedRequestToken(RequestToken requestToken);
    }
}
