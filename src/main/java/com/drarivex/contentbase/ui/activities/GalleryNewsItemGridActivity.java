/*
 * Opens a gallery news item in GalleryNewsItemGridFragment, reusing NewsItemActivity for setup
 * through the getLayoutResId and getFragmentId hooks. Launching from NewsItemDetails adds a
 * selected index in an extras bundle. onCreate applies that index to the fragment only on a fresh
 * start, and then requests the device's orientation.
 */
package com.drarivex.contentbase.ui.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.fragments.GalleryNewsItemGridFragment;
import com.drarivex.contentbase.ui.fragments.NewsItemFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.NewsItemDetails;

public class GalleryNewsItemGridActivity extends NewsItemActivity implements NewsItemFragment.NewsItemFragmentListener {
    private static final String EXTRA_SELECTED_ITEM = "EXTRA_SELECTED_ITEM";

    public static void launch(Context context, NewsItem newsItem) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.GalleryNewsItemGridActivity", "launch", new Object[]{context, newsItem});
        launch(context, newsItem, GalleryNewsItemGridActivity.class);
    }

    public static void launch(Context context, NewsItemDetails newsItemDetails) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.GalleryNewsItemGridActivity", "launch", new Object[]{context, newsItemDetails});
        // The public details overload always preselects index 0; callers cannot pick another
        // position.
        launch(context, newsItemDetails, 0);
    }

    private static void launch(Context context, NewsItemDetails newsItemDetails, int selectedIndex) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.GalleryNewsItemGridActivity", "launch", new Object[]{context, newsItemDetails, selectedIndex});
        // Capacity 1 matches the single int stored.
        Bundle extras = new Bundle(1);

        extras.putInt(EXTRA_SELECTED_ITEM, selectedIndex);
        launch(context, newsItemDetails, GalleryNewsItemGridActivity.class, extras);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);

        // The index is applied only on a fresh start, so a recreated activity does not reapply the
        // launch index over whatever the fragment currently holds.
        if (savedInstanceState == null) {
            GalleryNewsItemGridFragment fragment = (GalleryNewsItemGridFragment) getSupportFragmentManager().findFragmentById(getFragmentId());

            // -1 means the extra was absent, as after the NewsItem overload, which adds no extras
            // here; in that case the fragment is left untouched.
            int selectedIndex = getIntent().getIntExtra(EXTRA_SELECTED_ITEM, -1);

            if (selectedIndex != -1) {
                fragment.setSelectedIndex(selectedIndex);
            }
        }

        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    protected int getLayoutResId() {
        Meldelio.evaluateEvent(this, "getLayoutResId", null);
        return R.layout.activity_gallery_news_item_grid;
    }

    @Override
    protected int getFragmentId() {
        Meldelio.evaluateEvent(this, "getFragmentId", null);
        return R.id.galleryNewsItemGridFragment;
    }
}
