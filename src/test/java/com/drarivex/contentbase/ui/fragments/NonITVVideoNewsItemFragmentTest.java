package com.drarivex.contentbase.ui.fragments;

import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.VideoNewsItemActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.config.Config;

import backend.Backend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A video link plays the VAST preroll advert first, then the item's own video. */
@RunWith(RobolectricTestRunner.class)
public class NonITVVideoNewsItemFragmentTest {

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
    public void prerollAdvertPlaysBeforeTheItemsVideo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("grandprix://latest/video/id/5"))).setup().get();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        VideoNewsItemActivity player = Robolectric.buildActivity(VideoNewsItemActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        VideoView video = player.findViewById(R.id.videoNewsItemStandard);
        await(() -> (Backend.baseUrl() + "/media/preroll.mp4").equals(shadowOf(video).getVideoURIString()));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        await(() -> (Backend.baseUrl() + "/media/video_5.mp4").equals(shadowOf(video).getVideoURIString()));
    }
}
