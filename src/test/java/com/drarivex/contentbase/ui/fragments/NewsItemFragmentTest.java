package com.drarivex.contentbase.ui.fragments;

import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.await;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openCategory;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openLatest;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.tapCard;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.ArticleNewsItemActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.config.Config;

import backend.Backend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sharing a news item: the share sheet carries the item's link in the configured text. */
@RunWith(RobolectricTestRunner.class)
public class NewsItemFragmentTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start(0);
        Config.addUserConfigEntry("server-access-point", Backend.baseUrl());
    }

    @After
    public void stopBackend() {
        Config.removeUserConfigEntry("server-access-point");
        Backend.stop();
    }

    @Test
    public void shareButtonOffersTheItemsLink() throws Exception {
        MainActivity main = openLatest();
        ArticleNewsItemActivity article = tapCard(main, openCategory(main, "ARTICLES"), "The final line-up is set", ArticleNewsItemActivity.class);
        WebView body = article.findViewById(R.id.articleNewsMainText);
        await(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);

        article.findViewById(R.id.share_button).performClick();

        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Read this: " + Backend.baseUrl() + "/content/show/latest/article/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
