/*
 * Shows a timed splash screen and then starts the main activity named in Config, forwarding any
 * deep-link URI. onCreate picks the target URI, then either proceeds at once when the main
 * activity is already running or lays out a full-screen splash, logs analytics and posts a delayed
 * runnable that calls proceed. onDestroy cancels that runnable, and proceed finishes this activity
 * after starting the next. A separate A/B-test path builds an Amazon Insights client, requests a
 * variation and proceeds without a URI on either callback.
 */
package com.drarivex.core.ui.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import bolts.AppLinks;

import com.amazon.insights.ABTestClient;
import com.amazon.insights.AmazonInsights;
import com.amazon.insights.Event;
import com.amazon.insights.EventClient;
import com.amazon.insights.InsightsCallback;
import com.amazon.insights.InsightsCredentials;
import com.amazon.insights.VariationSet;
import com.amazon.insights.error.InsightsError;
import com.meldelio.Meldelio;
import com.facebook.Settings;
import com.drarivex.core.R;
import com.drarivex.core.ui.AppLinkHandler;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

public class SplashScreenActivity extends AnalyticsActivity {
    /**
     * Delay before the posted runnable launches the main activity: 2000 ms after onCreate.
     */
    private static final long SPLASH_DELAY_MS = 2000;
    private Uri mTargetUrl;
    /**
     * Held so onDestroy can remove this same runnable from the decor view's queue.
     */
    private Runnable mProceedRunnable;

    // AB Test
    private final boolean mUseABTesting = false;
    private AmazonInsights mInsightsInstance = null;
    private ABTestClient mABClient = null;
    private EventClient mEventClient = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onCreate", new Object[] { savedInstanceState });
        Resources res = getResources();
        // Bootstrap happens before super.onCreate and only when the resource flag is on; the
        // client and app IDs come from string resources.
        if (res.getBoolean(R.bool.enable_meldelio)) {
            Meldelio.bootstrap(this, res.getString(R.string.meldelio_client_id), res.getString(R.string.meldelio_app_id));
        }

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // Initialize the Facebook SDK
        Settings.sdkInitialize(this);

        // Prefer the App Link target URL only when it uses the external scheme
        mTargetUrl = AppLinks.getTargetUrlFromInboundIntent(this, intent);
        // The comparison ignores the URL's case because its text is lowercased; a null or
        // non-matching App Link falls back to the intent's data, which may itself be null.
        if (mTargetUrl == null || !mTargetUrl.toString().toLowerCase().startsWith(AppLinkHandler.SCHEME_EXTERNAL)) {
            mTargetUrl = intent.getData();
        }

        // When the main activity is already alive the splash is skipped entirely, so no layout,
        // orientation or tracking calls happen.
        if (MainActivity.isRunning) {
            proceed(mTargetUrl);
        } else {
            if (Utils.isTablet()) {
                AppAnalytics.getInstance().onLogEvent("App: Running on Tablet");

                // Orientation is locked to the sensor's landscape or portrait variants by device
                // class before the layout is set.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                AppAnalytics.getInstance().onLogEvent("App: Running on Phone");

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            setContentView(R.layout.activity_splash_screen);

            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPLASH);

            mProceedRunnable = new Runnable() {
                @Override
                public void run() {

                    Meldelio.evaluateEvent(this, "run", null);
                    proceed(mTargetUrl);

                }
            };
            getWindow().getDecorView().postDelayed(mProceedRunnable, SPLASH_DELAY_MS);

            View decorView = getWindow().getDecorView();
            // These flags hide the status and navigation bars while keeping the layout stable.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);

            AppAnalytics.getInstance().onSponsorSplashScreenShown();
        }
    }


    @Override
    public void onDestroy() {
        Meldelio.evaluateEvent(this, "onDestroy", null);
        Log.d(this.getLocalClassName(), "onDestroy()");
        if (mProceedRunnable != null) {
            // Without this, the runnable could still fire after the user leaves, starting the main
            // activity from a destroyed splash.
            getWindow().getDecorView().removeCallbacks(mProceedRunnable);
        }
        super.onDestroy();
    }

    private void proceed(Uri uri) {
        Meldelio.evaluateEvent(this, "proceed", new Object[] { uri });
        Intent intent = new Intent();
        // Package and class both come from Config, so the launched activity is chosen by
        // configuration; finish removes the splash from the back stack.
        intent.setClassName(Config.getString("main-activity-package"), Config.getString("main-activity-uri"));
        intent.setData(uri);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        Meldelio.evaluateEvent(this, "onResume", null);
        AppAnalytics.getInstance().onLogEvent("Splash:SplashScreenActivity:onResume");
        super.onResume();
    }

    /* AMAZON AB TEST */

    private void setupAmazonAB() {
        Meldelio.evaluateEvent(this, "setupAmazonAB", null);
        InsightsCredentials credentials = AmazonInsights.newCredentials("YOUR_AMAZON_INSIGHTS_PUBLIC_KEY", "YOUR_AMAZON_INSIGHTS_PRIVATE_KEY");
        mInsightsInstance = AmazonInsights.newInstance(credentials, getApplicationContext());
        mABClient = mInsightsInstance.getABTestClient();
        mEventClient = mInsightsInstance.getEventClient();
        // Needs mABClient and mEventClient, which are set just above, so the variation request
        // must follow client creation.
        requestABVariation();
    }

    private void requestABVariation() {
        Meldelio.evaluateEvent(this, "requestABVariation", null);
        mABClient.getVariations("Test Layouts").setCallback(new InsightsCallback<VariationSet>() {
            @Override
            public void onComplete(VariationSet variations) {
                Meldelio.evaluateEvent(this, "onComplete", new Object[] { variations });
                variations.getVariation("Test Layouts").getVariableAsString("navLayout", "default");
                // Both completion and error lead to proceed with a null URI, so this path never
                // forwards a deep link.
                proceed(null);
            }

            @Override
            public void onError(InsightsError error) {
                super.onError(error);
                proceed(null);
            }
        });

        // The event is recorded right after the request is sent, without waiting for either
        // callback.
        Event eventNavLayout = mEventClient.createEvent("eventNavLayout");
        mEventClient.recordEvent(eventNavLayout);
    }

}
