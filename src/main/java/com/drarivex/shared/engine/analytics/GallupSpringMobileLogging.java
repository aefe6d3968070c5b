/*
 * Forwards app lifecycle and content-view callbacks to a SpringMobileHelper built from config
 * values. Every callback first fetches the helper through getSpringMobileHelper, which creates it
 * on first use only when gallup-spring-mobile-enabled is true and the context is non-null, then
 * calls the matching helper method. While the helper is absent, each callback only reports to
 * Meldelio.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.config.Config;

/**
 * Gallup Analytics Tracking Logger for SPRING product
 */
public class GallupSpringMobileLogging extends AnalyticsLoggerBase {

    /**
     * Null until getSpringMobileHelper creates it; once set it is reused by all later callbacks,
     * including after onAppEnded calls destroy on it.
     */
    private SpringMobileHelper mSpringMobile = null;

    /**
     * Gallup session start.
     */
    @Override
    public void onAppStarted(Context context){
        Meldelio.evaluateEvent(this, "onAppStarted", new Object[]{context});
        // Reassigning the field with the getter's result keeps the cached helper, since the getter
        // returns the field itself.
        mSpringMobile = getSpringMobileHelper(context);
        if (mSpringMobile != null) {
            mSpringMobile.start();
        }
    }

    /**
     * Gallup session end.
     */
    @Override
    public void onAppEnded(Context context) {
        Meldelio.evaluateEvent(this, "onAppEnded", new Object[]{context});
        // destroy does not clear the field, so a later onAppStarted calls start on the same helper
        // object.
        mSpringMobile = getSpringMobileHelper(context);
        if (mSpringMobile != null) {
            mSpringMobile.destroy();
        }
    }

    /**
     * Gallup Pause
     */
    @Override
    public void onAppPaused(Context context) {
        Meldelio.evaluateEvent(this, "onAppPaused", new Object[]{context});
        mSpringMobile = getSpringMobileHelper(context);
        if (mSpringMobile != null) {
            mSpringMobile.pause();
        }
    }

    /**
     * Gallup Resumed .
     */
    @Override
    public void onAppResumed(Context context) {
        Meldelio.evaluateEvent(this, "onAppResumed", new Object[]{context});
        mSpringMobile = getSpringMobileHelper(context);
        if (mSpringMobile != null) {
            mSpringMobile.resume();
        }
    }

    /**
     * Gallup article viewed.
     */
    @Override
    public void onViewArticle(Context context) {
        Meldelio.evaluateEvent(this, "onViewArticle", new Object[]{context});
        mSpringMobile = getSpringMobileHelper(context);
        if (mSpringMobile != null) {
            mSpringMobile.clickedViewArticle();
        }
    }

    /**
     * Gallup gallery viewed.
     */
    @Override
    public void onViewGallery(Context context) {
        Meldelio.evaluateEvent(this, "onViewGallery", new Object[]{context});
        mSpringMobile = getSpringMobileHelper(context);
        if (mSpringMobile != null) {
            mSpringMobile.clickedViewGallery();
        }
    }

    /**
     * Gallup video viewed.
     */
    @Override
    public void onViewVideo(Context context) {
        Meldelio.evaluateEvent(this, "onViewVideo", new Object[]{context});
        mSpringMobile = getSpringMobileHelper(context);
        if (mSpringMobile != null) {
            mSpringMobile.clickedViewVideo();
        }
    }

    /**
     * Gallup social tab opened.
     */
    @Override
    public void onOpenSocialTab(Context context) {
        Meldelio.evaluateEvent(this, "onOpenSocialTab", new Object[]{context});
        mSpringMobile = getSpringMobileHelper(context);
        if (mSpringMobile != null) {
            mSpringMobile.clickedSocialTab();
        }
    }

    /**
     * Gallup Instagram photo viewed.
     */
    @Override
    public void onViewInstagramPhotoDetail(Context context) {
        Meldelio.evaluateEvent(this, "onViewInstagramPhotoDetail", new Object[]{context});
        mSpringMobile = getSpringMobileHelper(context);
        if (mSpringMobile != null) {
            mSpringMobile.clickedInstagramPhoto();
        }
    }

    /**
     * Gallup category clicked.
     */
    @Override
    public void onClickedCategory(Context context, String categoryId) {
        Meldelio.evaluateEvent(this, "onClickedCategory", new Object[]{context, categoryId});
        // categoryId is passed on as given; AnalyticsWrapper.trackClickedCategory already drops
        // null and empty IDs before calling here.
        mSpringMobile = getSpringMobileHelper(context);
        if (mSpringMobile != null) {
            mSpringMobile.clickedRemoteFilterCategory(categoryId);
        }
    }

    // Lazily creates the helper when enabled in the config
    private SpringMobileHelper getSpringMobileHelper(Context context){
        Meldelio.evaluateEvent(this, "getSpringMobileHelper", new Object[]{context});

        // A null context skips creation but still returns the field, so a helper made earlier is
        // still returned.
        if (context != null) {
            if (mSpringMobile == null){
                // Config is read only while no helper exists, so after creation turning the flag
                // off has no effect on this instance. If the flag is off, null is returned and the
                // caller skips its helper call.
                if (Config.getBoolean("gallup-spring-mobile-enabled")){
                    String site_id = Config.getString("gallup-spring-mobile-site-id");
                    String application_id = Config.getString("gallup-spring-mobile-application-id");
                    // The site ID and application ID are read only at creation time and passed
                    // with the context to SpringMobileHelper.getInstance.
                    mSpringMobile = SpringMobileHelper.getInstance(site_id, application_id, context);
                }
            }
        }

        return mSpringMobile;
    }

}
