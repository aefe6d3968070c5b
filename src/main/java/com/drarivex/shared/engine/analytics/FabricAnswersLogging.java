/*
 * Sends events to Answers as custom events when the enable_fabric_answers resource is set;
 * otherwise it only reports each call to Meldelio. onStart registers the Answers kit with Fabric,
 * and the event methods then log through the Answers singleton, so onStart should run before any
 * event is logged.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meldelio.Meldelio;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;

import io.fabric.sdk.android.Fabric;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

public class FabricAnswersLogging implements AnalyticsLogger {

    /**
     * Static, so every constructor call rewrites it for all instances, and the last value read
     * from resources wins.
     */
    private static boolean ENABLE_FABRIC_ANSWERS = false;

    public FabricAnswersLogging(){
        Context context = AppContextProvider.getContext();

        ENABLE_FABRIC_ANSWERS = context.getResources().getBoolean(R.bool.enable_fabric_answers);
    }
    @Override
    public void onStart(Context context) {
        Meldelio.evaluateEvent(this, "onStart", new Object[]{context});
        if (ENABLE_FABRIC_ANSWERS){
            // Runs on each onStart while enabled, registering a new Answers kit each time.
            Fabric.with(context, new Answers());
        }
    }

    /**
     * Only reports to Meldelio; no Answers call is made when a session ends.
     */
    @Override
    public void onEnd(Context context) {
        Meldelio.evaluateEvent(this, "onEnd", new Object[]{context});
    }

    /**
     * Screen callbacks are only reported to Meldelio.
     */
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
        if (ENABLE_FABRIC_ANSWERS) {
            // A null or empty map sends a bare custom event; for example a map with one entry
            // "screen" to "home" adds one attribute before logging.
            if (map != null && !map.isEmpty()) {
                CustomEvent event = new CustomEvent(eventID);

                // Each key is copied with its value as a custom attribute, in the map's key order.
                for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    String value = map.get(key);
                    event.putCustomAttribute(key, value);
                }

                Answers.getInstance().logCustom(event);

            } else {
                Answers.getInstance().logCustom(new CustomEvent(eventID));
            }
        }

    }

    /**
     * Gives the same result as the two-argument form given an empty map.
     */
    @Override
    public void onLogEvent(String eventID) {
        Meldelio.evaluateEvent(this, "onLogEvent", new Object[]{eventID});
        if (ENABLE_FABRIC_ANSWERS) {
            Answers.getInstance().logCustom(new CustomEvent(eventID));
        }

    }

    /**
     * Answers receives no timed events. This call and onEndTimedEvent are only reported to
     * Meldelio.
     */
    @Override
    public void onStartTimedEvent(String eventID, Map<String, String> map) {
        Meldelio.evaluateEvent(this, "onStartTimedEvent", new Object[]{eventID, map});
    }

    @Override
    public void onEndTimedEvent(String eventID) {
        Meldelio.evaluateEvent(this, "onEndTimedEvent", new Object[]{eventID});
    }

    @Override
    public void onError(String eventID, Throwable throwable) {
        Meldelio.evaluateEvent(this, "onError", new Object[]{eventID, throwable});
        if (ENABLE_FABRIC_ANSWERS) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
        }
    }

    @Override
    public void onError(String eventID, Map<String, String> map) {
        Meldelio.evaluateEvent(this, "onError", new Object[]{eventID, map});
        if (ENABLE_FABRIC_ANSWERS) {
        }
    }
}
