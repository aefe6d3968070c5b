package com.drarivex.contentbase.ui.fragments;

import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.await;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.shows;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openCategory;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openLatest;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.tapCard;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.VideoNewsItemNewActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.config.Config;

import backend.Backend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A video card of the LATEST tab opens the video screen with the item's title and description. */
@RunWith(RobolectricTestRunner.class)
public class VideoNewsItemNewFragmentTest {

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
    public void videoCardOpensThePlayerWithTheItemsText() throws Exception {
        MainActivity main = openLatest();
        VideoNewsItemNewActivity video = tapCard(main, openCategory(main, "VIDEOS"), "Bo's acoustic set", VideoNewsItemNewActivity.class);

        await(() -> shows(video.getWindow().getDecorView(), "Bo's acoustic set"));
        WebView text = video.findViewById(R.id.videoMainTextWebview);
        await(() -> shadowOf(text).getLastLoadDataWithBaseURL() != null
                && shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Bo's acoustic set."));
    }
}
