package com.drarivex.contentbase.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.InstagramDetailActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.StandInBackend;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The SOCIAL tab of the main screen: the Twitter feed, and the Instagram feed with an item's detail. */
@RunWith(RobolectricTestRunner.class)
public class SocialFragmentAdvTest {

    @Rule
    public final StandInBackend backend = new StandInBackend();

    /** Runs the main looper, with background work going on, until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Whether a visible text view under root, laid out as on a phone screen, shows text. */
    public static boolean shows(View root, String text) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return find(root, text);
    }

    private static boolean find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (find(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The position of the main screen's drawer entry that shows title, or -1. */
    public static int drawerEntry(MainActivity main, String title) {
        ListView drawer = main.findViewById(R.id.option_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (shows(drawer.getAdapter().getView(i, null, drawer), title)) {
                return i;
            }
        }
        return -1;
    }

    public static void clickDrawerEntry(MainActivity main, String title) {
        ListView drawer = main.findViewById(R.id.option_list);
        int i = drawerEntry(main, title);
        drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where a sign-in page of the stand-in sends the browser back to the app. */
    public static String redirectOf(String page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection.getHeaderField("Location");
    }

    /** The main screen as the app starts it, on one of its tabs. */
    public static MainActivity openTab(int tab) {
        return openTabScreen(tab).get();
    }

    public static ActivityController<MainActivity> openTabScreen(int tab) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void socialTabShowsTheTwitterFeedAndInstagramItemsOpenTheirDetail() throws Exception {
        MainActivity main = openTab(R.id.tab_social);

        ListView tweets = main.findViewById(R.id.listview);
        await(() -> tweets.getAdapter() != null && tweets.getAdapter().getCount() == 3);
        assertEquals("Ready for Saturday! #grandprix", ((Tweet) tweets.getAdapter().getItem(0)).text);

        main.findViewById(R.id.tab_instagram).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = main.findViewById(R.id.instagram_grid);
        await(() -> grid.getAdapter().getCount() == 3);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);

        Intent detail = shadowOf(main).getNextStartedActivity();
        InstagramDetailActivity item = Robolectric.buildActivity(InstagramDetailActivity.class, detail).setup().get();
        assertEquals("bo", ((TextView) item.findViewById(R.id.username)).getText().toString());
        assertEquals("New guitar", ((TextView) item.findViewById(R.id.text_caption)).getText().toString());
    }
}
