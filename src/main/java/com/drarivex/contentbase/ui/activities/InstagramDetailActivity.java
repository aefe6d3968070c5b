/*
 * Shows one Instagram feed item in InstagramDetailFragment. launch puts the serializable item into
 * the intent and starts this class. onCreate reads the item back, finishing at once when it is
 * missing and otherwise passing it to the fragment.
 */
package com.drarivex.contentbase.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.instagram.InstagramFeedItem;
import com.drarivex.contentbase.ui.fragments.InstagramDetailFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

public class InstagramDetailActivity extends SponsoredAnalyticsActivity {
    /**
     * Private key, written by launch and read only in onCreate.
     */
    private static final String EXTRA_INSTAGRAM_ITEM_DETAIL = "EXTRA_INSTAGRAM_ITEM_DETAIL";

    public static void launch(Activity fromActivity, InstagramFeedItem item) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.InstagramDetailActivity", "launch", new Object[]{fromActivity, item});
        launch(fromActivity, item, InstagramDetailActivity.class, null);
    }

    /**
     * Takes a target class and optional extras so subclasses can reuse it; the extras are added
     * after the item, so a bundle containing the same key would replace the item.
     */
    private static void launch(Activity fromActivity, InstagramFeedItem item, Class<? extends InstagramDetailActivity> clazz, Bundle extras) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.InstagramDetailActivity", "launch", new Object[]{fromActivity, item, clazz, extras});
        Intent intent = new Intent(fromActivity, clazz);
        intent.putExtra(EXTRA_INSTAGRAM_ITEM_DETAIL, item);

        if (extras != null) {
            intent.putExtras(extras);
        }

        fromActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);

        // Tablets lock to sensor landscape and phones to sensor portrait.
        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_instagram_detail);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        InstagramDetailFragment fragment = (InstagramDetailFragment) getSupportFragmentManager().findFragmentById(R.id.instagramDetailFragment);

        InstagramFeedItem item = (InstagramFeedItem) getIntent().getSerializableExtra(EXTRA_INSTAGRAM_ITEM_DETAIL);

        // finish() does not end onCreate; this branch simply leaves the fragment unset while the
        // activity closes.
        if (item == null) {
            finish();
        } else {
            fragment.setFeedItem(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});
        // Home finishes the activity; super still runs and supplies the return value.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
