/*
 * Wraps a single tracker and turns app lifecycle calls and UI clicks into action events, each
 * committed as a one-entry map under the key "ac". The lifecycle methods send fixed action names.
 * The click methods look up an action name in Config and pass it through customAction, which drops
 * any name that fails its character check. A static flag shared by start and destroy lets the
 * started event go out once per start/destroy cycle. getInstance must run before any other method,
 * since every event goes through the tracker it creates.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.config.Config;

import de.spring.mobile.SpringMobile;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SpringMobileHelper {

    /**
     * Created lazily on the first getInstance call; later calls return this same object.
     */
    private static SpringMobileHelper singelton = null;
    /**
     * Static, so it belongs to the class rather than the instance; start sets it and destroy
     * clears it.
     */
    private static boolean isStarted = false;
    private SpringMobile spring = null;

    private SpringMobileHelper() {

    }

    public static SpringMobileHelper getInstance(final String site,
												 final String application,
												 final Context context) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.analytics.SpringMobileHelper", "getInstance",
                new Object[]{site, application, context});
        // Only the first call builds the tracker, so the site, application and context passed on
        // later calls are not used; a second call with a different site still returns the tracker
        // built for the first one.
        if (singelton == null) {
            singelton = new SpringMobileHelper();
            singelton.spring = new SpringMobile(site, application, context);
        }
        return singelton;
    }

    /**
     * Sends the start event once until {@link #destroy()} is called.
     */
    public void start() {
        Meldelio.evaluateEvent(this, "start", null);
        // The log runs before the flag check, so it shows whether this call will send anything:
        // false means the started event is about to be committed.
        if (spring.isDebug()) {
            Log.debug(SpringMobileHelper.class, "Gallup tracking started, isStarted == " + isStarted);
        }
        // Calling start twice sends one started event; start, destroy, start sends two, because
        // destroy resets the flag.
        if (!isStarted) {
            isStarted = true;
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("ac", "spring.STARTED");
            spring.commit(properties);
        }
    }

    /**
     * Sends the foreground event.
     */
    public void resume() {
        Meldelio.evaluateEvent(this, "resume", null);
        // Unlike start there is no guard here, so each call commits a foreground event, repeated
        // ones included.
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("ac", "spring.FOREGROUND");
        spring.commit(properties);

        if (spring.isDebug()) {
            Log.debug(SpringMobileHelper.class, "Gallup tracking resume");
        }
    }

    /**
     * Sends the background event.
     */
    public void pause() {
        Meldelio.evaluateEvent(this, "pause", null);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("ac", "spring.BACKGROUND");
        spring.commit(properties);

        if (spring.isDebug()) {
            Log.debug(SpringMobileHelper.class, "Gallup tracking pause");
        }
    }

    /**
     * Sends the closed event and allows a later start event.
     */
    public void destroy() {
        Meldelio.evaluateEvent(this, "destroy", null);
        // Reset before the closed event is committed, so the next start sends its started event
        // again.
        isStarted = false;
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("ac", "spring.CLOSED");
        spring.commit(properties);

        if (spring.isDebug()) {
            Log.debug(SpringMobileHelper.class, "Gallup tracking destroy");
        }
    }

    /**
     * Enables or disables debug logging and tracking.
     *
     * @param enableDebug    whether debug logging is enabled
     * @param enableTracking whether tracking is enabled
     */
    public void setDebug(boolean enableDebug, boolean enableTracking) {
        // The debug flag set here is what every spring.isDebug() check in this class reads, so it
        // also turns this class's own log lines on or off.
        Meldelio.evaluateEvent(this, "setDebug", new Object[]{new Boolean(enableDebug), new Boolean(enableTracking)});
        spring.setDebug(enableDebug);
        spring.setTracking(enableTracking);
    }

    /**
     * Use a custom action event.
     *
     * @param action Action string consists of uppercase A-Z chars, lowercase a-z
     *               chars, numbers, and the commas, underscores, hyphens and
     *               periods.
     * @return if action is valid
     */
    public boolean customAction(String action) {
        Meldelio.evaluateEvent(this, "customAction", new Object[]{action});
        // Pattern.matches needs the whole string to match, and + needs at least one character.
        // "filter.all_1" passes, while "" or "filter all" (with a space) fails and nothing is
        // committed. The hyphen at the end of the class is a literal.
        boolean isValid = Pattern.matches("([A-Za-z0-9.,_-]+)", action);

        if (isValid) {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("ac", action);
            spring.commit(properties);
        }

        // The click methods in this class ignore this result, so an invalid configured name is
        // dropped without any log.
        return isValid;
    }

    /**
     * Tracks a click on the All filter
     */
    public void clickedFilterAll() {
        Meldelio.evaluateEvent(this, "clickedFilterAll", null);
        if (spring.isDebug()) {
            Log.debug(SpringMobileHelper.class, "Gallup tracking ALL clicked");
        }
        // The action name comes from Config rather than being fixed here, so the value sent
        // depends on configuration; each click method below follows this lookup-then-customAction
        // pattern.
        customAction(Config.getString("gallup-spring-mobile-filter-all"));
    }

    /**
     * Tracks a click on the Article filter
     */
    public void clickedFilterArticle() {
        Meldelio.evaluateEvent(this, "clickedFilterArticle", null);
        if (spring.isDebug()) {
            Log.debug(SpringMobileHelper.class, "Gallup tracking ARTICLES clicked");
        }
        customAction(Config.getString("gallup-spring-mobile-filter-article"));
    }

    /**
     * Tracks a click on the Video filter
     */
    public void clickedFilterVideo() {
        Meldelio.evaluateEvent(this, "clickedFilterVideo", null);
        if (spring.isDebug()) {
            Log.debug(SpringMobileHelper.class, "Gallup tracking VIDEOS clicked");
        }
        customAction(Config.getString("gallup-spring-mobile-filter-video"));
    }

    /**
     * Tracks a click on the Gallery filter
     */
    public void clickedFilterGallery() {
        Meldelio.evaluateEvent(this, "clickedFilterGallery", null);
        if (spring.isDebug()) {
            Log.debug(SpringMobileHelper.class, "Gallup tracking GALLERIES clicked");
        }
        customAction(Config.getString("gallup-spring-mobile-filter-gallery"));
    }

    /**
     * Tracks opening an article
     */
    public void clickedViewArticle() {
        Meldelio.evaluateEvent(this, "clickedViewArticle", null);
        if (spring.isDebug()) {
            Log.debug(SpringMobileHelper.class, "Gallup tracking article detail");
        }
        customAction(Config.getString("gallup-spring-mobile-view-article"));
    }

    /**
     * Tracks opening a gallery
     */
    public void clickedViewGallery() {
        Meldelio.evaluateEvent(this, "clickedViewGallery", null);
        if (spring.isDebug()) {
            Log.debug(SpringMobileHelper.class, "Gallup tracking gallery detail");
        }
        customAction(Config.getString("gallup-spring-mobile-view-gallery"));
    }

    /**
     * Tracks opening a video
     */
    public void clickedViewVideo() {
        Meldelio.evaluateEvent(this, "clickedViewVideo", null);
        if (spring.isDebug()) {
            Log.debug(SpringMobileHelper.class, "Gallup tracking video detail");
        }
        customAction(Config.getString("gallup-spring-mobile-view-video"));
    }

    /**
     * Tracks a click on the social media tab
     */
    public void clickedSocialTab() {
        Meldelio.evaluateEvent(this, "clickedSocialTab", null);
        if (spring.isDebug()) {
            Log.debug(SpringMobileHelper.class, "Gallup tracking social tab clicked");
        }
        customAction(Config.getString("gallup-spring-mobile-social-tab"));
    }

    /**
     * Tracks a click on an instagram photo
     */
    public void clickedInstagramPhoto() {
        Meldelio.evaluateEvent(this, "clickedInstagramPhoto", null);
        if (spring.isDebug()) {
            Log.debug(SpringMobileHelper.class, "Gallup tracking instagram photo clicked");
        }
        customAction(Config.getString("gallup-spring-mobile-clicked-instagram-photo"));
    }

    /**
     * Tracks a click on a remotely configured filter category
     */
    public void clickedRemoteFilterCategory(String category) {
        Meldelio.evaluateEvent(this, "clickedRemoteFilterCategory", new Object[]{category});
        if (spring.isDebug()) {
            Log.debug(SpringMobileHelper.class, "Gallup tracking remote category clicked : " + category);
        }
        // The key uses the same prefix as the fixed filter methods, so a category of "all"
        // resolves to the same key as clickedFilterAll. Only the value Config returns is checked,
        // not the category text.
        customAction(Config.getString("gallup-spring-mobile-filter-" + category));
    }
}
