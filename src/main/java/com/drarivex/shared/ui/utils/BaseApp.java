/*
 * Application class that holds the current activity (set by BaseActivity) and tracks whether the
 * app has gone to the background. The shared static wasInBackground flag is set when onTrimMemory
 * reports the UI hidden, or when a screen-off broadcast arrives and the display is off. It is
 * cleared on activity create or destroy, and by BaseActivity.onStart. On going to the background,
 * the current activity is told through onBackground if it is an AnalyticsActivity.
 */
package com.drarivex.shared.ui.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.ui.activities.MainActivityBase;

public class BaseApp extends Application implements Application.ActivityLifecycleCallbacks,
        ComponentCallbacks2 {
    /**
     * Name of the last activity lifecycle callback received, shared across all activities.
     */
    private static String stateOfLifeCycle = "";
    /**
     * Public and static so BaseActivity can read and reset it.
     */
    public static boolean wasInBackground = false;

    /**
     * A single receiver instance, so the same object can be unregistered after a screen-off and
     * registered again by reRegisterReceiver.
     */
    private final ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver();
    protected AppCompatActivity mCurrentActivity = null;

    @Override
    public void onCreate() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", null);
        super.onCreate();
        registerActivityLifecycleCallbacks(this);

        // Screen-off broadcasts are only delivered to receivers registered at runtime, so
        // registration happens here rather than in the manifest.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * Get access to the current Activity
     * @return The current Activity
     */
    public AppCompatActivity getCurrentActivity() {
        Meldelio.evaluateEvent(this, "getCurrentActivity", null);
        return mCurrentActivity;
    }

    /**
     * Set the current Activity
     * @param pCurrentActivity the current Activity
     */
    public void setCurrentActivity(AppCompatActivity pCurrentActivity) {
        Meldelio.evaluateEvent(this, "setCurrentActivity", new Object[]{pCurrentActivity});
        this.mCurrentActivity = pCurrentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onActivityCreated", new Object[]{activity, savedInstanceState});
        // Creating or destroying any activity counts as foreground activity and clears the flag.
        wasInBackground = false;
        stateOfLifeCycle = "Create";
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Meldelio.evaluateEvent(this, "onActivityDestroyed", new Object[]{activity});
        wasInBackground = false;
        stateOfLifeCycle = "Destroy";
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Meldelio.evaluateEvent(this, "onActivityPaused", new Object[]{activity});
        stateOfLifeCycle =  "Pause";
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Meldelio.evaluateEvent(this, "onActivityResumed", new Object[]{activity});
        stateOfLifeCycle = "Resume";
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Meldelio.evaluateEvent(this, "onActivitySaveInstanceState", new Object[]{activity, outState});
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Meldelio.evaluateEvent(this, "onActivityStarted", new Object[]{activity});
        stateOfLifeCycle = "Start";
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Meldelio.evaluateEvent(this, "onActivityStopped", new Object[]{activity});
        stateOfLifeCycle = "Stop";
    }

    @Override
    public void onTrimMemory(int level) {
        Meldelio.evaluateEvent(this, "onTrimMemory", new Object[]{Integer.valueOf(level)});

        // TRIM_MEMORY_UI_HIDDEN and all higher levels mean the app's UI is no longer visible.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            wasInBackground = true;
            if (mCurrentActivity != null && (mCurrentActivity instanceof AnalyticsActivity)) {
                // Skip these events when the main activity is finishing
                if (mCurrentActivity instanceof MainActivityBase && mCurrentActivity.isFinishing()) {
                    return;
                }
                ((AnalyticsActivity)mCurrentActivity).onBackground();
            }
        }
        // Reached only when the MainActivityBase-finishing return above was not taken.
        super.onTrimMemory(level);
    }

    public void handleOnAppComeToForeground() {
        Meldelio.evaluateEvent(this, "handleOnAppComeToForeground", null);
    }

    /**
     * Passes the screen-off signal to the current activity only when it is an AnalyticsActivity.
     */
    public void screenOffBroadcastReceived() {
        Meldelio.evaluateEvent(this, "screenOffBroadcastReceived", null);
        if (mCurrentActivity != null && (mCurrentActivity instanceof AnalyticsActivity)) {
            ((AnalyticsActivity) mCurrentActivity).onBackground();
        }
    }

    /**
     * The receiver unregisters itself after its first handled screen-off, so this must be called
     * to hear later screen-off broadcasts.
     */
    public void reRegisterReceiver() {
        Meldelio.evaluateEvent(this, "reRegisterReceiver", null);
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onLowMemory() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onLowMemory", null);
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onTerminate", null);
        super.onTerminate();
    }

    class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        @SuppressLint({"NewApi","deprecation"})
        public void onReceive(Context context, Intent intent) {
            Meldelio.evaluateEvent(this, "onReceive", new Object[]{context, intent});
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // Skipped when the app is already marked as in the background, which avoids a
                // second onBackground after onTrimMemory has already sent one.
                if (!wasInBackground) {
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // Confirms the display is actually off when the broadcast is handled. API 21
                    // and later use isInteractive, and older versions use the deprecated
                    // isScreenOn.
                    boolean isScreenOff = Build.VERSION.SDK_INT >= 21
                            ? !pm.isInteractive()
                            : !pm.isScreenOn();

                    if (isScreenOff) {
                        wasInBackground = true;
                        // Marks the app as in the background, notifies the current activity, and
                        // then unregisters this receiver so later screen-offs are ignored until
                        // reRegisterReceiver is called.
                        screenOffBroadcastReceived();
                        // Finally we unregister receiver
                        unregisterReceiver(screenOffReceiver);
                    }
                }
            }
        }
    }
}
