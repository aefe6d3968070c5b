/*
 * Base for activities that keep BaseApp's current-activity reference up to date. Each instance
 * registers itself when it resumes and clears the reference on destroy, but only if it is still
 * the registered one. onStart reads and resets the shared BaseApp.wasInBackground flag to detect a
 * return from background, then notifies the app and the activity. It also colors the status bar on
 * Lollipop and later.
 */
package com.drarivex.shared.ui.utils;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.meldelio.Meldelio;
import com.drarivex.shared.R;

public abstract class BaseActivity extends AppCompatActivity {

    private BaseApp mBaseApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);
        // Requires the application class to be BaseApp; the reference is kept for the resume,
        // start and destroy steps.
        mBaseApp = (BaseApp)getApplicationContext();
    }

    @Override
    protected void onResume() {
        Meldelio.evaluateEvent(this, "onResume", null);
        super.onResume();
        // Each resume overwrites the reference, so the most recently resumed BaseActivity is the
        // current one.
        mBaseApp.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        Meldelio.evaluateEvent(this, "onPause", null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Meldelio.evaluateEvent(this, "onDestroy", null);
        // The identity check keeps an older activity that is being destroyed from wiping out the
        // registration of a newer one that has already resumed.
        final FragmentActivity currActivity = mBaseApp.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            clearReferences();

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Meldelio.evaluateEvent(this, "onStart", null);
        super.onStart();
        if (mBaseApp != null) {
            // The flag is reset right after it is handled, so only the first activity started
            // after a background period runs the foreground handling.
            if (BaseApp.wasInBackground) {
                mBaseApp.handleOnAppComeToForeground();
                BaseApp.wasInBackground = false;
                // Inform the current activity that the app comes to foreground
                onAppComeToForeground();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.status_bar));
        }
    }

    /**
     * Informs the current activity that the App is coming to foreground
     */
    public void onAppComeToForeground(){
        Meldelio.evaluateEvent(this, "onAppComeToForeground", null);
    }

    /**
     * Repeats the identity check from onDestroy, so it clears the reference only when this
     * activity is still the registered one.
     */
    private void clearReferences(){
        Meldelio.evaluateEvent(this, "clearReferences", null);
        FragmentActivity currActivity = mBaseApp.getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            mBaseApp.setCurrentActivity(null);
    }

}
