package com.drarivex.contentbase.ui.fragments;

import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.await;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.shows;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openCategory;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openLatest;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.tapCard;

import android.support.v7.widget.RecyclerView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemNewActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.config.Config;

import backend.Backend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A gallery card of the LATEST tab opens the gallery: one page per photo of the item. */
@RunWith(RobolectricTestRunner.class)
public class GalleryNewsItemNewFragmentTest {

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
    public void galleryCardOpensItsPhotos() throws Exception {
        MainActivity main = openLatest();
        GalleryNewsItemNewActivity gallery = tapCard(main, openCategory(main, "PHOTOS"), "Costume fitting", GalleryNewsItemNewActivity.class);

        RecyclerView pages = gallery.findViewById(R.id.gallery_recycler_pager);
        await(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 3);
        await(() -> shows(gallery.findViewById(R.id.textDescription), "Photo 1"));
    }
}
