package com.drarivex.shared.engine.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.activities.WebviewActivity;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.BaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = BaseApp.class)
public class AppAnalyticsTest {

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
        AppAnalytics.getInstance().trackClickedCategory(app, "news");

        assertEquals("[paused, resumed, category news]", logger.events.toString());
    }
}
