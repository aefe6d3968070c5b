package com.drarivex.game.shared.alerts;

import static com.drarivex.game.ui.fragments.GameFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.shared.R;
import com.drarivex.game.shared.engine.types.AlertsJson;
import com.drarivex.shared.engine.GameUtils;

import backend.StandInBackend;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The alerts popup of the main screen: the stand-in's alerts, and a swipe that deletes one there. */
@RunWith(RobolectricTestRunner.class)
public class AlertsPopupTest {

    @Rule
    public final StandInBackend backend = new StandInBackend();

    private static ListView openAlerts(MainActivity main) throws Exception {
        main.findViewById(R.id.action_bar_alerts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlertsPopup) main.getSupportFragmentManager().findFragmentByTag(AlertsPopup.TAG_ALERTS)).getListView();
        await(() -> list.getAdapter().getItem(0) != null && list.getChildCount() > 0);
        return list;
    }

    private static String alertId(ListView list, int position) {
        return ((AlertsJson.Alert) list.getAdapter().getItem(position)).data.alertId;
    }

    @Test
    public void anAlertSwipedAwayIsDeletedOnTheStandIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !GameUtils.getDrarivexUserId().isEmpty());
        ListView list = openAlerts(main);
        assertEquals(2, list.getAdapter().getCount());
        String swiped = alertId(list, 0);

        View row = list.getChildAt(0);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        float x = at[0] + row.getWidth() / 4f, y = at[1] + row.getTop() + row.getHeight() / 2f;
        View.OnTouchListener swipe = shadowOf(list).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        swipe.onTouch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        swipe.onTouch(list, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + row.getWidth() * 0.7f, y, 0));
        swipe.onTouch(list, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + row.getWidth() * 0.7f, y, 0));
        await(() -> list.getAdapter().getCount() == 1);

        // closed and opened again, the popup asks the stand-in, which no longer lists it
        main.findViewById(R.id.action_bar_alerts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView again = openAlerts(main);
        assertEquals(1, again.getAdapter().getCount());
        assertEquals(false, swiped.equals(alertId(again, 0)));
    }
}
