package com.drarivex.shared.engine.analytics;

import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.await;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openCategory;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.openLatest;
import static com.drarivex.contentbase.ui.material.LatestMaterialFragmentTest.tapCard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.drarivex.contentbase.ui.activities.ArticleNewsItemActivity;
import com.drarivex.core.ui.GrandPrixDK;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.activities.WebviewActivity;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.BaseApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import backend.StandInBackend;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = BaseApp.class)
public class AppAnalyticsTest {

    @Rule
    public final StandInBackend backend = new StandInBackend();

    /** An app-level backend that writes down what reaches it. */
    static class RecordingLogger extends AnalyticsLoggerBase {
        final List<String> events = new ArrayList<>();

        @Override public void onAppPaused(Context context) { events.add("paused"); }
        @Override public void onAppResumed(Context context) { events.add("resumed"); }
        @Override public void onClickedCategory(Context context, String categoryId) { events.add("category " + categoryId); }
    }

    /** A screen the app opens goes to the background and back; the app-level backends hear both. */
    @Test
    public void screenEventsAndCategoryClicksReachTheLoggers() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.setContext(app);
        Config.init(R.raw.merged_config);
        RecordingLogger logger = new RecordingLogger();
        AppAnalytics.getInstance().addAppLevelAnalytics(logger);

        android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        AppUtils.showLink(caller, "about:blank");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class, intent).setup();

        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        controller.pause().stop().restart().start().resume();

        AppAnalytics.getInstance().trackClickedCategory(app, "");
        AppAnalytics.getInstance().trackClickedCategory(app, "all");

        assertEquals("[paused, resumed, category all]", logger.events.toString());
    }

    /** A Spring Mobile measurement of the given action, as its stand-in logs it. */
    private static boolean measured(String action) {
        return ShadowLog.getLogsForTag("SpringMobile").stream().anyMatch(log -> log.msg.endsWith("{ac=" + action + "}"));
    }

    /** With Gallup on, as shipped, the app's content events send the config's Spring Mobile actions. */
    @Test
    @org.robolectric.annotation.Config(application = GrandPrixDK.class)
    public void gallupMeasuresOpenedContentSocialTabInstagramPhotoAndCategory() throws Exception {
        MainActivity main = openLatest();
        tapCard(main, openCategory(main, "ARTICLES"), "Rehearsals under way", ArticleNewsItemActivity.class);
        await(() -> measured(Config.getString("gallup-spring-mobile-view-article")));
        assertTrue(measured(Config.getString("gallup-spring-mobile-filter-articles")));

        main.findViewById(R.id.tab_social).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tab_instagram).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(measured(Config.getString("gallup-spring-mobile-social-tab")));
        GridView grid = main.findViewById(R.id.instagram_grid);
        await(() -> grid.getAdapter().getCount() > 0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(measured(Config.getString("gallup-spring-mobile-clicked-instagram-photo")));
    }
}
