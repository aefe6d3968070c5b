/*
 * Static helpers that open screens and links and update a banner, all driven by values from
 * Config. Two methods load activity classes by the names stored in config and return null on
 * failure. showSponsorLink uses the HTML5 one to open a sponsor click-through, or opens a tooltip
 * link in the browser. The show* methods open config-provided pages in WebviewActivity.
 * getCurrentActivity reads whatever activity BaseApp holds, which BaseActivity sets when it
 * resumes.
 */
package com.drarivex.shared.ui.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.activities.WebviewActivity;

import java.util.Random;

public class AppUtils {

    public static final int LATEST_VIDEO_ENDED_REQUEST_CODE = 42;

    /**
     * Loads the class named by the "html-activity-class-name" config value by reflection. Any
     * failure to load it is caught and printed, and null is returned, so callers must check for
     * null. A missing config value also ends here, because Class.forName(null) throws a
     * NullPointerException that the generic catch takes.
     */
    public static Class<?> getHtml5ActivityClass() {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.utils.AppUtils", "getHtml5ActivityClass", null);
        String package_name = Config.getString("html-activity-class-name");

        Class<?> clazz = null;
        try {
            clazz = Class.forName(package_name);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return clazz;
    }

    /**
     * Same lookup for the "scoreboard-activity-class-name" key, with the same null result on any
     * failure.
     */
    public static Class<?> getScoreboardActivityClass() {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.utils.AppUtils", "getScoreboardActivityClass", null);
        String package_name = Config.getString("scoreboard-activity-class-name");

        Class<?> clazz = null;
        try {
            clazz = Class.forName(package_name);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return clazz;
    }

    /**
     * The tracking event is sent before any link is resolved, so a click is counted even when no
     * URL is configured or nothing can open it.
     */
    public static void showSponsorLink(Activity parent, boolean istooltip) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.utils.AppUtils", "showSponsorLink",
                new Object[]{parent, Boolean.valueOf(istooltip)});
        // track event
        if(!istooltip) {
            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.CLICK_THRU);
        }
        else {
            SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.TOOLTIP_CLICK);
        }

        // The random long fills a format placeholder in the configured URL, so each click yields a
        // different URL. A URL with no specifier passes through unchanged, since String.format
        // ignores extra arguments. A literal percent sign in the URL must be written as %%.
        Random rand = new Random();

        if(istooltip) {
            // browser intent for sponsor tooltip
            Config.ConfigSponsorTooltip sponsorTooltip = Config.getConfigurationObject("sponsor-tooltip-config", Config.ConfigSponsorTooltip.class);
            if(sponsorTooltip != null) {
                String url = sponsorTooltip.url;
                if(url != null && !url.isEmpty()) {
                    url = String.format(url, rand.nextLong());

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        // When no app can handle the browser intent, the ActivityNotFoundException
                        // is only logged at debug level and the user sees nothing.
                        parent.startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.debug(AppUtils.class, e.getMessage());
                    }
                }
            }
        } else {
            // open the clickthru link in the HTML5 activity
            String string = null;
            // Tablets read their own click-through key, and every other device reads the plain
            // one.
            if(Utils.isTablet()) {
                string = Config.getString("sponsor-clickthru-link-tablet");
            }
            else {
                string = Config.getString("sponsor-clickthru-link");
            }
            if(string != null && !string.isEmpty()) {
                String url = String.format(string, rand.nextLong());

                Class clazz = getHtml5ActivityClass();
                if(clazz != null) {
                    Intent i = new Intent(parent, clazz);
                    // The formatted URL is passed to the HTML5 activity under the extra key
                    // "HTML5_URL".
                    i.putExtra("HTML5_URL", url);

                    try {
                        parent.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.debug(AppUtils.class, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Does nothing if the scoreboard class cannot be resolved. Unlike showSponsorLink, an
     * ActivityNotFoundException here propagates to the caller.
     */
    public static void launchPlayalongScoreboard(Activity parent) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.utils.AppUtils", "launchPlayalongScoreboard",
                new Object[]{parent});
        Class clazz = getScoreboardActivityClass();
        if (clazz != null) {
            Intent settingsIntent = new Intent(parent, clazz);
            parent.startActivity(settingsIntent);
        }
    }

    /**
     * The view may be the TextView itself or a container holding nextShowTimeText. The text comes
     * from the "next_show" preference, which falls back to the "latest__next_show_default" config
     * value.
     */
    public static void updateNextShowBanner(View view) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.utils.AppUtils", "updateNextShowBanner",
                new Object[]{view});

        String next_show = GameUtils.getStringPref("next_show", Config.getString("latest__next_show_default"));

        // Next Show
        if (view != null ) {
            TextView nextShowTime;
            if(view instanceof TextView) {
                nextShowTime = (TextView) view;
            }
            else {
                nextShowTime = (TextView) view.findViewById(R.id.nextShowTimeText);
            }

            if (nextShowTime != null && next_show != null) {
                // The view is written only when the text changes, so repeated calls leave an
                // unchanged label alone. setSelected(true) lets a TextView with marquee
                // ellipsizing start scrolling.
                if (!nextShowTime.getText().toString().equals(next_show)) {
                    nextShowTime.setText(next_show);
                    nextShowTime.setSelected(true);
                }
            }
        }
    }

    /**
     * Unlike updateNextShowBanner, this has no null check on view. The banner found by id is cast
     * to RelativeLayout and hidden with GONE, so it no longer takes up layout space.
     */
    public static void hideNextShowBanner(View view) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.utils.AppUtils", "hideNextShowBanner", new Object[]{view});
        RelativeLayout nextShowBanner = (RelativeLayout) view.findViewById(R.id.next_show_banner);

        if(nextShowBanner != null) {
            nextShowBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Opens url in WebviewActivity under the "URL" extra. The next four methods do the same with a
     * URL read from config, and a missing key is passed through as is.
     */
    public static void showLink(Context ctx, String url) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.utils.AppUtils", "showLink", new Object[]{ctx, url});
        Intent i = new Intent(ctx, WebviewActivity.class);
        i.putExtra("URL", url);
        ctx.startActivity(i);
    }

    public static void showTermsAndConditions(Context ctx) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.utils.AppUtils", "showTermsAndConditions",
                new Object[]{ctx});
        String termsUrl = Config.getString("android-terms-link");
        Intent i = new Intent(ctx, WebviewActivity.class);
        i.putExtra("URL", termsUrl);
        // Among these WebviewActivity launchers, only the terms page sets the "no_gesture" extra.
        i.putExtra("no_gesture", true);
        ctx.startActivity(i);
    }

    public static void showLicense(Context ctx) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.utils.AppUtils", "showLicense", new Object[]{ctx});
        String licenseUrl = Config.getString("android-license-link");
        Intent i = new Intent(ctx, WebviewActivity.class);
        i.putExtra("URL", licenseUrl);
        ctx.startActivity(i);
    }

    public static void showFAQ(Context ctx) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.utils.AppUtils", "showFAQ", new Object[]{ctx});
        String faqUrl = Config.getString("android-faq-link");
        Intent i = new Intent(ctx, WebviewActivity.class);
        i.putExtra("URL", faqUrl);
        ctx.startActivity(i);
    }

    public static void showPrivacy(Context ctx)  {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.utils.AppUtils", "showPrivacy", new Object[]{ctx});
        String privacyUrl = Config.getString("android-privacy-link");
        Intent i = new Intent(ctx, WebviewActivity.class);
        i.putExtra("URL", privacyUrl);
        ctx.startActivity(i);
    }

    public static void showLivePollingLink(Context ctx) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.utils.AppUtils", "showLivePollingLink", new Object[]{ctx});
        String url = Config.getString("android-live-polling-link");

        Intent i = new Intent(ctx, WebviewActivity.class);
        i.putExtra("URL", url);

        ctx.startActivity(i);
    }

    /**
     * Get access to the current Activity
     * @return An Activity, null otherwise
     */
    public static Activity getCurrentActivity() {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.utils.AppUtils", "getCurrentActivity", null);
        // The cast requires the application class to be BaseApp, or it throws ClassCastException.
        // The result is null when no BaseActivity has resumed yet, or after the current one was
        // destroyed and cleared its reference.
        final BaseApp baseApp = ((BaseApp)AppContextProvider.getContext());

        return baseApp.getCurrentActivity();
    }
}
