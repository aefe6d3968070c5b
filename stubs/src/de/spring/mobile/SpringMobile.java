// Stand-in for the Gallup/Spring mobile measurement client (de.spring.mobile.SpringMobile), which is
// not served: while tracking is on, each commit becomes one measurement line for the site and
// application, written to the device log instead of sent.
package de.spring.mobile;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class SpringMobile {
    private final String mSite;
    private final String mApplication;
    private boolean mDebug = false;
    private boolean mTracking = true;

    public SpringMobile(String site, String application, Context context) {
        mSite = site;
        mApplication = application;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public void setTracking(boolean tracking) {
        mTracking = tracking;
    }

    public void commit(Map<String, Object> properties) {
        if (mTracking) {
            Log.i("SpringMobile", mSite + "/" + mApplication + " " + properties);
        }
    }
}
