package com.drarivex.shared.engine;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.config.Config;

/**
 * Asks the user to rate the app once it has been launched LAUNCHES_UNTIL_PROMPT times over at
 * least DAYS_UNTIL_PROMPT days. "Later" asks again after as many launches more; "No, thanks" and
 * "Rate" end the asking. Rate opens the app's store page, the same link the upgrade popup uses.
 */
public class AppRater {

    private static final String PREFS_NAME = "apprater";
    private static final String PREF_DONT_SHOW = "dontshowagain";
    private static final String PREF_LAUNCH_COUNT = "launch_count";
    private static final String PREF_FIRST_LAUNCH = "date_firstlaunch";

    static final int DAYS_UNTIL_PROMPT = 3;
    static final int LAUNCHES_UNTIL_PROMPT = 7;

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(PREF_DONT_SHOW, false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        long launchCount = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
        editor.putLong(PREF_LAUNCH_COUNT, launchCount);

        long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_FIRST_LAUNCH, firstLaunch);
        }
        editor.apply();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            showRateDialog(context, prefs);
        }
    }

    static void showRateDialog(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.app_rater_title, context.getString(R.string.app_name)))
                .setMessage(context.getString(R.string.app_rater_message, context.getString(R.string.app_name)))
                .setPositiveButton(R.string.app_rater_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(PREF_DONT_SHOW, true).apply();
                        String link = context.getResources().getBoolean(R.bool.AMAZON_APP_STORE)
                                ? Config.getString("upgrade-app-link-amazon")
                                : Config.getString("upgrade-app-link-android");
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        } catch (ActivityNotFoundException e) {
                            Log.error(AppRater.class, "No activity for " + link, e);
                        }
                    }
                })
                .setNeutralButton(R.string.app_rater_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(PREF_LAUNCH_COUNT, 0).apply();
                    }
                })
                .setNegativeButton(R.string.app_rater_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(PREF_DONT_SHOW, true).apply();
                    }
                })
                .show();
    }
}
