package com.drarivex.core.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.R;
import com.drarivex.shared.engine.config.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityWithSwitcherTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start(Backend.DEFAULT_PORT);
    }

    @After
    public void stopBackend() {
        Backend.stop();
        // the user config layer lives as long as the JVM: later tests start from the shipped one
        for (String key : new String[]{"cms-slug", "contestants__contestants", "contestants__tab_bar_label",
                "server-app-slug", "sponsor-link", "share-default-link"}) {
            Config.removeUserConfigEntry(key);
        }
    }

    @Test
    public void theChildChoiceGoesIntoTheUserConfigAndClosesTheSwitcher() {
        MainActivityWithSwitcher main = Robolectric.buildActivity(MainActivityWithSwitcher.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the adult choice, taken with nothing stored, is the one shown selected until the tap
        ImageView adult = main.findViewById(R.id.switcher_first_option);
        ImageView child = main.findViewById(R.id.switcher_second_option);
        assertEquals(R.drawable.btn_child_deselected, shadowOf(child.getDrawable()).getCreatedFromResId());
        child.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.btn_adult_deselected, shadowOf(adult.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.btn_child_selected, shadowOf(child.getDrawable()).getCreatedFromResId());

        assertEquals("junior", Config.getString("cms-slug"));
        assertEquals("Junior contestants", ((TextView) main.findViewById(R.id.tab_contestants_label)).getText().toString());
        assertEquals("CHILD", main.getSharedPreferences("SWITCHER_PREFS", 0).getString("CHOICE", null));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("SWITCHER"));
    }
}
