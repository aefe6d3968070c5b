package com.drarivex.shared.engine.analytics;

import android.content.Context;

/**
 * An app-level analytics backend registered with AnalyticsWrapper.addAppLevelAnalytics. Each
 * callback does nothing here; a backend overrides those it reports.
 */
public abstract class AnalyticsLoggerBase {

    public String getStringId() {
        return getClass().getSimpleName();
    }

    public void onAppStarted(Context context) {
    }

    public void onAppEnded(Context context) {
    }

    public void onAppPaused(Context context) {
    }

    public void onAppResumed(Context context) {
    }

    public void onViewGallery(Context context) {
    }

    public void onViewVideo(Context context) {
    }

    public void onViewArticle(Context context) {
    }

    public void onOpenSocialTab(Context context) {
    }

    public void onViewInstagramPhotoDetail(Context context) {
    }

    public void onClickedCategory(Context context, String categoryId) {
    }
}
