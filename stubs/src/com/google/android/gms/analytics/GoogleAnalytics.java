// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics), whose
// implementation AAR is not served: one instance per process that makes trackers and, once auto
// activity reports are on, sends a screen view named after each activity that starts to each tracker.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final List<Tracker> mTrackers = new ArrayList<Tracker>();
    private boolean mAutoReports = false;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new GoogleAnalytics();
        return sInstance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        mTrackers.add(tracker);
        return tracker;
    }

    public void enableAutoActivityReports(Application application) {
        if (mAutoReports) return;
        mAutoReports = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                synchronized (GoogleAnalytics.this) {
                    for (Tracker tracker : mTrackers) {
                        tracker.setScreenName(activity.getClass().getName());
                        tracker.send(new HitBuilders.ScreenViewBuilder().build());
                    }
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }
}
