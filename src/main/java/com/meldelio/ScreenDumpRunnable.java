package com.meldelio;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Sends the designer the screen that has settled after a lifecycle method: each view with its
 * class, place, visibility, text and the reference that a test's element can name it by.
 */
final class ScreenDumpRunnable implements Runnable {
    private final ViewOptimizer optimizer;
    private final ViewGroup root;
    private final String activityName;
    private final String methodName;
    private final Context context;

    ScreenDumpRunnable(ViewOptimizer optimizer, ViewGroup root, String activityName, String methodName, Context context) {
        this.optimizer = optimizer;
        this.root = root;
        this.activityName = activityName;
        this.methodName = methodName;
        this.context = context;
    }

    @Override
    public void run() {
        if (!this.optimizer.optimizationEnabled || this.optimizer.scriptRunner == null) {
            return;
        }
        String key = this.optimizer.fragmentName != null ? this.optimizer.fragmentName : this.activityName;
        JSONArray views = new JSONArray();
        try {
            dump(this.root, this.optimizer.idToXPathByKey.get(key), views);
            JSONObject screen = new JSONObject().put("activity", this.activityName).put("key", key)
                    .put("method", this.methodName).put("views", views);
            this.optimizer.scriptRunner.callFunction("screen.dump", screen.toString());
        } catch (JSONException e) {
        }
    }

    private void dump(View view, Map<Integer, String> xPaths, JSONArray out) throws JSONException {
        int id = view.getId();
        JSONObject entry = new JSONObject().put("class", view.getClass().getName()).put("id", id)
                .put("left", view.getLeft()).put("top", view.getTop()).put("width", view.getWidth())
                .put("height", view.getHeight()).put("visibility", view.getVisibility());
        if (xPaths != null && xPaths.containsKey(id)) {
            entry.put("element", "xPath:" + xPaths.get(id));
        } else if (id != View.NO_ID) {
            try {
                entry.put("element", "viewId:R.id." + this.context.getResources().getResourceEntryName(id));
            } catch (Resources.NotFoundException e) {
                entry.put("element", "resId:" + id);
            }
        }
        Object fragmentId = view.getTag(-1414673666);
        if (fragmentId != null && this.optimizer.fragmentTags != null) {
            entry.put("fragment", this.optimizer.fragmentTags.get((Integer) fragmentId));
        }
        if (view instanceof TextView) {
            entry.put("text", String.valueOf(((TextView) view).getText()));
        }
        out.put(entry);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), xPaths, out);
            }
        }
    }
}
