package com.drarivex.contentbase.ui.fragments;

import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.openTabScreen;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.await;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openCategory;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openLatest;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.shows;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.tapCard;
import static com.drarivex.core.ui.activities.MainActivityTest.throughSplash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.VideoView;

import backend.Backend;
import backend.StandInBackend;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.ArticleNewsItemActivity;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemFullActivity;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemGridActivity;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemNewActivity;
import com.drarivex.contentbase.ui.activities.VideoNewsItemActivity;
import com.drarivex.contentbase.ui.activities.VideoNewsItemNewActivity;
import com.drarivex.contentbase.ui.activities.WebviewNewsItemActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.shared.playalong.adsync.Html5Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The news item screens (JOBS 15 to 20), each opened from the LATEST tab or a deep link as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class NewsItemScreensTest {

    @Rule
    public final StandInBackend backend = new StandInBackend();

    /** An article card of the LATEST tab opens the article, its body fetched from the item's detail_url. */
    @Test
    public void articleCardOpensTheArticleWithItsBody() throws Exception {
        MainActivity main = openLatest();
        ArticleNewsItemActivity article = tapCard(main, openCategory(main, "ARTICLES"), "Rehearsals under way", ArticleNewsItemActivity.class);

        await(() -> shows(article.getWindow().getDecorView(), "Rehearsals under way"));
        WebView body = article.findViewById(R.id.articleNewsMainText);
        await(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null
                && shadowOf(body).getLastLoadDataWithBaseURL().data.contains("The finalists rehearse on the big stage."));
    }

    /** A gallery card of the LATEST tab opens the gallery: one page per photo of the item. */
    @Test
    public void galleryCardOpensItsPhotos() throws Exception {
        MainActivity main = openLatest();
        GalleryNewsItemNewActivity gallery = tapCard(main, openCategory(main, "PHOTOS"), "Costume fitting", GalleryNewsItemNewActivity.class);

        RecyclerView pages = gallery.findViewById(R.id.gallery_recycler_pager);
        await(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 3);
        await(() -> shows(gallery.findViewById(R.id.textDescription), "Photo 1"));
    }

    /** A gallery link, through the splash, opens the photo grid; a tapped photo opens full screen at that photo. */
    @Test
    public void gridPhotoOpensFullScreenAtThatPhoto() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                throughSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("grandprix://latest/gallery/id/3")))).setup().get();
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

    /** A video card of the LATEST tab opens the video screen with the item's title and description. */
    @Test
    public void videoCardOpensThePlayerWithTheItemsText() throws Exception {
        MainActivity main = openLatest();
        VideoNewsItemNewActivity video = tapCard(main, openCategory(main, "VIDEOS"), "Bo's acoustic set", VideoNewsItemNewActivity.class);

        await(() -> shows(video.getWindow().getDecorView(), "Bo's acoustic set"));
        WebView text = video.findViewById(R.id.videoMainTextWebview);
        await(() -> shadowOf(text).getLastLoadDataWithBaseURL() != null
                && shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Bo's acoustic set."));
    }

    /** A video link, through the splash, plays the VAST preroll advert first, then the item's own video. */
    @Test
    public void prerollAdvertPlaysBeforeTheItemsVideo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                throughSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("grandprix://latest/video/id/5")))).setup().get();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        VideoNewsItemActivity player = Robolectric.buildActivity(VideoNewsItemActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        VideoView video = player.findViewById(R.id.videoNewsItemStandard);
        await(() -> (Backend.baseUrl() + "/media/preroll.mp4").equals(shadowOf(video).getVideoURIString()));
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        await(() -> (Backend.baseUrl() + "/media/video_5.mp4").equals(shadowOf(video).getVideoURIString()));
    }

    /** A web-view card of the LATEST tab opens the item's page in the video-enabled web view; back leaves its full-screen video first. */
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

    /** Sharing a news item: the share sheet carries the item's link in the configured text. */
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

    /** The highlights carousel of the LATEST tab: one card per highlight; an article card opens the article. */
    @Test
    public void articleHighlightOpensItsArticle() throws Exception {
        MainActivity main = openLatest();
        HighlightsFragment highlights = highlightCard(main, 1);
        Fragment card = highlights.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HighlightCardFragment && shows(f.getView(), "The final line-up is set"))
                .findFirst().get();
        card.getView().performClick();

        ArticleNewsItemActivity article = Robolectric.buildActivity(ArticleNewsItemActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> shows(article.getWindow().getDecorView(), "The final line-up is set"));
        WebView body = article.findViewById(R.id.articleNewsMainText);
        await(() -> shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Three acts go through to Saturday's final."));
    }

    /** A thumbnail of the gallery highlight's strip, on a repeated page too, opens the gallery at its photo. */
    @Test
    public void galleryHighlightThumbnailOpensTheGalleryAtThatPhoto() throws Exception {
        MainActivity main = openLatest();
        ViewPager strip = highlightCard(main, 2).getView().findViewById(R.id.highlights_card_gallery_thumbnail_viewpager);

        // The strip repeats the 3 photos, a thumbnail wide each: page 5 is photo 3
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (strip.getChildAt(i).getLeft() == 5 * strip.getWidth()) {
                strip.getChildAt(i).performClick();
            }
        }

        GalleryNewsItemNewActivity gallery = Robolectric.buildActivity(GalleryNewsItemNewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> shows(gallery.findViewById(R.id.textDescription), "Photo 3"));
    }

    /** The advert highlight, with no page of its own for Android, opens its default page. */
    @Test
    public void advertHighlightOpensItsDefaultPage() throws Exception {
        MainActivity main = openLatest();
        highlightCard(main, 5).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HighlightCardFragment && f.getUserVisibleHint())
                .findFirst().get().getView().performClick();

        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Html5Activity.class.getName(), page.getComponent().getClassName());
        assertEquals(Backend.baseUrl() + "/pages/sponsor.html", page.getStringExtra(Html5Activity.EXTRA_URL));
    }

    /** Tapping the gallery highlight card a second time opens the same photo as the first tap. */
    @Test
    public void galleryHighlightOpensTheSamePhotoOnEveryTap() throws Exception {
        MainActivity main = openLatest();
        View card = highlightCard(main, 2).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HighlightCardFragment && f.getUserVisibleHint())
                .findFirst().get().getView();

        for (int tap = 0; tap < 2; tap++) {
            card.performClick();
            GalleryNewsItemNewActivity gallery = Robolectric.buildActivity(GalleryNewsItemNewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            await(() -> shows(gallery.findViewById(R.id.textDescription), "Photo 3"));
        }
    }

    /** A highlight card, after the main screen is stopped and started again, holds its card layout once. */
    @Test
    public void highlightCardKeepsOneLayoutAcrossARestart() throws Exception {
        ActivityController<MainActivity> screen = openTabScreen(R.id.tab_latest);
        HighlightsFragment highlights = highlightCard(screen.get(), 1);

        // Checked at once: the feed, fetched again on start, replaces the cards when it arrives
        screen.pause().stop().restart().start().resume();

        Fragment card = highlights.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HighlightCardFragment && f.getUserVisibleHint())
                .findFirst().get();
        assertEquals(1, ((ViewGroup) card.getView().findViewById(R.id.card_container)).getChildCount());
    }

    /** The LATEST tab's highlights carousel, once it holds its 6 cards, moved to the card at position. */
    private static HighlightsFragment highlightCard(MainActivity main, int position) throws Exception {
        Fragment latest = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        await(() -> highlights(latest) != null);
        ViewPager pager = highlights(latest).getView().findViewById(R.id.highlights_pager);
        await(() -> pager.getAdapter().getCount() == 6);
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        return highlights(latest);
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
