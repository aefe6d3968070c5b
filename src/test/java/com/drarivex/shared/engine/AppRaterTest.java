package com.drarivex.shared.engine;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.utils.BaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = BaseApp.class)
public class AppRaterTest {

    /** The prompt waits for enough launches over enough days, and "No, thanks" ends it. */
    @Test
    public void asksOnceLaunchedOftenEnoughOverDaysUntilDeclined() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppContextProvider.setContext(activity.getApplication());
        Config.init(R.raw.merged_config);

        for (int i = 0; i < AppRater.LAUNCHES_UNTIL_PROMPT; i++) {
            AppRater.app_launched(activity);
        }
        assertNull(ShadowDialog.getLatestDialog());

        activity.getSharedPreferences("apprater", 0).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - (AppRater.DAYS_UNTIL_PROMPT + 1) * 24L * 60 * 60 * 1000).commit();
        AppRater.app_launched(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.reset();
        AppRater.app_launched(activity);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
