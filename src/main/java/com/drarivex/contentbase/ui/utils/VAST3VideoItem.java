package com.drarivex.contentbase.ui.utils;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.ui.utils.SendTrackingTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * One video, either an ad or main content, with the tracking URLs for each playback event. Each
 * send method fires one event's URLs, replacing macros in each URL just before it is sent.
 */
public class VAST3VideoItem {
    /**
     * These codes are put into the [ERRORCODE] macro by sendFailedTracking. Any currentError below
     * 100 is reported as UNDEFINED_ERROR instead.
     */
    public static final int XML_PARSING_ERROR = 100;
    public static final int VAST_SCHEMA_VALIDATION_ERROR = 101;
    public static final int VAST_VERSION_NOT_SUPPORTED = 102;
    public static final int UNEXPECTED_AD_TYPE = 200;
    public static final int UNEXPECTED_LINEARITY = 201;
    public static final int UNEXPECTED_DURATION = 202;
    public static final int UNEXPECTED_SIZE = 203;
    public static final int LINEAR_ERROR = 400;
    public static final int FILE_NOT_FOUND = 401;
    public static final int MEDIAFILE_TIMEOUT = 402;
    public static final int MEDIAFILE_NO_SUPPORTED = 403;
    public static final int MEDIAFILE_PROBLEM_DISPLAYING = 405;
    public static final int UNDEFINED_ERROR = 900;

    public enum VideoType {
        PREROLL_AD, POSTROLL_AD, STANDARD, UNSPECIFIED_AD
    }

    public String url;
    public String duration;
    public boolean isAd;
    public boolean allowSeek;
    public String clickThruURL;
    public boolean hasFailed;
    public String clickTrackingURL;
    public String adTitle;
    public String skipOffset;
    public ContentPlayHead mFrag;

    // list of urls used for tracking actions
    public List<String> trackStartURLs;
    public List<String> trackMidpointURLs;
    /**
     * Each flag is set to true by its matching send method, but nothing in this class reads them.
     * Callers can check them to avoid sending a quartile twice.
     */
    public boolean midpointSent;
    public boolean firstQuartileSent;
    public boolean thirdQuartileSent;
    public List<String> trackCompleteURLs;
    public List<String> trackFullScreenURLs;
    public List<String> trackFailedURLs;
    public List<String> impressions;
    public List<String> trackFirstQuartileURLs;
    public List<String> trackThirdQuartileURLs;
    public List<String> trackResumeURLs;
    public List<String> trackMuteURLs;
    public List<String> trackUnmuteURLs;
    public List<String> trackPauseURLs;
    public List<String> trackCloseURLs;
    public List<String> trackSkipURLs;
    public List<String> trackCreativeViewURLs;
    public List<String> trackRewindURLs;
    public List<String> trackExitFullscreenURLs;
    public List<String> trackExpandURLs;
    public List<String> trackCollapseURLs;
    public List<String> trackCloseLinearURLs;
    public List<String> trackProgressURLs;
    public List<String> trackAcceptInvitationLinearURLs;

    public VideoType videoType;
    public int currentError;

    public VAST3VideoItem() {
        isAd = false;
        allowSeek = true;
        hasFailed = false;
        trackStartURLs = new ArrayList<>();
        trackMidpointURLs = new ArrayList<>();
        midpointSent = false;
        firstQuartileSent = false;
        thirdQuartileSent = false;
        trackCompleteURLs = new ArrayList<>();
        trackFullScreenURLs = new ArrayList<>();
        trackFailedURLs = new ArrayList<>();
        impressions = new ArrayList<>();
        trackFirstQuartileURLs = new ArrayList<>();
        trackThirdQuartileURLs = new ArrayList<>();
        trackResumeURLs = new ArrayList<>();
        trackMuteURLs = new ArrayList<>();
        trackUnmuteURLs = new ArrayList<>();
        trackPauseURLs = new ArrayList<>();
        trackCloseURLs = new ArrayList<>();
        trackSkipURLs = new ArrayList<>();
        trackCreativeViewURLs = new ArrayList<>();
        trackRewindURLs = new ArrayList<>();
        trackExitFullscreenURLs = new ArrayList<>();
        trackExpandURLs = new ArrayList<>();
        trackCollapseURLs = new ArrayList<>();
        trackCloseLinearURLs = new ArrayList<>();
        trackProgressURLs = new ArrayList<>();
        trackAcceptInvitationLinearURLs = new ArrayList<>();
        videoType = VideoType.STANDARD;
        // -1 means no error has been recorded. sendFailedTracking reports it as 900.
        currentError = -1;
    }

    public interface ContentPlayHead {
        public int getCurrentVideoPosition();
    }

    /**
     * The play head is only used to fill [CONTENTPLAYHEAD]. If it is null, that macro becomes
     * "unknown".
     */
    public void setContentPlayHead(ContentPlayHead frag) {
        Meldelio.evaluateEvent(this, "setContentPlayHead", new Object[]{frag});
        mFrag = frag;
    }

    public void sendStartTracking () {
        Meldelio.evaluateEvent(this, "sendStartTracking", null);
        if(!isAd)
            AppAnalytics.getInstance().mainVideoImpression(url);
        else
            AppAnalytics.getInstance().advertVideoImpression();

        // send calls to all start tracking URLs to track the fact that the ad has started
        Log.debug(VAST3VideoItem.class, " sending 'start' tracking URLs");
        sendTrackingURLs(trackStartURLs);

        // send calls to all impressions URLs
        sendTrackingURLs(impressions);

        // send calls to all full screen tracking URLs
        sendTrackingURLs(trackFullScreenURLs);
    }

    public void sendMidpointTracking () {
        Meldelio.evaluateEvent(this, "sendMidpointTracking", null);
        midpointSent = true;

        // send calls to all mid-point tracking URLs to track the fact that the ad is half-way through
        Log.debug(VAST3VideoItem.class, " sending 'midpoint' tracking URLs");
        sendTrackingURLs(trackMidpointURLs);
    }

    public void sendFirstQuartileTracking () {
        Meldelio.evaluateEvent(this, "sendFirstQuartileTracking", null);
        firstQuartileSent = true;

        // send calls to all first quartile tracking URLs to track the fact that the ad is at 25 %
        Log.debug(VAST3VideoItem.class, " sending 'firstQuartile' tracking URLs");
        sendTrackingURLs(trackFirstQuartileURLs);
    }

    public void sendThirdQuartileTracking () {
        Meldelio.evaluateEvent(this, "sendThirdQuartileTracking", null);
        thirdQuartileSent = true;

        // send calls to all third quartile tracking URLs to track the fact that the ad is at 75 %
        Log.debug(VAST3VideoItem.class, " sending 'thirdQuartile' tracking URLs");
        sendTrackingURLs(trackThirdQuartileURLs);
    }

    public void sendCompleteTracking () {
        Meldelio.evaluateEvent(this, "sendCompleteTracking", null);
        // send calls to all complete tracking URLs to track the fact that the ad has finished
        Log.debug(VAST3VideoItem.class, " sending 'complete' tracking URLs");
        sendTrackingURLs(trackCompleteURLs);
    }


    public void sendClickTracking() {
        Meldelio.evaluateEvent(this, "sendClickTracking", null);
        Log.debug(VAST3VideoItem.class, " sending 'clickThrough' tracking URLs");
        // clickTrackingURL must not be null, because sendTrackURL calls contains on it before
        // parsing.
        sendTrackURL(clickTrackingURL);
    }

    public void sendFailedTracking() {
        Meldelio.evaluateEvent(this, "sendFailedTracking", null);
        List<String> failedURLs = new ArrayList<>();
        for(int i=0; i < trackFailedURLs.size(); i++){
            // The macro is replaced in a copy, so the stored list keeps the token and each call
            // sends the code that is current at that time.
            if (currentError >= 100)
                failedURLs.add(trackFailedURLs.get(i).replace("[ERRORCODE]",String.valueOf(currentError)));
            else failedURLs.add(trackFailedURLs.get(i).replace("[ERRORCODE]",String.valueOf(UNDEFINED_ERROR)));
        }

        // send calls to all failed tracking URLs to track the fact that the ad has failed
        Log.debug(VAST3VideoItem.class, " sending 'error' tracking URLs");
        sendTrackingURLs(failedURLs);
    }

    public void sendResumeTracking() {
        Meldelio.evaluateEvent(this, "sendResumeTracking", null);
        // send calls to all resume tracking URLs to track the fact that the ad has resumed
        Log.debug(VAST3VideoItem.class, " sending 'resume' tracking URLs");
        sendTrackingURLs(trackResumeURLs);
    }

    public void sendPauseTracking() {
        Meldelio.evaluateEvent(this, "sendPauseTracking", null);
        // send calls to all pause tracking URLs to track the fact that the ad has paused
        Log.debug(VAST3VideoItem.class, " sending 'pause' tracking URLs");
        sendTrackingURLs(trackPauseURLs);
    }

    public void sendCloseTracking() {
        Meldelio.evaluateEvent(this, "sendCloseTracking", null);
        // send calls to all close tracking URLs to track the fact that the ad has been closed
        Log.debug(VAST3VideoItem.class, " sending 'close' tracking URLs");
        sendTrackingURLs(trackCloseURLs);
        // Closing fires both the close list and the closeLinear list.
        sendTrackingURLs(trackCloseLinearURLs);
    }

    /**
     * The list and every entry in it must be non-null. Unlike VideoItem, nothing here checks for
     * that.
     */
    private void sendTrackingURLs (List<String> trackingURLList){
        Meldelio.evaluateEvent(this, "sendTrackingURLs", new Object[]{trackingURLList});
        for (String url : trackingURLList) {
            sendTrackURL(url);
        }
    }

    private void sendTrackURL(String uri) {
        Meldelio.evaluateEvent(this, "sendTrackURL", new Object[]{uri});
        // Gives a random number from 10000000 up to about 99999999, so always eight digits. For
        // example, nextFloat 0.5 gives 55000000. [timestamp] below uses the same random formula,
        // not a clock value.
        Random rnd = new Random();
        if (uri.contains("[CACHEBUSTING]"))
            uri = uri.replace("[CACHEBUSTING]",String.valueOf((int) (10000000 + rnd.nextFloat() * 90000000)));

        if (uri.contains("[timestamp]"))
            uri = uri.replace("[timestamp]",String.valueOf((int) (10000000 + rnd.nextFloat() * 90000000)));

        if (uri.contains("[CONTENTPLAYHEAD]")) {
            // The position is in milliseconds, and -1 means unknown. getCurrentVideoPosition is
            // called a second time to read the value.
            int time = mFrag != null && mFrag.getCurrentVideoPosition() != -1 ? mFrag.getCurrentVideoPosition() : -1;
            String cPlayHead = "unknown";
            if (time != -1) {
                    // Formats as hh:mm:ss.mmm. For example, 3723004 ms gives "01:02:03.004".
                    cPlayHead = String.format("%02d:%02d:%02d.%03d",
                            TimeUnit.MILLISECONDS.toHours(time),
                            TimeUnit.MILLISECONDS.toMinutes(time) % TimeUnit.HOURS.toMinutes(1),
                            TimeUnit.MILLISECONDS.toSeconds(time) % TimeUnit.MINUTES.toSeconds(1),
                            TimeUnit.MILLISECONDS.toMillis(time) % TimeUnit.MILLISECONDS.toMillis(1000));
            }
            uri = uri.replace("[CONTENTPLAYHEAD]",cPlayHead);
        }

        // A URL that fails to parse after substitution is only logged and is not sent.
        URL url = null;

        try {
            url = new URL(uri);
        }
        catch (MalformedURLException malformedURLException) {
            Log.debug(VAST3VideoItem.class, " Malformed tracking URL, could not parse: '" + uri + "'");
        }

        // Each URL that parses gets its own new SendTrackingTask.
        if (url != null)
            (new SendTrackingTask()).execute(url);
    }

}
