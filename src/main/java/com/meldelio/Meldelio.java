package com.meldelio;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Entry points of the view-optimisation SDK that the app's methods call.
 */
public final class Meldelio {

    private Meldelio() {
    }

    public static void bootstrap(Activity activity, String clientId, String appId) {
    }

    public static void evaluateEvent(Object source, String method, Object[] args) {
    }

    public static void evaluateEvent(Object source, String className, String method, Object[] args) {
    }

    public static void processView(Object source, String method) {
    }

    public static void getViewReturnValue(View view, int position) {
    }

    public static void evaluateJS(String script) {
    }

    public static Activity getCurrentActivity() {
        return null;
    }

    public static Context getContext() {
        return null;
    }

    public static boolean isPrivacyMode() {
        return false;
    }

    public static boolean isDisabled() {
        return false;
    }

    public static boolean getPersistentStoreEnabled() {
        return false;
    }
}
