package com.drarivex.shared.engine.analytics;

import com.meldelio.Meldelio;
import com.drarivex.shared.ui.utils.BaseActivity;

/**
 * Base of the app's screens: starts and ends the analytics session with the screen, and tells the
 * app-level analytics when the app goes to the background and comes back.
 */
public abstract class AnalyticsActivity extends BaseActivity {

    @Override
    protected void onStart() {
        Meldelio.evaluateEvent(this, "onStart", null);
        super.onStart();
        AppAnalytics.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        Meldelio.evaluateEvent(this, "onStop", null);
        AppAnalytics.getInstance().onEnd(this);
        super.onStop();
    }

    /**
     * Called by BaseApp when the app's screens are hidden or the screen goes off.
     */
    public void onBackground() {
        Meldelio.evaluateEvent(this, "onBackground", null);
        AppAnalytics.getInstance().onBackground(this);
    }

    @Override
    public void onAppComeToForeground() {
        Meldelio.evaluateEvent(this, "onAppComeToForeground", null);
        super.onAppComeToForeground();
        AppAnalytics.getInstance().onForeground(this);
    }
}
