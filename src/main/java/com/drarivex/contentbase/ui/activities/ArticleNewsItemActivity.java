/*
 * Shows an article news item by supplying an article layout and fragment id to the
 * NewsItemActivity base class. Both static launch overloads accept either a NewsItem or a
 * NewsItemDetails and pass it to the inherited launch helper with this class as the target, so
 * callers never build the intent themselves.
 */
package com.drarivex.contentbase.ui.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.fragments.NewsItemFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.NewsItemDetails;

public class ArticleNewsItemActivity extends NewsItemActivity implements NewsItemFragment.NewsItemFragmentListener {
    public static void launch(Context context, NewsItem newsItem) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.ArticleNewsItemActivity", "launch", new Object[]{context, newsItem});
        // Passing this class, not the base class, is what makes the inherited helper open the
        // article screen.
        launch(context, newsItem, ArticleNewsItemActivity.class);
    }

    public static void launch(Context context, NewsItemDetails newsItem) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.ArticleNewsItemActivity", "launch", new Object[]{context, newsItem});
        launch(context, newsItem, ArticleNewsItemActivity.class);
    }

    /**
     * Base-class hook that names this screen's layout; getFragmentId below must name a fragment
     * declared in that layout.
     */
    @Override
    protected int getLayoutResId() {
        Meldelio.evaluateEvent(this, "getLayoutResId", null);
        return R.layout.activity_article_news_item;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);

        // Tablets are locked to sensor landscape (either landscape direction) and phones to sensor
        // portrait; the request is made only after super.onCreate has run the base setup.
        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected int getFragmentId() {
        Meldelio.evaluateEvent(this, "getFragmentId", null);
        return R.id.articleNewsItemFragment;
    }

}
