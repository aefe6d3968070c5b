// Stand-in for the YouTube Android Player API's initialisation result
// (com.google.android.youtube.player.YouTubeInitializationResult), which is not served.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS, DEVELOPER_KEY_INVALID;

    /** No result of this stand-in can be mended by the user. */
    public boolean isUserRecoverableError() {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("YouTube: " + name()).create();
    }
}
