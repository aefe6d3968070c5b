/*
 * Holds one application-wide Context in a static field for code that has no Context of its own.
 * getContext returns null until setContext is called, and each setContext call replaces the stored
 * value.
 */
package com.drarivex.shared.engine;

import android.content.Context;

import com.meldelio.Meldelio;

public class AppContextProvider {

    private static Context sContext = null;

    public static Context getContext() {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.AppContextProvider", "getContext", null);
        return sContext;
    }

    public static void setContext(Context context) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.AppContextProvider", "setContext",
                new Object[]{context});
        sContext = context;
    }
}
