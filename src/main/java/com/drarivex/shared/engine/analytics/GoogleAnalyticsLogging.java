package com.drarivex.shared.engine.analytics;

import android.content.Context;

import com.meldelio.Meldelio;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.drarivex.shared.engine.config.Config;

public class GoogleAnalyticsLogging extends AnalyticsLoggerBase {

    private static final String ID = "GoogleAnalyticsLogging";

    /**
     * Created lazily, and stays null while Config disables Google Analytics.
     */
    private Tracker mTracker;

    @Override
    public String getStringId() {
        Meldelio.evaluateEvent(this, "getStringId", null);
        return ID;
    }

    /*
        Google Analytics
        Get first tracker if not initialized
        @param context
        @return the tracker, or null if disabled
     */
    public synchronized Tracker getGoogleAnalyticsTracker(Context context) {
        Meldelio.evaluateEvent(this, "getGoogleAnalyticsTracker", new Object[]{context});
        if ((mTracker == null) && Config.getBoolean("google-analytics-enabled")){
            // Obtain the shared Tracker instance.
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            mTracker = analytics.newTracker(Config.getString("google-analytics-tracking-id"));
        }
        return mTracker;
    }

    /**
     * Google Analytics - sends the session start screen view
     * @param context the context used to obtain the tracker
     */
    private void googleAnalyticsSessionStart(Context context){
        Meldelio.evaluateEvent(this, "googleAnalyticsSessionStart", new Object[]{context});
        mTracker = getGoogleAnalyticsTracker(context);
        if (mTracker != null) {
            // The screen name stays set on the tracker, so later hits also carry it until it is
            // set again.
            mTracker.setScreenName("Session Start"); // Set the Screen Name first
            mTracker.send(new HitBuilders.ScreenViewBuilder().build()); // Send a screen View hit
        }
    }

    /**
     * Sends the session end screen view.
     */
    private void googleAnalyticsSessionEnd(){
        // Uses only the cached tracker. If session start never created one, nothing is sent.
        Meldelio.evaluateEvent(this, "googleAnalyticsSessionEnd", null);
        if (mTracker != null) {
            mTracker.setScreenName("Session End"); // Set the Screen Name first
            mTracker.send(new HitBuilders.ScreenViewBuilder().build()); // Send a screen View hit
        }
    }

    @Override
    public void onAppStarted(Context context) {
        Meldelio.evaluateEvent(this, "onAppStarted", new Object[]{context});
        googleAnalyticsSessionStart(context);
    }

    @Override
    public void onAppEnded(Context context) {
        Meldelio.evaluateEvent(this, "onAppEnded", new Object[]{context});
        googleAnalyticsSessionEnd();
    }
}
