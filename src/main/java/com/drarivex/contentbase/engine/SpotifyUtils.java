/*
 * Decides which Spotify header state to show. It first checks whether the Spotify app package is
 * installed, and if so asks the shared SpotifyController singleton for its login and connection
 * status. getState is the entry point; it calls isSpotifyInstalled, which in turn calls the
 * package lookup.
 */
package com.drarivex.contentbase.engine;

import android.content.Context;
import android.content.pm.PackageManager;

import com.meldelio.Meldelio;

public class SpotifyUtils {
    public enum HeaderState { GET_SPOTIFY, LOGIN, CONNECTING, READY }
    /**
     * Reports installation by whether PackageManager can resolve the package; a
     * NameNotFoundException means not installed, so a missing package never escapes as an
     * exception.
     */
    private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.SpotifyUtils", "isPackageInstalled", new Object[]{packagename, packageManager});
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isSpotifyInstalled(Context context)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.SpotifyUtils", "isSpotifyInstalled", new Object[]{context});
        PackageManager pm = context.getPackageManager();
        return isPackageInstalled("com.spotify.music", pm);
    }

   public static HeaderState getState(Context context) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.SpotifyUtils", "getState", new Object[]{context});
        // The order of checks matters: not installed gives GET_SPOTIFY, while installed and logged
        // in gives READY even if a connection is also in progress; otherwise the result is
        // CONNECTING or LOGIN.
        return isSpotifyInstalled(context)?SpotifyController.getInstance().isLoggedIn()?HeaderState.READY:SpotifyController.getInstance().isConnecting()?HeaderState.CONNECTING:HeaderState.LOGIN:HeaderState.GET_SPOTIFY;
    }
}
