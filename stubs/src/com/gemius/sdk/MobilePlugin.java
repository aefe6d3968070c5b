// Stand-in for the Gemius audience plugin (com.gemius.sdk.MobilePlugin), which is not served: a
// service that builds each hit from the app id and parameters it is started with and the server
// prefix in its preferences, and writes it to the device log instead of sending it.
package com.gemius.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MobilePlugin extends Service {
    public static final String SHARED_PREFS_NAME = "gemius_mobile_plugin";
    public static final String SERVERPREFIX = "server_prefix";
    public static final String IDENTIFIER = "identifier";
    public static final String EXTRAPARAMS = "extra_params";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String prefix = getSharedPreferences(SHARED_PREFS_NAME, 0).getString(SERVERPREFIX, "");
            Log.i("Gemius", "hit " + prefix + " id=" + intent.getStringExtra(IDENTIFIER)
                    + " " + intent.getStringExtra(EXTRAPARAMS));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
