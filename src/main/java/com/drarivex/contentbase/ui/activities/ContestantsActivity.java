/*
 * Presents the contestants fragment as a landscape screen that can open at a chosen contestant
 * through EXTRA_CONTESTANT_INDEX. On tablets it behaves like a popup: a touch that starts outside
 * the fragment's container finishes the activity. It also hands in-app billing results to the
 * IabController singleton, because results for those request codes arrive at this activity's
 * onActivityResult.
 */
package com.drarivex.contentbase.ui.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.fragments.ContestantsFragment;
import com.drarivex.inappvoting.engine.iab.IabController;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

public class ContestantsActivity extends SponsoredAnalyticsActivity {

    /**
     * Intent key for a contestant index; a missing or negative value leaves the fragment's default
     * selection unchanged.
     */
    public static final String EXTRA_CONTESTANT_INDEX = "EXTRA_CONTESTANT_INDEX";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        setContentView(R.layout.tablet_popup_contestants);

        // -1 means "no index" both when there is no intent and when the extra is absent, and the
        // >= 0 check below turns that case into a no-op.
        int contestantIndex = -1;
        Intent intent = getIntent();
        if (intent != null) {
            contestantIndex = intent.getIntExtra(EXTRA_CONTESTANT_INDEX, -1);
        }

        ContestantsFragment frag = (ContestantsFragment)getSupportFragmentManager().findFragmentById(R.id.contestants_fragment);
        if (frag != null && contestantIndex >= 0) {
            frag.setContestantByIndex(contestantIndex);
        }


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        Meldelio.evaluateEvent(this, "dispatchTouchEvent", new Object[]{ev});
        if (Utils.isTablet()) {
            Rect dialogBounds = new Rect();
            ContestantsFragment fragment = (ContestantsFragment) getSupportFragmentManager().findFragmentById(R.id.contestants_fragment);
            if (fragment != null && fragment.getView() != null) {
                // The fragment's parent view is its on-screen container, so its hit rectangle is
                // the popup area. For example, a tap at (10, 10) against bounds (200, 100)-(800,
                // 600) lies outside and finishes the activity.
                View v = (View) fragment.getView().getParent();
                if (v != null) {
                    v.getHitRect(dialogBounds);
                    // Only ACTION_DOWN counts, so a drag or release that ends outside the bounds
                    // does not close the screen.
                    if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN) {
                        finish();
                    }
                }
            }
        }
        // The event is still dispatched after finish(), so normal touch handling completes for it.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});
        // Up navigation just finishes this activity; super still runs and supplies the return
        // value.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Meldelio.evaluateEvent(this, "onActivityResult", new Object[]{requestCode, resultCode, data});
        // In-app billing request codes
        if (requestCode == IabController.RC_REQUEST_ONE ||
                requestCode == IabController.RC_REQUEST_TWO ||
                requestCode == IabController.RC_REQUEST_THREE ||
                requestCode == IabController.RC_REQUEST_FOUR) {
            // Results for the four billing request codes go to the controller first; super is
            // called afterwards for every code, billing or not.
            IabController.getInstance().handleActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
