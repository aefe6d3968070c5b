/*
 * Abstract base for the app's main activity. Subclasses supply navigation and UI actions through
 * the abstract methods. The base records the time of the last finished touch, and on creation it
 * optionally clears a persisted filter preference. dispatchTouchEvent updates the shared
 * TimeHolder, so other code can read when the user last lifted a finger.
 */
package com.drarivex.shared.ui.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.utils.CustomVoteAlert;

/**
 * This is the base for the main app activity.
 */
public abstract class MainActivityBase extends SponsoredAnalyticsActivity
{
    public static MainActivityBase sInstance = null;

    public static final String PREFS_LATEST_FILTER = "PREFS_LATEST_FILTER";
    public static final int LATEST_VIDEO_ENDED_REQUEST_CODE = 42;

    public abstract void launchArticleVideoActivity(String articleId);

    public abstract void launchArticlePhotoGalleryActivity(String articleId);

    public abstract void launchArticleNewsActivity(String articleId);

    public abstract void launchGameActivity(String gameId);

    public abstract void requestOpenAppSection(String listitem);

    public abstract void videoActivityFinished();

    public abstract Fragment getHighlightsView();

    public abstract void showNoNetworkConnectionDialog();

    public abstract void expandToolbar();

    public abstract void collapseToolbar();

    public abstract void updateNextShowBanner();

    public abstract int calculateActionBarSize();

    public abstract void showOrHideAlertsPopup();

    public abstract void showVoteAlertPopupConfirm(String str, CustomVoteAlert.CustomVoteAlertListener listener);

    /**
     * setTime is private, but Java lets the enclosing class call it, so only MainActivityBase
     * writes the time while any holder of the reference can read it.
     */
    public static class TimeHolder
    {
        private long mTime;

        private void setTime(long time)
        {
            mTime = time;
        }

        public long getTime()
        {
            return mTime;
        }
    }

    /**
     * Null until the first touch event arrives, so readers must check for null.
     */
    public TimeHolder mLastTouchedTime;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Created lazily on the first dispatched event rather than in onCreate.
        if(mLastTouchedTime == null)
        {
            mLastTouchedTime = new TimeHolder();
        }

        // Unmasked getAction() equals ACTION_UP only when the last pointer lifts, so releasing a
        // secondary pointer does not update the time.
        if (ev.getAction() == MotionEvent.ACTION_UP)
        {
            Log.debug(this.getClass(), "#$# MainActivity UP touch event finished");
            // Wall-clock milliseconds, so the value shifts if the device clock is changed.
            mLastTouchedTime.setTime(System.currentTimeMillis());
        }

        // The event is always passed on; recording the time never consumes it.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate, so nothing in the base creation sees the stale filter.
        // getPreferences(Context.MODE_PRIVATE) is private to this activity's class name.
        if(!Config.getBoolean("save-current-latest-tab-for-next-time"))
        {
            // Now clear the latest tab filter that we persisted
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            p.edit().remove(PREFS_LATEST_FILTER).apply();
        }

        super.onCreate(savedInstanceState);
    }

    public String getDeviceId_2()
    {
        return "";
    }
}
