/*
 * Turns sponsor events into analytics log entries and background GET requests to configured
 * tracking URLs, but only while the config flag enables tracking. sendTrackingEvent picks the
 * config keys by event type and by phone or tablet. sendTracking fills a random number into each
 * URL format and hands the result to SendTrackingTask.
 */
package com.drarivex.shared.ui.utils;

import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class SponsorshipTracking {

    public enum Tracking {
        SPONSOR_LOGO,
        SPLASH,
        CLICK_THRU,
        TOOLTIP_CLICK
    }

    public static void sendTrackingEvent(Tracking event_type)
    {
        // When the flag is off, nothing is logged or sent.
        if (!Config.getBoolean("sponsor-tracking-enabled"))
            return;

        String cfg_string = null;
        String[] cfg_string_array = null;
        // Logo and splash impressions send every URL in their array and return at once. Both click
        // events read the same click-thru key and reach the single send below.
        switch (event_type)
        {
            case SPONSOR_LOGO:
                AppAnalytics.getInstance().onLogEvent("Sponsor Logo Impression");
                if (Utils.isTablet())
                    cfg_string_array = Config.getStringArray("sponsor-logo-tracking-tablet");
                else
                    cfg_string_array = Config.getStringArray("sponsor-logo-tracking");

                for (int i = 0; i < cfg_string_array.length; i++)
                    sendTracking(cfg_string_array[i]);
                return;
            case SPLASH:
                AppAnalytics.getInstance().onLogEvent("Sponsor Splash Impression");
                if (Utils.isTablet())
                    cfg_string_array = Config.getStringArray("sponsor-splash-tracking-tablet");
                else
                    cfg_string_array = Config.getStringArray("sponsor-splash-tracking");

                for (int i = 0; i < cfg_string_array.length; i++)
                    sendTracking(cfg_string_array[i]);
                return;
            case CLICK_THRU:
                AppAnalytics.getInstance().onLogEvent("Sponsor Logo Click");
                if (Utils.isTablet())
                    cfg_string = Config.getString("sponsor-clickthru-tracking-tablet");
                else
                    cfg_string = Config.getString("sponsor-clickthru-tracking");
                break;
            case TOOLTIP_CLICK:
                AppAnalytics.getInstance().onLogEvent("Sponsor Tooltip Click");
                if (Utils.isTablet())
                    cfg_string = Config.getString("sponsor-clickthru-tracking-tablet");
                else
                    cfg_string = Config.getString("sponsor-clickthru-tracking");
                break;
            default:
                return;
        }

        // Only the click events reach this point with a string set.
        if (cfg_string != null)
            sendTracking(cfg_string);
    }

    /**
     * Null or empty formats are skipped. The format receives one random long, so a format such as
     * "?r=%d" becomes "?r=" followed by that number's digits, which gives each request a distinct
     * URL. A format with no specifier is sent unchanged.
     */
    private static void sendTracking(String url_format) {
        if ((url_format != null) && (url_format.isEmpty() == false)) {

            // Insert a random number into the URL that gets called.
            Random rand = new Random();
            String url_string = String.format(url_format, rand.nextLong());

            URL sponsor_url = null;
            try {
                // A malformed result is reported as a handled exception, and nothing is sent.
                sponsor_url = new URL(url_string);
            } catch (MalformedURLException e) {
                AppAnalytics.getInstance().onHandledException(e);
                return;
            }
            SendTrackingTask task = new SendTrackingTask();
            task.execute(sponsor_url);
        }
    }
}
