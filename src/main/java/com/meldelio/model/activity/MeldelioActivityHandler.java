package com.meldelio.model.activity;

import com.meldelio.Meldelio;

/**
 * Receives the lifecycle calls of the app's activities and fragments, as events like the
 * method-entry hooks.
 */
public final class MeldelioActivityHandler {

    private MeldelioActivityHandler() {
    }

    public static void onLifecycleMethod(Object source, String method, Object[] args) {
        Meldelio.evaluateEvent(source, method, args);
    }
}
