/*
 * Opens a gallery news item in GalleryNewsItemNewFragment, either from full NewsItemDetails or
 * from a NewsItem summary, each with a starting position. Both launch overloads check for the
 * gallery type and store the object under different extra keys. onCreate picks a theme by
 * orientation before super.onCreate, then hands the fragment the details if there are any,
 * otherwise the summary. On recreation, the fragment's current details take precedence over the
 * intent.
 */
package com.drarivex.contentbase.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.fragments.GalleryNewsItemNewFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

public class GalleryNewsItemNewActivity extends SponsoredAnalyticsActivity {
    /**
     * Details and summary use separate keys, so onCreate can tell which launch was used; each
     * launch puts only one of them in its intent.
     */
    private static final String EXTRA_NEWS_ITEM_DETAILS = "EXTRA_NEWS_ITEM_DETAILS";
    private static final String EXTRA_INITIAL_POSITION = "EXTRA_INITIAL_POSITION";
    private static final String EXTRA_NEWS_ITEM_SUMMARY = "EXTRA_NEWS_ITEM_SUMMARY";

    public static void launch(Context fromActivity, NewsItemDetails newsItemDetails, int initialPostion) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.GalleryNewsItemNewActivity", "launch", new Object[]{fromActivity, newsItemDetails, initialPostion});
        // 2 is the gallery type
        if (newsItemDetails.type != 2) {
            throw new IllegalArgumentException("NewsItemDetails must be of type GALLERY");
        }

        Intent intent = new Intent(fromActivity, GalleryNewsItemNewActivity.class);
        intent.putExtra(EXTRA_NEWS_ITEM_DETAILS, newsItemDetails);
        intent.putExtra(EXTRA_INITIAL_POSITION, initialPostion);

        fromActivity.startActivity(intent);
    }

    public static void launch(Context fromActivity, NewsItem newsItem, int initialPostion) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.GalleryNewsItemNewActivity", "launch", new Object[]{fromActivity, newsItem, initialPostion});
        // 2 is the gallery type
        if (newsItem.type != 2) {
            throw new IllegalArgumentException("NewsItemDetails must be of type GALLERY");
        }

        Intent intent = new Intent(fromActivity, GalleryNewsItemNewActivity.class);
        intent.putExtra(EXTRA_NEWS_ITEM_SUMMARY, newsItem);
        intent.putExtra(EXTRA_INITIAL_POSITION, initialPostion);

        fromActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
        // setTheme has to run before super.onCreate so the window is built with it: landscape gets
        // the transparent fullscreen overlay theme and portrait gets the regular app theme.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setTheme(R.style.AppTheme_Overlay_Fullscreen_Transparent);
        } else {
            setTheme(R.style.DrarivexAppTheme);
        }

        super.onCreate(savedInstanceState);

        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        setContentView(R.layout.activity_gallery_news_item_new);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // The custom bar view is removed only on a phone in landscape; tablets and portrait
            // phones keep it.
            if (!Utils.isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                actionBar.setCustomView(null);
            }
        }

        int initialPosition = getIntent().getIntExtra(EXTRA_INITIAL_POSITION, 0);

        GalleryNewsItemNewFragment fragment = (GalleryNewsItemNewFragment)getSupportFragmentManager().findFragmentById(R.id.galleryNewsItemNewFragment);

        NewsItemDetails newsItemDetails;
        // After recreation the fragment is asked for its details, which covers a summary-only
        // launch where the intent holds none; if it returns null, the summary below is used
        // instead.
        if (savedInstanceState != null) {
            newsItemDetails = fragment.getNewsItemDetails();
        } else {
            newsItemDetails = (NewsItemDetails) getIntent().getSerializableExtra(EXTRA_NEWS_ITEM_DETAILS);
        }

        NewsItem newsItem = (NewsItem)getIntent().getSerializableExtra(EXTRA_NEWS_ITEM_SUMMARY);

        // Details win over the summary, and with neither the fragment receives nothing. For
        // example, a summary launch at position 3 calls setNewsItemSummary(newsItem, 3) on the
        // first start.
        if (newsItemDetails != null) {
            fragment.setNewsItemDetails(newsItemDetails, initialPosition);
        } else if (newsItem != null) {
            fragment.setNewsItemSummary(newsItem, initialPosition);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});

        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
