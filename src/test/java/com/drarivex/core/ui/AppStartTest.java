package com.drarivex.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivex.R;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.activities.SplashScreenActivity;
import com.drarivex.shared.engine.config.Config;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;

/**
 * The app's start, as a person sees it: the launcher activity with the real GrandPrixDK, on to the
 * activity the config names, against the stand-in backend. Prints what the screen shows and saves
 * target/start.png (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start(Backend.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    /** Runs the main looper, and lets background work land, until the condition holds. */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void splashLeadsToMainActivityWithTabsAndRemoteConfig() throws Exception {
        MainActivity.isRunning = false; // as in a new process, whatever earlier tests left
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash goes on after 2 s", next);
        assertTrue(splash.isFinishing());

        MainActivity main = (MainActivity) Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(MainActivity.class), next)
                .setup().get();
        // the remote config (the stand-in's config.json) is fetched and merged over the shipped one
        idleUntil(() -> "Welcome".equals(Config.getString("server-hello-title-android")));

        List<String> tabs = new ArrayList<>();
        for (int id : new int[]{R.id.tab_latest_label, R.id.tab_play_label, R.id.tab_social_label,
                R.id.tab_vote_label, R.id.tab_contestants_label}) {
            TextView label = main.findViewById(id);
            if (((View) label.getParent()).getVisibility() == View.VISIBLE) {
                tabs.add(label.getText().toString());
            }
        }
        assertEquals(5, tabs.size());
        assertEquals("Welcome", Config.getString("server-hello-title-android"));
        // the sponsor's splash and logo impressions reach their tracking pixels
        idleUntil(() -> Backend.trackingHits().size() >= 2);
        assertTrue(Backend.trackingHits().stream().anyMatch(hit -> hit.startsWith("/track/splash?r=")));
        assertTrue(Backend.trackingHits().stream().anyMatch(hit -> hit.startsWith("/track/logo?r=")));

        System.out.println("Screen: " + main.getClass().getSimpleName());
        System.out.println("Tabs: " + tabs);
        System.out.println("Texts: " + visibleTexts(main.findViewById(R.id.content_frame)));
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    @Test
    public void splashLeftWithBackBeforeTheDelayOpensNothing() {
        MainActivity.isRunning = false;
        ActivityController<SplashScreenActivity> controller =
                Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SplashScreenActivity splash = controller.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        splash.onBackPressed();
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull("no activity starts after the splash was left", shadowOf(splash).getNextStartedActivity());
    }

    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
