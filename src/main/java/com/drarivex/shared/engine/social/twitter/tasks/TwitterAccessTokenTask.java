/*
 * Completes the OAuth sign-in by exchanging the verifier, received after the user authorizes the
 * app, for an access token. twitter4j matches the verifier against the request token held by the
 * same Twitter instance. This task must therefore run after TwitterRequestTokenTask has succeeded
 * on that instance. On failure only the HTTP status code is passed on, with no retry delay.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

public class TwitterAccessTokenTask extends AsyncTask<Void, Void, AccessToken> {
    private final Twitter mTwitter;
    private final String mOauthVerifier;
    private final OnReceivedAccessToken mListener;
    /**
     * Stays -1 when no TwitterException occurred, for example when an IllegalStateException is
     * thrown instead.
     */
    private int mErrorCode = -1;

    public interface OnReceivedAccessToken {
        void onReceivedAccessToken(AccessToken accessToken);

        void onFailed(int errorCode);
    }

    public TwitterAccessTokenTask(Twitter twitter, String oauthVerifier,
            OnReceivedAccessToken listener) {
        mTwitter = twitter;
        mOauthVerifier = oauthVerifier;
        mListener = listener;
    }

    protected AccessToken doInBackground(Void... params) {
        Meldelio.evaluateEvent(this, "doInBackground", new Object[] { params });
        try {
            return mTwitter.getOAuthAccessToken(mOauthVerifier);
        } catch (IllegalStateException e) {
            Log.error(TwitterAccessTokenTask.class, "IllegalStateException", e);
        } catch (TwitterException e) {
            Log.error(TwitterAccessTokenTask.class, "TwitterException", e);
            mErrorCode = e.getStatusCode();
        }
        return null;
    }

    @Override
    protected void onPostExecute(AccessToken accessToken) {
        Meldelio.evaluateEvent(this, "onPostExecute", new Object[] { accessToken });
        // A non-null token is the only success signal; both catch branches return null.
        if (accessToken != null) {
            mListener.onReceivedAccessToken(accessToken);
        } else {
            mListener.onFailed(mErrorCode);
        }
    }
}
