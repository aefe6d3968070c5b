/*
 * Full-screen WebView activity that opens a URL passed as an intent extra, falling back to the
 * configured sponsor link. onCreate sets the orientation, the action bar and a permissive WebView
 * setup. It then installs a WebViewClient that keeps link navigation inside the view and reports
 * each clicked link, request, finished load and failed load to AppAnalytics. The up button
 * finishes the activity, and the remaining lifecycle overrides only call through.
 */
package com.drarivex.shared.ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;

import java.util.Map;

public class SharedHtml5Activity extends SponsoredAnalyticsActivity
{
    /**
     * Intent extra key for the page to open.
     */
    public static final String EXTRA_URL = "HTML5_URL";

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);

        if(url == null)
        {
            // Default to the sponsor url
            url = Config.getString("sponsor-link");
        }

        setTitle(""); // Blank title so there's no text next to the back button
        if(Utils.isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_shared_html5);

        // Set up action bar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mWebView = (WebView) findViewById(R.id.webview);
        // Fully transparent ARGB color, so the layout behind shows until the page paints.
        mWebView.setBackgroundColor(0x00000000);


        // API 19+ and debuggable builds only. The call is static and enables debugging for every WebView in the process.
        if(android.os.Build.VERSION.SDK_INT >= 19
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // An empty WebChromeClient subclass is installed, so chrome callbacks get that class's
        // default behaviour.
        mWebView.setWebChromeClient(new WebChromeClient()
        {
        });
        WebSettings websettings = mWebView.getSettings();

        // JavaScript, DOM storage, the database API, geolocation and plugins are all turned on for
        // whatever page loads.
        websettings.setJavaScriptEnabled(true);
        websettings.setDomStorageEnabled(true);
        websettings.setDatabaseEnabled(true);
        websettings.setGeolocationEnabled(true);
        websettings.setPluginState(WebSettings.PluginState.ON);

        // The autoplay setting exists only from API 17; below that the default gesture requirement
        // stays.
        if (android.os.Build.VERSION.SDK_INT >= 17)
        {
            websettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // Open links in this same webview instead of launching the browser
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Logs the clicked URL under two keys, then loads it in this view. Returning true
                // tells the WebView the app has handled the navigation.
                Map<String, String> params = AppAnalytics.getInstance().buildParams("advertURL", url);
                params.put("linkClicked", url);
                AppAnalytics.getInstance().onLogEvent("SharedWebview: Ad Link Clicked", params);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Called for each page start, including ones begun by the override above, so one
                // click gives both a click event and a request event.
                Map<String, String> params = AppAnalytics.getInstance().buildParams("URL", url);
                AppAnalytics.getInstance().onLogEvent("SharedWebview: Requested", params);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                Map<String, String> params = AppAnalytics.getInstance().buildParams("URL", url);
                AppAnalytics.getInstance().onLogEvent("SharedWebview: Finished load", params);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Uses the older four-argument callback, which supplies the failing URL and a
                // description.
                Map<String, String> params = AppAnalytics.getInstance().buildParams("URL", failingUrl);
                params.put("error", description);
                AppAnalytics.getInstance().onLogEvent("SharedWebview: Failed load", params);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        mWebView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        switch(item.getItemId())
        {
            // Finishes, then still passes the item to the superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        // These lifecycle overrides add nothing beyond the superclass call.
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
}
