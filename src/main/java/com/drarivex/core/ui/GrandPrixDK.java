/*
 * Application subclass that sets up app-wide services at startup and refreshes voting and
 * contestant data whenever the app returns to the foreground. onCreate first shares the
 * application context and may start crash reporting. It then wipes caches and stored config on the
 * first launch of a newer major version. Next it loads Config from the merged raw resource and
 * uses its flags to set up voting, playalong, contestants, Spotify, the HTTP cache and analytics.
 */
package com.drarivex.core.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.drarivex.contentbase.engine.SpotifyController;
import com.drarivex.contentbase.engine.sponsor.SponsorVote;
import com.drarivex.core.R;
import com.drarivex.game.shared.playalong.PlayalongGameController;
import com.drarivex.game.xfactor.playalong.adsync.XFAdsyncInterface;
import com.drarivex.inappvoting.engine.ContestantsController;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.DebugSettings;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.analytics.GallupSpringMobileLogging;
import com.drarivex.shared.engine.analytics.GemiusLogging;
import com.drarivex.shared.engine.analytics.GoogleAnalyticsLogging;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.utils.BaseApp;

import io.fabric.sdk.android.Fabric;

import java.io.File;

/**
 * The Application entry-point Note that this has to be declared in the manifest
 */
public class GrandPrixDK extends BaseApp {
    /**
     * Name of the preferences file, and the key in it, that record the last major version seen;
     * comparing against it detects upgrades.
     */
    private static final String UPGRADE_HISTORY = "UPGRADE_HISTORY";
    private static final String MAJOR_VERSION_CODE = "MAJOR_VERSION_CODE";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so that later code can load classes
        // from secondary dex files.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context ctx = this.getApplicationContext();

        AppContextProvider.setContext(ctx);
        DebugSettings.getInstance().setContext(ctx);

        Resources res = ctx.getResources();

        // Crash reporting is switched by resource booleans rather than Config flags, because
        // Config is not loaded until further down. The user id is attached only when the second
        // flag is set and the id is non-empty.
        if (res.getBoolean(R.bool.enable_crashlytics)) {
            Fabric.with(this, new Crashlytics());

            if (res.getBoolean(R.bool.enable_crashlytics_userid)) {
                String userid = GameUtils.getDrarivexUserId();
                if (userid != null && !userid.isEmpty()) {
                    Crashlytics.setUserIdentifier(userid);
                }
            }
        }

        // Runs before Config.init, so clearing of the CONFIG preferences and socialConfig.dat
        // finishes before configuration is loaded.
        checkIfJustUpgraded(this);

        // handleOnAppComeToForeground reads the engine type chosen here to decide which configured
        // service id to initialise voting with.
        VotingController.getInstance().setupVoteEngine(VotingController.VoteEngine.DrariVex, VotingController.VoteStyle.Single);
        PlayalongGameController.getInstance();
        PlayalongGameController.getInstance().setAdsyncInterface(new XFAdsyncInterface());

        // Every Config.getBoolean and getString call below depends on this having run.
        Config.init(com.drarivex.R.raw.merged_config);

        SponsorVote.init();

        ContestantsController.getInstance();
        if (Config.getBoolean("enable-contestants-spotify")) {
            SpotifyController.getInstance();
        }

        Utils.installHttpCacheIfNull(ctx);


        // Each analytics provider is added on its own flag, so any mix, or none, can be active.
        if (Config.getBoolean("google-analytics-enabled")) {
            AppAnalytics.getInstance().addAppLevelAnalytics(new GoogleAnalyticsLogging());
            GoogleAnalytics.getInstance(this).enableAutoActivityReports(this);
        }
        if (Config.getBoolean("gemius-enabled")) {
            AppAnalytics.getInstance().addAppLevelAnalytics(new GemiusLogging());
        }
        if (Config.getBoolean("gallup-spring-mobile-enabled")) {
            AppAnalytics.getInstance().addAppLevelAnalytics(new GallupSpringMobileLogging());
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Utils.flushHttpCache(false);
    }

    /**
     * Delete the application cache data contents, except the http cache
     */
    void clearCacheData() {
        // getCacheDir is the app's internal cache directory. Every top-level entry is deleted
        // except the one named http.
        File sdCardCache = this.getCacheDir();
        if (sdCardCache.exists()) {
            String[] children = sdCardCache.list();
            for (String filename : children) {
                if (!filename.equals("http")) {
                    File file = new File(sdCardCache, filename);
                    DeleteRecursive(file);
                    Log.d(GrandPrixDK.class.getSimpleName(), "* File /data/data/APP_PACKAGE/cache/" + filename + " DELETED *");
                }
            }
        }
    }

    /**
     * Delete a file or directory
     */
    boolean DeleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete fails on a non-empty directory. The
        // result reflects only the final delete of this path; failures on children are ignored.
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            for (File child : files) {
                DeleteRecursive(child);
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Check if we're on the first launch after a major upgrade. If we are,
     * delete the cache and config.
     *
     * @param ctx
     *            - context
     */
    private void checkIfJustUpgraded(Context ctx) {
        SharedPreferences upgradeHistory = ctx.getSharedPreferences(UPGRADE_HISTORY, Context.MODE_PRIVATE);
        // -1 means no version has ever been stored.
        int storedVersionCode = upgradeHistory.getInt(MAJOR_VERSION_CODE, -1);

        int currVersionCode = ctx.getResources().getInteger(R.integer.MAJOR_VERSION);

        // With stored 3 and current 4 the caches are cleared; with 4 and 4 nothing happens. A
        // downgrade, such as stored 5 and current 4, also skips clearing.
        if (storedVersionCode == -1 || storedVersionCode < currVersionCode) {
            //first time on this (major) version - clear cache
            Log.d(this.getClass().getSimpleName(), "First launch after major upgrade of app, deleting cache & config");
            long startDateTime = System.currentTimeMillis();

            clearCacheData();
            boolean configCleared = clearConfigSharedPrefs(ctx);
            String socialConfig = clearSocialConfig(ctx);
            Log.d(this.getClass().getSimpleName(), "Config was reset: " + configCleared + " & socialConfig.dat was: " + socialConfig);

            // The new version is stored only after clearing. If the commit fails, it is logged and
            // the next launch clears again.
            if (updateVersionCode(upgradeHistory, currVersionCode)) {
                long endDateTime = System.currentTimeMillis();
                long delta = endDateTime - startDateTime;
                Log.d(this.getClass().getSimpleName(), "Cache & config deletion took: " + delta + "ms");
            } else {
                Log.d(this.getClass().getSimpleName(), "Updating versionCode failed!");
            }
        }
    }

    private boolean updateVersionCode(SharedPreferences upgradeHistory, int currVersionCode) {
        SharedPreferences.Editor upgradeHistoryEditor = upgradeHistory.edit();
        upgradeHistoryEditor.putInt(MAJOR_VERSION_CODE, currVersionCode);
        // commit writes synchronously and returns whether the write succeeded, which the caller
        // logs.
        return upgradeHistoryEditor.commit();
    }

    /**
     * Clear all the shared preferences from the "CONFIG" shared preference
     * file.
     *
     * @param ctx
     * @return true if clearing succeeded.
     */
    private boolean clearConfigSharedPrefs(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        return editor.commit();
    }

    /**
     * Deletes socialConfig.dat.
     *
     * @param ctx
     * @return "Not Found", "Deleted", "Not Deleted" - depending on outcome
     */
    private String clearSocialConfig(Context ctx) {
        String result = "Not Found";
        // The file lives in the files directory, which clearCacheData does not touch, so it needs
        // its own deletion.
        File socialConfig = new File(ctx.getFilesDir(), "socialConfig.dat");
        if (socialConfig.exists()) {
            if (DeleteRecursive(socialConfig)) {
                result = "Deleted";
            } else {
                result = "Not Deleted";
            }
        }

        return result;
    }

    @Override
    public void handleOnAppComeToForeground() {
        boolean doUpdateContestants = false;
        if (Config.getBoolean("enable-inapp-voting")) {
            if (VotingController.getInstance().voteEngineType() == VotingController.VoteEngine.Tectonic) {
                String tecid = Config.getString("inapp-voting-tecsid");
                VotingController.getInstance().initialise(this.getApplicationContext(), tecid);
            }
            else if (VotingController.getInstance().voteEngineType() == VotingController.VoteEngine.DrariVex) {
                String votingService = Config.getString("voting-service");
                VotingController.getInstance().initialise(this.getApplicationContext(), votingService);
            }
            // Set even when the engine type matches neither branch.
            doUpdateContestants = true;
        }

        if (Config.getBoolean("enable-contestants-spotify")) {
            doUpdateContestants = true;
        }

        if (doUpdateContestants) {
            ContestantsController.getInstance().doRequestUpdateContestants();
        }
    }
}
