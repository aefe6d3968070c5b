package com.drarivex.shared.engine.analytics;

import android.content.Context;

import java.util.Map;

/**
 * An analytics backend that AnalyticsWrapper always calls (Fabric Answers, Flurry).
 */
public interface AnalyticsLogger {
    void onStart(Context context);

    void onEnd(Context context);

    void onScreenStart(String screenName);

    void onScreenEnd(String screenName);

    void onLogEvent(String eventID, Map<String, String> map);

    void onLogEvent(String eventID);

    void onStartTimedEvent(String eventID, Map<String, String> map);

    void onEndTimedEvent(String eventID);

    void onError(String eventID, Throwable throwable);

    void onError(String eventID, Map<String, String> map);
}
