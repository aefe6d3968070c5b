package com.meldelio.model.activity;

/**
 * Receives the lifecycle calls of the app's activities and fragments.
 */
public final class MeldelioActivityHandler {

    private MeldelioActivityHandler() {
    }

    public static void onLifecycleMethod(Object source, String method, Object[] args) {
    }
}
