package com.drarivex.shared.engine.analytics;

/**
 * Receives the handled exceptions and the user id that AnalyticsWrapper passes on.
 */
public interface CrashLogger {
    void onHandledException(Exception ex);

    void setUserId(String id);
}
