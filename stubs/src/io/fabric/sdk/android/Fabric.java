// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which is not served: it keeps the kits an app
// starts with it, one per kit class, so each kit's getInstance() finds the one that was started.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

public class Fabric {
    private static final Map<Class<?>, Object> sKits = new HashMap<Class<?>, Object>();

    public static synchronized void with(Context context, Object... kits) {
        for (Object kit : kits) {
            sKits.put(kit.getClass(), kit);
            if (kit instanceof Crashlytics) sKits.put(((Crashlytics) kit).answers.getClass(), ((Crashlytics) kit).answers);
        }
    }

    /** The started kit of that class, or null when none was started. */
    public static synchronized <T> T getKit(Class<T> kitClass) {
        return kitClass.cast(sKits.get(kitClass));
    }
}
