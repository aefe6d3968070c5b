package com.drarivex.contentbase.ui.fragments;

import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.await;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.shows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemFullActivity;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemGridActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.config.Config;

import backend.Backend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A gallery link opens the photo grid; a tapped photo opens full screen at that photo. */
@RunWith(RobolectricTestRunner.class)
public class GalleryNewsItemGridFragmentTest {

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
    public void gridPhotoOpensFullScreenAtThatPhoto() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("grandprix://latest/gallery/id/3"))).setup().get();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        GalleryNewsItemGridActivity grid = Robolectric.buildActivity(GalleryNewsItemGridActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> shows(grid.getWindow().getDecorView(), "First night in pictures"));

        GridView photos = grid.findViewById(R.id.galleryNewsItemPhotoGrid);
        await(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 3);
        photos.getAdapter().getView(1, null, photos).findViewById(R.id.galleryGridItemImage).performClick();

        GalleryNewsItemFullActivity full = Robolectric.buildActivity(GalleryNewsItemFullActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get();
        await(() -> shows(full.findViewById(R.id.textDescription), "Photo 2"));
        assertEquals(1, ((ViewPager) full.findViewById(R.id.galleryFullViewPager)).getCurrentItem());
    }
}
