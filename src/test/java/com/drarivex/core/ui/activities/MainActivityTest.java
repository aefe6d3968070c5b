package com.drarivex.core.ui.activities;

import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.await;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openCategory;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openLatest;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.shows;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.tapCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.shows;
import static com.drarivex.core.ui.AppStartTest.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.R;
import com.drarivex.contentbase.ui.activities.ArticleNewsItemActivity;
import com.drarivex.contentbase.ui.activities.VideoNewsItemNewActivity;
import com.drarivex.contentbase.ui.adapters.NavigationListAdapter;
import com.drarivex.contentbase.ui.fragments.ContestantsFragment;
import com.drarivex.contentbase.ui.fragments.SocialFragmentAdv;
import com.drarivex.contentbase.ui.fragments.VoteFragment;
import com.drarivex.contentbase.ui.material.LatestMaterialFragment;
import com.drarivex.core.ui.utils.GcmBroadcastReceiver;
import com.drarivex.game.ui.fragments.GameFragment;
import com.drarivex.shared.ui.activities.WebviewActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import backend.Backend;

/** The app shell's jobs, each from MainActivity as the splash opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start(Backend.DEFAULT_PORT);
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    private static MainActivity start(Intent intent) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void eachTabOpensItsScreen() throws Exception {
        MainActivity main = start(null);
        assertTrue(shown(main) instanceof LatestMaterialFragment);
        int[] tabs = {R.id.tab_play, R.id.tab_social, R.id.tab_vote, R.id.tab_contestants, R.id.tab_latest};
        Class<?>[] screens = {GameFragment.class, SocialFragmentAdv.class, VoteFragment.class,
                ContestantsFragment.class, LatestMaterialFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown(main)));
        }
    }

    @Test
    public void drawerInfoPagesOpenInWebviewAndAdditionalEntriesInTheBrowser() throws Exception {
        MainActivity main = start(null);
        ListView list = main.findViewById(R.id.option_list);
        int infoPages = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            NavigationListAdapter.NavbarButtonEntry entry =
                    (NavigationListAdapter.NavbarButtonEntry) list.getAdapter().getItem(i);
            list.performItemClick(null, i, i);
            Intent next = shadowOf(main).getNextStartedActivity();
            switch (entry.type) {
                case TERMS:
                case LICENSE:
                case PRIVACY:
                case FAQ:
                case LIVE_POLLING:
                    assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
                    assertTrue(next.getStringExtra("URL").startsWith("http://localhost:"));
                    infoPages++;
                    break;
                case ADDITIONAL:
                    assertEquals(Intent.ACTION_VIEW, next.getAction());
                    assertEquals(entry.url, next.getDataString());
                    break;
                default:
                    break;
            }
        }
        assertTrue(infoPages >= 4);
    }

    @Test
    public void sponsorLogoClickIsTrackedAndOpensTheSponsorPage() throws Exception {
        MainActivity main = start(null);
        main.findViewById(R.id.toolbar_small_sponsor).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(com.drarivex.shared.engine.config.Config.getString("html-activity-class-name"), next.getComponent().getClassName());
        assertEquals(com.drarivex.shared.engine.config.Config.getString("sponsor-clickthru-link"), next.getStringExtra("HTML5_URL"));
        idleUntil(() -> Backend.trackingHits().stream().anyMatch(hit -> hit.startsWith("/track/clickthru?r=")));
        assertTrue(Backend.trackingHits().stream().anyMatch(hit -> hit.startsWith("/track/clickthru?r=")));
    }

    @Test
    public void liveButtonOpensTheLivePage() throws Exception {
        MainActivity main = start(null);
        main.updateLiveButton(android.view.View.VISIBLE);
        main.findViewById(R.id.image_live_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(com.drarivex.shared.engine.config.Config.getString("android-live-page-phone"), next.getStringExtra("URL"));
    }

    @Test
    public void remoteConfigUpgradeMessageShowsForTheListedVersionAndLinksToTheStore() throws Exception {
        Backend.setConfigValue("server-upgrade-title-android", "New version");
        Backend.setConfigValue("server-upgrade-message-android", "Please upgrade");
        Backend.setConfigValue("server-upgrade-version-android", new JSONArray().put("3.0.1391"));
        MainActivity main = start(null);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Please upgrade", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.drarivex.shared.engine.config.Config.getString("upgrade-app-link-android"), shadowOf(main).getNextStartedActivity().getDataString());
        // the remote layer lives as long as the JVM: later tests start without the message
        for (String key : new String[]{"server-upgrade-title-android", "server-upgrade-message-android",
                "server-upgrade-version-android"}) {
            com.drarivex.shared.engine.config.Config.getRemoteConfig().optJSONObject("config").remove(key);
        }
    }

    /** Starts MainActivity and waits for its remote config load to be acted on. */
    private static void startUntilConfigLoaded() throws InterruptedException {
        boolean[] loaded = {false};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded[0] |= com.drarivex.shared.engine.config.Config.EVENT_SUCCESS.equals(
                        intent.getStringExtra(com.drarivex.shared.engine.config.Config.EVENT_MESSAGE));
            }
        }, new IntentFilter(com.drarivex.shared.engine.config.Config.EVENT_NAME));
        start(null);
        idleUntil(() -> loaded[0]);
    }

    /** How many hello popups have shown. */
    private static long helloPopups() {
        return ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof AlertDialog
                && com.drarivex.shared.engine.config.Config.getString("server-hello-message-android").equals(
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString())).count();
    }

    /** The hello popup for the running version shows once per repeat value on the server. */
    @Test
    public void remoteConfigHelloMessageShowsForTheListedVersionOncePerRepeatValue() throws Exception {
        Backend.setConfigValue("server-hello-version-android", new JSONArray().put("3.0.1391"));
        startUntilConfigLoaded();
        assertEquals(1, helloPopups());
        startUntilConfigLoaded();
        assertEquals(1, helloPopups());

        Backend.setConfigValue("server-hello-repeat-android", "2");
        startUntilConfigLoaded();
        assertEquals(2, helloPopups());
        com.drarivex.shared.engine.config.Config.getRemoteConfig().optJSONObject("config").put("server-hello-version-android", new JSONArray());
    }

    @Test
    public void aYouTubeVideoPlaysOnTheKeyTheRemoteConfigServes() throws Exception {
        MainActivity main = openLatest();
        await(() -> !com.drarivex.shared.engine.config.Config.getString("youtube-api-key").isEmpty());
        VideoNewsItemNewActivity video = tapCard(main, openCategory(main, "VIDEOS"), "Rehearsal on YouTube", VideoNewsItemNewActivity.class);

        await(() -> shows(video.findViewById(R.id.videoNewsItemFragment), "\u25B6 gpRehearsal"));
        assertFalse(video.isFinishing());
    }

    @Test
    public void aVoteTimedOutPastTheConfiguredTimeOffersTheRestart() throws Exception {
        MainActivity main = start(null);
        main.handleVoteTimedOut(com.drarivex.shared.engine.config.Config.getInteger("inapp-voting-tec-vote-timeout") + 1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(com.drarivex.shared.engine.config.Config.getString("voting__timeout_error_message"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void ratePromptComesOnceLaunchedOftenEnoughOverDaysAndRateOpensTheStore() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
                .putLong("launch_count", 6)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
        MainActivity main = start(null);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getShownDialogs()
                .stream().filter(shown -> shown instanceof android.support.v7.app.AlertDialog).findFirst().get();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(com.drarivex.shared.engine.config.Config.getString("upgrade-app-link-android"),
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** The intent that the launcher activity, started with the given one, goes on to after its 2 s. */
    public static Intent throughSplash(Intent intent) {
        MainActivity.isRunning = false; // as in a new process, whatever earlier tests left
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** A grandprix:// link from outside opens the splash, which hands it on; an unknown id opens nothing. */
    @Test
    public void linkFromOutsideOpensItsArticleThroughTheSplash() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("grandprix://latest/article/id/2"));
        assertEquals(SplashScreenActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        MainActivity main = start(throughSplash(link));
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        ArticleNewsItemActivity article = Robolectric.buildActivity(ArticleNewsItemActivity.class, next[0]).setup().get();
        idleUntil(() -> shows(article.getWindow().getDecorView(), "Rehearsals under way"));
        assertTrue(shows(article.getWindow().getDecorView(), "Rehearsals under way"));

        MainActivity unknown = start(throughSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("grandprix://latest/article/id/999"))));
        idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("onRequestFinished() for NewsItem. Success == false")));
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }

    /** A device with Google Play services, which Robolectric's device lacks. */
    @Implements(GooglePlayServicesUtil.class)
    public static class ShadowPlayServicesPresent {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = ShadowPlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void withPlayServicesTheDeviceRegistersForPushAndTheNextLaunchSendsTheIdToTheServer() throws Exception {
        MainActivity first = start(null);
        idleUntil(() -> first.getSharedPreferences("GCM_PREFS", 0).contains("registration_id"));
        assertTrue(Backend.gcmRegistrations().isEmpty());
        start(null);
        idleUntil(() -> !Backend.gcmRegistrations().isEmpty());
        assertEquals(1, Backend.gcmRegistrations().size());
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensMainActivity() {
        Context context = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message_type", "gcm");
        push.putExtra("default", "The show starts now");
        new GcmBroadcastReceiver().onReceive(context, push);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("The show starts now", shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }
}
