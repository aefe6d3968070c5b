/*
 * Shows a gallery news item full screen, starting at a given image. launch rejects any
 * NewsItemDetails whose type is not the gallery type, then stores the details and the start
 * position as intent extras. onCreate reads both back and hands them to the layout's
 * GalleryNewsItemFullFragment in a single call.
 */
package com.drarivex.contentbase.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.fragments.GalleryNewsItemFullFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

public class GalleryNewsItemFullActivity extends SponsoredAnalyticsActivity {
    /**
     * The keys are private, so only this class writes and reads these extras, through launch and
     * onCreate.
     */
    private static final String EXTRA_NEWS_ITEM = "EXTRA_NEWS_ITEM";
    private static final String EXTRA_INITIAL_POSITION = "EXTRA_INITIAL_POSITION";

    public static void launch(Activity fromActivity, NewsItemDetails newsItemDetails, int initialPostion) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.GalleryNewsItemFullActivity", "launch", new Object[]{fromActivity, newsItemDetails, initialPostion});
        // 2 is the gallery type
        if (newsItemDetails.type != 2) {
            throw new IllegalArgumentException("NewsItemDetails must be of type GALLERY");
        }

        Intent intent = new Intent(fromActivity, GalleryNewsItemFullActivity.class);
        intent.putExtra(EXTRA_NEWS_ITEM, newsItemDetails);
        intent.putExtra(EXTRA_INITIAL_POSITION, initialPostion);

        fromActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);

        // Phones may rotate freely with the sensor; tablets stay in landscape, either way up.
        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        setContentView(R.layout.activity_gallery_news_item_full);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Clearing the custom view leaves only the standard bar with its up arrow, which
            // onOptionsItemSelected handles.
            actionBar.setCustomView(null);
        }

        //Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        NewsItemDetails newsItemDetails = (NewsItemDetails)getIntent().getSerializableExtra(EXTRA_NEWS_ITEM);
        // 0 starts at the first position when the intent carries none.
        int initialPosition = getIntent().getIntExtra(EXTRA_INITIAL_POSITION, 0);

        GalleryNewsItemFullFragment fragment = (GalleryNewsItemFullFragment)getSupportFragmentManager().findFragmentById(R.id.galleryNewsItemFullFragment);
        fragment.setNewsItemDetails(newsItemDetails, initialPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});

        // Home is consumed here and returns true, so super never sees it; every other item falls
        // through to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
