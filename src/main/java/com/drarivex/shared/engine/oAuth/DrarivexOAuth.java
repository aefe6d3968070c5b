package com.drarivex.shared.engine.oAuth;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * The app's OAuth 1.0a identity on the DrariVex server. The consumer key and secret are the config's
 * server-oauth-consumer-key and server-oauth-consumer-secret; the token endpoints live under
 * server-access-point, beside the account linking ones. The first setup fetches a request token and
 * trades it for an access token; the token and its secret are then kept in the app's preferences and
 * reused. The consumer that getAccessToken returns signs every OAuthServerRequest to the server.
 */
public class DrarivexOAuth {

    /**
     * failStep values of accessTokenRetrievalFailed.
     */
    public static final int FAIL_REQUEST_TOKEN = 1;
    public static final int FAIL_ACCESS_TOKEN = 2;

    static final String PREF_TOKEN = "drarivex_oauth_token";
    static final String PREF_TOKEN_SECRET = "drarivex_oauth_token_secret";
    private static final String RESPONSE_USER_ID = "user_id";

    private static DrarivexOAuth sInstance;

    private CommonsHttpOAuthConsumer mConsumer;
    private boolean mRestored = false;
    /**
     * Listeners waiting for the retrieval under way; null while none runs.
     */
    private List<DrariVexOAuthListener> mPending;

    public interface DrariVexOAuthListener {
        void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer);

        void accessTokenRetrievalFailed(int failStep);
    }

    public static synchronized DrarivexOAuth getInstance() {
        if (sInstance == null) {
            sInstance = new DrarivexOAuth();
        }
        return sInstance;
    }

    private DrarivexOAuth() {
    }

    private static CommonsHttpOAuthConsumer newConsumer() {
        return new CommonsHttpOAuthConsumer(Config.getString("server-oauth-consumer-key"),
                Config.getString("server-oauth-consumer-secret"));
    }

    /**
     * Reads a saved token the first time it is needed.
     */
    private void restoreIfNeeded() {
        if (!mRestored) {
            mRestored = true;
            String token = GameUtils.getStringPref(PREF_TOKEN, "");
            String secret = GameUtils.getStringPref(PREF_TOKEN_SECRET, "");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
                mConsumer = newConsumer();
                mConsumer.setTokenWithSecret(token, secret);
            }
        }
    }

    /**
     * @return the consumer holding the access token, or null while there is none
     */
    public synchronized CommonsHttpOAuthConsumer getAccessToken() {
        Meldelio.evaluateEvent(this, "getAccessToken", null);
        restoreIfNeeded();
        return mConsumer;
    }

    /**
     * Forgets the access token; saveAccessTokenAndSecret then clears the saved one too.
     */
    public synchronized void resetOAuthConsumer() {
        Meldelio.evaluateEvent(this, "resetOAuthConsumer", null);
        mRestored = true;
        mConsumer = null;
    }

    public synchronized void saveAccessTokenAndSecret() {
        Meldelio.evaluateEvent(this, "saveAccessTokenAndSecret", null);
        GameUtils.saveStringPref(PREF_TOKEN, mConsumer != null ? mConsumer.getToken() : "");
        GameUtils.saveStringPref(PREF_TOKEN_SECRET, mConsumer != null ? mConsumer.getTokenSecret() : "");
    }

    /**
     * Hands the listener the access token: at once when there is one, otherwise on the main thread
     * once it has been fetched from the server, or with the step that failed.
     */
    public void setupWithDrariVex(DrariVexOAuthListener listener) {
        Meldelio.evaluateEvent(this, "setupWithDrariVex", new Object[]{listener});
        CommonsHttpOAuthConsumer consumer;
        synchronized (this) {
            consumer = getAccessToken();
            if (consumer == null) {
                if (mPending != null) {
                    if (!mPending.contains(listener)) {
                        mPending.add(listener);
                    }
                    return;
                }
                mPending = new ArrayList<>();
                mPending.add(listener);
            }
        }
        if (consumer != null) {
            listener.accessTokenRetrieved(consumer);
        } else {
            new RetrieveAccessTokenTask().execute();
        }
    }

    private void onRetrievalDone(CommonsHttpOAuthConsumer consumer, int failStep) {
        List<DrariVexOAuthListener> listeners;
        synchronized (this) {
            listeners = mPending;
            mPending = null;
            if (consumer != null) {
                mConsumer = consumer;
                saveAccessTokenAndSecret();
            }
        }
        for (DrariVexOAuthListener l : listeners) {
            if (consumer != null) {
                l.accessTokenRetrieved(consumer);
            } else {
                l.accessTokenRetrievalFailed(failStep);
            }
        }
    }

    private class RetrieveAccessTokenTask extends AsyncTask<Void, Void, CommonsHttpOAuthConsumer> {
        private int mFailStep = FAIL_REQUEST_TOKEN;

        @Override
        protected CommonsHttpOAuthConsumer doInBackground(Void... params) {
            try {
                String base = Config.getString("server-access-point") + "/api/2/oauth/";
                CommonsHttpOAuthProvider provider = new CommonsHttpOAuthProvider(
                        base + "request_token", base + "access_token", base + "authorize");
                CommonsHttpOAuthConsumer consumer = newConsumer();
                provider.retrieveRequestToken(consumer, OAuth.OUT_OF_BAND);
                mFailStep = FAIL_ACCESS_TOKEN;
                provider.retrieveAccessToken(consumer, null);

                // The server may name the user the token belongs to.
                String userId = provider.getResponseParameters().getFirst(RESPONSE_USER_ID);
                if (!TextUtils.isEmpty(userId)) {
                    GameUtils.setDrarivexUserId(userId);
                }
                return consumer;
            } catch (Exception e) {
                Log.error(DrarivexOAuth.class, "Access token retrieval failed at step " + mFailStep, e);
                AppAnalytics.getInstance().onHandledException(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(CommonsHttpOAuthConsumer consumer) {
            onRetrievalDone(consumer, mFailStep);
        }
    }
}
