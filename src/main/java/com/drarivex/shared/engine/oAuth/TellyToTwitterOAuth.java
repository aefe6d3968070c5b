package com.drarivex.shared.engine.oAuth;

import android.support.v7.app.AppCompatActivity;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.http.HttpImpl;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequest.OAuthServerRequestListener;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;
import com.drarivex.shared.engine.types.DrarivexUserJson;
import com.drarivex.shared.ui.fragments.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 *
 * Class to manage getting OAuth credentials from Telly Bug to raw Twitter OAuth and
 * authenticating said credentials to Telly Bug.
 *
 */
public class TellyToTwitterOAuth implements DrarivexOAuth.DrariVexOAuthListener {
    /**
     * The fragment tag for the authenticating dialog. The logout dialog uses its own tag, so both
     * can be looked up separately.
     */
    private static final String PROGRESS_LOADER = "PROGRESS_LOADER";
    // Singleton instance
    private static TellyToTwitterOAuth sInstance = null;
    // in-use listener
    private final TellyToTwitterOAuthListener mTellyToTwitterOAuthListener = new TellyToTwitterOAuthListener();
    private final TellyToTwitterLogoutListener mTellyToTwitterLogoutListener = new TellyToTwitterLogoutListener();
    private final List<TellyToTwitterListener> mListeners = new ArrayList<>();
    private DrarivexOAuth mDrariVexOAuth;
    // Will be set when we're done retrieving raw oauth token from Twitter
    private CommonsHttpOAuthConsumer mDrarivexOAuthConsumer;
    private boolean mQuietTwitterSignIn = true;
    // Authenticating message/dialog
    private ProgressDialogFragment mAuthenticatingDialog;
    private ProgressDialogFragment mLogoutDialog;
    private final Stack<AppCompatActivity> mActivityStack = new Stack<>();
    private int mRequests = 0;

    /**
     * Get instance of Singleton
     * @return instance
     */
    public static TellyToTwitterOAuth getInstance() {
        // Lazy and unsynchronised, so callers are expected to stay on one thread.
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.oAuth.TellyToTwitterOAuth", "getInstance", null);

        if (sInstance == null) {
            sInstance = new TellyToTwitterOAuth();
        }
        return sInstance;
    }

    /**
     * Get Twitter Access token
     * @return token
     */
    private String getTwitterAccessToken() {
        Meldelio.evaluateEvent(this, "getTwitterAccessToken", null);
        return GameUtils.getStringPref("twitter_access_token", null);
    }

    /**
     * Get Twitter Access Token Secret
     * @return secret
     */
    private String getTwitterAccessTokenSecret() {
        Meldelio.evaluateEvent(this, "getTwitterAccessTokenSecret", null);
        return GameUtils.getStringPref("twitter_access_token_secret", null);
    }

    /**
     * Queries preferences if an OAuth access token exists.
     * @return whether or not we have an access token
     */
    public boolean hasTwitterAccessToken() {
        Meldelio.evaluateEvent(this, "hasTwitterAccessToken", null);
        String token = getTwitterAccessToken();
        String tokenSecret = getTwitterAccessTokenSecret();

        // Both values must be present and non-empty; a token without its secret counts as none.
        return token != null && !token.isEmpty() && tokenSecret != null && !tokenSecret.isEmpty();
    }

    /**
     * Add a new listener. Listens for OAuth completion.
     *
     * @param tellyToTwitterListener listener
     * @return whether or not the add succeeded
     */
    boolean addListener(final TellyToTwitterListener tellyToTwitterListener) {
        Meldelio.evaluateEvent(this, "addListener", new Object[]{tellyToTwitterListener});

        // ArrayList.add always returns true and allows duplicates. A listener added twice is
        // called twice, and remove drops only one copy.
        return mListeners.add(tellyToTwitterListener);
    }


    /**
     * Remove a listener.
     *
     * @param tellyToTwitterListener listener
     * @return whether or not the removal succeeded
     */
    public boolean removeListener(final TellyToTwitterListener tellyToTwitterListener) {
        Meldelio.evaluateEvent(this, "removeListener", new Object[]{tellyToTwitterListener});

        // Pops the most recently added activity whichever listener is passed, so removes are
        // expected in reverse order of the adds that carried an activity.
        if (!mActivityStack.isEmpty()) {
            mActivityStack.pop();
        }

        return mListeners.remove(tellyToTwitterListener);
    }

    /**
     * Add a new listener. Listens for OAuth completion.
     *
     * @param listener listener
     */
    public void addListener(final AppCompatActivity activity, final TellyToTwitterListener listener) {
        Meldelio.evaluateEvent(this, "addListener", new Object[]{activity, listener});

        if (activity != null) {
            mActivityStack.add(activity);
        }

        if (listener != null) {
            addListener(listener);
        }

        // Wires this object into the shared DrarivexOAuth only once, so its token callbacks arrive
        // here. Later calls reuse the same instance.
        if (mDrariVexOAuth == null) {
            mDrariVexOAuth = DrarivexOAuth.getInstance();
            mDrariVexOAuth.setupWithDrariVex(this);
        }

        // Fetched once. After that the cached consumer is replaced only by accessTokenRetrieved or
        // by the lazy lookups in authenticate and logOut.
        if (mDrarivexOAuthConsumer == null) {
            // retrieve the consumer from the drarivex oauth stuff
            mDrarivexOAuthConsumer = mDrariVexOAuth.getAccessToken();
        }
    }
    /**
     * Restore user without having to log into Twitter
     */
    public void restoreTwitterUserToDrariVexServer() {
        Meldelio.evaluateEvent(this, "restoreTwitterUserToDrariVexServer", null);
        mRequests = 0;

        String twitterToken = getTwitterAccessToken();
        String twitterTokenSecret = getTwitterAccessTokenSecret();
        // mDrariVexOAuth is only set in addListener(activity, listener), so that must run before
        // this method. Unlike hasTwitterAccessToken, the check below only tests for null, so empty
        // stored strings still count as tokens.
        CommonsHttpOAuthConsumer drariVexOAuthAccessToken = mDrariVexOAuth.getAccessToken();

        // Got tokens? Use them.
        if (twitterToken != null && twitterTokenSecret != null && drariVexOAuthAccessToken != null) {
            // The quiet flag is reset to true after each listener, so only the first listener sees
            // the caller's value. For example, with two listeners after a false sign-in, the first
            // gets false and the second gets true. With no listeners the flag keeps its old value.
            for (TellyToTwitterListener listener : mListeners) {
                listener.onTBTwitterComplete(drariVexOAuthAccessToken, mQuietTwitterSignIn);
                mQuietTwitterSignIn = true;
            }
        }
    }

    /**
     * Authenticates the user registered with raw Twitter auth against Telly Bug
     *
     * @param quietTwitterSignIn whether the sign-in is reported to listeners as quiet
     */
    public void authenticateTwitterUserToDrariVexServer(boolean quietTwitterSignIn) {
        Meldelio.evaluateEvent(this, "authenticateTwitterUserToDrariVexServer", new Object[]{new Boolean(quietTwitterSignIn)});
        mQuietTwitterSignIn = quietTwitterSignIn;

        // Work starts only while mRequests is zero or below. Every shown path sets it back to 0
        // rather than counting, so each call here sends a new request unless one is pending for
        // the token.
        if (mRequests <= 0) {
            // if consumer is null, retrieve the token
            if (mDrarivexOAuthConsumer == null) {
                mDrarivexOAuthConsumer = mDrariVexOAuth.getAccessToken();

                // Returns before the dialog is shown; the request is kept pending so the token
                // callbacks retry it or tell the listeners.
                if (mDrarivexOAuthConsumer == null) {
                    Log.debug(getClass(), "authenticateTwitterUserToDrariVexServer aborted due to null OAuthConsumer");
                    mRequests = 1;
                    mDrariVexOAuth.setupWithDrariVex(this);
                    return;
                }
            }
            // show progress
            showAuthenticatingDialog();

            final String appUid = Config.getString("showapp-app-uid");
            // The app uid sits before "/twitter", e.g. "<access-point>/api/2/oauth/<uid>/twitter".
            // The logout path puts it after "twitter".
            final String serverAuthUri = Config.getString("server-access-point") + "/api/2/oauth/" + appUid + "/twitter";

            // perform server authentication here
            final TellyToTwitterOAuthRequest tellyToTwitterOAuthRequest = new TellyToTwitterOAuthRequest(
                    serverAuthUri,
                    Http.CacheMode.FORCE_DONT_USE,
                    new JsonParser<DrarivexUserJson>(DrarivexUserJson.class),
                    mTellyToTwitterOAuthListener);

            // Use a task so the authentication does not block the UI.
            new OAuthServerRequestTask<>(mTellyToTwitterOAuthListener).execute(tellyToTwitterOAuthRequest);
        }
    }

    /**
     * Logs the user out from the server side.
     */
    public void logOut() {
        Meldelio.evaluateEvent(this, "logOut", null);

        // if consumer is null, retrieve the token
        if (mDrarivexOAuthConsumer == null) {
            mDrarivexOAuthConsumer = mDrariVexOAuth.getAccessToken();

            if (mDrarivexOAuthConsumer == null) {
                Log.debug(getClass(), "logout aborted due to null OAuthConsumer");
                return;
            }
        }

        final String appUid = Config.getString("showapp-app-uid");
        // The uid goes between "twitter" and "/logout", e.g.
        // "<access-point>/api/2/oauth/twitter/<uid>/logout", which is the reverse of the sign-in
        // path.
        final String serverAuthUri = Config.getString("server-access-point") + "/api/2/oauth/twitter/" + appUid + "/logout";

        // perform server logout here
        final TellyToTwitterLogoutRequest tellyToTwitterOAuthRequest = new TellyToTwitterLogoutRequest(
                serverAuthUri,
                Http.CacheMode.FORCE_DONT_USE,
                new JsonParser<DrarivexUserJson>(DrarivexUserJson.class),
                mTellyToTwitterLogoutListener);

        // Use a task so the network request does not block the UI.
        new OAuthServerRequestTask<>(mTellyToTwitterLogoutListener).execute(tellyToTwitterOAuthRequest);

    }

    void onFail(final OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception exception) {
        Meldelio.evaluateEvent(this, "onFail", new Object[]{errorType, exception});

        // The exception must be non-null here. accessTokenRetrievalFailed passes a new Exception
        // with a null errorType.
        Log.debug(getClass(), "onFail exception:" + exception.getLocalizedMessage());
        mRequests = 0;
        // Listeners are told before the dialog is hidden. Hiding also resets mRequests to 0.
        for (TellyToTwitterListener listener : mListeners) {
            listener.onTBTwitterFail(errorType, exception);
        }

        hideAuthenticatingDialog();
    }

    /**
     * Show authenticating dialog
     */
    void showAuthenticatingDialog() {
        Meldelio.evaluateEvent(this, "showAuthenticatingDialog", null);

        // Uses the top of the activity stack. With no activity nothing is shown and
        // mAuthenticatingDialog keeps any earlier fragment.
        if (!mActivityStack.isEmpty() && mActivityStack.peek() != null && mActivityStack.peek().getSupportFragmentManager() != null) {
            mAuthenticatingDialog = ProgressDialogFragment.show(
                    mActivityStack.peek().getSupportFragmentManager(), Config.getString("general__authenticating"), Config.getString("general__please_wait"), PROGRESS_LOADER);
        }
    }

    /**
     * Hide authenticating dialog
     */
    void hideAuthenticatingDialog() {
        Meldelio.evaluateEvent(this, "hideAuthenticatingDialog", null);
        // Resetting here means any path that hides the dialog, success or failure, reopens the
        // gate in authenticateTwitterUserToDrariVexServer.
        mRequests = 0;
        if (mAuthenticatingDialog != null) {
            // The fragment reference is kept, so later hides dismiss the same fragment again. The
            // state-loss variant lets it run after the activity has saved its state.
            mAuthenticatingDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Show Logging Out dialog
     */
    private void showLoggingOutDialog() {
        Meldelio.evaluateEvent(this, "showLoggingOutDialog", null);

        if (!mActivityStack.isEmpty() && mActivityStack.peek() != null && mActivityStack.peek().getSupportFragmentManager() != null) {
            mLogoutDialog = ProgressDialogFragment.show(
                    mActivityStack.peek().getSupportFragmentManager(), Config.getString("general__logging_out"), Config.getString("general__please_wait"), "PROGRESS_LOGGING_OUT");
        }
    }

    /**
     * Hide logging out  dialog
     */
    private void hideLoggingOutDialog() {
        Meldelio.evaluateEvent(this, "hideLoggingOutDialog", null);

        if (mLogoutDialog != null) {
            mLogoutDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Clear all oauth tokens used by Twitter and DrariVex's access token
     */
    public void clearAllTokens() {
        Meldelio.evaluateEvent(this, "clearAllTokens", null);

        // show the user logging out stuff.
        showLoggingOutDialog();

        // Clear Twitter stuff
        mDrariVexOAuth.resetOAuthConsumer();
        // Resetting before saving makes the cleared state the one that is persisted. The consumer
        // cached in this class is left as it was.
        mDrariVexOAuth.saveAccessTokenAndSecret();

        // Show and hide happen in the same call, so the dialog is dismissed as soon as the tokens
        // are cleared.
        hideLoggingOutDialog();
    }

    /**
     * Clear all oauth tokens used by Twitter and DrariVex's access token but don't display the logging out dialog
     */
    public void clearAllTokensQuietly() {
        Meldelio.evaluateEvent(this, "clearAllTokensQuietly", null);

        // Clear Twitter stuff
        mDrariVexOAuth.resetOAuthConsumer();
        mDrariVexOAuth.saveAccessTokenAndSecret();
    }

    @Override
    public void accessTokenRetrievalFailed(final int failStep) {
        Meldelio.evaluateEvent(this, "accessTokenRetrievalFailed", new Object[]{new Integer(failStep)});

        Log.debug(getClass(), "accessTokenRetrievalFailed");
        // Listeners are only told when mRequests is non-zero. Otherwise only the dialog is hidden.
        if (mRequests != 0) {
            this.onFail(null, new Exception(Config.getString("general__social_network_login_failed")));
        }
        this.hideAuthenticatingDialog();
    }

    @Override
    public void accessTokenRetrieved(final CommonsHttpOAuthConsumer drarivexOAuthConsumer) {
        Meldelio.evaluateEvent(this, "accessTokenRetrieved", new Object[]{drarivexOAuthConsumer});

        Log.debug(getClass(), "accessTokenRetrieved");
        // Stored even when null. With mRequests non-zero, a non-null consumer retries
        // authentication with the saved quiet flag, and a null one fails.
        this.mDrarivexOAuthConsumer = drarivexOAuthConsumer;
        // Check, if there was privious required request
        if (mRequests != 0) {
            if (mDrarivexOAuthConsumer != null) {
                mRequests = 0;
                this.authenticateTwitterUserToDrariVexServer(mQuietTwitterSignIn);
            } else {
                this.onFail(null, new Exception(Config.getString("general__social_network_login_failed")));
            }
        }
    }

    /**
     * Callbacks for the Twitter to Telly Bug authentication and logout process.
     */
    public interface TellyToTwitterListener {
        /**
         * Indicates that the end-to-end authentication process was successful; raw twitter token to Telly Bug oauth
         * token to Telly Bug server authentication
         *
         * @param drarivexOAuthConsumer oAuth tokens
         */
        void onTBTwitterComplete(final CommonsHttpOAuthConsumer drarivexOAuthConsumer, boolean isQuiet);

        void onTBTwitterLogoutSuccess(final CommonsHttpOAuthConsumer drarivexOAuthConsumer);

        void onTBTwitterLogoutFail();

        void onTBTwitterFail(final OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception exception);

        void onTBTwitterCancelled();
    }

    /**
     * A request to try to authenticate the Twitter user against the server.
     */
    public class TellyToTwitterOAuthRequest extends OAuthServerRequest<DrarivexUserJson> {
        public TellyToTwitterOAuthRequest(final String url, final Http.CacheMode cacheMode, final Parser<DrarivexUserJson> parser, final OAuthServerRequestListener<DrarivexUserJson> responseListener) {
            // The consumer handed to the base request is the one cached at construction time.
            // Signing in createConnection reads the field again when the connection is built.
            super(url, cacheMode, mDrarivexOAuthConsumer, parser, responseListener);
        }

        // Post params - grab the authentication stuff
        @Override
        protected List<? extends NameValuePair> getPostData() {
            Meldelio.evaluateEvent(this, "getPostData", null);

            final List<NameValuePair> params = new ArrayList<>();
            // Tokens are read from preferences when the post data is built, so a sign-in that
            // finishes after this request was queued is still picked up.
            params.add(new BasicNameValuePair("twitter-token", getTwitterAccessToken()));
            params.add(new BasicNameValuePair("twitter-token-secret", getTwitterAccessTokenSecret()));
            return params;
        }

        @Override
        protected Http.Connection createConnection(String url, List<? extends NameValuePair> params) throws Exception {
            Meldelio.evaluateEvent(this, "createConnection", new Object[]{url, params});

            final HttpImpl.ConnectionImpl connection = (HttpImpl.ConnectionImpl) super.createConnection(url, params);
            if (mDrarivexOAuthConsumer == null) {
                Log.debug(getClass(), "mDrarivexOAuthConsumer is null");
            }
            // Signs with whatever consumer the outer field holds when the connection is created,
            // not necessarily the one passed to super.
            mDrarivexOAuthConsumer.sign(connection.getHttpRequest());
            return connection;
        }

    }

    /**
     * A request to logout of server
     */
    public class TellyToTwitterLogoutRequest extends OAuthServerRequest<DrarivexUserJson> {
        public TellyToTwitterLogoutRequest(final String url, final Http.CacheMode cacheMode, final Parser<DrarivexUserJson> parser, final OAuthServerRequestListener<DrarivexUserJson> responseListener) {
            super(url, cacheMode, mDrarivexOAuthConsumer, parser, responseListener);
        }

        // Post params (none)
        @Override
        protected List<? extends NameValuePair> getPostData() {
            Meldelio.evaluateEvent(this, "getPostData", null);

            final List<NameValuePair> params = new ArrayList<>();
            return params;
        }

        @Override
        protected Http.Connection createConnection(String url, List<? extends NameValuePair> params) throws Exception {

            Meldelio.evaluateEvent(this, "createConnection", new Object[]{url, params});

            final HttpImpl.ConnectionImpl connection = (HttpImpl.ConnectionImpl) super.createConnection(url, params);
            if (mDrarivexOAuthConsumer == null) {
                Log.debug(getClass(), "mDrarivexOAuthConsumer is null");
            }
            mDrarivexOAuthConsumer.sign(connection.getHttpRequest());
            return connection;
        }
    }

    /**
     * A listener to listen to succes and failure of the authentication request.
     */
    public class TellyToTwitterOAuthListener implements OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<DrarivexUserJson> {

        @Override
        public void onRequestStarted(OAuthServerRequest request) {
            Meldelio.evaluateEvent(this, "onRequestStarted", new Object[]{request});
        }

        @Override
        public void onResult(final OAuthServerRequest<DrarivexUserJson> request, final DrarivexUserJson result) {
            Meldelio.evaluateEvent(this, "onResult", new Object[]{request, result});

            // The stored user fields are updated only when the response carries a user. Listeners
            // are told of completion either way.
            if (result != null && result.user != null) {
                GameUtils.setDrarivexUserAvatarUrl(result.user.profile_image_url);
                GameUtils.setDrarivexUserName(result.user.name);
                GameUtils.setDrarivexUserId(result.user.id);
            }

            // Same quiet-flag rule as the restore path: only the first listener gets the requested
            // value, and every later sign-in defaults to quiet unless the caller passes false
            // again.
            for (TellyToTwitterListener listener : mListeners) {
                listener.onTBTwitterComplete(mDrarivexOAuthConsumer, mQuietTwitterSignIn);
                mQuietTwitterSignIn = true;
            }

            TellyToTwitterOAuth.this.hideAuthenticatingDialog();
        }

        @Override
        public void onError(final OAuthServerRequest request, OAuthServerRequestListener.ErrorType errorType, Exception oException) {
            Meldelio.evaluateEvent(this, "onError", new Object[]{request, errorType, oException});

            TellyToTwitterOAuth.this.onFail(errorType, oException);
        }

        @Override
        public void onCancelled(final OAuthServerRequest request) {
            Meldelio.evaluateEvent(this, "onCancelled", new Object[]{request});
        }

        @Override
        public void onRequestFinished(final OAuthServerRequest<DrarivexUserJson> request, final DrarivexUserJson result, boolean isCancelled) {
            Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{request, result, new Boolean(isCancelled)});
        }
    }

    /**
     * A listener to listen to success and failure of the logout request.
     * If successful, the listeners are told the user has been logged out from the server.
     */
    public class TellyToTwitterLogoutListener implements OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<DrarivexUserJson> {

        @Override
        public void onRequestStarted(OAuthServerRequest request) {
            Meldelio.evaluateEvent(this, "onRequestStarted", new Object[]{request});

        }

        @Override
        public void onResult(final OAuthServerRequest<DrarivexUserJson> request, final DrarivexUserJson result) {
            Meldelio.evaluateEvent(this, "onResult", new Object[]{request, result});

            // Logout updates the avatar and name but leaves the stored user id unchanged.
            if (result != null && result.user != null) {
                GameUtils.setDrarivexUserAvatarUrl(result.user.profile_image_url);
                GameUtils.setDrarivexUserName(result.user.name);
            }

            // inform the listeners the user has been logged out.
            for (TellyToTwitterListener listener : mListeners) {
                listener.onTBTwitterLogoutSuccess(mDrarivexOAuthConsumer);
            }

            TellyToTwitterOAuth.this.hideLoggingOutDialog();
        }

        @Override
        public void onError(final OAuthServerRequest request, OAuthServerRequestListener.ErrorType errorType, Exception oException) {
            Meldelio.evaluateEvent(this, "onError", new Object[]{request, errorType, oException});

            for (TellyToTwitterListener listener : mListeners) {
                listener.onTBTwitterLogoutFail();
            }

            TellyToTwitterOAuth.this.hideLoggingOutDialog();
        }

        @Override
        public void onCancelled(final OAuthServerRequest request) {
            Meldelio.evaluateEvent(this, "onCancelled", new Object[]{request});
        }

        @Override
        public void onRequestFinished(final OAuthServerRequest<DrarivexUserJson> request, final DrarivexUserJson result, boolean isCancelled) {
            Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{request, result, new Boolean(isCancelled)});
        }
    }
}
