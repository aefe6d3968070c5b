package com.drarivex.contentbase.ui.fragments;

import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.await;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.shows;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openCategory;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openLatest;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.tapCard;
import static org.robolectric.Shadows.shadowOf;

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

/** An article card of the LATEST tab opens the article, its body fetched from the item's detail_url. */
@RunWith(RobolectricTestRunner.class)
public class ArticleNewsItemFragmentTest {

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
    public void articleCardOpensTheArticleWithItsBody() throws Exception {
        MainActivity main = openLatest();
        ArticleNewsItemActivity article = tapCard(main, openCategory(main, "ARTICLES"), "Rehearsals under way", ArticleNewsItemActivity.class);

        await(() -> shows(article.getWindow().getDecorView(), "Rehearsals under way"));
        WebView body = article.findViewById(R.id.articleNewsMainText);
        await(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null
                && shadowOf(body).getLastLoadDataWithBaseURL().data.contains("The finalists rehearse on the big stage."));
    }
}
