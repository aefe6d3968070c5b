/*
 * Logs events, timed events and errors to the Flurry agent when the enable_flurry resource is set.
 * The constructor reads the app ID and both flags from resources and refuses inconsistent
 * settings. onStart builds the agent with the app ID, and later calls go through FlurryAgent's
 * static methods, so onStart should run first. With Flurry disabled, every method only reports to
 * Meldelio.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;

import com.meldelio.Meldelio;
import com.flurry.android.FlurryAgent;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

public class FlurryLogging implements AnalyticsLogger {

    public static boolean isDebug = false;

    /**
     * Static fields, rewritten by every constructor call and shared by all instances.
     */
    private static String FLURRY_APP_ID = "";
    private static boolean ENABLE_FLURRY = false;
    private static boolean ENABLE_FLURRY_EXCEPTIONS = false;

    public FlurryLogging(){
            Context context = AppContextProvider.getContext();

            FLURRY_APP_ID = context.getResources().getString(R.string.flurry_id);
            ENABLE_FLURRY = context.getResources().getBoolean(R.bool.enable_flurry);
            ENABLE_FLURRY_EXCEPTIONS = context.getResources().getBoolean(R.bool.enable_flurry_exceptions);

        // Two rules: an enabled agent needs a non-empty ID, and exception capture needs the agent
        // enabled. For example, enable_flurry false with enable_flurry_exceptions true throws on
        // the second check.
        if (FLURRY_APP_ID.isEmpty() && ENABLE_FLURRY) {
            throw new IllegalStateException(getClass().getSimpleName()+" FlurryID must be set if enabled");
        }
        if (ENABLE_FLURRY_EXCEPTIONS && !ENABLE_FLURRY){
            throw new IllegalStateException(getClass().getSimpleName()+" Flurry must be enabled if exception logging is enabled");
        }
    }
    @Override
    public void onStart(Context context) {
        Meldelio.evaluateEvent(this, "onStart", new Object[]{context});
        if (ENABLE_FLURRY) {
            // The settings go in before the agent starts (the served Flurry SDK takes them through
            // its Builder).
            new FlurryAgent.Builder().withLogEnabled(false)
                    .withCaptureUncaughtExceptions(ENABLE_FLURRY_EXCEPTIONS) //Enable/disable Flurry capturing our uncaughtExceptions
                    .build(context, FLURRY_APP_ID);
        }
    }

    @Override
    public void onEnd(Context context) {
        Meldelio.evaluateEvent(this, "onEnd", new Object[]{context});
    }

    @Override
    public void onScreenStart(String screenName) {
        Meldelio.evaluateEvent(this, "onScreenStart", new Object[]{screenName});
    }

    @Override
    public void onScreenEnd(String screenName) {
        Meldelio.evaluateEvent(this, "onScreenEnd", new Object[]{screenName});
    }

    @Override
    public void onLogEvent(String eventID, Map<String, String> map) {
        Meldelio.evaluateEvent(this, "onLogEvent", new Object[]{eventID, map});
        if (ENABLE_FLURRY) {
            // The map is passed to Flurry unchanged; when called from AnalyticsWrapper it has
            // already gone through addGenericParams.
            FlurryAgent.logEvent(eventID, map);
        }

    }

    @Override
    public void onLogEvent(String eventID) {
        Meldelio.evaluateEvent(this, "onLogEvent", new Object[]{eventID});
        if (ENABLE_FLURRY) {
            FlurryAgent.logEvent(eventID);
        }

    }

    @Override
    public void onStartTimedEvent(String eventID, Map<String, String> map) {
        Meldelio.evaluateEvent(this, "onStartTimedEvent", new Object[]{eventID, map});
        if (ENABLE_FLURRY) {
            // The true argument marks the event as timed; onEndTimedEvent closes it by the same
            // eventID.
            FlurryAgent.logEvent(eventID, map, true);
        }

    }

    @Override
    public void onEndTimedEvent(String eventID) {
        Meldelio.evaluateEvent(this, "onEndTimedEvent", new Object[]{eventID});
        if (ENABLE_FLURRY) {
            FlurryAgent.endTimedEvent(eventID);
        }

    }

    @Override
    public void onError(String eventID, Throwable throwable) {
        Meldelio.evaluateEvent(this, "onError", new Object[]{eventID, throwable});
        if (ENABLE_FLURRY) {
            // The full stack trace is rendered to a string and sent as the error message, with the
            // throwable's class name as the error class.
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);

            FlurryAgent.onError(eventID, stringWriter.toString(), throwable.getClass().getName());
        }
    }

    @Override
    public void onError(String eventID, Map<String, String> map) {
        Meldelio.evaluateEvent(this, "onError", new Object[]{eventID, map});
        if (ENABLE_FLURRY) {
            // The map's toString becomes the message and the error class is left empty.
            FlurryAgent.onError(eventID, map.toString(), "");
        }
    }
}
