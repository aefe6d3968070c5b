/*
 * Shows ad-sync HTML content in a WebView inside a FrameLayout and bridges that page with the
 * native app. A host calls showAdsync, which blanks the page and then loads the ad url through
 * setPopupDetails. The page talks back in two ways: the WebViewClient intercepts the navigations
 * it starts and routes them to intents, server fetches or listener calls, and its scripts call
 * AndroidNative.postApiData, which runs commands or posts signed requests to the server. Results
 * go back into the page as javascript: urls calling apiResponse or apiError with the request uuid,
 * so each reply matches the script's pending call. Orientation changes, fullscreen requests and
 * the close button share the flags mCloseable, mReloadOnClose and mWaitingForFullscreenRelayout.
 * onFinishInflate must run before any show method, and onAdsyncDestroy ends use of the WebView.
 */
package com.drarivex.game.shared.playalong.adsync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarivex.game.shared.R;
import com.drarivex.game.shared.alerts.AlertsPopup;
import com.drarivex.game.shared.engine.requests.JSONObjectHandler;
import com.drarivex.game.shared.engine.requests.ResponseListener;
import com.drarivex.game.shared.engine.types.AlertsJson;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.PlayalongGameController;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.game.shared.playalong.listeners.GameAdsyncListener;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.MyRawJSONObjectParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;
import com.drarivex.shared.engine.social.ShareHelper;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;
import com.drarivex.shared.ui.utils.JavaScriptApiInternalUri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a ResponseListener it receives signed server results, as an AdsyncCallbackInterface it lets
 * the game controller push urls into the page, and as an OAuth listener it learns the outcome of
 * facebook sign-in started for the page.
 */
public class FragmentGameAdsync extends FrameLayout
        implements ResponseListener, EventListener,
                   PlayalongGameController.AdsyncCallbackInterface,
                   OAuthController.OAuthControllerListener {

    // Notifications.
    private static final String VOTE_UNLOCKED_RESPONSE =
            "{\"unlocked\":%s}";
    /**
     * Scripts the page must define; the orientation listener loads one as a javascript: url when
     * the sensor angle moves into a new bucket.
     */
    private static final String VIEW_ROTATED_LEFT_NOTIFICATION = "javascript:deviceOrientationLandscapeLeft()";
    private static final String VIEW_ROTATED_RIGHT_NOTIFICATION = "javascript:deviceOrientationLandscapeRight()";
    private static final String VIEW_ROTATED_PORTRAIT_NOTIFICATION = "javascript:deviceOrientationPortrait()";
    /**
     * Sent to the page just before the close button reloads mUrl, so the script learns that the
     * user left fullscreen.
     */
    private static final String USER_PRESSED_CLOSE_NOTIFICATION =
            "javascript:userPressedClose()";
    /**
     * Literal JavaScript booleans put into VOTE_UNLOCKED_RESPONSE, giving {"unlocked":true} or
     * {"unlocked":false}.
     */
    private static final String JS_TRUE = "true";
    private static final String JS_FALSE = "false";

    // Adsync scheme responses.
    private static final String API_ERROR = "javascript:apiError('%s','%s', '500')";
    /**
     * The format arguments are the escaped JSON body and the request uuid; the third argument is
     * the fixed status the page sees, 200 here and 500 in API_ERROR.
     */
    private static final String API_RESPONSE = "javascript:apiResponse('%s','%s', '200')";

    private static final String CMD_ROTATE = "rotate";
    private static final String CMD_FULLSCREEN = "requestfullscreen";
    private static final String CMD_SHARE = "share";
    private static final String CMD_UNLOCK_VOTES = "unlock";
    private static final String CMD_SCOREBOARD = "//scoreboard";
    private static final String CMD_CLOSE = "//close";
    private static final String CMD_INFOMSG = "infomsg";

    /**
     * Keys read from the JSON post data that comes with a command.
     */
    private static final String PARAM_ROTATE_ANGLE = "angle";
    private static final String PARAM_SHARE_TEXT = "text";
    private static final String PARAM_SHARE_IMAGE = "image";
    private static final String PARAM_INFO_MSG = "msg";

    /**
     * Prefixes tested against the lower-cased url; SCHEME_FACEBOOK has no separator, so any url
     * starting with facebook takes the sign-in path.
     */
    private static final String SCHEME_INTENT = "intent://";
    private static final String SCHEME_FACEBOOK = "facebook";
    private static final String SCHEME_VOTING = "voting://";
    private static final String SCHEME_ADSYNC = "adsync://";

    // URL's
    private String mServerApiPath;
    /**
     * Base for request paths that start with a slash; mServerApiPath, built from it, is the base
     * for all other paths.
     */
    private String mHost;
    /**
     * Current ad url: compared by isNewUrl, reloaded by the close button in reload mode, and the
     * reference host that decides whether a clicked link stays in the WebView. Empty after
     * hideAdsync or onAdsyncDestroy.
     */
    private String mUrl;

    // Views.
    private WebView mWebView;
    /**
     * Shows the text of infomsg commands sent by the page.
     */
    private TextView mTextDebug;
    private Button mCloseButton;
    /**
     * Transparent tap area, shown once fullscreen is requested, that toggles the close button.
     */
    private Button mCloseButtonCatchArea;
    private FrameLayout mCloseTipMessage;
    private TextView mTextRotateTip;

    // Flags.
    private boolean mCloseable;
    /**
     * Holds the close button; setCloseVisibility switches this container, not the button itself.
     */
    private CardView mCloseButtonContainer;

    /**
     * Buckets used for rotation notifications; ORIENTATION_UNKNOWN is only the starting value.
     */
    public enum Orientation {LANDSCAPE_LEFT, LANDSCAPE_RIGHT, PORTRAIT, ORIENTATION_UNKNOWN}
    /**
     * Last orientation reported to the page; a notification is sent only when a new reading falls
     * in a different bucket, so small movements inside one range send nothing.
     */
    private Orientation mPreviousOrientation = Orientation.ORIENTATION_UNKNOWN;
    private OrientationEventListener mOrientationListener;


    // Internal variables
    private boolean mReloadOnClose;
    /**
     * Set by the five-argument showAdsync; when true, a fullscreen request leaves close in its
     * normal mode instead of reload mode.
     */
    private boolean mOwnActivity;
    /**
     * Uuid of the pending fullscreen request, answered by the layout listener once the action bar
     * is hidden.
     */
    private String mFullScreenRequestUuid;
    /**
     * Raised by fullscreenWebView and cleared by the layout listener, so the fullscreen reply goes
     * out once per request and not on every later layout pass.
     */
    private boolean mWaitingForFullscreenRelayout;
    private String mShareRequestUuid;
    /**
     * Uuid of the latest facebook request from the page; the sign-in callbacks reply with it, so a
     * second request before sign-in finishes replaces the first.
     */
    private String mFacebookReqUuid;
    /**
     * Receives the results of the signed server requests and calls back into this view's
     * ResponseListener methods.
     */
    private JSONObjectHandler mHandler;
    /**
     * Host activity context, cast to Activity and SponsoredAnalyticsActivity for sharing and
     * fullscreen.
     */
    private final Context mContext;

    // Listeners.
    private GameAdsyncListener mListener;
    /**
     * Told when the ad enters and leaves fullscreen; may be null.
     */
    private CommonGameListener mGameListener;

    public FragmentGameAdsync(Context context) {
        this(context, null);
    }

    public FragmentGameAdsync(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Strings start empty rather than null, so comparisons and uuid replies made before any
     * request see empty values.
     */
    public FragmentGameAdsync(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mUrl = "";
        mFullScreenRequestUuid = "";
        mWaitingForFullscreenRelayout = false;
        mShareRequestUuid = "";
        mFacebookReqUuid = "";
        mGameListener = null;
        mContext = context;
    }

    public void setCommonGameListener(CommonGameListener l) {
        mGameListener = l;
    }

    /**
     * Wires up the child views, the orientation sensor, the WebView and its script bridge once the
     * layout is inflated, and ends with the view hidden. Returns early in the layout editor
     * preview, so none of the runtime setup runs there.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) { return; }

        // onAdsyncDestroy removes this registration again.
        OAuthController.getInstance().addOAuthListener(this);
        mHost = Config.getString("server-access-point");
        mServerApiPath = mHost + Config.getString("server-api-path");

        // One handler serves every GET and POST request, so replies reach the page matched only by
        // the uuid each request carries.
        mHandler = new JSONObjectHandler();
        mHandler.setListener(this);

        mCloseButtonContainer = (CardView) findViewById(R.id.btn_adsync_action_close_container);

        mCloseButton = (Button) findViewById(R.id.btn_adsync_action_close);
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In reload mode, entered by fullscreen in a shared activity, close means leave
                // fullscreen: hide the button, bring the action bar back, tell the script, then
                // reload mUrl. The notification goes first because the reload replaces the page
                // that must receive it.
                if (mReloadOnClose) {
                    setCloseVisibility(GONE);
                    restoreFurniture();
                    setWebViewUrlFromUiThread(USER_PRESSED_CLOSE_NOTIFICATION);
                    loadAdsyncUrl(mUrl);
                } else if (mCloseable && mListener != null) {
                    mListener.closeAdsyncPressed();
                }
            }
        });

        mCloseButtonCatchArea = (Button) findViewById(R.id.layout_close_area_catcher);
        mCloseButtonCatchArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap hides the tip and flips the close button between shown and hidden;
                // setCloseVisibility keeps it hidden when the ad is not closeable.
                setCloseTipVisibility(GONE);
                if (mCloseButtonContainer.getVisibility() == GONE) {
                    setCloseVisibility(VISIBLE);
                }
                else {
                    setCloseVisibility(GONE);
                }
            }
        });
        // Hidden until fullscreenWebView shows it.
        mCloseButtonCatchArea.setVisibility(GONE);

        mCloseTipMessage = (FrameLayout) findViewById(R.id.layout_rotate_msg);
        mCloseTipMessage.setVisibility(GONE);
        mTextRotateTip = (TextView) findViewById(R.id.text_rotate_msg);
        // The tip text depends on device type; both strings come from config.
        if (Utils.isTablet()) {
            mTextRotateTip.setText(Config.getString("webview__message_landscape"));
        }
        else {
            mTextRotateTip.setText(Config.getString("webview__message_portrait"));
        }


        mTextDebug = (TextView) findViewById(R.id.text_debug);

        // Detect screen rotation.
        mOrientationListener = new OrientationEventListener(mContext, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Buckets the angle in degrees: 225 to 314 is landscape left, 45 to 134 landscape
                // right, and everything else (below 45, 315 and above, or 135 to 224) is portrait.
                // For example 270 gives LANDSCAPE_LEFT, 90 gives LANDSCAPE_RIGHT and 180 gives
                // PORTRAIT.
                boolean changeOrientation = false;

                // A device lying flat reports no angle, so the last orientation is kept.
                if(orientation == ORIENTATION_UNKNOWN) return;

                if (orientation >= 225 && orientation < 315) {
                    if (mPreviousOrientation != Orientation.LANDSCAPE_LEFT) {
                        mPreviousOrientation = Orientation.LANDSCAPE_LEFT;
                        changeOrientation = true;
                    }
                } else if (!(orientation < 315 && orientation >= 45)) {
                    if (mPreviousOrientation != Orientation.PORTRAIT) {
                        mPreviousOrientation = Orientation.PORTRAIT;
                        changeOrientation = true;
                    }
                } else if (orientation >= 45 && orientation < 135) {
                    if (mPreviousOrientation != Orientation.LANDSCAPE_RIGHT) {
                        mPreviousOrientation = Orientation.LANDSCAPE_RIGHT;
                        changeOrientation = true;
                    }
                }
                else {
                    if (mPreviousOrientation != Orientation.PORTRAIT) {
                        mPreviousOrientation = Orientation.PORTRAIT;
                        changeOrientation = true;
                    }
                }

                // makeScreenRotatedNotification also hides the close button and tip for the
                // landscape cases, so this step changes the native UI as well as the page.
                if (changeOrientation) {
                    String resp = makeScreenRotatedNotification(mPreviousOrientation);
                    setWebViewUrlFromUiThread(resp);
                }

            }
        };
        // Without an orientation sensor the page gets no rotation notifications.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
        else {
            mOrientationListener.disable();
        }

        // Setup view for Adsync content.
        mWebView = (WebView) findViewById(R.id.adsync_webview);
        // Transparent so whatever lies behind this layout shows through areas the page leaves
        // unpainted.
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // Remote debugging of the page is turned on only for debuggable builds on KitKat or later,
        // where the API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mWebView.setWebChromeClient(new WebChromeClient());
        WebSettings websettings = mWebView.getSettings();
        // JavaScript must be on for the AndroidNative bridge and for every javascript: reply this
        // class loads.
        websettings.setJavaScriptEnabled(true);
        websettings.setDomStorageEnabled(true);
        websettings.setDatabaseEnabled(true);
        websettings.setGeolocationEnabled(true);
        websettings.setPluginState(WebSettings.PluginState.ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an https page load some http content, under the WebView compatibility mode.
            websettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets ad media start playing without a tap.
            websettings.setMediaPlaybackRequiresUserGesture(false);
        }
        mWebView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        // Each branch handles the url itself and the method returns true, so the
                        // WebView does not navigate by itself; links meant for the WebView are
                        // loaded explicitly with view.loadUrl.
                        if (url.startsWith("inthttp")) {
                            String urlToLoadInWebview = url.replaceFirst("inthttp", "http");
                            Intent i = new Intent(mContext, Html5Activity.class);
                            i.putExtra("HTML5_URL", urlToLoadInWebview);
                            if (mListener != null) {
                                mListener.requestStartActivity(i);
                            }
                        }

                        else if (url.startsWith("exthttp")) {
                            // exthttp urls are rewritten the same way and opened outside the app
                            // with ACTION_VIEW.
                            String urlToLoadInBrowser = url.replaceFirst("exthttp", "http");
                            if (mListener != null) {
                                mListener.requestStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoadInBrowser)));
                            }
                        }

                        else if (url.startsWith("mailto:")) {
                            // mailto links open a chooser of email apps, titled from config.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                                    Uri.parse(url));
                            if (mListener != null) {
                                mListener.requestStartActivity(Intent.createChooser(emailIntent,
                                        Config.getString("webview__send_email")));
                            }
                        }

                        else if (url.startsWith("apiget://")) {
                            String urlToGet = url.replace("apiget://", "");
                            urlToGet = urlToGet.replace("userid", GameUtils.getDrarivexUserId());
                            final String finalUrlToGet = urlToGet;
                            // getOAuthedUrl blocks until its request ends, so it runs on a new
                            // thread instead of the UI thread that delivers this callback.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    getOAuthedUrl(finalUrlToGet);
                                }
                            }).start();
                        }

                        else if (url.startsWith("https://play.google.com/store/apps/details?")) {
                            String appPackage = url.replace("https://play.google.com/store/apps/", "");
                            if (mListener != null) {
                                mListener.requestStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + appPackage)));
                            }
                        }

                        else if (url.startsWith("http://play.google.com/store/apps/details?")) {
                            String appPackage = url.replace("http://play.google.com/store/apps/", "");
                            if (mListener != null) {
                                mListener.requestStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + appPackage)));
                            }
                        }

                        else if (url.startsWith("market://")) {
                            // market links pass straight to the store app.
                            if (mListener != null) {
                                mListener.requestStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            }
                        }

                        else if (url.toLowerCase().startsWith(SCHEME_ADSYNC)) {
                            if (url.toLowerCase().contains(CMD_CLOSE)) {
                                mListener.receivedCloseAdsyncResponse();
                            }
                            else if (url.toLowerCase().contains(CMD_SCOREBOARD)) {
                                mListener.receivedShowScoreboardResponse();
                            }
                        }

                        // Resolve intent:// urls: try the url directly, then the parsed intent,
                        // then its fallback url, then the store page of its package.

                        else if (url.toLowerCase().startsWith(SCHEME_INTENT)) {
                            // A plain view intent for the url is tried first; if nothing handles
                            // it, the url is parsed as an intent and limited to browsable
                            // activities, with its explicit component and selector cleared.
                            Log.debug(FragmentGameAdsync.class, SCHEME_INTENT + " == " + url);
                            try {
                                Uri parsedUri = Uri.parse(url);
                                PackageManager packageManager = mContext.getPackageManager();
                                Intent browseIntent = new Intent(Intent.ACTION_VIEW).setData(parsedUri);
                                if (browseIntent.resolveActivity(packageManager) != null)
                                    mContext.startActivity(browseIntent);
                                else {
                                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    intent.setComponent(null);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                        intent.setSelector(null);
                                    }
                                    if (intent.resolveActivity(mContext.getPackageManager()) != null)
                                        mContext.startActivity(intent);
                                    else {
                                        // A browser_fallback_url, if present, loads in the
                                        // WebView; otherwise the package's store page opens when
                                        // an app resolves it, and if none does nothing happens.
                                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                                        if (fallbackUrl != null)
                                            loadAdsyncUrl(fallbackUrl);
                                        else {
                                            Intent marketIntent = new Intent(Intent.ACTION_VIEW)
                                                    .setData(Uri.parse("market://details?id=" + intent.getPackage()));
                                            if (marketIntent.resolveActivity(packageManager) != null)
                                                mContext.startActivity(marketIntent);
                                        }
                                    }
                                }
                            } catch (URISyntaxException e) {
                                // A malformed intent url is only logged.
                                Log.debug(FragmentGameAdsync.class, "Can't resolve intent://", e);
                            }
                        }

                        else {
                            // Any other link is logged with the ad url, then loaded in place when
                            // its host equals the ad's host ignoring case, or opened outside the
                            // app. A link without a host, or any link while mUrl is empty, goes
                            // outside.
                            Map<String, String> params = AppAnalytics.getInstance().buildParams("advertURL", mUrl);
                            params.put("linkClicked", url);
                            AppAnalytics.getInstance().onLogEvent("AdSync: Ad Link Clicked", params);

                            Uri target = Uri.parse(url);
                            String currentHost = Uri.parse(mUrl).getHost();
                            if (target.getHost() != null && target.getHost().equalsIgnoreCase(currentHost)) {
                                view.loadUrl(url);
                            } else if (mListener != null) {
                                mListener.requestStartActivity(new Intent(Intent.ACTION_VIEW, target));
                            }
                        }
                        return true;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Page starts, finishes and failures are each logged as analytics events
                        // with the url.
                        Map<String, String> params = AppAnalytics.getInstance().buildParams("URL", url);
                        AppAnalytics.getInstance().onLogEvent("AdSync: Ad requested", params);
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Map<String, String> params = AppAnalytics.getInstance().buildParams("URL", url);
                        AppAnalytics.getInstance().onLogEvent("AdSync: Ad finished load", params);
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Map<String, String> params = AppAnalytics.getInstance().buildParams("URL", failingUrl);
                        params.put("error", description);
                        AppAnalytics.getInstance().onLogEvent("AdSync: Ad failed load", params);
                        if (mListener != null) {
                            // The listener also hears of load failures, with the error code and
                            // failing url.
                            mListener.receivedPageErrorResponse(errorCode, description, failingUrl);
                        }
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }
                });
        // Exposes JavaScriptHandler to page scripts as window.AndroidNative; only its
        // @JavascriptInterface methods can be called.
        mWebView.addJavascriptInterface(new JavaScriptHandler(this), "AndroidNative");


        // Monitor the webview to see when we've finished an expanding relayout from the
        // custom fullscreen data.
        ViewTreeObserver vto = mWebView.getViewTreeObserver();
        // Runs on every layout pass; the fullscreen reply is sent only once the flag is set and
        // the action bar exists and is hidden, then delayed a further 500 ms to let the relayout
        // settle before the page is told.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The host context must be a SponsoredAnalyticsActivity; any other host makes this
                // cast throw.
                ActionBar actionbar = ((SponsoredAnalyticsActivity) mContext).getSupportActionBar();
                if (mWaitingForFullscreenRelayout && actionbar != null && !actionbar.isShowing()) {
                    mWaitingForFullscreenRelayout = false;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String resp = makeApiResponse("{}", mFullScreenRequestUuid);
                            setWebViewUrlFromUiThread(resp);
                        }
                    }, 500);
                }
            }
        });

        // The view starts hidden with an empty mUrl until showAdsync is called.
        hideAdsync();
    }

    public void setListener(GameAdsyncListener l) {
        mListener = l;
    }

    /**
     * Every page load and every javascript: reply passes through here and must run on the main
     * thread; setWebViewUrlFromUiThread ensures that for callers on other threads.
     */
    private void loadAdsyncUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * Stores the ad settings, hides the close button until it is asked for, sets its text and
     * corner, and loads the ad.
     */
    void setPopupDetails(String url, boolean closeable, String position, String closeText) {
        mCloseable = closeable;
        mUrl = url;

        mCloseButtonContainer.setVisibility(GONE);

        // Null or empty close text falls back to the configured label.
        if (closeText != null && !closeText.isEmpty()) {
            mCloseButton.setText(closeText);
        }
        else {
            mCloseButton.setText(Config.getString("playalong_adsync__close_button"));
        }

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mCloseButton.getLayoutParams();

        // Codes tl, tr, bl and br pin the button to a corner; any other code leaves the previous
        // gravity in place.
        switch (position) {
            case "tl": {
                p.gravity = Gravity.TOP | Gravity.START;
                break;
            }
            case "tr": {
                p.gravity = Gravity.TOP | Gravity.END;
                break;
            }
            case "bl": {
                p.gravity = Gravity.BOTTOM | Gravity.START;
                break;
            }
            case "br": {
                p.gravity = Gravity.BOTTOM | Gravity.END;
                break;
            }
        }

        mCloseButton.setLayoutParams(p);
        loadAdsyncUrl(url);
    }

    /**
     * True when no ad is loaded or a different one is; since hideAdsync empties mUrl, any
     * non-empty url counts as new after hiding.
     */
    public boolean isNewUrl(String url) {
        return mUrl == null || !mUrl.equals(url);
    }

    /**
     * Called when the ad leaves fullscreen or ends: a closeable ad gets its close button in plain
     * close mode, any other ad is hidden, and the action bar is restored either way. Does nothing
     * while the view is hidden.
     */
    public void showCloseIfNeeded() {
        if(isPoppedUp()) {
            if (mCloseable) {
                mReloadOnClose = false; // Here we say we don't want to reload on close but actually mean close.
                setCloseVisibility(VISIBLE);
            }
            else {
                hideAdsync();
            }

            // It's probably been hidden by the custom webview fullscreen mode, so restore menu options.
            restoreFurniture();
        }
    }

    /**
     * ownActivity records whether this view has an activity to itself, which decides whether a
     * later fullscreen request puts close into reload mode.
     */
    public void showAdsync(String url, boolean closeable, String position, String closeText, boolean ownActivity) {
        mOwnActivity = ownActivity;

        // about:blank clears the previous ad so it is not seen while the new one loads.
        loadAdsyncUrl("about:blank");
        setPopupDetails(url, closeable, position, closeText);
        setVisibility(VISIBLE);
    }

    /**
     * Defaults ownActivity to false, so fullscreen from here puts close into reload mode.
     */
    public void showAdsync(String url, boolean closeable, String position, String closeText) {
        showAdsync(url, closeable, position, closeText, false);
    }

    /**
     * Emptying mUrl makes the next showAdsync count as new in isNewUrl.
     */
    public void hideAdsync() {
        setVisibility(GONE);
        mUrl = "";
    }

    public String getUrl() {return mUrl;}

    boolean isPoppedUp() {return (getVisibility() == VISIBLE);}

    /**
     * A non-closeable ad keeps its close button hidden, whatever visibility is asked for.
     */
    private void setCloseVisibility(int visibility) {
        if(mCloseable) {
            mCloseButtonContainer.setVisibility(visibility);
        }
        else {
            mCloseButtonContainer.setVisibility(GONE);
        }
    }

    private void setCloseTipVisibility(int visibility) {
        if (visibility == VISIBLE) {
            mCloseTipMessage.setVisibility(visibility);
        }
        else {
            mCloseTipMessage.setVisibility(visibility);
        }
    }

    /**
     * Sends a signed GET for a path from the page; the result reaches doResponseReceived or
     * doError through mHandler with the uuid cut from the url.
     */
    private void getOAuthedUrl(String url) {
        OAuthServerRequestTask<JSONObject> get = new OAuthServerRequestTask<>(mHandler);

        String uuid = "";

        final String separator = Config.getString("html5-js-uuid");
        // The configured separator splits path from uuid: path<sep>42 requests path and tags the
        // reply with 42; without the separator the uuid stays empty.
        if (url.contains(separator)) {
            String[] splitUrl = url.split(separator);
            url = splitUrl[0];
            uuid = splitUrl[1];
        }

        // Paths starting with "/" go to the host, all others to the server api path.
        final String baseUrl = url.startsWith("/") ?
                        mHost : mServerApiPath;
        // Caching is turned off so each call from the page gets a fresh answer; the request is
        // signed with the controller's current consumer.
        final OAuthServerRequest<JSONObject>
                getRequest = new OAuthServerRequest<>
                (baseUrl + url, Http.CacheMode.FORCE_DONT_USE, OAuthController.getInstance().Consumer(), new MyRawJSONObjectParser(), mHandler);

        getRequest.setUUID(uuid);

        // Waiting on get blocks this thread until the task ends, which is why callers run this off
        // the UI thread; failures of the wait are logged and reported to analytics.
        get.execute(getRequest);
        try {
            get.get();
        } catch (Exception e) {
            Log.debug(getClass(), e.getLocalizedMessage());
            AppAnalytics.getInstance().onHandledException(e);
        }
    }


    /**
     * Works like getOAuthedUrl, but first swaps every userid substring for the user's id and
     * attaches form fields built from the JSON post data.
     */
    private void postOAuthedUrl(String url, String jsonPostData) {
        // Replace the userid placeholder with the user's id.
        url = url.replace("userid", GameUtils.getDrarivexUserId());

        OAuthServerRequestTask<JSONObject> get = new OAuthServerRequestTask<>(mHandler);

        String uuid = "";

        final String separator = Config.getString("html5-js-uuid");
        if (url.contains(separator)) {
            String[] splitUrl = url.split(separator);
            url = splitUrl[0];
            uuid = splitUrl[1];
        }

        // Paths starting with "/" go to the host, all others to the server api path.
        final String baseUrl = url.startsWith("/") ?
                mHost : mServerApiPath;
        final OAuthServerRequest<JSONObject> postRequest = new OAuthServerRequest<JSONObject>(
                baseUrl + url,
                Http.CacheMode.FORCE_DONT_USE, OAuthController.getInstance().Consumer(), new MyRawJSONObjectParser(), mHandler);
        postRequest.setUUID(uuid);

        // Each top-level key of a JSON object becomes a form field with its value as a string, so
        // {"a":1,"b":"x"} posts a=1 and b=x. Text that is not a JSON object, or an empty object,
        // posts no fields.
        if (jsonPostData != null) {
            ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
            JSONObject json = null;
            try {
                json = new JSONObject(jsonPostData);
            } catch (JSONException e) {
                // Not a JSON object, nothing gets posted.
            }

            if (json != null) {
                Iterator<String> iter = json.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        String value = json.getString(key);
                        postData.add(new BasicNameValuePair(key, value));
                    } catch (JSONException e) {
                    }
                }
            }

            if (!postData.isEmpty())
                postRequest.setPostData(postData);
        }

        // Reached from postApiData, which the WebView calls on its script bridge thread, so this
        // blocking wait stays off the UI thread.
        get.execute(postRequest);
        try {
            get.get();
        } catch (Exception e) {
            Log.debug(getClass(), e.getLocalizedMessage());
            AppAnalytics.getInstance().onHandledException(e);
        }
    }

    /**
     * Builds the call the page uses to settle a pending request; ('{}', '42') gives
     * javascript:apiResponse('{}','42', '200').
     */
    private String makeApiResponse(String response, String uuid) {
        return (String.format(API_RESPONSE, response, uuid));
    }

    /**
     * The caller escapes this JSON before wrapping it in apiResponse.
     */
    private String makeVoteUnlockedResponse(boolean unlocked) {
        return String.format(VOTE_UNLOCKED_RESPONSE, (unlocked ? JS_TRUE : JS_FALSE));
    }

    /**
     * Returns the script call for an orientation; the landscape cases also hide the close button
     * and tip. ORIENTATION_UNKNOWN gives an empty string, which the listener does not pass because
     * it sets a known bucket first.
     */
    private String makeScreenRotatedNotification(Orientation orientation) {
        String s = "";
        switch(orientation) {
            case LANDSCAPE_LEFT: {
                setCloseVisibility(GONE);
                setCloseTipVisibility(GONE);
                s = String.format(VIEW_ROTATED_LEFT_NOTIFICATION);
                break;
            }
            case LANDSCAPE_RIGHT: {
                setCloseVisibility(GONE);
                setCloseTipVisibility(GONE);
                s = String.format(VIEW_ROTATED_RIGHT_NOTIFICATION);
                break;
            }
            case PORTRAIT: {
                s = String.format(VIEW_ROTATED_PORTRAIT_NOTIFICATION);
                break;
            }
            default:
                break;
        }
        return s;
    }

    /**
     * Rotation and info messages are acknowledged with an empty JSON body.
     */
    private String makeRotateViewResponse(String uuid) {
        return makeApiResponse("{}", uuid);
    }

    private String makeInfoMsgResponse(String uuid) {
        return makeApiResponse("{}", uuid);
    }

    /**
     * Wraps the email in a JSON object as the answer to the page's facebook request.
     */
    private String makeFacebookEmailResponse(String email, String uuid) {
        return makeApiResponse("{\"email\":\"" + email + "\"}", uuid);
    }

    /**
     * Turns a failed request into apiError for its uuid, with the text escaped so it fits inside
     * the script's quotes. Skipped once onAdsyncDestroy has nulled the WebView.
     */
    @Override
    public void doErrorResponse(String response, String uuid) {
        if (mWebView != null) {
            loadAdsyncUrl(String.format(API_ERROR, ParamStringUtils.getEscapedString(response), uuid));
        }
    }

    @Override
    public void doError(String uuid, int statusCode) {
        // The status code is not passed on; the page gets the fixed text Error with status 500.
        doErrorResponse("Error", uuid);
    }

    @Override
    public void doResponseReceived(JSONObject jsonObject, String uuid) {
        Log.debug(getClass(), "#$# doResponseReceived in GameAdsync!!!");

        // Replies carrying a non-null expires field are also read as voucher alert data and shown
        // in the alerts popup; every reply is then handed to the page for its uuid.
        if (!jsonObject.isNull("expires")) {
            AlertsJson.Alert.AlertData alertData = null;
            try {
                JsonParser<AlertsJson.Alert.AlertData> parser = new JsonParser<>(AlertsJson.Alert.AlertData.class);
                InputStream in = new ByteArrayInputStream(jsonObject.toString().getBytes("UTF-8"));
                alertData = parser.parse(in, "UTF-8", false);
            } catch (Parser.ParseException | UnsupportedEncodingException e) {
                // A parse failure only prints the stack trace, leaving alertData null so no popup
                // is shown; the page still gets the raw reply below.
                e.printStackTrace();
            }
            if (alertData != null) {
                AlertsJson.Alert alert = new AlertsJson.Alert();
                alert.data = alertData;
                // Voucher alerts from ad replies are shown as non-hero alerts.
                alert.hero = false;
                alert.type = "voucher";

                showAlertPopup(alert);
            }

        }

        if (mWebView != null) {
            String jsonObjectEscaped = ParamStringUtils.getEscapedString(jsonObject.toString());
            // Built by hand in the same shape as API_RESPONSE.
            loadAdsyncUrl("javascript:apiResponse(\'" + jsonObjectEscaped + "\', \'" + uuid + "\', '200')");
        }
    }

    /**
     * Forwards a server poll event to the page's handleServerPoll script, escaped like the other
     * replies.
     */
    public void doServerUpdate(EventJson jsonObject) {
        if (mWebView != null) {
            String jsonObjectEscaped = ParamStringUtils.getEscapedString(jsonObject.toString());
            loadAdsyncUrl("javascript:handleServerPoll(\'" + jsonObjectEscaped + "\')");
        }
    }

    /**
     * Toggles the alerts popup by its tag: adds it on the back stack when absent, otherwise
     * removes it and pops the back stack if it has entries. Needs a listener with a parent
     * activity; the commit is skipped while that activity finishes and allows state loss, so a
     * commit after state is saved does not throw.
     */
    public void showOrHideAlertsPopup() {
        if (mListener != null) {
            AlertsPopup popup = (AlertsPopup) mListener.parentActivity()
                    .getSupportFragmentManager()
                    .findFragmentByTag("fragment_alerts");
            FragmentTransaction ft = mListener.parentActivity()
                    .getSupportFragmentManager().beginTransaction();
            if (popup == null) {
                popup = new AlertsPopup();
                ft.replace(R.id.alerts_popup_container, popup, "fragment_alerts");
                ft.addToBackStack(null);
                AppAnalytics.getInstance().onLogEvent("Wallet: Alert window open");
            } else {
                ft.remove(popup);
                if (mListener.parentActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    mListener.parentActivity().getSupportFragmentManager().popBackStackImmediate();
                }
            }
            if(mListener.parentActivity() != null && !mListener.parentActivity().isFinishing())
                ft.commitAllowingStateLoss();
        }
    }

    /**
     * Opens a fresh popup carrying the alert under extra_alert, replacing any popup already in the
     * container; the same commit rules as showOrHideAlertsPopup apply.
     */
    public void showAlertPopup(AlertsJson.Alert alert) {
        Log.debug(getClass(), "#$# showAlertPopup in GameAdsync!!!");
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra_alert", alert);
            mListener.parentActivity()
                    .getSupportFragmentManager();
            FragmentTransaction ft = mListener.parentActivity()
                    .getSupportFragmentManager().beginTransaction();
            AlertsPopup popup = new AlertsPopup();
            popup.setArguments(bundle);
            ft.replace(R.id.alerts_popup_container, popup, "fragment_alerts");
            ft.addToBackStack(null);

            if(mListener.parentActivity() != null && !mListener.parentActivity().isFinishing())
                ft.commitAllowingStateLoss();

            AppAnalytics.getInstance().onLogEvent("Wallet: Window open new voucher");
        }
    }

    /**
     * @return boolean if item has been handled.
     */
    public boolean onAdsyncOptionsItemSelected(MenuItem item) {
        // The ad adds no menu handling, so callers go on to their own.
        return false; // Didn't handle event.
    }

    public void onAdsyncBackPressed() {
        // webViewCanGoBack returns false, so back presses leave the WebView's history as it is.
        if (webViewCanGoBack()) {
            mWebView.goBack();
        }
    }

    public boolean webViewCanGoBack() {
        return false;
    }

    /**
     * Tears down so later calls become no-ops: the action bar comes back, the OAuth listener is
     * removed, the WebView is detached from its parent before destroy and the field is nulled so
     * the null checks in the reply methods skip it, and the sensor stops.
     */
    public void onAdsyncDestroy() {
        restoreFurniture();
        mUrl = "";
        OAuthController.getInstance().removeOAuthListener(this);

        if (mWebView != null) {
            ViewGroup viewGroup = (ViewGroup) mWebView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }

        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }

    }

    /**
     * Resume and pause pass the host lifecycle on to the WebView and are skipped after destroy.
     */
    public void onAdsyncResume() {
        if (mWebView != null)
            mWebView.onResume();
    }

    public void onAdsyncPause() {
        if (mWebView != null)
            mWebView.onPause();
    }

    // ------------------------------------------------------------------------------------------
    // Interfaces
    // ------------------------------------------------------------------------------------------
    public interface RotateViewCallback {
        /**
         * Called on the main thread after rotateWebView has applied the rotation and asked for
         * layout, so the reply to the page comes after the change.
         */
        void onRotateCompleted();
    }

    /**
     * @desc Interface used for JavaScript signals. Methods callable from JavaScript are marked
     * with <code>@JavascriptInterface</code>.
     */
    public class JavaScriptHandler {

        /**
         * The view this bridge serves; its private helpers such as postOAuthedUrl are reached
         * through it.
         */
        final FragmentGameAdsync mParent;

        public JavaScriptHandler(FragmentGameAdsync parent) {
            mParent = parent;
        }

        /**
         * @param url      Api url or command url.
         * @param postData JSON post data, may be null.
         * @desc Javascript API call to handle a command or post oauth data to our server.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void postApiData(String url, String postData) {
            // Order matters: schemes the game controller claims are tried first and win over the
            // built-in voting, adsync and facebook handling, and anything left is posted to the
            // server. A non-empty controller result is loaded into the page.
            if (PlayalongGameController.getInstance().canHandleAdsyncUrlScheme(url)) {
                String handled_url = PlayalongGameController.getInstance().handleAdsyncPostApiData(mParent, url, postData);
                if (handled_url != null && !handled_url.isEmpty()) {
                    setWebViewUrlFromUiThread(handled_url);
                }
            }

            else if (url.toLowerCase().startsWith(SCHEME_VOTING)) {
                try {
                    JavaScriptApiInternalUri uri = JavaScriptApiInternalUri.parse(url);
                    // Only the unlock command is answered, with unlocked true, and the listener is
                    // given the uuid; other voting commands and malformed urls get no reply.
                    if (uri.getCmd().equalsIgnoreCase(CMD_UNLOCK_VOTES)) {
                        String resp = makeApiResponse(ParamStringUtils.getEscapedString(makeVoteUnlockedResponse(true)), uri.getUuid());
                        setWebViewUrlFromUiThread(resp);
                        if (mListener != null) { mListener.receivedVoteUnlockResponse(uri.getUuid()); }
                    }
                } catch (URISyntaxException e) {
                }
            }

            else if (url.toLowerCase().startsWith(SCHEME_ADSYNC)) {
                try {
                    JavaScriptApiInternalUri uri = JavaScriptApiInternalUri.parse(url);
                    // Each command reads its arguments from the JSON post data; a missing or
                    // non-JSON body throws, which the catch below logs and reports without
                    // replying to the page.
                    if (uri.getCmd().toLowerCase().equals(CMD_ROTATE)) {
                        // The reply is sent from the rotate callback, so an angle that
                        // rotateWebView does not act on gets no reply.
                        int angle = new JSONObject(postData).getInt(PARAM_ROTATE_ANGLE);
                        rotateWebView(angle, new RotateViewCallback() {
                            @Override public void onRotateCompleted() {
                                setWebViewUrlFromUiThread(makeRotateViewResponse(uri.getUuid()));
                            }
                        });
                    }
                    else if (uri.getCmd().toLowerCase().equals(CMD_FULLSCREEN)) {
                        // Answered later by the global layout listener, not here.
                        fullscreenWebView(true, uri.getUuid());
                    }
                    else if (uri.getCmd().toLowerCase().equals(CMD_SHARE)) {
                        JSONObject pd = new JSONObject(postData);
                        String share_text = pd.getString(PARAM_SHARE_TEXT);
                        String share_image = pd.getString(PARAM_SHARE_IMAGE);
                        performShareCommand(uri.getUuid(), share_text, share_image);
                    }
                    else if (uri.getCmd().toLowerCase().equalsIgnoreCase(CMD_INFOMSG)) {
                        // The text is set on the main thread, and the page is acknowledged at
                        // once.
                        final String msg = new JSONObject(postData).getString(PARAM_INFO_MSG);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {
                                mTextDebug.setText(msg);
                            }
                        });
                        setWebViewUrlFromUiThread(makeInfoMsgResponse(uri.getUuid()));
                    }
                } catch (Exception e) {
                    Log.error(getClass(), "postApiData(): " + e.getLocalizedMessage());
                    AppAnalytics.getInstance().onHandledException(e);
                }
            }

            else if (url.toLowerCase().startsWith(SCHEME_FACEBOOK)) {
                int index = url.indexOf("=") + 1;
                if (index > 0) {
                    mFacebookReqUuid = url.substring(index);
                    // When not connected, sign-in starts and the reply comes later from
                    // onTBFacebookComplete or onTBFacebookFail, using mFacebookReqUuid.
                    if (!OAuthController.getInstance().isFBConnected()) {
                        OAuthController.getInstance().doSignIntoFacebook();
                    } else {
                        setWebViewUrlFromUiThread(makeFacebookEmailResponse(GameUtils.getFacebookEmail(), mFacebookReqUuid));
                    }
                }
            }

            else {

                // Any other url is treated as a server path and posted with the page's data.
                mParent.postOAuthedUrl(url, postData);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Rotation, fullscreen and sharing
    // ------------------------------------------------------------------------------------------

    private void rotateWebView(int angle, final RotateViewCallback callback) {
        // Acts only for an angle of 90; any other value changes nothing and the callback does not
        // run.
        if (angle == 90.0f) {
            Handler handler =  new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Rotates about the view's centre, shifts it by half the size difference and
                    // swaps its layout size so the turned view fills the old box. For a view 1080
                    // wide and 1920 high the shifts are -420 and 420, and the layout becomes 1920
                    // wide and 1080 high.
                    int cH = FragmentGameAdsync.this.getHeight();
                    int cW = FragmentGameAdsync.this.getWidth();
                    FragmentGameAdsync.this.setRotation(90.0f);
                    FragmentGameAdsync.this.setTranslationX((cW - cH) / 2);
                    FragmentGameAdsync.this.setTranslationY((cH - cW) / 2);
                    ViewGroup.LayoutParams lp = FragmentGameAdsync.this.getLayoutParams();
                    lp.height = cW;
                    lp.width = cH;
                    FragmentGameAdsync.this.requestLayout();

                    if (callback != null) {
                        callback.onRotateCompleted();
                    }
                }
            });
        }
    }

    private void performShareCommand(String uuid, String text, String image) {
        mShareRequestUuid = uuid;
        // The share sheet gets the text and the image url joined by a newline.
        ShareHelper.share("", text + "\n" + image, (Activity) mContext);
        String resp = makeApiResponse("{\"completed\":true}", mShareRequestUuid);    // Sent right away, without checking the share result.
        setWebViewUrlFromUiThread(resp);
    }

    /**
     * Records the uuid and arms the layout listener, then on the main thread shows the tip and
     * catch area, makes the ad closeable and hides the action bar; that hiding causes the relayout
     * that triggers the reply.
     */
    private void fullscreenWebView(boolean fullscreen, String uuid) {
        mWaitingForFullscreenRelayout = true;
        mFullScreenRequestUuid = uuid;
        Handler handler =  new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override public void run() {
                setCloseTipVisibility(VISIBLE);
                // In a shared activity close turns into reload mode; with an activity of its own,
                // close keeps its normal meaning.
                if(!mOwnActivity)
                    mReloadOnClose = true;
                mCloseable = true;
                mCloseButtonCatchArea.setVisibility(VISIBLE);
                hideFurniture();
            }
        });
    }

    /**
     * Lets the game controller push a url or script into the page from any thread.
     */
    @Override
    public void setWebViewUrl(String url) {
        setWebViewUrlFromUiThread(url);
    }

    /**
     * Loads directly on the main thread, otherwise posts to it; load errors are logged and
     * reported instead of reaching the caller.
     */
    private void setWebViewUrlFromUiThread(final String url) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                loadAdsyncUrl(url);
            }
            catch (Exception e) {
                Log.error(getClass(), "loadAdsyncUrl(): " + e.getLocalizedMessage());
                AppAnalytics.getInstance().onHandledException(e);
            }
        }
        else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    try {
                        loadAdsyncUrl(url);
                    }
                    catch (Exception e) {
                        Log.error(getClass(), "loadAdsyncUrl(): " + e.getLocalizedMessage());
                        AppAnalytics.getInstance().onHandledException(e);
                    }
                }
            });
        }
    }


    /**
     * Enters fullscreen: hides the action bar, switches the window from forced non-fullscreen to
     * fullscreen and tells the game listener. The context must be a SponsoredAnalyticsActivity.
     */
    private void hideFurniture() {
        ActionBar actionbar = ((SponsoredAnalyticsActivity) mContext).getSupportActionBar();
        if (actionbar != null) {
            actionbar.hide();
        }

        ((Activity)mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        ((Activity)mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                                  WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (mGameListener != null){
            mGameListener.setAdsyncFullscreen(true);
        }
    }

    /**
     * Reverse of hideFurniture, called by the close button, showCloseIfNeeded and onAdsyncDestroy,
     * so calling it outside fullscreen still forces the non-fullscreen flag.
     */
    private void restoreFurniture() {

        ActionBar actionbar = ((SponsoredAnalyticsActivity) mContext).getSupportActionBar();
        if (actionbar != null) {
            actionbar.show();
        }
        ((Activity)mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((Activity)mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        if (mGameListener != null){
            mGameListener.setAdsyncFullscreen(false);
        }
    }

    // ------------------------------------------------------------------------------------------
    // DrariVex login
    // ------------------------------------------------------------------------------------------

    @Override
    public void onTBFacebookComplete(CommonsHttpOAuthConsumer consumer, boolean quiet) {
        // Sign-in finished: answer the pending facebook request with the user's email.
        setWebViewUrlFromUiThread(makeFacebookEmailResponse(GameUtils.getFacebookEmail(), mFacebookReqUuid));
    }
    @Override
    public void onTBFacebookFail() {
        // Sign-in failed: the page gets apiError for the pending request.
        doError(mFacebookReqUuid, 0);
    }
    /**
     * The other OAuth callbacks need no reaction from the ad.
     */
    @Override
    public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer consumer) {}
    @Override
    public void onTBFacebookLogoutFail() {}
    @Override
    public void onTBFacebookCancelled() {}
    @Override
    public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, boolean quiet) {}
    @Override
    public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e) {}
    @Override
    public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer consumer) {}
    @Override
    public void onTBTwitterLogoutFail() {}
    @Override
    public void onTBTwitterCancelled() {}

    @Override
    public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer) {

    }

    @Override
    public void accessTokenRetrievalFailed(int failStep) {

    }

}
