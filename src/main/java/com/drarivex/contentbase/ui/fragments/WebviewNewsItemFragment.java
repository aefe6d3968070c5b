/*
 * Shows a news item's target page in a video-capable web view and, once the first page finishes
 * loading, injects a stylesheet or script built from the item's injector data. populateViewDetails
 * stores the details, starts loading the target URL and builds the injection string, which
 * onPageFinished sends once through loadUrl as a javascript: URL. loadUrl also schedules a delayed
 * white background and loading spinner, which onPageFinished hides again. The chrome client's
 * fullscreen callback switches the window flags, system UI, action bar and phone orientation, so
 * the hosting activity must implement WebViewNewsItemFullscreenListener or the cast in
 * onCreateView throws. Back presses go first to the chrome client, then to the web view history,
 * and otherwise finish the activity.
 */
package com.drarivex.contentbase.ui.fragments;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.utils.VideoEnabledWebChromeClient;
import com.drarivex.contentbase.engine.utils.VideoEnabledWebView;
import com.drarivex.contentbase.ui.activities.WebviewNewsItemActivity;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.activities.ServerSettingsActivity;

public class WebviewNewsItemFragment extends NewsItemFragment implements WebviewNewsItemActivity.OnBackPressedListener {

    /**
     * Set to null in onDestroy, which is why loadUrl, the lifecycle methods and the delayed
     * runnables all check it before use.
     */
    private VideoEnabledWebView mWebView;
    private ProgressBar mWebViewSpinner;
    private View mWhiteBackground;
    private VideoEnabledWebChromeClient mClient;
    private WebViewNewsItemFullscreenListener mListener;
    private ViewGroup mVideoLayout;
    private NewsItemDetails mNewsItemDetails;

    /**
     * Filled from the item's injector. Only one of css and js is injected, and css wins when both
     * are present.
     */
    private String css;
    private String js;
    /**
     * A javascript: URL built in populateViewDetails. It stays empty when there is neither css nor
     * js, and onPageFinished then skips injection.
     */
    private String toInject = "";
    /**
     * Set on the first injection so that later page loads in the same view do not inject a second
     * time.
     */
    private boolean mHasInjected = false;

    /**
     * Returns the same layout that onCreateView inflates directly.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.frag_gesture_webview_ab;
    }

    @Override
    protected void populateViewDetails(View viewContainer, NewsItemDetails newsItemDetails) {
        super.populateViewDetails(viewContainer, newsItemDetails);

        this.mNewsItemDetails = newsItemDetails;

        // With no injector, css and js keep their current values, which start as null.
        if (this.mNewsItemDetails.injector != null) {
            this.css = this.mNewsItemDetails.injector.css;
            this.js = this.mNewsItemDetails.injector.javascript;
        }

        // A null target URL falls back to the configured terms link inside loadUrl. The injection
        // below is not sent here; onPageFinished sends it later.
        loadUrl(this.mNewsItemDetails.target_url);

        AppAnalytics.getInstance().trackWebviewNewsItemFragment(this.mNewsItemDetails, this.getActivity());

        if (this.css != null) {
            // Patterns.WEB_URL picks the form. A value that matches a web URL is added as a link
            // element whose href is that value. Any other text, such as "body { margin: 0 }",
            // becomes a text node inside a style element.
            if (Patterns.WEB_URL.matcher(this.css).matches()) {
                // css is a link
                toInject = "javascript:var headID = document.getElementsByTagName('head')[0];" +
                        "var linkNode = document.createElement('link');" +
                        "linkNode.href = '" + escapeJsString(this.css) + "';" +
                        "linkNode.rel = 'stylesheet';" +
                        "linkNode.type = 'text/css';" +
                        "headID.appendChild(linkNode);" ;
            } else {
                // css is text
                toInject = "javascript:var headID = document.getElementsByTagName('head')[0];" +
                        "var styleNode = document.createElement('style');" +
                        "styleNode.type = 'text/css';" +
                        "var cssNode = document.createTextNode('" + escapeJsString(this.css) + "');" +
                        "styleNode.appendChild(cssNode);" +
                        "headID.appendChild(styleNode);";
            }
        } else if (js != null) {
            // Only reached when css is null. A URL becomes a script element's src. Other text is
            // appended raw after "javascript:", so it runs as code and is not escaped.
            if (Patterns.WEB_URL.matcher(this.js).matches()) {
                // js is a link
                toInject = "javascript:var headID = document.getElementsByTagName('head')[0];" +
                        "var jsNode = document.createElement('script');" +
                        "jsNode.language = 'javascript';" +
                        "jsNode.src = '" + escapeJsString(this.js) + "';" +
                        "jsNode.type = 'text/javascript';" +
                        "headID.appendChild(jsNode);";
            } else {
                // js is text
                toInject = "javascript:" + this.js;
            }
        }

        Log.debug(WebviewNewsItemFragment.class, "toInject == " + toInject);
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJsString(String value) {
        // Backslashes are doubled first, otherwise the backslashes added for quotes and line
        // breaks would be doubled again. For example, it's becomes it\'s, and a line break becomes
        // the two characters \n, keeping the literal on one line.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\r", "\\r").replace("\n", "\\n");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root;

        root = inflater.inflate(R.layout.frag_gesture_webview_ab, container, false);
        mListener = (WebViewNewsItemFullscreenListener) getActivity();

        mWebView = (VideoEnabledWebView) root.findViewById(R.id.webview);
        // A transparent background lets the views behind the web view show through until the page
        // is drawn.
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        View nonVideoLayout = root.findViewById(R.id.nonVideoLayout);
        mVideoLayout = (ViewGroup) root.findViewById(R.id.videoLayout);
        View loadingView = inflater.inflate(R.layout.video_loading_spinner, null);
        // The client gets the normal layout, the video layout, a loading view and the web view.
        // The empty onProgressChanged replaces the client's own progress handling, so the spinner
        // is driven only by loadUrl and onPageFinished.
        mClient = new VideoEnabledWebChromeClient(nonVideoLayout, mVideoLayout, loadingView, mWebView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };

        // The web view stays invisible until onPageFinished. The delayed spinner check in loadUrl
        // reads this visibility to tell whether the page has loaded yet.
        mWebView.setVisibility(View.INVISIBLE);

        mClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Entering fullscreen tells the activity, shows the video layout, adds
                // FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON, and switches the system UI to low
                // profile. It also hides the action bar and, on phones only, requests sensor
                // landscape.
                if (fullscreen) {
                    mListener.toFullscreen();
                    mVideoLayout.setVisibility(View.VISIBLE);
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getActivity().getWindow().setAttributes(attrs);

                    // A NullPointerException here is logged, and the rest of the toggle still
                    // runs.
                    try {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        );
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Log.error(getClass(), e.getMessage());
                    }

                    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.hide();
                    }

                    // Only phones change orientation
                    if (!Utils.isTablet()) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }

                    getActivity().getWindow().setAttributes(attrs);
                } else {
                    // Leaving fullscreen walks back the steps above: it tells the activity, hides
                    // the video layout, makes the system UI visible, shows the action bar and, on
                    // phones, requests sensor portrait.
                    mListener.closeFullscreen();
                    mVideoLayout.setVisibility(View.INVISIBLE);
                    WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

                    try {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_VISIBLE
                        );
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Log.error(getClass(), e.getMessage());
                    }

                    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.show();
                    }

                    // Only phones change orientation
                    if (!Utils.isTablet()) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                }
            }
        });

        mWebView.setWebChromeClient(mClient);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link loading inside this web view instead of handing
                // it to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Log.debug(WebviewNewsItemFragment.class, "WebView onPageFinished, url == " + url);
                // The first finished load reveals the page and hides the spinner and white
                // background.
                if (mWebView != null) {
                    mWebView.setVisibility(View.VISIBLE);
                }
                if (mWebViewSpinner != null) {
                    mWebViewSpinner.setVisibility(View.GONE);
                }
                if (mWhiteBackground != null) {
                    mWhiteBackground.setVisibility(View.GONE);
                }

                // Inject the css/js once, after the first page load
                if (!TextUtils.isEmpty(toInject) && !mHasInjected){
                    mHasInjected = true;
                    loadUrl(toInject);
                }
            }
        });

        mWebViewSpinner = (ProgressBar) root.findViewById(R.id.webviewLoading);
        if (mWebViewSpinner != null) {
            mWebViewSpinner.getIndeterminateDrawable().setColorFilter(
                    AppContextProvider.getContext().getResources().getColor(R.color.highlight_text),
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        mWhiteBackground = root.findViewById(R.id.white_background);

        return root;
    }

    public void loadUrl(String url) {
        if (url == null) {
            // A null URL loads the value of the "android-terms-link" config key instead.
            url = Config.getString("android-terms-link");
        }

        if (this.mWebView != null) {
            this.mWebView.loadUrl(url);
        }

        // Both delayed runnables check their fields again when they run, because onDestroy may
        // have cleared mWebView in between.
        if (this.mWhiteBackground != null) {
            // Show the white background after 300ms
            mWhiteBackground.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mWhiteBackground != null) {
                        mWhiteBackground.setVisibility(View.VISIBLE);
                    }
                }
            }, 300);
        }

        if (mWebViewSpinner != null) {
            // The spinner shows after 1000 ms only if the page has not finished by then. If the
            // page finishes at 600 ms, the web view is already visible and the spinner stays
            // hidden.
            mWebViewSpinner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only show the spinner if the web view has not loaded
                    if (mWebView != null && mWebViewSpinner != null &&
                            mWebView.getVisibility() != View.VISIBLE) {
                        mWebViewSpinner.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onBackPressedInFrag() {
        // The chrome client gets the first chance, so a back press while a video is fullscreen is
        // handled by the client. Only when the client does not handle it does the web view go back
        // in its history.
        if (!mClient.onBackPressed()) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                if (mWebView != null) {
                    // With no history left, the web view is paused before the hosting activity is
                    // finished.
                    mWebView.onPause();
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mWebView != null) {
            // Forwards the fragment's resume to the web view. onPause below forwards the pause the
            // same way.
            mWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    private void showDebugSettings() {
        // Opens ServerSettingsActivity from this fragment's activity.
        Intent settingsIntent =
                new Intent(getActivity(), ServerSettingsActivity.class);
        startActivity(settingsIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_share) {
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (this.mWebView != null) {
            // Loading about:blank before destroy replaces the current page first. Clearing the
            // field afterwards turns the guarded callbacks and later loadUrl calls into no-ops.
            this.mWebView.loadUrl("about:blank");
            this.mWebView.destroy();

            this.mWebView = null;
        }

        super.onDestroy();
    }
}
