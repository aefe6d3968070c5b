package com.meldelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.drarivex.core.ui.activities.SplashScreenActivity;
import com.drarivex.inappvoting.R;
import com.drarivex.inappvoting.ui.activities.VoteSupportActivity;
import com.drarivex.inappvoting.ui.fragments.VoteSupportFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ObjectOutputStream;
import java.util.concurrent.TimeUnit;

/** The SDK set going by the splash screen, as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class MeldelioTest {

    /** Tests that follow in this JVM without a splash get no optimizer left from these apps. */
    @After
    public void dropOptimizer() {
        Meldelio.optimizer = null;
    }

    @Test
    public void persistedHideTestHidesItsViewOnTheScreenShowing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String config = "{'" + VoteSupportFragment.class.getName() + "':{'onResume':{'tests':{'noReport':{'enabled':true,"
                + "'elements':{'viewId:R.id.button_report':{'actions':[{'type':'hide'}]}}}}}}}";
        ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("meldelioOptimizationConfig", 0));
        out.writeObject(new JSONObject(config).toString());
        out.close();

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Activity help = Robolectric.buildActivity(VoteSupportActivity.class, new Intent(app, VoteSupportActivity.class)).setup().get();

        assertEquals(View.GONE, help.findViewById(R.id.button_report).getVisibility());
    }

    @Test
    public void fourFingerPressHeldFourSecondsOpensADesignerSession() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertNull(Meldelio.designer.getDeviceScript());

        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[4];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[4];
        for (int i = 0; i < 4; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 20 * i;
            coords[i].y = 10;
        }
        long now = SystemClock.uptimeMillis();
        splash.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN
                | (3 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 4, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        Thread.sleep(4300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://nexus.meldelio.com/mobile2/device.js", Meldelio.designer.getDeviceScript());
        assertTrue(Meldelio.optimizer.optimizationEnabled);
        String[] hello = Meldelio.designer.getMessages().get(0);
        assertEquals("device.hello", hello[0]);
        assertEquals(splash.getString(com.drarivex.R.string.meldelio_client_id), new JSONObject(hello[1]).getString("clientId"));

        // in the session each screen that resumes is sent to the designer once it has settled
        Robolectric.buildActivity(VoteSupportActivity.class, new Intent(splash, VoteSupportActivity.class)).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String dump = null;
        for (String[] message : Meldelio.designer.getMessages()) {
            dump = message[0].equals("screen.dump") ? message[1] : dump;
        }
        assertEquals(VoteSupportFragment.class.getName(), new JSONObject(dump).getString("key"));
        assertTrue(dump.contains("viewId:R.id.button_report"));
    }
}
