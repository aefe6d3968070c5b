package com.drarivex.shared.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ListView;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.fragments.CoreWebviewFragment;
import com.drarivex.shared.ui.settings.SettingModel;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.BaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = BaseApp.class)
public class ServerSettingsActivityTest {

    private static GestureStroke line(float x0, float y0, float x1, float y1) {
        ArrayList<GesturePoint> points = new ArrayList<>();
        for (int i = 0; i <= 10; i++) {
            points.add(new GesturePoint(x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, i));
        }
        return new GestureStroke(points);
    }

    @After
    public void tearDown() {
        Config.removeUserConfigEntry("android-faq-link");
    }

    /** An "x" drawn on a web page opens the settings: a config value is overridden and a new device id saved. */
    @Test
    public void xGestureOpensSettingsThatOverrideConfigAndSaveTheDeviceId() {
        AppContextProvider.setContext(RuntimeEnvironment.getApplication());
        Config.init(R.raw.merged_config);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.showFAQ(caller);
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();

        Gesture x = new Gesture();
        x.addStroke(line(0, 0, 300, 300));
        x.addStroke(line(300, 0, 0, 300));
        CoreWebviewFragment fragment = (CoreWebviewFragment) page.getSupportFragmentManager().findFragmentById(R.id.webviewFragment);
        fragment.onGesturePerformed((GestureOverlayView) page.findViewById(R.id.gestureOverlayView), x);
        Intent settingsIntent = shadowOf(page).getNextStartedActivity();
        ServerSettingsActivity settings = Robolectric.buildActivity(ServerSettingsActivity.class, settingsIntent).setup().get();

        ((SearchView) settings.findViewById(R.id.config_search)).setQuery("android-faq-link", false);
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        int row = list.getAdapter().getCount() - 1;
        assertEquals("android-faq-link", ((SettingModel) list.getAdapter().getItem(row)).getSettingKey());
        list.getAdapter().getView(row, null, list).findViewById(R.id.edit_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment edit = (android.support.v4.app.DialogFragment)
                settings.getSupportFragmentManager().findFragmentByTag("edit_setting_fragment");
        ((EditText) edit.getView().findViewById(R.id.edit_setting_value)).setText("http://localhost/faq");
        edit.getView().findViewById(R.id.confirm_button).performClick();
        assertEquals("http://localhost/faq", Config.getString("android-faq-link"));

        String oldId = ((EditText) settings.findViewById(R.id.settings_device_id)).getText().toString();
        settings.findViewById(R.id.settings_new_id).performClick();
        settings.findViewById(R.id.settings_save).performClick();
        assertNotEquals(oldId, GameUtils.getStringPref("device_id", ""));
        assertEquals(((EditText) settings.findViewById(R.id.settings_device_id)).getText().toString(),
                GameUtils.getStringPref("device_id", ""));
    }
}
