package com.drarivex.contentbase.ui.fragments;

import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.await;
import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.clickDrawerEntry;
import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.drawerEntry;
import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.redirectOf;
import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.openTabScreen;
import static com.drarivex.contentbase.ui.fragments.SocialFragmentAdvTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.SpotifyLoginActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.config.Config;


import backend.StandInBackend;
import backend.SpotifyStandIn;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The CONTESTANTS tab: the carousel, and each sub-tab showing the selected contestant's own data. */
@RunWith(RobolectricTestRunner.class)
public class ContestantsFragmentTest {

    @Rule
    public final StandInBackend backend = new StandInBackend();

    /** The main screen's CONTESTANTS tab with the carousel moved to Bo. */
    static ActivityController<MainActivity> bo() throws Exception {
        ActivityController<MainActivity> screen = openTabScreen(R.id.tab_contestants);
        MainActivity main = screen.get();
        ViewPager carousel = main.findViewById(R.id.contestant_carousel);
        TextView name = main.findViewById(R.id.contestant_name);
        await(() -> carousel.getAdapter().getCount() == 3 && "Anna".contentEquals(name.getText()));
        carousel.setCurrentItem(1);
        await(() -> "Bo".contentEquals(name.getText()));
        return screen;
    }

    @Test
    public void headerShowsTheSelectedContestantsTeam() throws Exception {
        MainActivity main = bo().get();
        await(() -> shows(main.getWindow().getDecorView(), "Team Judge 2"));
    }

    @Test
    public void eachSubTabShowsTheSelectedContestantsData() throws Exception {
        MainActivity main = bo().get();
        View screen = main.getWindow().getDecorView();
        await(() -> shows(screen, "Bo song 3"));

        main.findViewById(R.id.videos_tab_container).performClick();
        await(() -> shows(screen, "Bo's acoustic set"));
        assertTrue(!shows(screen, "Anna sings the opening song"));

        main.findViewById(R.id.ic_tab_twitter).performClick();
        await(() -> shows(screen, "Last rehearsal done"));
        assertTrue(!shows(screen, "Ready for Saturday!"));

        main.findViewById(R.id.profile_tab_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView bio = main.findViewById(R.id.webview_bio);
        await(() -> shadowOf(bio).getLastLoadDataWithBaseURL() != null
                && shadowOf(bio).getLastLoadDataWithBaseURL().data.contains("Bo plays guitar and sings."));
    }

    @Test
    public void withoutSpotifyTheSongsTabListsTheChosenContestantsOwnSongs() throws Exception {
        Config.addUserConfigEntry("enable-contestants-spotify", "false");
        try {
            MainActivity main = bo().get();
            View screen = main.getWindow().getDecorView();
            await(() -> shows(screen, "Bo's encore"));

            // Bo's two rows give way to Anna's one
            ((ViewPager) main.findViewById(R.id.contestant_carousel)).setCurrentItem(0);
            await(() -> shows(screen, "Anna's song"));
            assertFalse(shows(screen, "Bo's encore"));
        } finally {
            Config.removeUserConfigEntry("enable-contestants-spotify");
        }
    }

    @Test
    public void songsTabSignsIntoSpotifyFollowsTheContestantsPlaylistAndAddsATrack() throws Exception {
        PackageInfo spotify = new PackageInfo();
        spotify.packageName = "com.spotify.music";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(spotify);
        ActivityController<MainActivity> tab = bo();
        MainActivity main = tab.get();
        View screen = main.getWindow().getDecorView();
        RecyclerView songs = main.findViewById(R.id.category_recycler_view);
        await(() -> shows(screen, "Log in to Spotify") && shows(screen, "Bo song 3"));

        // The Spotify sign-in page hands the code back on its redirect
        songs.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent signIn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        tab.pause();
        ActivityController<SpotifyLoginActivity> login = Robolectric.buildActivity(SpotifyLoginActivity.class, signIn).setup();
        WebView page = login.get().findViewById(R.id.webview);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirectOf(shadowOf(page).getLastLoadedUrl()));
        assertTrue(login.get().isFinishing());
        login.pause().stop().destroy();
        tab.resume();
        await(() -> shows(screen, "Save playlist"));

        songs.findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> SpotifyStandIn.followed().contains("pl_bo") && shows(screen, "Open playlist"));

        // The first track added makes the app's own playlist, once the user agrees
        songs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SpotifyCreatePlaylistDialogFragment ask = (SpotifyCreatePlaylistDialogFragment)
                main.getSupportFragmentManager().findFragmentByTag(SpotifyCreatePlaylistDialogFragment.TAG);
        ask.getView().findViewById(R.id.button_affirmative).performClick();
        await(() -> SpotifyStandIn.tracks().size() == 1);
        String playlist = SpotifyStandIn.tracks().keySet().iterator().next();
        await(() -> SpotifyStandIn.tracks().get(playlist).contains("spotify:track:tr3") && shows(screen, "Remove"));

        songs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_action_button).performClick();
        await(() -> SpotifyStandIn.tracks().get(playlist).isEmpty());

        // Signing out through the drawer asks for the sign-in again
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        await(() -> drawerEntry(main, "Log out of Spotify") >= 0);
        clickDrawerEntry(main, "Log out of Spotify");
        await(() -> shows(screen, "Log in to Spotify"));
    }
}
