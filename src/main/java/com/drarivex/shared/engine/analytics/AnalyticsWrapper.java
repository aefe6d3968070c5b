/*
 * Fans analytics calls out to three kinds of receiver. Session, event, timed-event and error calls
 * go to the two fixed loggers, always the Answers one before the Flurry one. Handled exceptions
 * and the user ID go to the crash logger. Lifecycle, view, click and category calls go to every
 * logger in the app-level set. Subclasses supply addGenericParams, which rewrites each parameter
 * map before it reaches a fixed logger. The loggers are built once in the constructor and shared
 * by all later calls, and the app-level set only grows.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.meldelio.Meldelio;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Sends calls to two fixed analytics loggers, one crash logger and a set of app-level loggers
 * registered at runtime. Every entry point first reports itself to Meldelio.
 */
public abstract class AnalyticsWrapper {

    private AnalyticsLogger fabricanswersLogger = null;
    private AnalyticsLogger flurryLogger = null;

    private CrashLogger crashLogger = null;

    /**
     * A HashSet, so a logger already present by equals and hashCode is added only once, and the
     * order in which loggers are called is not fixed.
     */
    private Set<AnalyticsLoggerBase> mAppLevelAnalytics = new HashSet<>();

    /**
     * Package-private, so only subclasses in this package can build one. FlurryLogging throws
     * IllegalStateException on inconsistent resource settings, and that exception leaves this
     * constructor, so no wrapper is created.
     */
    AnalyticsWrapper() {
        fabricanswersLogger = new FabricAnswersLogging();
        flurryLogger = new FlurryLogging();

        crashLogger = new CrashlyticsLogger();
    }

    public void addAppLevelAnalytics(AnalyticsLoggerBase logger) {
        Meldelio.evaluateEvent(this, "addAppLevelAnalytics", new Object[]{logger});
        try {
            mAppLevelAnalytics.add(logger);
        } catch (UnsupportedOperationException uoe) {
            // Ignored: the logger is simply not registered
        }
    }

    /**
     * Maps the app coming to the foreground onto onAppResumed for each app-level logger;
     * onBackground below maps to onAppPaused in the same way.
     */
    public void onForeground(Context context) {
        Meldelio.evaluateEvent(this, "onForeground", new Object[]{context});
        for (AnalyticsLoggerBase logger : mAppLevelAnalytics) {
            logger.onAppResumed(context);
        }
    }

    public void onBackground(Context context) {
        Meldelio.evaluateEvent(this, "onBackground", new Object[]{context});
        for (AnalyticsLoggerBase logger : mAppLevelAnalytics) {
            logger.onAppPaused(context);
        }
    }

    public void onStart(Context context){
        Meldelio.evaluateEvent(this, "onStart", new Object[]{context});
        if (fabricanswersLogger != null) { fabricanswersLogger.onStart(context); }
        if (flurryLogger != null) { flurryLogger.onStart(context); }
    }

    public void onEnd(Context context){
        Meldelio.evaluateEvent(this, "onEnd", new Object[]{context});
        if (fabricanswersLogger != null) { fabricanswersLogger.onEnd(context); }
        if (flurryLogger != null) { flurryLogger.onEnd(context); }
    }

    public void onLogEvent(String eventID, Map<String, String> params){
        Meldelio.evaluateEvent(this, "onLogEvent", new Object[]{eventID, params});
        if (fabricanswersLogger != null) {
            // addGenericParams is called separately for each logger, so a subclass that adds
            // values sees two calls per event.
            fabricanswersLogger.onLogEvent(eventID, addGenericParams(params));
        }
        if (flurryLogger != null) {
            flurryLogger.onLogEvent(eventID, addGenericParams(params));
        }
    }

    public void onLogEvent(String eventID){
        Meldelio.evaluateEvent(this, "onLogEvent", new Object[]{eventID});
        if (fabricanswersLogger != null) { fabricanswersLogger.onLogEvent(eventID); }
        if (flurryLogger != null) { flurryLogger.onLogEvent(eventID); }
    }

    void onStartTimedEvent(String eventID) {
        Meldelio.evaluateEvent(this, "onStartTimedEvent", new Object[]{eventID});
        // Delegates with null params, so one call reports two Meldelio events and addGenericParams
        // receives null.
        onStartTimedEvent(eventID, null);
    }

    void onStartTimedEvent(String eventID, Map<String, String> params){
        Meldelio.evaluateEvent(this, "onStartTimedEvent", new Object[]{eventID, params});
        if (fabricanswersLogger != null) {
            fabricanswersLogger.onStartTimedEvent(eventID, addGenericParams(params));
        }
        if (flurryLogger != null) {
            flurryLogger.onStartTimedEvent(eventID, addGenericParams(params));
        }
    }

    /**
     * Ends the event by ID only, so the ID has to match the one given to onStartTimedEvent.
     */
    void onEndTimedEvent(String eventID){
        Meldelio.evaluateEvent(this, "onEndTimedEvent", new Object[]{eventID});
        if (fabricanswersLogger != null) { fabricanswersLogger.onEndTimedEvent(eventID); }
        if (flurryLogger != null) { flurryLogger.onEndTimedEvent(eventID); }
    }

    public void onError(String eventID, Throwable error){
        Meldelio.evaluateEvent(this, "onError", new Object[]{eventID, error});
        if (fabricanswersLogger != null) { fabricanswersLogger.onError(eventID, error); }
        if (flurryLogger != null) { flurryLogger.onError(eventID, error); }
    }

    void onError(String eventID, Map<String, String> errorMap){
        Meldelio.evaluateEvent(this, "onError", new Object[]{eventID, errorMap});
        if (fabricanswersLogger != null) { fabricanswersLogger.onError(eventID, errorMap); }
        if (flurryLogger != null) { flurryLogger.onError(eventID, errorMap); }
    }

    /**
     * Handled exceptions and user IDs go only to the crash logger, never to the two analytics
     * loggers.
     */
    void onHandledException(Exception ex) {
        Meldelio.evaluateEvent(this, "onHandledException", new Object[]{ex});
        if (crashLogger != null) {
            crashLogger.onHandledException(ex);
        }
    }

    void setUserId(String userId) {
        Meldelio.evaluateEvent(this, "setUserId", new Object[]{userId});
        if (crashLogger != null) {
            crashLogger.setUserId(userId);
        }
    }

    /**
     * Called with the caller's map, or with null from the one-argument onStartTimedEvent; its
     * return value is what the fixed loggers receive.
     */
    protected abstract Map<String, String> addGenericParams(Map<String, String> map);

    /**
     * Each clicked method forwards to the matching view callback of every app-level logger; with
     * an empty set it only reports to Meldelio.
     */
    void clickedViewGallery(Context context) {
        Meldelio.evaluateEvent(this, "clickedViewGallery", new Object[]{context});
        for (AnalyticsLoggerBase logger : mAppLevelAnalytics) {
            logger.onViewGallery(context);
        }
    }

    void clickedViewVideo(Context context) {
        Meldelio.evaluateEvent(this, "clickedViewVideo", new Object[]{context});
        for (AnalyticsLoggerBase logger : mAppLevelAnalytics) {
            logger.onViewVideo(context);
        }
    }

    void clickedSocialTab(Context context) {
        Meldelio.evaluateEvent(this, "clickedSocialTab", new Object[]{context});
        for (AnalyticsLoggerBase logger : mAppLevelAnalytics) {
            logger.onOpenSocialTab(context);
        }
    }

    void clickedInstagramPhoto(Context context) {
        Meldelio.evaluateEvent(this, "clickedInstagramPhoto", new Object[]{context});
        for (AnalyticsLoggerBase logger : mAppLevelAnalytics) {
            logger.onViewInstagramPhotoDetail(context);
        }
    }

    void clickedViewArticle(Context context) {
        Meldelio.evaluateEvent(this, "clickedViewArticle", new Object[]{context});
        for (AnalyticsLoggerBase logger : mAppLevelAnalytics) {
            logger.onViewArticle(context);
        }
    }

    /**
     * Loggers receive onAppStarted in the set's iteration order; a logger added after this call
     * gets no start call from it.
     */
    public void startAnalyticsSessions(Context context) {
        Meldelio.evaluateEvent(this, "startAnalyticsSessions", new Object[]{context});
        // Start all app-level analytics sessions
        for (AnalyticsLoggerBase logger : mAppLevelAnalytics) {
            logger.onAppStarted(context);
        }
    }

    public void endAnalyticsSessions(Context context) {
        Meldelio.evaluateEvent(this, "endAnalyticsSessions", new Object[]{context});
        // Stop all app-level analytics sessions
        for (AnalyticsLoggerBase logger : mAppLevelAnalytics) {
            logger.onAppEnded(context);
        }
    }

    public void trackClickedCategory(Context context, String categoryId) {
        Meldelio.evaluateEvent(this, "trackClickedCategory", new Object[]{context, categoryId});
        // TextUtils.isEmpty is true for both null and an empty string, so neither reaches the
        // loggers; for example an empty categoryId sends nothing.
        if (!TextUtils.isEmpty(categoryId)) {
            for (AnalyticsLoggerBase logger : mAppLevelAnalytics) {
                logger.onClickedCategory(context, categoryId);
            }
        }
    }

}
