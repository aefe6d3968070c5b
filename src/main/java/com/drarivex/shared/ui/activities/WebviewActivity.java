/*
 * Shows the page at a URL passed in the starting intent, inside a CoreWebviewFragment declared in
 * the layout. onCreate chooses a landscape popup layout on tablets or a portrait full-screen
 * layout on phones, finds the fragment, enables the up button and reads the URL. onStart, after
 * the superclass sponsor setup, hands the URL to the fragment. On tablets, touches that land
 * outside the fragment's frame are only logged, and every touch still goes through normal
 * dispatch.
 */
package com.drarivex.shared.ui.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.meldelio.Meldelio;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.fragments.CoreWebviewFragment;

/**
 * For showing the contents of a URL. Intent extras to be contained in a key {@link #EXTRA_URL}.
 */
public class WebviewActivity extends SponsoredAnalyticsActivity {

    /**
     * Key of the string extra holding the URL; a missing or empty value means nothing is loaded.
     */
    public static final String EXTRA_URL = "URL";

    private String mUrl;

    private CoreWebviewFragment mFragment;

    @Override
    protected void onStart() {
        Meldelio.evaluateEvent(this, "onStart", null);
        super.onStart();

        // Runs on every start, so coming back to the activity reloads the page from the stored
        // URL.
        if (mFragment != null && mUrl != null && !mUrl.isEmpty()) {

            mFragment.loadUrl(mUrl);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);

        // Orientation is locked to the sensor variant of landscape or portrait, so the device can
        // still flip between the two landscape or two portrait sides.
        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.tablet_popup_webview);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setContentView(R.layout.activity_webview);
        }

        // The fragment comes from the inflated layout, so this lookup has to follow
        // setContentView.
        FragmentManager fm = getSupportFragmentManager();
        mFragment = (CoreWebviewFragment) fm.findFragmentById(R.id.webviewFragment);

        // The superclass installs its toolbar as the action bar in onStart, which runs after this,
        // so here only an action bar that is already present gets the home button.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent() != null) {
            mUrl = getIntent().getStringExtra(EXTRA_URL);
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        Meldelio.evaluateEvent(this, "dispatchTouchEvent", new Object[]{event});

        if (Utils.isTablet()) {
            Rect dialogBounds = new Rect();
            CoreWebviewFragment fragment = (CoreWebviewFragment) getSupportFragmentManager().findFragmentById(R.id.webviewFragment);

            View v = null;
            if (fragment != null) {

                if (fragment.getView() != null && fragment.getView().getParent() != null) {
                    v = (View) fragment.getView().getParent();
                }

                if ( v != null) {
                    v.getHitRect(dialogBounds);

                    //check if touch was outside dialog bounds
                    if (!dialogBounds.contains((int) event.getX(), (int) event.getY()) && event.getAction() == MotionEvent.ACTION_DOWN) {

                        Log.debug(getClass(), "#$# " + event.getX() + ", " + event.getY() + "WANT TO FINISH");

                    }

                }
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});
        // Home finishes the activity, but the item is still passed to the superclass, and its
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
