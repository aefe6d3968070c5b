/*
 * Keeps a layer of remote key/value overrides on top of Config. The overrides are fetched as JSON
 * over HTTP, merged into an in-memory JSONObject and saved in SharedPreferences. init loads the
 * cached copy once, so the merge and the getters have an object to work on. requestSponsorVote
 * then fetches without blocking and hands the body to onSponsorVoteResponse, which merges keys
 * under a "config" root, saves the result and, when anything changed, sends a local Config-Event
 * broadcast. getString and getInteger return a key's override, or fall back to Config when the key
 * is absent; init, the merge and both getters are synchronized on the class.
 */
package com.drarivex.contentbase.engine.sponsor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SponsorVote {

    /**
     * Value put in the Config-Event-Message extra of the local broadcast that is sent after a
     * merge changes the stored overrides.
     */
    public static final String EVENT_SUCCESS = "Sponsor-Vote-Success";

    private static final String SHARED_PREFS_NAME = "SponsorVote";
    private static final String REMOTE_SPONSOR_VOTE_KEY = "RemoteSponsorVoteKey";
    /**
     * Merged overrides, shaped as {"config": {key: value, ...}}; init sets it from the
     * SharedPreferences cache, and onSponsorVoteResponse then changes it in place.
     */
    private static JSONObject sRemoteSponsorConfig;
    /**
     * Set after the first call even when no context was available, so later calls never retry the
     * cache load.
     */
    private static boolean sInitialized = false;

    /**
     * Wall-clock time in ms when the last request started; 0 means none yet, so the first call's
     * difference is the full epoch time and passes any realistic throttle.
     */
    private static Long mTimeLastLoadedMS = 0l;

    /**
     * Initialises the class. Can be called several times without issue.
     */
    public static synchronized void init() {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.sponsor.SponsorVote", "init", null);
        if (!sInitialized) {
            loadCachedRemoteSponsorVote();
            sInitialized = true;
        }
    }

    /**
     * Retrieves the sponsor vote from the server.
     * @param configUrl The url to retrieve the config from.
     * @param onlyLoadAfterSeconds Ensures that the config will only load after x seconds from the
     *                             last retrieval.
     */
    public static void requestSponsorVote(String configUrl,
                                          int onlyLoadAfterSeconds) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.sponsor.SponsorVote", "requestSponsorVote",
                new Object[]{configUrl, Integer.valueOf(onlyLoadAfterSeconds)});
        // An empty or null URL does nothing and leaves the throttle timestamp untouched.
        if (!TextUtils.isEmpty(configUrl)) {
            Long current_time_ms = System.currentTimeMillis();
            Long diff = current_time_ms - mTimeLastLoadedMS;
            // Throttle check: onlyLoadAfterSeconds 60 gives a 60000 ms window, so a call 30000 ms
            // after the last request is skipped and one at 61000 ms proceeds; 0 lets through any
            // call made at least 1 ms later.
            if (diff > (onlyLoadAfterSeconds * 1000)) {
                // The timestamp moves when the request starts, not when it succeeds, so a failed
                // fetch also blocks retries until the window has passed.
                mTimeLastLoadedMS = current_time_ms;

                // A new client is built for each request; enqueue returns at once and runs the
                // callbacks below on an OkHttp background thread, not the caller's thread.
                OkHttpClient client = new OkHttpClient();
                final Request request = new Request.Builder().url(configUrl).build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Meldelio.evaluateEvent(this, "onFailure", new Object[]{call, e});
                        // Network failures are only reported to analytics; the overrides already
                        // held stay in force.
                        AppAnalytics.getInstance().configFileLoadFromServerFailed(
                                new Exception("Config request for sponsor vote failed: " + request.url()));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Meldelio.evaluateEvent(this, "onResponse", new Object[]{call, response});
                        if (response.isSuccessful()) {
                            // string() reads the whole body and closes it; the merge then runs
                            // under the class lock.
                            String jsonData = response.body().string();
                            onSponsorVoteResponse(jsonData);
                        } else {
                            // A non-2xx response closes the body unread, which releases the
                            // connection, and leaves the overrides untouched.
                            response.body().close();
                            AppAnalytics.getInstance().configFileLoadFromServerFailed(
                                    new Exception("Config request for sponsor vote completed, but it was not successful: " + request.url()));
                        }

                    }
                });
            }
        }
    }

    /**
     * Merges a response into sRemoteSponsorConfig, so init must already have created that object.
     * Keys are only added or overwritten, never removed, so a key the server stops sending keeps
     * its last value.
     */
    private static synchronized void onSponsorVoteResponse(String jsonData) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.sponsor.SponsorVote", "onSponsorVoteResponse",
                new Object[]{jsonData});
        if (!TextUtils.isEmpty(jsonData)) {
            try {
                JSONObject newSponsorVoteData = new JSONObject(jsonData);
                Iterator<String> it;
                // values may be wrapped in a "config" root tag
                if (newSponsorVoteData.has("config")) {
                    newSponsorVoteData = newSponsorVoteData.getJSONObject("config");
                }
                // Keys are taken after unwrapping, so {"config":{"a":1}} and {"a":1} merge the
                // same way.
                it = newSponsorVoteData.keys();

                // ensure remote sponsor config has a correct root tag
                if (!sRemoteSponsorConfig.has("config")) {
                    sRemoteSponsorConfig.put("config", new JSONObject());
                }
                boolean configurationChanged = false;

                // build the updated sponsor config, based on present values
                // if a value has been changed, signal it.
                while (it.hasNext()) {
                    String key = it.next();
                    // Values are compared by their string form, so a server number 1 and a stored
                    // string "1" count as equal and are not rewritten. For example, stored {a:"1"}
                    // and response {a:1, b:2}: a is kept, b is added and the change flag is set.
                    if (!sRemoteSponsorConfig.getJSONObject("config").has(key)
                            || !sRemoteSponsorConfig.getJSONObject("config").get(key).toString().equals(newSponsorVoteData.get(key).toString())) {
                        // opt stores the response value as parsed, so nested objects or arrays
                        // stay JSON rather than becoming strings.
                        sRemoteSponsorConfig.getJSONObject("config").put(key, newSponsorVoteData.opt(key));
                        configurationChanged = true;
                    }
                }

                // if there are changes, cache the configuration locally
                // and signal to the interested parties that the sponsor vote config has succeeded.
                if (configurationChanged) {
                    // Saving and broadcasting happen only on a change, so a response identical to
                    // the cache causes no write and no event.
                    cacheRemoteSponsorVote();

                    // Delivered in-process only, to receivers registered with
                    // LocalBroadcastManager for the Config-Event action.
                    Intent configEvent = new Intent("Config-Event");
                    configEvent.putExtra("Config-Event-Message", SponsorVote.EVENT_SUCCESS);
                    LocalBroadcastManager.getInstance(AppContextProvider.getContext()).sendBroadcast(configEvent);
                }


            } catch (JSONException e) {
                // Malformed JSON is only printed; no event is sent.
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the remote configuration offline locally.
     */
    private static void cacheRemoteSponsorVote() {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.sponsor.SponsorVote", "cacheRemoteSponsorVote",
                null);
        // Nothing is written when no object exists yet or no context is available.
        if (sRemoteSponsorConfig != null) {
            SharedPreferences sharedPrefs = getSharedPrefs();

            if (sharedPrefs != null) {
                try {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    // Stored as JSON text indented by 4 spaces under a single key; apply updates
                    // the in-memory preferences at once and writes to disk in the background.
                    editor.putString(REMOTE_SPONSOR_VOTE_KEY, sRemoteSponsorConfig.toString(4));
                    editor.apply();
                } catch (JSONException e) {
                    Log.error(Config.class, "Error while saving the remote sponsor vote");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the cached configuration as the current configuration.
     */
    private static void loadCachedRemoteSponsorVote() {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.sponsor.SponsorVote",
                "loadCachedRemoteSponsorVote", null);
        SharedPreferences sharedPrefs = getSharedPrefs();
        if (sharedPrefs != null) {
            try {
                String savedConfig = sharedPrefs.getString(REMOTE_SPONSOR_VOTE_KEY, "");

                // A missing saved entry gives an empty override set, which the merge later fills.
                if (!TextUtils.isEmpty(savedConfig)) {
                    sRemoteSponsorConfig = new JSONObject(savedConfig);
                } else {
                    sRemoteSponsorConfig = new JSONObject();
                }
            } catch (JSONException e) {
                // On corrupt cached JSON the field is left as it was, which on the first init
                // means unset.
                Log.error(Config.class, "Error while loading the cached remote configuration");
                e.printStackTrace();
            }
        }
    }

    private static SharedPreferences getSharedPrefs() {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.sponsor.SponsorVote", "getSharedPrefs", null);
        // Returns null while AppContextProvider has no context; both callers check for this and
        // skip their work.
        return AppContextProvider.getContext() != null ? AppContextProvider.getContext().getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE) : null;
    }

    /**
     * Gets the config found for key.
     * @param key The key to find.
     * @return The value of key.
     */
    public static synchronized String getString(String key) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.sponsor.SponsorVote", "getString",
                new Object[]{key});
        String result;
        // The override wins only when the key exists under "config"; otherwise Config's value is
        // returned. optString turns non-string values into text, so a stored 5 returns "5".
        if (sRemoteSponsorConfig != null && sRemoteSponsorConfig.has("config") && sRemoteSponsorConfig.optJSONObject("config").has(key)) {
            result = sRemoteSponsorConfig.optJSONObject("config").optString(key);
        } else {
            result = Config.getString(key);
        }
        return result;
    }

    /**
     * Gets an integer config found for key.
     * @param key The key to find.
     * @return The value of key.
     */
    public static synchronized Integer getInteger(String key) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.sponsor.SponsorVote", "getInteger",
                new Object[]{key});
        Integer result;
        if (sRemoteSponsorConfig != null && sRemoteSponsorConfig.has("config") && sRemoteSponsorConfig.optJSONObject("config").has(key)) {
            // A stored value that is neither a number nor a numeric string gives 1 instead of
            // falling back to Config; for example "7" gives 7 and "abc" gives 1.
            result = sRemoteSponsorConfig.optJSONObject("config").optInt(key, 1);
        } else {
            result = Config.getInteger(key);
        }
        return result;
    }

}
