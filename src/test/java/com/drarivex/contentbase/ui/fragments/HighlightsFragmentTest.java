package com.drarivex.contentbase.ui.fragments;

import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.await;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.shows;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openLatest;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The highlights carousel of the LATEST tab: one card per highlight; an article card opens the article. */
@RunWith(RobolectricTestRunner.class)
public class HighlightsFragmentTest {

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
    public void articleHighlightOpensItsArticle() throws Exception {
        MainActivity main = openLatest();
        Fragment latest = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        await(() -> highlights(latest) != null);
        ViewPager pager = highlights(latest).getView().findViewById(R.id.highlights_pager);
        await(() -> pager.getAdapter().getCount() == 6);

        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment card = highlights(latest).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HighlightCardFragment && shows(f.getView(), "The final line-up is set"))
                .findFirst().get();
        card.getView().performClick();

        ArticleNewsItemActivity article = Robolectric.buildActivity(ArticleNewsItemActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> shows(article.getWindow().getDecorView(), "The final line-up is set"));
        WebView body = article.findViewById(R.id.articleNewsMainText);
        await(() -> shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Three acts go through to Saturday's final."));
    }

    private static HighlightsFragment highlights(Fragment latest) {
        for (Fragment page : latest.getChildFragmentManager().getFragments()) {
            if (page instanceof HighlightsFragment) {
                return (HighlightsFragment) page;
            }
        }
        return null;
    }
}
