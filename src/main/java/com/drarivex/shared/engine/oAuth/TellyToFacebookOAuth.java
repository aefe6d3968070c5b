/*
 * Signs a user into the DrariVex server with a Facebook login, signs them out again, and reports
 * each outcome to one listener. A login runs in this order:
 * authenticateFacebookUserToDrariVexServer asks the FacebookHelper for a token, and
 * facebookAuthSuccess stores it and calls setupWithDrariVex. Its accessTokenRetrieved callback
 * then calls executeDrariVexFinalPhase, which sends a signed request carrying the Facebook token.
 * TellyToFBOAuthListener saves the returned user details and reports completion. The counter
 * mRequests is shared by these steps, and logOut uses the same consumer and request task for a
 * signed logout request.
 */
package com.drarivex.shared.engine.oAuth;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.http.HttpImpl;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;
import com.drarivex.shared.engine.types.DrarivexUserJson;
import com.drarivex.shared.ui.fragments.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;

/**
 * Singleton that chains a Facebook login into a DrariVex OAuth login and reports the outcome to
 * one TellyToFacebookListener. setListener(activity, listener) must run first, since it creates
 * mDrariVexOAuth and attaches the FacebookHelper.
 */
public class TellyToFacebookOAuth implements
        DrarivexOAuth.DrariVexOAuthListener, FacebookHelper.AuthTaskListener {
    /**
     * Made lazily by getInstance. Its activity, helper, consumer and listener persist between
     * screens until setListener replaces them.
     */
    private static TellyToFacebookOAuth sInstance = null;
    /**
     * Tag for finding the FacebookHelper fragment already in an activity, so that setListener adds
     * at most one per activity while the tag is found.
     */
    public static final String FACEBOOK_FRAG = "FACEBOOK_FRAG";
    private static final String PROGRESS_LOADER = "PROGRESS_LOADER";
    /**
     * Activity from the last two-argument setListener call. It hosts the helper fragment and both
     * progress dialogs.
     */
    private FragmentActivity mActivity;
    private FacebookHelper mFaceBookHelper;
    /**
     * Signs both server requests. It is set in setListener when still null and replaced on every
     * accessTokenRetrieved, including with null.
     */
    private CommonsHttpOAuthConsumer mDrariVexOAuthConsumer;
    private DrarivexOAuth mDrariVexOAuth;
    private final TellyToFBOAuthListener mTellyToFBOAuthListener =
            new TellyToFBOAuthListener();
    private final TellyToFBLogoutListener mTellyToFBLogoutListener =
            new TellyToFBLogoutListener();
    private TellyToFacebookListener mListener;
    /**
     * Passed to onTBFacebookComplete and set back to true after each report. A false value
     * therefore lasts for one completion only.
     */
    private boolean mQuietFacebookSignIn = true;
    private ProgressDialogFragment loadingDialog;
    private ProgressDialogFragment logoutDialog;
    /**
     * Facebook token from facebookAuthSuccess. executeDrariVexFinalPhase appends it to the login
     * URL.
     */
    private String mFBAccessToken;
    /**
     * Flow state. 0 means idle. facebookAuthSuccess raises it, and executeDrariVexFinalPhase sets
     * it to 2. onCompleteDrariVexFinalPhase, onFail, restore and hideLoadingDialog put it back to
     * 0. accessTokenRetrieved only moves on to the server phase while this is non-zero.
     */
    private int mRequests = 0;

    public static TellyToFacebookOAuth getInstance() {
        if (sInstance == null) {
            sInstance = new TellyToFacebookOAuth();
        }
        return sInstance;
    }

    private String getFacebookAccessToken() {
        return mFBAccessToken;
    }

    /**
     * Asks the helper rather than the cached mFBAccessToken, and treats an empty string like null.
     */
    public boolean hasFacebookAccessToken() {
        String accessToken = mFaceBookHelper.getAccessToken();
        return accessToken != null && !accessToken.isEmpty();
    }

    /**
     * Needed before any other call: it attaches the helper to the activity and creates the
     * DrariVex OAuth object and consumer.
     */
    public void setListener(
            FragmentActivity activity, TellyToFacebookListener listener) {
        mActivity = activity;
        setListener(listener);

        if (mActivity != null) {

            // acquire FaceBookHelper
            mFaceBookHelper = (FacebookHelper) (mActivity
                    .getSupportFragmentManager().findFragmentByTag(FACEBOOK_FRAG));

            // The new helper is kept in mFaceBookHelper even when the activity is finishing and
            // the transaction is not committed.
            if (mFaceBookHelper == null) {
                mFaceBookHelper = new FacebookHelper();

                FragmentTransaction ft = mActivity
                        .getSupportFragmentManager().beginTransaction();
                ft.add(mFaceBookHelper, FACEBOOK_FRAG);

                if (activity != null && !activity.isFinishing()) {
                    ft.commitAllowingStateLoss();
                }

            }
        }

        // fetch OAuth object
        if (mDrariVexOAuth == null) {
            // Created once for the singleton. Later calls reuse it and do not run
            // setupWithDrariVex again from here.
            mDrariVexOAuth = DrarivexOAuth.getInstance();
            mDrariVexOAuth.setupWithDrariVex(this);
        }

        // fetch the OAuth consumer
        if (mDrariVexOAuthConsumer == null) {
            // This may still be null. accessTokenRetrieved fills it in when setupWithDrariVex
            // reports a consumer.
            mDrariVexOAuthConsumer = mDrariVexOAuth.getAccessToken();
        }

    }

    /**
     * With no helper attached, this does nothing, and the listener is never called.
     */
    public void getUserInfo(FacebookHelper.RequestTaskListener listener) {
        if (mFaceBookHelper != null)
            mFaceBookHelper.getUserInfo(listener);
    }

    public void shareResult(String description) {
        if (mFaceBookHelper != null)
            mFaceBookHelper.performPublish(description);
    }

    /*
     * if the user already holds both a Facebook access token and a DrariVex
     * OAuth consumer, report completion without doing a login
     */
    public void restoreFacebookUserToDrariVexServer() {
        // Reports completion only when both the Facebook token and the DrariVex consumer exist.
        // Otherwise nothing is reported and no login starts.
        mRequests = 0;
        if (mFaceBookHelper != null) {
            String accessToken = mFaceBookHelper.getAccessToken();
            CommonsHttpOAuthConsumer oAuthConsumer = mDrariVexOAuth.getAccessToken();

            if (accessToken != null && oAuthConsumer != null) {
                // we are done
                if (mListener != null) {
                    mListener.onTBFacebookComplete(oAuthConsumer, mQuietFacebookSignIn);
                    // The flag is reset only after it has been reported, so the next completion
                    // counts as quiet unless a new authenticate call says otherwise.
                    mQuietFacebookSignIn = true;
                }
            }
        }
    }

    /**
     * quiet is stored before the check, so a call made while a login is pending only changes the
     * flag for that login's report.
     */
    public void authenticateFacebookUserToDrariVexServer(boolean quiet) {

        mQuietFacebookSignIn = quiet;

        if (mRequests <= 0) {

            // This resolves to the one-argument overload, which only reassigns the current
            // listener. It does not attach a helper, so without an earlier setListener(activity,
            // listener) nothing starts.
            setListener(mListener);

            // authenticate with Facebook first
            if (mFaceBookHelper != null)
                mFaceBookHelper.getOrRetrieveAccessToken(this);

        }

    }

    /**
     * Builds the login URL as access point, "/api/2/oauth/", app uid, "/facebook/", then the
     * Facebook token. For example, A, U and T give A/api/2/oauth/U/facebook/T. FORCE_DONT_USE
     * keeps the cache from answering the login.
     */
    private void executeDrariVexFinalPhase() {
        mRequests = 2;
        // authenticate with TB next
        String appUid = Config.getString("showapp-app-uid");

        String url = Config.getString("server-access-point") + "/api/2/oauth/" + appUid + "/facebook/"
                + getFacebookAccessToken();
        TellyToFBOAuthRequest request =
                new TellyToFBOAuthRequest(url, Http.CacheMode.FORCE_DONT_USE,
                        new JsonParser<>(
                                DrarivexUserJson.class), mTellyToFBOAuthListener);

        // The same listener object serves as both request listener and task listener, so its
        // callbacks can arrive from either source.
        OAuthServerRequestTask<DrarivexUserJson> requestTask =
                new OAuthServerRequestTask<>(mTellyToFBOAuthListener);
        requestTask.execute(request);
    }

    // end this phase of the connection
    private void onCompleteDrariVexFinalPhase() {
        // Resetting before the listener runs lets a listener start a new authentication from
        // inside onTBFacebookComplete.
        mRequests = 0;
        if (mListener != null) {
            mListener.onTBFacebookComplete(mDrariVexOAuthConsumer, mQuietFacebookSignIn);
            mQuietFacebookSignIn = true;
        }
        hideLoadingDialog();
    }

    /**
     * Also called from the helper, token and server callbacks, so each failure path ends here with
     * the counter at 0 and the dialog dismissed.
     */
    void onFail() {
        mRequests = 0;
        if (mListener != null) {
            mListener.onTBFacebookFail();
        }
        hideLoadingDialog();
    }

    @Override
    public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer) {
        Log.debug(getClass(), "accessTokenRetrieved");
        mDrariVexOAuthConsumer = consumer;

        // setupWithDrariVex is also called from setListener while idle. There this callback only
        // caches the consumer and must not start the server phase.
        if (mRequests != 0) {
            if (mDrariVexOAuthConsumer != null) {
                executeDrariVexFinalPhase();
            } else {
                onFail();
            }
        }

    }

    /**
     * The dialog is hidden even when idle, and that also resets mRequests.
     */
    @Override
    public void accessTokenRetrievalFailed(int error) {
        Log.debug(getClass(), "accessTokenRetrievalFailed");
        if (mRequests != 0) {
            onFail();
        }
        hideLoadingDialog();
    }

    /**
     * The logout URL puts "facebook" before the app uid: A/api/2/oauth/facebook/U/logout. This is
     * the reverse of the login path. It neither changes mRequests nor shows the loading dialog.
     */
    public void logOut() {
        setListener(mListener);

        // log out from TB
        String appUid = Config.getString("showapp-app-uid");

        String url = Config.getString("server-access-point") + "/api/2/oauth/facebook/"
                + appUid + "/logout";
        TellyToFBLogoutRequest request =
                new TellyToFBLogoutRequest(url, Http.CacheMode.FORCE_DONT_USE, new JsonParser<>(
                        DrarivexUserJson.class), mTellyToFBLogoutListener);

        OAuthServerRequestTask<DrarivexUserJson> requestTask =
                new OAuthServerRequestTask<>(mTellyToFBLogoutListener);
        requestTask.execute(request);
    }

    /**
     * Also records the failure with AppAnalytics before the listener hears of it.
     */
    @Override
    public void facebookAuthFailed(String description) {
        AppAnalytics.getInstance().facebookAuthenticationFailed();
        Log.debug(getClass(), "facebookAuthFailed: " + description);
        onFail();
    }

    @Override
    public void facebookAuthSuccess(String accessToken) {
        AppAnalytics.getInstance().facebookAuthenticationSuccess();
        // Raising the counter before setupWithDrariVex lets its accessTokenRetrieved callback go
        // on to executeDrariVexFinalPhase instead of only caching the consumer.
        mRequests++;
        Log.debug(getClass(), "authSuccess");

        mFBAccessToken = accessToken;
        // A null token is treated as a failure, and the counter is reset through onFail.
        if (mFBAccessToken != null) {
            showloadingDialog();
            mDrariVexOAuth.setupWithDrariVex(this);
        } else {
            onFail();
        }
    }

    /**
     * Cancelling skips onFail. hideLoadingDialog still resets mRequests, so a later authenticate
     * call can start again.
     */
    @Override
    public void facebookCancelled(String description) {
        hideLoadingDialog();
        if (mListener != null) {
            mListener.onTBFacebookCancelled();
        }
    }

    void setListener(TellyToFacebookListener listener) {
        mListener = listener;
    }

    /**
     * isDestroyed exists only from API 17, so on older devices only the activity and fragment
     * manager checks apply. If the dialog is not shown, loadingDialog keeps its previous
     * reference.
     */
    @TargetApi(17)
    void showloadingDialog() {
        if (mActivity != null && mActivity.getSupportFragmentManager() != null
                && !(Build.VERSION.SDK_INT >= 17 && mActivity.isDestroyed())) {
            loadingDialog =
                    ProgressDialogFragment.show(mActivity.getSupportFragmentManager(),
                            Config.getString("general__authenticating"),
                            Config.getString("general__please_wait"),
                            PROGRESS_LOADER);
        }
    }

    /**
     * Every exit of a login, including cancel and token failure, goes through here. That makes it
     * the main place where the flow state returns to 0.
     */
    void hideLoadingDialog() {

        mRequests = 0;
        if (loadingDialog != null) {
            // Dismissing with state loss allowed lets this run after the activity has saved its
            // state, for example when the server answers late.
            loadingDialog.dismissAllowingStateLoss();
        }

    }

    /**
     * Unlike showloadingDialog, this does not check whether the activity is destroyed, and it uses
     * mActivity directly.
     */
    void showLoggingOutDialog() {
        logoutDialog = ProgressDialogFragment.show(mActivity
                .getSupportFragmentManager(), Config.getString("general__logging_out"),
                Config.getString("general__please_wait"), "PROGRESS_LOGGING_OUT");

    }

    void hideLoggingOutDialog() {
        if (logoutDialog != null) {
            logoutDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Shows the dialog, clears tokens and hides it in one synchronous call, so the dialog is up
     * only while the clearing itself runs.
     */
    public void clearAllTokens() {
        showLoggingOutDialog();
        clearAllTokensQuietly();
        hideLoggingOutDialog();

    }

    /**
     * Clears the DrariVex consumer and saves that state, then logs out of Facebook when a helper
     * exists. No server request is sent, unlike logOut.
     */
    public void clearAllTokensQuietly() {
        mDrariVexOAuth.resetOAuthConsumer();
        mDrariVexOAuth.saveAccessTokenAndSecret();

        if (mFaceBookHelper != null) {
            mFaceBookHelper.logOut();
        }
    }

    // //////////////////////////////// Listener Classes

    /**
     * DrariVex login Listener
     */
    public class TellyToFBOAuthListener implements
            OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson>,
            OAuthServerRequestTask.OAuthServerRequestTaskListener<DrarivexUserJson> {

        /**
         * Completion is reported even when result or result.user is null. In that case the user
         * details in GameUtils are simply left as they were.
         */
        @Override
        public void onResult(OAuthServerRequest<DrarivexUserJson> serverRequest,
                             DrarivexUserJson result) {
            if (result != null && result.user != null) {
                GameUtils.setDrarivexUserAvatarUrl(result.user.profile_image_url);
                GameUtils.setDrarivexUserName(result.user.name);
                GameUtils.setDrarivexUserId(result.user.id);
            }

            // user signed into DrariVex
            onCompleteDrariVexFinalPhase();
        }

        @Override
        public void onRequestStarted(OAuthServerRequest serverRequest) {

        }

        @Override
        public void onError(OAuthServerRequest serverRequest,
                            OAuthServerRequest.OAuthServerRequestListener.ErrorType type,
                            Exception e) {
            // Every error type is handled the same way, so the listener cannot tell a network
            // error from a server error.
            onFail();
        }

        /**
         * A cancelled login request calls neither onFail nor onCompleteDrariVexFinalPhase, so the
         * listener hears nothing.
         */
        @Override
        public void onCancelled(OAuthServerRequest serverRequest) {

        }

        @Override
        public void onRequestFinished(OAuthServerRequest<DrarivexUserJson> serverRequest,
                                      DrarivexUserJson result, boolean success) {
            // unused
        }

    }

    /**
     * DrariVex Logout Listener
     */
    public class TellyToFBLogoutListener implements
            OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson>,
            OAuthServerRequestTask.OAuthServerRequestTaskListener<DrarivexUserJson> {

        /**
         * The logout response also updates the stored user details when it contains a user. The
         * current consumer is then passed to the listener.
         */
        @Override
        public void onResult(OAuthServerRequest<DrarivexUserJson> serverRequest,
                             DrarivexUserJson result) {
            if (result != null && result.user != null) {
                GameUtils.setDrarivexUserAvatarUrl(result.user.profile_image_url);
                GameUtils.setDrarivexUserName(result.user.name);
                GameUtils.setDrarivexUserId(result.user.id);
            }
            if (mListener != null) {
                mListener.onTBFacebookLogoutSuccess(mDrariVexOAuthConsumer);
            }

        }

        @Override
        public void onRequestStarted(OAuthServerRequest serverRequest) {

        }

        @Override
        public void onError(OAuthServerRequest serverRequest,
                            OAuthServerRequest.OAuthServerRequestListener.ErrorType type,
                            Exception e) {
            // The logout failure callback gets no error type or exception.
            if (mListener != null) {
                mListener.onTBFacebookLogoutFail();
            }
        }

        @Override
        public void onCancelled(OAuthServerRequest serverRequest) {

        }

        @Override
        public void onRequestFinished(OAuthServerRequest<DrarivexUserJson> serverRequest,
                                      DrarivexUserJson result, boolean success) {
            // unused
        }

    }

    /**
     * DrariVex login request Creates & signs a request.
     */
    public class TellyToFBOAuthRequest extends OAuthServerRequest<DrarivexUserJson> {

        /**
         * Reads mDrariVexOAuthConsumer from the enclosing singleton at the moment of construction,
         * so it uses the consumer set by the latest accessTokenRetrieved.
         */
        public TellyToFBOAuthRequest(String url,
                                     Http.CacheMode cachemode, Parser<DrarivexUserJson> parser,
                                     OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson> listener) {

            super(url, cachemode, mDrariVexOAuthConsumer, parser, listener);
        }

        /**
         * Returns an empty body, so the request carries its data only in the URL.
         */
        @Override
        protected List<? extends NameValuePair> getPostData() {
            return new ArrayList<>();
        }

        @Override
        protected Http.Connection createConnection(String url, List<? extends NameValuePair> postData)
                throws Exception {

            // The cast reaches the underlying HTTP request so the consumer can add the OAuth
            // signature before the connection is returned. The cast fails for any other Connection
            // type.
            HttpImpl.ConnectionImpl conn = (HttpImpl.ConnectionImpl) super.createConnection(url, postData);

            // sign
            mDrariVexOAuthConsumer.sign(conn.getHttpRequest());

            return conn;
        }
    }

    /**
     * DrariVex Logout request Creates & signs a request.
     */
    public class TellyToFBLogoutRequest extends OAuthServerRequest<DrarivexUserJson> {

        public TellyToFBLogoutRequest(String url,
                                      Http.CacheMode cachemode, Parser<DrarivexUserJson> parser,
                                      OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson> listener) {

            // Like the login request, it takes the consumer current at construction.
            // createConnection, though, signs with the field's value when the connection is made.
            super(url, cachemode, mDrariVexOAuthConsumer, parser, listener);
        }

        @Override
        protected List<? extends NameValuePair> getPostData() {
            return new ArrayList<>();
        }

        @Override
        protected Http.Connection createConnection(String url, List<? extends NameValuePair> postData)
                throws Exception {

            // Signed the same way as the login request, so the server sees the same OAuth identity
            // on logout.
            HttpImpl.ConnectionImpl conn = (HttpImpl.ConnectionImpl) super.createConnection(url, postData);

            // sign
            mDrariVexOAuthConsumer.sign(conn.getHttpRequest());

            return conn;
        }
    }

    /**
     * Callbacks for the host screen: completion and failure of the login, and success and failure
     * of logout. Cancel comes only from the Facebook step.
     */
    public interface TellyToFacebookListener {
        /**
         * isQuietSignIn is the quiet flag from the last authenticate call, or true when none was
         * given since the last report.
         */
        void onTBFacebookComplete(CommonsHttpOAuthConsumer consumer, boolean isQuietSignIn);

        void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer consumer);

        void onTBFacebookFail();

        void onTBFacebookCancelled();

        void onTBFacebookLogoutFail();
    }
}
