/*
 * Reports app lifecycle changes to the Gemius MobilePlugin service by starting it with an intent
 * that carries the configured ID and settings plus an action. The actions are begin on start,
 * termination on end, background on pause and resume on resume. The constructor reads the enable
 * flag, ID and settings from Config and rejects an enabled setup that is missing either string.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;
import android.content.Intent;

import com.meldelio.Meldelio;
import com.gemius.sdk.MobilePlugin;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.config.Config;

public class GemiusLogging extends AnalyticsLoggerBase {

    /**
     * Static, so each constructor call rewrites them for every instance.
     */
    private static String GEMIUS_APP_ID = "";
    private static String GEMIUS_APP_SETTINGS = "";

    private static boolean ENABLE_GEMIUS = false;

    public GemiusLogging(){
        AppContextProvider.getContext();

        ENABLE_GEMIUS = Config.getBoolean("gemius-enabled");
        GEMIUS_APP_ID = Config.getString("gemius-id");
        GEMIUS_APP_SETTINGS = Config.getString("gemius-settings");

        // For example, gemius-enabled true with an empty gemius-settings throws; with the flag
        // false, empty values are allowed, since nothing is sent.
        if (ENABLE_GEMIUS && (GEMIUS_APP_ID.isEmpty() || GEMIUS_APP_SETTINGS.isEmpty())) {
            throw new IllegalStateException(getClass().getSimpleName() + " Gemius ID and settings must be set if enabled");
        }
    }


    @Override
    public void onAppStarted(Context context){
        Meldelio.evaluateEvent(this, "onAppStarted", new Object[]{context});
        if (ENABLE_GEMIUS) {
            Intent gemiusIntent = new Intent(context, MobilePlugin.class);
            gemiusIntent.putExtra(MobilePlugin.IDENTIFIER, GEMIUS_APP_ID);
            // The action is appended to the settings string after a pipe, so settings "S" become
            // "S|action=begin".
            gemiusIntent.putExtra(MobilePlugin.EXTRAPARAMS, GEMIUS_APP_SETTINGS+"|action=begin");
            // Each callback starts the service afresh; no binding or stop call is made here.
            context.startService(gemiusIntent);
        }
    }

    @Override
    public void onAppEnded(Context context) {
        Meldelio.evaluateEvent(this, "onAppEnded", new Object[]{context});
        if (ENABLE_GEMIUS) {
            Intent gemiusIntent = new Intent(context, MobilePlugin.class);
            gemiusIntent.putExtra(MobilePlugin.IDENTIFIER, GEMIUS_APP_ID);
            gemiusIntent.putExtra(MobilePlugin.EXTRAPARAMS, GEMIUS_APP_SETTINGS+"|action=termination");
            context.startService(gemiusIntent);
        }
    }

    @Override
    public void onAppPaused(Context context) {
        Meldelio.evaluateEvent(this, "onAppPaused", new Object[]{context});
        if (ENABLE_GEMIUS) {
            Intent gemiusIntent = new Intent(context, MobilePlugin.class);
            gemiusIntent.putExtra(MobilePlugin.IDENTIFIER, GEMIUS_APP_ID);
            gemiusIntent.putExtra(MobilePlugin.EXTRAPARAMS, GEMIUS_APP_SETTINGS + "|action=background");
            // AnalyticsWrapper.onBackground reaches this through its app-level logger set.
            context.startService(gemiusIntent);
        }
    }

    @Override
    public void onAppResumed(Context context) {
        Meldelio.evaluateEvent(this, "onAppResumed", new Object[]{context});
        if (ENABLE_GEMIUS) {
            Intent gemiusIntent = new Intent(context, MobilePlugin.class);
            gemiusIntent.putExtra(MobilePlugin.IDENTIFIER, GEMIUS_APP_ID);
            gemiusIntent.putExtra(MobilePlugin.EXTRAPARAMS, GEMIUS_APP_SETTINGS + "|action=resume");
            context.startService(gemiusIntent);
        }
    }

}
