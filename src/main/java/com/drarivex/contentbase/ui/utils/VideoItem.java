package com.drarivex.contentbase.ui.utils;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.ui.utils.SendTrackingTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the ad item that VASTFeedParser produces. Unlike VAST3VideoItem, no macros are replaced
 * in its URLs before sending.
 */
public class VideoItem {
    public String url;
    public String duration;
    public boolean isAd;
    public boolean isSkipAd;
    public boolean allowSeek;
    public String clickThruURL;
    public boolean hasFailed;
    public String clickTrackingURL;
    public String adTitle;

    // list of urls used for tracking actions
    public List<String> trackStartURLs;
    public List<String> trackMidpointURLs;
    public boolean midpointSent;
    public List<String> trackCompleteURLs;
    public List<String> trackFullScreenURLs;
    public List<String> trackFailedURLs;
    public List<String> impressionUrls;

    public VideoItem() {
        isAd = false;
        isSkipAd = false;
        allowSeek = true;
        hasFailed = false;
        impressionUrls = new ArrayList<>();
        trackStartURLs = new ArrayList<>();
        trackMidpointURLs = new ArrayList<>();
        midpointSent = false;
        trackCompleteURLs = new ArrayList<>();
        trackFullScreenURLs = new ArrayList<>();
        trackFailedURLs = new ArrayList<>();
    }

    /**
     * Impression URLs are sent before start URLs here, the reverse of VAST3VideoItem.
     */
    public void sendStartTracking () {
        Meldelio.evaluateEvent(this, "sendStartTracking", null);
        if(!isAd)
            AppAnalytics.getInstance().mainVideoImpression(url);
        else
            AppAnalytics.getInstance().advertVideoImpression();

        // send calls to all impressions URLs
        sendTrackingURLs(impressionUrls);

        // send calls to all start tracking URLs to track the fact that the ad has started
        sendTrackingURLs(trackStartURLs);

        // send calls to all full screen tracking URLs
        sendTrackingURLs(trackFullScreenURLs);
    }

    /**
     * A skip ad only counts an impression. No start or fullscreen URLs are fired.
     */
    public void sendSkipAdTracking () {
        Meldelio.evaluateEvent(this, "sendSkipAdTracking", null);
        // send calls to all impressions URLs
        sendTrackingURLs(impressionUrls);
    }

    public void sendMidpointTracking () {
        Meldelio.evaluateEvent(this, "sendMidpointTracking", null);
        midpointSent = true;

        // send calls to all mid-point tracking URLs to track the fact that the ad is half-way through
        sendTrackingURLs(trackMidpointURLs);
    }

    public void sendCompleteTracking () {
        Meldelio.evaluateEvent(this, "sendCompleteTracking", null);
        // send calls to all complete tracking URLs to track the fact that the ad has finished
        sendTrackingURLs(trackCompleteURLs);
    }


    /**
     * The single click URL is not checked for empty. A value that does not parse is dropped in
     * sendTrackURL.
     */
    public void sendClickTracking() {
        Meldelio.evaluateEvent(this, "sendClickTracking", null);
        sendTrackURL(clickTrackingURL);
    }

    /**
     * [ERRORCODE] is not substituted here, so the URLs are sent exactly as parsed.
     */
    public void sendFailedTracking() {
        Meldelio.evaluateEvent(this, "sendFailedTracking", null);
        sendTrackingURLs(trackFailedURLs);
    }

    private void sendTrackingURLs (List<String> trackingURLList){
        Meldelio.evaluateEvent(this, "sendTrackingURLs", new Object[]{trackingURLList});
        // Null or empty lists and empty entries are skipped, so lists that were never filled are
        // harmless.
        if (trackingURLList != null && !trackingURLList.isEmpty()) {
            for (String url : trackingURLList) {
                if (!url.isEmpty()) sendTrackURL(url);
            }
        }
    }

    private void sendTrackURL(String uri) {
        Meldelio.evaluateEvent(this, "sendTrackURL", new Object[]{uri});
        URL url = null;

        try {
            url = new URL(uri);
        }
        catch (MalformedURLException malformedURLException) {
            // invalid URLs are silently skipped
        }

        // Each URL that parses gets its own new SendTrackingTask. Unparsable ones are dropped
        // without logging.
        if (url != null) (new SendTrackingTask()).execute(url);
    }

}
