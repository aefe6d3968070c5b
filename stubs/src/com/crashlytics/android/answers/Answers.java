// Stand-in for the Answers kit (com.crashlytics.android.answers.Answers), which is not served: the
// kit started through Fabric.with writes each custom event to the device log and counts them.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

public class Answers {
    private int mLogged = 0;

    /** The kit started with Fabric.with, or null before that. */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logCustom(CustomEvent event) {
        mLogged++;
        Log.i("Answers", "custom event #" + mLogged + ": " + event);
    }
}
