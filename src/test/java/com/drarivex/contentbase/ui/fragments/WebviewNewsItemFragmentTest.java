package com.drarivex.contentbase.ui.fragments;

import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.await;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openCategory;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openLatest;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.tapCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.WebviewNewsItemActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.config.Config;

import backend.Backend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A web-view card of the LATEST tab opens the item's page in the video-enabled web view; back leaves its full-screen video first. */
@RunWith(RobolectricTestRunner.class)
public class WebviewNewsItemFragmentTest {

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
    public void webviewCardLoadsTheItemsPage() throws Exception {
        MainActivity main = openLatest();
        WebviewNewsItemActivity page = tapCard(main, openCategory(main, "ALL"), "The voting rules", WebviewNewsItemActivity.class);

        WebView web = page.findViewById(R.id.webview);
        await(() -> (Backend.baseUrl() + "/pages/item_8.html").equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void backFirstLeavesFullScreenVideoThenClosesTheItem() throws Exception {
        MainActivity main = openLatest();
        WebviewNewsItemActivity page = tapCard(main, openCategory(main, "ALL"), "Live blog", WebviewNewsItemActivity.class);
        WebView web = page.findViewById(R.id.webview);
        boolean[] hidden = {false};
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(page), () -> hidden[0] = true);
        assertEquals(View.VISIBLE, page.findViewById(R.id.videoLayout).getVisibility());

        page.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, page.findViewById(R.id.nonVideoLayout).getVisibility());
        assertFalse(page.isFinishing());

        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
