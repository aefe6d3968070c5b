// Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics), which is not served: it
// writes each handled exception, with the user id set, to the device log instead of a crash server.
// Like the real kit it is a group that carries the Answers kit, so starting it starts Answers too.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.answers.Answers;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static String sUserIdentifier = null;
    public final Answers answers = new Answers();

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "handled exception, user " + sUserIdentifier, throwable);
    }
}
