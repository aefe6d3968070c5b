/*
 * Holds a tag and a tracking ID in package-private fields set from within this package; each
 * getter reports to Meldelio before returning.
 */
package com.drarivex.shared.engine.analytics;

import com.meldelio.Meldelio;

public class CategoryTrackingHolder {
    String tag;
    String trackingId;

    public String getTag() {
        Meldelio.evaluateEvent(this, "getTag", null);
        return tag;
    }

    public String getTrackingID() {
        Meldelio.evaluateEvent(this, "getTrackingID", null);
        return trackingId;
    }
}
