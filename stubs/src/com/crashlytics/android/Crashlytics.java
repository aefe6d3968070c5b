// Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics), which is not served: it
// writes each handled exception, with the user id set, to the device log instead of a crash server.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static String sUserIdentifier = null;

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "handled exception, user " + sUserIdentifier, throwable);
    }
}
