package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/**
 * Exchanges the OAuth verifier for an access token off the main thread. The listener gets exactly
 * one callback, on the main thread.
 */
class GetTwitterAccessTokenTask extends AsyncTask<Void, Void, AccessToken> {
    private final Twitter mTwitter;
    private final String mOauthVerifier;
    private final OnReceivedAccessToken mListener;

    /**
     * Constructor
     *
     * @param twitter       twitter4j Twitter instance
     * @param oauthVerifier oauth verifier string, as retrieved when the
     *                      user completes the oauth authorization step
     * @param listener      the listener to signal when results are ready
     */
    private GetTwitterAccessTokenTask(Twitter twitter, String oauthVerifier, OnReceivedAccessToken listener) {
        mTwitter = twitter;
        mOauthVerifier = oauthVerifier;
        mListener = listener;
    }

    @Override
    protected AccessToken doInBackground(Void... params) {
        try {
            AccessToken accessToken = mTwitter.getOAuthAccessToken(mOauthVerifier);
            return accessToken;
        } catch (IllegalStateException e) {
            Log.error(GetTwitterAccessTokenTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(GetTwitterAccessTokenTask.class, "TwitterException", e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(AccessToken accessToken) {
        // A null token is the only failure signal, so onFailed() covers both caught exception
        // types.
        if (accessToken != null) {
            mListener.onReceivedAccessToken(accessToken);
        } else {
            mListener.onFailed();
        }
    }

    /**
     * Listener used when asynchronously obtaining a Twitter access token
     */
    public interface OnReceivedAccessToken {
        /**
         * Called upon failure to retrieve a Twitter access token
         */
        void onFailed();

        /**
         * Called upon receiving a Twitter access token
         */
        void onReceivedAccessToken(AccessToken accessToken);
    }
}
