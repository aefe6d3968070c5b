/*
 * Holds the app's configuration as three JSON layers (bundled default, server-fetched remote, and
 * user overrides), each keeping its values under a "config" object, and answers typed lookups from
 * them. init reads the raw default resource and then restores the remote and user layers from
 * SharedPreferences. Typed getters resolve a key through getPreferredConfiguration, which checks
 * the user layer, then remote, then default. Remote fetches run on OkHttp threads, merge into a
 * fresh copy of the remote layer, persist it and announce success via a local broadcast. The
 * nested classes are Moshi targets for the object lookups.
 */
package com.drarivex.shared.engine.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.RawRes;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members are used; the private constructor keeps instances from being made, and all
 * state lives in the static layer fields below.
 */
public class Config{

    // Events that local broadcast receivers will receive
    public static final String EVENT_NAME = "Config-Event";
    public static final String EVENT_MESSAGE = "Config-Event-Message";
    /**
     * Receivers of an EVENT_NAME broadcast read the EVENT_MESSAGE extra and compare it with these
     * values: success follows each stored remote merge, failure only a network-level failure of
     * the social request.
     */
    public static final String EVENT_SUCCESS = "Config-Event-Success";
    public static final String EVENT_FAILURE = "Config-Event-Message-Failure";

    public static final String SOCIAL_CONFIG_FILENAME = "socialConfig.dat";

    /**
     * Each layer is a whole JSON document whose entries sit under a "config" key; lookups never
     * read top-level keys other than "config".
     */
    private static JSONObject sDefaultConfiguration;
    private static JSONObject sUserConfiguration;
    /**
     * Volatile because network callbacks replace this reference with a fully built merged object
     * while other threads read it without locking.
     */
    private static volatile JSONObject sRemoteConfiguration;
    /**
     * Guarded by the synchronized init, so the three layers are loaded at most once per process.
     */
    private static boolean sInitialized;

    /**
     * SharedPreferences keys under which the user and remote layers are stored as serialized JSON
     * text.
     */
    private static final String USER_CONFIGURATION_KEY = "UserConfigurationKey";
    private static final String REMOTE_CONFIGURATION_KEY = "RemoteConfigurationKey";
    private static final String SHARED_PREFS_NAME = "Config";

    /**
     * Being true, cached JSON is written with an indent of 4; false would write it compactly.
     */
    public static final boolean DEBUG = true;

    private Config()
    {

    }

    /**
     * A resource ID of zero or below loads nothing and leaves the class uninitialized, so a later
     * call with a valid ID can still load. Must run before any getter, since lookups dereference
     * all three layers.
     */
    public static synchronized void init(@RawRes int localConfigurationResourceId)
    {
        if (!sInitialized && localConfigurationResourceId > 0)
        {
            // Default first, then the cached remote and user layers; if no Context is available
            // the two cached layers stay null.
            loadLocalConfiguration(localConfigurationResourceId);
            loadCachedRemoteConfiguration();
            loadCachedUserConfiguration();
            sInitialized = true;
        }
    }

    public static JSONObject getDefaultConfig()
    {
        return sDefaultConfiguration;
    }

    public static JSONObject getRemoteConfig()
    {
        return sRemoteConfiguration;
    }

    public static JSONObject getUserConfig()
    {
        return sUserConfiguration;
    }

    /**
     * Reads the whole raw resource into a string and parses it. An empty resource leaves the
     * default layer untouched, while any read or parse exception replaces it with an empty object.
     */
    private static void loadLocalConfiguration(@RawRes int localConfigurationResourceId)
    {
        try
        {
            InputStream stream = AppContextProvider.getContext().getResources().openRawResource(localConfigurationResourceId);
            String localConfiguration = Utils.drainInputStream(stream, null);
            if (!TextUtils.isEmpty(localConfiguration))
            {
                JSONObject config = new JSONObject(localConfiguration);
                sDefaultConfiguration = config;
            }
        }
        catch (Exception ex)
        {
            sDefaultConfiguration = new JSONObject();
            ex.printStackTrace();
        }
    }

    /**
     * Fires an asynchronous GET whose callback runs on an OkHttp thread. A successful body is
     * merged into the remote layer; a network failure is only reported to analytics and sends no
     * broadcast, and a non-2xx response is closed with no event at all.
     */
    public static void makeRemoteConfigRequest(String url)
    {
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder().url(url).build();

        client.newCall(request)
                .enqueue(new Callback()
                {
                    @Override
                    public void onFailure(Call call, IOException e)
                    {
                        AppAnalytics.getInstance().configFileLoadFromServerFailed(new Exception("Config request for main config failed: " + request.url()));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException
                    {
                        if (response.isSuccessful())
                        {
                            // Reading the body with string() consumes and closes it, which is why
                            // only the unsuccessful branch closes the response explicitly.
                            String jsonData = response.body().string();
                            onRemoteConfigResponse(jsonData);
                        }
                        else
                        {
                            response.close();
                        }
                    }
                });
    }

    /**
     * Same flow as makeRemoteConfigRequest and merges into the same remote layer, but a network
     * failure also broadcasts EVENT_FAILURE so listeners can react.
     */
    public static void makeRemoteSocialConfigRequest(String url)
    {
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder().url(url).build();

        client.newCall(request)
                .enqueue(new Callback()
                {
                    @Override
                    public void onFailure(Call call, IOException e)
                    {
                        Intent intent = new Intent(EVENT_NAME);
                        intent.putExtra(EVENT_MESSAGE, EVENT_FAILURE);
                        LocalBroadcastManager.getInstance(AppContextProvider.getContext()).sendBroadcast(intent);

                        Log.error(Config.class, "ERROR while making remote social config request!");
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException
                    {
                        if (response.isSuccessful())
                        {
                            String jsonData = response.body().string();
                            onRemoteConfigResponse(jsonData);
                        }
                        else
                        {
                            response.close();
                        }
                    }
                });
    }

    /**
     * Merges a server payload into the remote layer key by key, so keys absent from the payload
     * keep their cached values. Example: cached {"config":{"a":1,"b":2}} plus payload
     * {"a":3,"c":4} gives {"config":{"a":3,"b":2,"c":4}}. Synchronized so two responses cannot
     * merge from the same base and lose one update. An empty body or a parse error changes nothing
     * and sends no broadcast.
     */
    private static synchronized void onRemoteConfigResponse(String jsonData)
    {
        if (!TextUtils.isEmpty(jsonData))
        {
            try
            {
                JSONObject config = new JSONObject(jsonData);
                Iterator<String> iterator = null;
                // Payloads may come wrapped in a "config" object or as flat key/value pairs; both
                // are read as the entries to merge.
                JSONObject source = config;
                if (config.has("config"))
                {
                    source = config.getJSONObject("config");
                    iterator = source.keys();
                }
                else
                {
                    iterator = config.keys();
                }

                // Working on a copy parsed from the current text means readers never see a
                // half-merged layer; the reference is swapped only once the merge is complete.
                JSONObject merged = new JSONObject(sRemoteConfiguration.toString());

                if (!merged.has("config"))
                {
                    merged.put("config", new JSONObject());
                }

                while (iterator.hasNext())
                {
                    String key = iterator.next();
                    String value = source.opt(key).toString();
                    String existingValue = null;
                    if (merged.getJSONObject("config").has(key))
                    {
                        existingValue = merged.getJSONObject("config").opt(key).toString();
                    }
                    // Values are compared by their string forms; a key is written only when it is
                    // new or its text differs, with the original JSON value kept rather than the
                    // string.
                    if (existingValue == null || !existingValue.equals(value))
                    {
                        merged.getJSONObject("config").put(key, source.opt(key));
                    }
                }

                sRemoteConfiguration = merged;

                // Persists the merged layer before broadcasting, so receivers reacting to success
                // find the new data in memory already.
                cacheRemoteConfiguration();

                // Broadcast the fact that we have successfully updated
                Intent intent = new Intent(EVENT_NAME);
                intent.putExtra(EVENT_MESSAGE, EVENT_SUCCESS);
                LocalBroadcastManager.getInstance(AppContextProvider.getContext()).sendBroadcast(intent);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the "config" object of the highest layer holding the key, user over remote over
     * default. A key found in no layer throws IllegalArgumentException, which propagates out of
     * every typed getter except the object lookups, whose catch blocks absorb it.
     */
    private static JSONObject getPreferredConfiguration(String key)
    {
        if (sUserConfiguration.has("config") && sUserConfiguration.optJSONObject("config").has(key))
        {
            return sUserConfiguration.optJSONObject("config");
        }
        else if (sRemoteConfiguration.has("config") && sRemoteConfiguration.optJSONObject("config").has(key))
        {
            return sRemoteConfiguration.optJSONObject("config");
        }
        else if (sDefaultConfiguration.has("config") && sDefaultConfiguration.optJSONObject("config").has(key))
        {
            return sDefaultConfiguration.optJSONObject("config");
        }
        else
        {
            throw new IllegalArgumentException("Missing configuration value for key: " + key);
        }
    }

    /**
     * Serializes the JSON object back to text and lets a Moshi adapter for the class parse it; a
     * malformed or mistyped value is logged and yields null.
     */
    private static <T> T inflateClassFromJsonData(JSONObject jsonObject, Class<T> clazz)
    {
        T resultObject = null;
        try
        {
            Moshi moshi = new Moshi.Builder().build();
            JsonAdapter<T> jsonAdapter = moshi.adapter(clazz);
            resultObject = jsonAdapter.fromJson(jsonObject.toString());
        }
        catch (IOException | JsonDataException e)
        {
            Log.error(Config.class, "ERROR while converting object from json to POJO! " + clazz.toString());
        }

        return resultObject;
    }

    /**
     * Reads from the one named layer only, with no fallback to other layers. When that layer lacks
     * the key, or configType is none of the three, optString on an empty object returns "".
     */
    public static String getPlainJsonObject(ConfigType configType, String key)
    {
        JSONObject result = new JSONObject();

        if (configType == ConfigType.USER)
        {
            if (sUserConfiguration.has("config") && sUserConfiguration.optJSONObject("config").has(key))
            {
                result = sUserConfiguration.optJSONObject("config");
            }
        }
        else if (configType == ConfigType.REMOTE)
        {
            if (sRemoteConfiguration.has("config") && sRemoteConfiguration.optJSONObject("config").has(key))
            {
                result = sRemoteConfiguration.optJSONObject("config");
            }
        }
        else if (configType == ConfigType.DEFAULT)
        {
            if (sDefaultConfiguration.has("config") && sDefaultConfiguration.optJSONObject("config").has(key))
            {
                result = sDefaultConfiguration.optJSONObject("config");
            }
        }

        return result.optString(key);
    }

    public static boolean getBoolean(String key) {
        key = getStringKey(key);
        boolean result = false;

        final JSONObject objectText = getPreferredConfiguration(key);
        if (objectText != null)
        {
            result = objectText.optBoolean(key);
        }

        return result;
    }

    /**
     * optLong also coerces numeric strings, so a user entry of "5" reads as 5; a non-numeric value
     * gives 0.
     */
    public static long getLong(String key) {
        key = getStringKey(key);
        long result = 0;

        final JSONObject objectText = getPreferredConfiguration(key);
        if (objectText != null)
        {
            result = objectText.optLong(key);
        }

        return result;
    }

    public static String getString(String key) {
        key = getStringKey(key);
        String result = "";

        final JSONObject objectText = getPreferredConfiguration(key);
        if (objectText != null)
        {
            result = objectText.optString(key);
        }

        if (isStringIndirection(result)) {
            return getString(result);
        } else {
            // replaceReplaceableTerms looks up "terms-to-replace" unconditionally, so that key
            // must exist in some layer or this call throws.
            return replaceReplaceableTerms(result);
        }
    }

    /**
     * optInt truncates numeric values and yields 0 for missing or non-numeric ones.
     */
    public static Integer getInteger(String key) {
        key = getStringKey(key);
        Integer result = 0;

        final JSONObject objectText = getPreferredConfiguration(key);
        if (objectText != null)
        {
            result = objectText.optInt(key);
        }

        return result;
    }

    public static Double getDouble(String key) {
        key = getStringKey(key);
        Double result = 0d;

        final JSONObject objectText = getPreferredConfiguration(key);
        if (objectText != null)
        {
            // Unlike the integer getters, optDouble returns NaN, not 0, for a non-numeric value.
            result = objectText.optDouble(key);
        }

        return result;
    }

    /**
     * Returns an empty array when the value is not a JSON array; non-numeric elements become 0
     * rather than being skipped, so the length always matches the JSON array.
     */
    public static Integer[] getIntegerArray(String key) {
        key = getStringKey(key);
        Integer[] result = {};

        final JSONObject objectText = getPreferredConfiguration(key);
        if (objectText != null)
        {
            JSONArray arrayText = objectText.optJSONArray(key);
            if (arrayText != null)
            {
                result = new Integer[arrayText.length()];
                for (int i = 0; i < arrayText.length(); i++) {
                    result[i] = arrayText.optInt(i);
                }
            }
        }

        return result;
    }

    /**
     * Elements are converted with optString, so numbers and booleans come back as their text and
     * the result has the same length as the JSON array.
     */
    public static String[] getStringArray(String key) {
        key = getStringKey(key);
        String[] result = {};
        JSONArray arrayText = new JSONArray();

        final JSONObject objectText = getPreferredConfiguration(key);
        if (objectText != null)
        {
            arrayText = objectText.optJSONArray(key);
            if (arrayText != null)
            {
                result = new String[arrayText.length()];
                for (int i = 0; i < arrayText.length(); i++) {
                    result[i] = arrayText.optString(i);
                }
            }
        }

        return result;
    }

    /**
     * Returns null on any failure, including a key missing from every layer or a value that is not
     * a JSON object, since those exceptions are caught below.
     */
    public static <T> T getConfigurationObject(String key, Class<T> objectType)
    {
        key = getStringKey(key);

        T result;
        try
        {
            // objectType must have an accessible no-argument constructor, or this throws and the
            // method returns null; the instance is then replaced by the Moshi result.
            result = objectType.newInstance();

            final JSONObject objectText = getPreferredConfiguration(key);
            if (objectText != null)
            {
                JSONObject childObject = objectText.optJSONObject(key);
                result = inflateClassFromJsonData(childObject, objectType);
            }
        }
        catch (Exception e)
        {
            Log.error(Config.class, "ERROR while getting configuration object " + e.getMessage() + " " + objectType.getName());
            result = null;
        }

        return result;
    }

    /**
     * Missing keys or empty arrays give a zero-length array of objectType. Elements that are not
     * JSON objects stay null at their index, for example [{...}, 5] yields a two-element array
     * whose second entry is null. An exception returns whatever had been filled so far.
     */
    public static <T> T[] getConfigurationObjectArray(String key, Class<T> objectType)
    {
        key = getStringKey(key);

        T[] initialArray = (T[]) Array.newInstance(objectType, 0);
        T[] result = initialArray;
        try
        {
            final JSONObject objectText = getPreferredConfiguration(key);
            if (objectText != null)
            {
                JSONArray arrayText = objectText.optJSONArray(key);
                if (arrayText != null && arrayText.length() > 0)
                {
                    result = (T[]) Array.newInstance(objectType, arrayText.length());
                    for (int i = 0; i < arrayText.length(); i += 1)
                    {
                        JSONObject currentAlertState = arrayText.optJSONObject(i);

                        if (currentAlertState != null)
                        {
                            result[i] = inflateClassFromJsonData(currentAlertState, objectType);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.error(Config.class, "ERROR while getting configuration object " + e.getMessage() + " " + objectType.getName());
        }

        return result;
    }

    /**
     * Returns null when no application Context is available, and every caching method then does
     * nothing.
     */
    private static SharedPreferences getSharedPrefs()
    {
        return AppContextProvider.getContext() != null ? AppContextProvider.getContext().getSharedPreferences(Config.SHARED_PREFS_NAME, Context.MODE_PRIVATE) : null;
    }

    /**
     * Stores the remote layer as text; apply writes to disk asynchronously, so a crash immediately
     * after may lose the latest merge.
     */
    private static void cacheRemoteConfiguration()
    {
        if (sRemoteConfiguration != null)
        {
            SharedPreferences prefs = getSharedPrefs();

            if (prefs != null)
            {
                try
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(REMOTE_CONFIGURATION_KEY, sRemoteConfiguration.toString(Config.DEBUG ? 4 : 0));
                    editor.apply();
                }
                catch (JSONException e)
                {
                    Log.error(Config.class, "Error while saving the remote configuration");
                }
            }
        }
    }

    /**
     * A missing, empty or unparsable cached value leaves an empty remote layer, which lookups then
     * skip.
     */
    private static void loadCachedRemoteConfiguration()
    {
        SharedPreferences prefs = getSharedPrefs();

        if (prefs != null)
        {
            try
            {
                String remoteConfigJson = prefs.getString(REMOTE_CONFIGURATION_KEY, "");

                if (!TextUtils.isEmpty(remoteConfigJson))
                {
                    sRemoteConfiguration = new JSONObject(remoteConfigJson);
                }
                else
                {
                    sRemoteConfiguration = new JSONObject();
                }
            }
            catch (JSONException e)
            {
                sRemoteConfiguration = new JSONObject();
                Log.error(Config.class, "Error while loading the cached remote configuration");
                e.printStackTrace();
            }
        }
    }

    /**
     * Changes only the in-memory user layer; cacheUserConfiguration must be called for the entry
     * to survive a restart. Values are always stored as strings, so later typed getters depend on
     * the opt* coercions.
     */
    public static void addUserConfigEntry(String name, String value)
    {
        if (sUserConfiguration != null)
        {
            try
            {
                if (!sUserConfiguration.has("config"))
                {
                    sUserConfiguration.put("config", new JSONObject());
                }
                // Putting an existing name overwrites it; the user layer takes precedence over
                // remote and default for that key from now on.
                sUserConfiguration.getJSONObject("config").put(name, value);
            }
            catch (JSONException e)
            {
                Log.error(Config.class, "Error while adding user config entry!");
            }
        }
    }

    /**
     * Removing a name that is not present changes nothing; lookups for that key fall back to the
     * remote or default layer.
     */
    public static void removeUserConfigEntry(String name)
    {
        if (sUserConfiguration != null)
        {
            try
            {
                if (!sUserConfiguration.has("config"))
                {
                    sUserConfiguration.put("config", new JSONObject());
                }
                sUserConfiguration.getJSONObject("config").remove(name);
            }
            catch (JSONException e)
            {
                Log.error(Config.class, "Error while removing user config entry!");
            }
        }
    }

    /**
     * Checks only the user layer, so a true result means the value returned by the getters comes
     * from user overrides.
     */
    public static boolean isUserConfigEntry(String name)
    {
        return (sUserConfiguration != null && sUserConfiguration.has("config") && sUserConfiguration.optJSONObject("config").has(name));
    }

    /**
     * Persists the whole user layer, including all entries added or removed since the last save.
     */
    public static void cacheUserConfiguration()
    {
        if (sUserConfiguration != null)
        {
            SharedPreferences prefs = getSharedPrefs();

            if (prefs != null)
            {
                try
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(USER_CONFIGURATION_KEY, sUserConfiguration.toString(Config.DEBUG ? 4 : 0));
                    editor.apply();
                }
                catch (JSONException e)
                {
                    Log.error(Config.class, "Error while saving the user configuration");
                }
            }
        }
    }

    /**
     * Like loadCachedRemoteConfiguration, any missing or unparsable value leaves an empty user
     * layer, so overrides from earlier sessions are dropped.
     */
    private static void loadCachedUserConfiguration()
    {
        SharedPreferences prefs = getSharedPrefs();

        if (prefs != null)
        {
            try
            {
                String userConfigJson = prefs.getString(USER_CONFIGURATION_KEY, "");

                if (!TextUtils.isEmpty(userConfigJson))
                {
                    sUserConfiguration = new JSONObject(userConfigJson);
                }
                else
                {
                    sUserConfiguration = new JSONObject();
                }
            }
            catch (JSONException e)
            {
                sUserConfiguration = new JSONObject();
                Log.error(Config.class, "Error while loading the cached user configuration");
            }
        }
    }

    public static boolean isStringIndirection(String key) {
        return (key != null) && (key.startsWith("@string/"));
    }

    public static String getStringKey(String key) {
        if (isStringIndirection(key)) {
            String refStringName = key.substring(key.indexOf("@string/") + "@string/".length());
            return refStringName;
        } else {
            return key;
        }
    }

    /**
     * "terms-to-replace" holds an array of two-string pairs [term, key]; each term found in the
     * text is replaced by getString(key). Example: pair ["{app}", "app_name"] turns "Welcome to
     * {app}" into "Welcome to " followed by the resolved app_name. Pairs are applied in array
     * order, so text inserted by one pair can be matched by a later pair.
     */
    public static String replaceReplaceableTerms(String input) {
        String result = input;
        JSONObject objectText = getPreferredConfiguration("terms-to-replace");
        if (objectText != null)
        {
            JSONArray arrayText = objectText.optJSONArray("terms-to-replace");
            if (arrayText != null)
            {
                try
                {
                    for (int i = 0; i < arrayText.length(); i++) {
                        JSONArray array = arrayText.getJSONArray(i);
                        if (array != null)
                        {
                            String[] item = new String[array.length()];
                            for (int j = 0; j < array.length(); j++) {
                                item[j] = array.optString(j);
                            }

                            // Entries that are not exactly two items long are ignored.
                            if (item.length == 2 && result.contains(item[0]))
                            {
                                result = result.replace(item[0], getString(item[1]));
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    Log.error(Config.class, "Error while replacing replaceable terms: " + e.getMessage());
                    // Any malformed entry discards all replacements made so far and returns the
                    // untouched input.
                    return input;
                }
            }
        }

        return result;
    }

    /**
     * Selects the single layer read by getPlainJsonObject.
     */
    public enum ConfigType
    {
        USER, REMOTE, DEFAULT
    }

    /**
     * Each of the classes from here down is filled by Moshi through getConfigurationObject or
     * getConfigurationObjectArray, so field names must match the JSON keys exactly.
     */
    public static class AccountsCollection
    {
        public boolean applyTermsFilter;
        public Account[] accounts;
    }

    public static class Account
    {
        public long userID;
        public String screenName;
    }

    public static class BannerAdUrls
    {
        public BannerAdUrlObject bannerAdSocialView;
        public BannerAdUrlObject bannerAdOtherView;
        public BannerAdUrlObject bannerAdLatestView;
    }

    public static class BannerAdUrlObject
    {
        public String type;
        public String adlink;
        public String phone;
        public String tablet;
    }

    public static class VotingVotesLookup
    {
        public Country[] voting_pack_1;
        public Country[] voting_pack_2;
        public Country[] voting_pack_3;
        public Country[] voting_pack_4;
    }

    public static class Country
    {
        public String name;
        public Integer value;
    }

    public static class ConfigVotingFormErrors
    {
        public ConfigVotingFormError category;
        public ConfigVotingFormError all;
        public ConfigVotingFormError email;
        public ConfigVotingFormError phone;
        public ConfigVotingFormError postcode;
    }

    public static class ConfigVotingFormError
    {
        public String title;
        public String message;
    }

    public static class ConfigSponsorTooltip
    {
        public String title;
        public String subtitle;
        public int delay;
        public String url;
    }

    public static class IAVErrorMessage
    {
        public String type;
        public int error_code;
        public String message;
        public String title;
        public String tryagain;
    }

    public static class ConfigSfx
    {
        public String relation;
        public String[] sounds;
    }

    public static class ConfigPlaylongState
    {
        public String default_package;
        public String custom_package;
        public String[] states;
    }

    public static class ConfigMidweekPlaylongState
    {
        public String poll_type;
        public String override_state;
        public String default_package;
    }

    public static class ConfigPlayAlongScoringMessages
    {
        public ConfigPlayAlongTriviaScoring trivia;
        public ConfigPlaylongPredictorScoring predictor;
    }

    public static class ConfigPlaylongPredictorScoring
    {
        public String incorrect;
        public String correct;
        public String noanswer;
    }

    public static class ConfigPlayAlongTriviaScoring
    {
        public String incorrect;
        public String correct;
        public String noanswer;
        public String well_done;
        public String bad_luck;
    }

    public static class AfterInteractionState
    {
        public String state;
        public String prefsSearchString;
    }

    public static class ConfigDebugEntry
    {
        public boolean debug;
        public String slug;
        public String title;
        public String host;
        public String apipath;
        public String pollpath;
    }

    public static class ConfigPlaylongQuizStart
    {
        public String title;
        public String question;
        public String button;
        public String button_songchoice;
    }

    public static class ConfigPlaylongQuizEnd
    {
        public String loading;
        public String title;
        public String score;
        public String out_of;
        public String correct;
        public String button;
        public String button_songchoice;
    }

    /**
     * Describes one quiz poll; its helper methods supply defaults when optional sections are
     * absent from the JSON.
     */
    public static class QuizConfigJson
    {
        public String poll_state_name;
        public String poll_reveal_name;
        public QuizEntryPropertiesJson properties;
        public QuizEntryResultJson result;
        public QuizEntryTeamPanelJson team_panel;
        public QuizEntryTimerJson timer;
        public String poll_type;

        public Boolean isTimedPoll()
        {
            if (timer != null)
            {
                return timer.timed;
            }

            return false;
        }

        /**
         * A positive caller-supplied duration always wins; otherwise a positive duration from the
         * timer section is used, and 30 seconds is the fallback. Example: getTimerDuration(0f)
         * with timer.duration 15 returns 15, and with no timer returns 30.
         */
        public Float getTimerDuration(Float defaultDuration)
        {
            if (defaultDuration > 0)
            {
                return defaultDuration;
            }
            else
            {
                if (timer != null && timer.duration != null && timer.duration > 0)
                {
                    return timer.duration;
                }
            }

            return 30f;
        }

        public Boolean shouldHideOnTimeUp()
        {
            if (timer != null)
            {
                return timer.hide_on_timeup;
            }

            return true;
        }

        public String getWaitMessage()
        {
            if (result != null && result.wait_message != null)
            {
                return getString(result.wait_message);
            }

            return "";
        }

        /**
         * With no properties section the percentages and correct answer default to shown and the
         * auto-reveal delay to 2.
         */
        public Boolean shouldShowPercentages()
        {
            if (properties != null)
            {
                return properties.show_percentage;
            }

            return true;
        }

        public Boolean shouldShowCorrectAnswer()
        {
            if (properties != null)
            {
                return properties.show_correct;
            }

            return true;
        }

        public Float getAutoRevealDelay()
        {
            if (properties != null)
            {
                return properties.auto_reveal_delay;
            }

            return 2f;
        }

        public static class QuizEntryTimerJson
        {
            public Float duration;
            public String title;
            public Boolean hide_on_timeup;
            public Boolean timed;
        }

        public static class QuizEntryTeamPanelJson
        {
            public Boolean use_poll_title;
            public String subtitle;
            public String title;
        }

        public static class QuizEntryResultJson
        {
            public String wait_title;
            public Boolean scores;
            public Boolean wait_button;
            public String wait_message;
        }

        public static class QuizEntryPropertiesJson
        {
            public Boolean auto_reveal;
            public Boolean number_as_image;
            public Boolean number_as_icon;
            public String[] choice_options;
            public Boolean show_correct;
            public Boolean show_percentage;
            public Float auto_reveal_delay;
        }
    }

    public static class AdditionalMenuOption
    {
        public String id;
        public String title;
        public String url;
        public boolean visible;
    }
}
