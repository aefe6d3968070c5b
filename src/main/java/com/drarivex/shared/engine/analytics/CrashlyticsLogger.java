/*
 * Forwards handled exceptions and the user identifier to Crashlytics only when the
 * enable_crashlytics resource is true; otherwise each call just reports to Meldelio.
 */
package com.drarivex.shared.engine.analytics;

import com.crashlytics.android.Crashlytics;
import com.meldelio.Meldelio;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;

/**
 * Convenience class to support firing off exception handling & crash reporting
 * through Crashlytics.
 */
public class CrashlyticsLogger implements CrashLogger {

    private Boolean enabled = false;

    public CrashlyticsLogger() {
        // The flag is read once here, so AppContextProvider must already hold a context at
        // construction, and later resource changes are not seen.
        enabled = AppContextProvider.getContext().getResources().getBoolean(R.bool.enable_crashlytics);
    }

    @Override
    public void onHandledException(Exception ex) {
        Meldelio.evaluateEvent(this, "onHandledException", new Object[]{ex});
        if (enabled) {
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void setUserId(String id) {
        Meldelio.evaluateEvent(this, "setUserId", new Object[]{id});
        if (enabled) {
            Crashlytics.setUserIdentifier(id);
        }
    }
}
