// Stand-in for a Google Analytics tracker (com.google.android.gms.analytics.Tracker), whose
// implementation AAR is not served: it adds its tracking id and current screen name to each hit and
// writes the hit to the device log instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", mTrackingId);
        if (mScreenName != null) hit.put("&cd", mScreenName);
        Log.i("GoogleAnalytics", "hit " + hit);
    }
}
