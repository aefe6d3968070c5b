package com.meldelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.instagram.Images;
import com.drarivex.contentbase.engine.types.instagram.InstagramFeedItem;
import com.drarivex.contentbase.engine.types.instagram.Thumbnail;
import com.drarivex.contentbase.ui.adapters.InstagramAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeldelioTest {

    /** Bootstraps the SDK as the splash screen does, from a created activity that then shows. */
    private static Activity bootstrapOn(ActivityController<Activity> controller) {
        Activity activity = controller.create().get();
        Meldelio.bootstrap(activity, "client", "app");
        return activity;
    }

    @Test
    public void persistedHideTestHidesItsViewInTheRowsItQualifies() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        String key = InstagramAdapter.class.getName() + "[0]:" + Activity.class.getName();
        String config = "{'" + key + "':{'getView':{'tests':{'hideFirstThumb':{'enabled':true,'elements':{"
                + "'viewId:R.id.instagramGridItemImage':{'actions':[{'type':'hide','qualifiers':{'position':'0'}}]}}}}}}}";
        ObjectOutputStream out = new ObjectOutputStream(controller.get().getApplicationContext()
                .openFileOutput("meldelioOptimizationConfig", 0));
        out.writeObject(new org.json.JSONObject(config).toString());
        out.close();

        Activity activity = bootstrapOn(controller);
        List<InstagramFeedItem> items = new ArrayList<InstagramFeedItem>();
        for (int i = 0; i < 2; i++) {
            Thumbnail thumbnail = new Thumbnail();
            thumbnail.setUrl("");
            Images images = new Images();
            images.setThumbnail(thumbnail);
            InstagramFeedItem item = new InstagramFeedItem();
            item.setImages(images);
            items.add(item);
        }
        InstagramAdapter adapter = new InstagramAdapter(activity);
        adapter.setItems(items);
        GridView grid = new GridView(activity);
        grid.setAdapter(adapter);
        activity.setContentView(grid);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, grid.getChildCount());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.instagramGridItemImage).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.instagramGridItemImage).getVisibility());
    }

    @Test
    public void fourFingerPressHeldFourSecondsOpensADesignerSession() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity activity = bootstrapOn(controller);
        controller.start().resume().visible();
        View decor = activity.getWindow().getDecorView();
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
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN
                | (3 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 4, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        Thread.sleep(4300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://nexus.meldelio.com/mobile2/device.js", Meldelio.designer.getDeviceScript());
        assertTrue(Meldelio.optimizer.optimizationEnabled);
    }
}
