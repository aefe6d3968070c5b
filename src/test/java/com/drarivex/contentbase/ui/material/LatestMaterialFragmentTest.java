package com.drarivex.contentbase.ui.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.ArticleNewsItemActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.config.Config;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.StandInBackend;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The LATEST tab: category pages of news cards; a card opens its item. */
@RunWith(RobolectricTestRunner.class)
public class LatestMaterialFragmentTest {

    @Rule
    public final StandInBackend backend = new StandInBackend();

    /** Runs the main looper, with background work going on, until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Whether a text view under root, laid out as on a phone screen, shows text. */
    public static boolean shows(View root, String text) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        View found = find(root, text);
        return found != null && found.isShown();
    }

    /** The main screen as the app starts, showing its LATEST tab. */
    public static MainActivity openLatest() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (!(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LatestMaterialFragment)) {
            main.findViewById(R.id.tab_latest).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    /** Taps the category tab labelled title and returns its page's list once it holds cards. */
    public static RecyclerView openCategory(MainActivity main, String title) throws Exception {
        LatestMaterialFragment latest = (LatestMaterialFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        View tabs = latest.getView().findViewById(R.id.sliding_categories);
        await(() -> find(tabs, title) != null);
        find(tabs, title).performClick();
        await(() -> shownPage(latest) != null && ((NewsAdapter) shownPage(latest).getAdapter()).getNewsItemCount() > 0);
        return shownPage(latest);
    }

    /** The list of the category page that the pager shows. */
    private static RecyclerView shownPage(LatestMaterialFragment latest) {
        for (Fragment page : latest.getChildFragmentManager().getFragments()) {
            if (page instanceof CategoryMaterialFragment && ((CategoryMaterialFragment) page).isFragmentVisibleInPager()) {
                return ((CategoryMaterialFragment) page).getNewsGrid();
            }
        }
        return null;
    }

    /** Scrolls the list to the card that shows title, taps it and opens the screen it starts. */
    public static <T extends Activity> T tapCard(MainActivity main, RecyclerView grid, String title, Class<T> screen) throws Exception {
        card(grid, title).performClick();
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The card of the list that shows title, scrolled into view. */
    private static View card(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getAdapter().getItemCount() && find(grid, title) == null; i++) {
            grid.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View card = find(grid, title);
        while (card.getParent() != grid) {
            card = (View) card.getParent();
        }
        return card;
    }

    /** The date stamp drawable of the card that shows title: new or read. */
    private static int dateStamp(RecyclerView grid, String title) {
        return shadowOf(card(grid, title).findViewById(R.id.card_date).getBackground()).getCreatedFromResId();
    }

    /** The text view under root that shows text, or null. */
    static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void eachCategoryPageListsItsOwnItemsAsCards() throws Exception {
        MainActivity main = openLatest();

        RecyclerView all = openCategory(main, "ALL");
        await(() -> shows(all, "The final line-up is set"));

        RecyclerView videos = openCategory(main, "VIDEOS");
        await(() -> shows(videos, "Anna sings the opening song"));
        assertTrue(shows(videos, "Bo's acoustic set"));
        assertFalse(shows(videos, "The final line-up is set"));
    }

    @Test
    public void anOpenedItemIsShownReadFromThenOn() throws Exception {
        MainActivity main = openLatest();
        RecyclerView articles = openCategory(main, "ARTICLES");
        await(() -> shows(articles, "About Bo"));
        assertEquals(R.drawable.datestamp_new, dateStamp(articles, "About Bo"));

        tapCard(main, articles, "About Bo", ArticleNewsItemActivity.class);
        assertEquals(R.drawable.datestamp_read, dateStamp(articles, "About Bo"));
        assertEquals(R.drawable.datestamp_new, dateStamp(articles, "About Cecilie"));

        MainActivity again = openLatest();
        RecyclerView reopened = openCategory(again, "ARTICLES");
        await(() -> shows(reopened, "About Bo"));
        assertEquals(R.drawable.datestamp_read, dateStamp(reopened, "About Bo"));
    }

    @Test
    public void itemsThatComeToAnEmptyCategoryTakeThePlaceOfItsNoItemsRow() throws Exception {
        String none = Config.getString("latest__loading_cell_feed_empty");
        MainActivity main = openLatest();
        LatestMaterialFragment latest = (LatestMaterialFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        View tabs = latest.getView().findViewById(R.id.sliding_categories);
        await(() -> find(tabs, "Backstage") != null);
        // the Backstage feed answers nothing at first
        Config.addUserConfigEntry("cms-list-path-v2", "/cms/[cms-slug]/items/?type=none&");
        RecyclerView backstage;
        try {
            find(tabs, "Backstage").performClick();
            await(() -> shownPage(latest) != null && shows(shownPage(latest), none));
            backstage = shownPage(latest);
        } finally {
            Config.removeUserConfigEntry("cms-list-path-v2");
        }

        ShadowLooper.idleMainLooper(Config.getInteger("cms-poll-interval"), TimeUnit.SECONDS);
        await(() -> shows(backstage, "The final line-up is set"));
        assertFalse(shows(backstage, none));
    }

    @Test
    public void aCategoryStillLoadingWhenTheNetworkGoesShowsItHasNoItems() throws Exception {
        MainActivity main = openLatest();
        LatestMaterialFragment latest = (LatestMaterialFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        View tabs = latest.getView().findViewById(R.id.sliding_categories);
        await(() -> find(tabs, "Backstage") != null);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // the Backstage feed's server takes the request and never answers it
        try (ServerSocket feed = new ServerSocket(0)) {
            Config.addUserConfigEntry("cms-domain", "http://localhost:" + feed.getLocalPort());
            find(tabs, "Backstage").performClick();
            await(() -> shownPage(latest) != null && shows(shownPage(latest), Config.getString("general__loading")));
            // then the network goes, and the request with it
            shadowOf(connectivity).setActiveNetworkInfo(null);
        } finally {
            Config.removeUserConfigEntry("cms-domain");
        }
        try {
            // no layout is forced here: the row changes only if the adapter reports it
            await(() -> find(shownPage(latest), Config.getString("latest__loading_cell_feed_empty")) != null);
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(connected);
        }
    }

    @Test
    public void newItemComesToTheTopOfAllWithTheIndicatorUntilTheListAsksToHideIt() throws Exception {
        MainActivity main = openLatest();
        RecyclerView all = openCategory(main, "ALL");
        View indicator = main.findViewById(R.id.new_content_indicator);
        Backend.publishArticle("Breaking news");

        ShadowLooper.idleMainLooper(Config.getInteger("cms-poll-interval"), TimeUnit.SECONDS);
        await(() -> "Breaking news".equals(((NewsAdapter) all.getAdapter()).getNewsItems().get(0).title) && indicator.isShown());

        // A scroll at the top of the list marks the new item seen
        all.smoothScrollBy(0, -1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(indicator.isShown());
    }
}
