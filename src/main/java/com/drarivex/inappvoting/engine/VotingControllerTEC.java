/*
 * Bridges the app's in-app voting screens to the TEC SDK: it starts the SDK with a persisted
 * device id, mirrors the SDK's vars into fields, and sends votes, license logins, support reports
 * and heartbeats through mTEC.api. Results come back through SDK callbacks, which update the
 * fields, append VotingHistoryItem records to VotingHistoryDB and notify weakly held
 * CommonVotingListener objects. initialise must run first; until its callback sets mInitialized,
 * the vote, login, report and ping calls do nothing and the getters return defaults. The getters
 * read the fields back through getVotingVars, which writes them into the vars JSON first.
 * Locked-vote counts and the unlock click are stored in preferences keyed by service id and vote
 * id, and the last read live message is stored in a single preference.
 */
package com.drarivex.inappvoting.engine;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.tectonicinteractive.SDK.TEC;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem.VotingItemType;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.engine.types.ContestantJson.ContestantData;
import com.drarivex.shared.engine.types.ContestantJson.ContestantTeam;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance reached through getInstance. SDK callbacks and app calls both change its
 * fields, and only the countdown start and stop methods are synchronized.
 */
public class VotingControllerTEC implements CommonVotingInterface {

    private static VotingControllerTEC sInstance = null;

    /**
     * Taken once, at construction, from the SDK's own singleton.
     */
    private final TEC mTEC = TEC.getInstance();
    /**
     * Set by initialise. It is used for the SDK init call and as part of every preference key
     * built by the two pref-name helpers.
     */
    private String mTECServiceId;

    private VotingHistoryDB mHistoryDB = null;

    /**
     * Vars object last fetched by updateFromTECVars. getVotingVars writes the cached fields back
     * into it, so the public getters return field values rather than the raw fetched values.
     */
    private JSONObject mVars = null;

    /**
     * Becomes true only in handleInitialised, when the SDK reports 0 or -1. It is never reset to
     * false here.
     */
    private boolean mInitialized = false;

    private int mVotesLeft = 0; // number of votes left
    private int mResetVotesLimit = 0; // how many votes are allowed (reset limit)
    /**
     * Mirrors the devicesPerId var. It is also overwritten directly by the devicesPerId push
     * handler.
     */
    private int mDevicesPerId = 0;
    private boolean mAuthenticated = false;
    private boolean mVoteVisible = false;
    private boolean mVoteOpen = false;
    private String mLiveMsg = "";
    private JSONArray mContestants = null;
    private boolean mAdsEnabled = false;
    /**
     * Stays -1 until the vars supply voteId, so a pref key built before then ends in "-window--1".
     */
    private int mVoteId = -1;
    /**
     * Number of votes held back until the user unlocks them. getUnlockedVotesLeft subtracts it
     * from mVotesLeft, and setNumberOfLockedVotes persists it per service and vote id.
     */
    private int mVotesLocked = 0;
    private String mAndroidId = "";
    private boolean mNewLiveMsgWaiting = false; // whether we have a new message waiting to be read

    /**
     * Wall-clock millis of the last heartbeat sent. Starting at 0 lets the first pingVoteServer
     * call pass the interval check.
     */
    public Long mDatetimeLastPing = 0l;

    /**
     * Weak references keep registered listeners from being held alive by this singleton. Cleared
     * entries are pruned in addListener and skipped by the null checks when notifying.
     */
    private ArrayList<WeakReference<CommonVotingListener>> mListeners = new ArrayList<WeakReference<CommonVotingListener>>();

    /**
     * Moves through Initializing, Ready, NotRegistered, Registering, SendingVote and SendingReport
     * as the calls and callbacks below change it.
     */
    private VotingStatus mStatus = VotingStatus.StatusNotInitialized;

    private Timer mCountdownTimer;
    private TimerTask mCountdownTimerTask;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that first
     * calls getInstance. That thread must have a Looper, or construction throws.
     */
    private final Handler mCountdownHandler = new Handler();
    /**
     * Tick count passed to handleVoteTimedOut. It is reset to 0 whenever a new countdown starts.
     */
    private int seconds_since_vote_sent = 0;

    /**
     * Holder idiom: the JVM initialises VotingControllerTECHolder on the first call here, which
     * creates the instance lazily and exactly once.
     */
    public static VotingControllerTEC getInstance() {
        return VotingControllerTECHolder.sInstance;
    }

    private static class VotingControllerTECHolder {
        static VotingControllerTEC sInstance = new VotingControllerTEC();
    }


    /**
     * Drops listener entries whose referent has been garbage collected.
     */
    private void cleanupListeners()
    {
        // cleanup unused weak references
        if (mListeners.size() != 0) {
            // Note: get() will return NULL if the referenced object has gone
            for (int i = mListeners.size(); i > 0; i--) {
                // Walks from the end so that remove(i - 1) only shifts entries that have already
                // been visited.
                WeakReference<CommonVotingListener> l = mListeners.get(i - 1);
                if (l.get() == null) mListeners.remove(i - 1);
            }
        }
    }

    @Override
    public void addListener(CommonVotingListener l) {
        cleanupListeners();

        // Compares by identity, so adding the same listener twice keeps one entry.
        for (WeakReference<CommonVotingListener> listener : mListeners)
        {
            if (listener.get() == l) return;
        }
        mListeners.add(new WeakReference<CommonVotingListener>(l));
    }

    @Override
    public boolean removeListener(CommonVotingListener l) {
        // Delegates to the shared helper and reports true whatever it found.
        Utils.removeWeakReference(mListeners, l);
        return true;
    }

    @Override
    public String getDeviceID()
    {
        return mAndroidId;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    private String getLockedVotePrefName(String service_id, int vote_id)
    {
        // For example, service "abc" and vote 7 give "votes-locked-sid-abc-window-7", so each vote
        // window keeps its own locked count.
        return String.format("votes-locked-sid-%s-window-%d", service_id, vote_id);
    }

    private String getUnlockedClickedPrefName(String service_id, int vote_id)
    {
        // Same key scheme as the locked-count key, for the flag saved by
        // setUserClickedUnlockedVotes.
        return String.format("unlocked-clicked-sid-%s-window-%d", service_id, vote_id);
    }

    @Override
    public void initialise(Context context, String service_id)
    {
        mTECServiceId = service_id;

        // A device id saved by an earlier launch is reused, so the id sent to the SDK stays stable
        // across runs.
        mAndroidId = GameUtils.getStringPref("device_id", "");
        if(mAndroidId.isEmpty())
        {
            // The config chooses between the platform ANDROID_ID and an app-generated id. This
            // choice is made only when no id has been saved yet.
            boolean use_hardware = Config.getBoolean("hardware-device-id");
            if(use_hardware) {
                mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                mAndroidId = Utils.generateUniqueAppID();
            }
            // Saved immediately, so later launches keep this id even if the config flag changes.
            GameUtils.saveStringPref("device_id", mAndroidId);
        }

        // Status stays Initializing until the asynchronous init callback sets it again.
        mStatus = VotingStatus.StatusInitializing;

        mHistoryDB = new VotingHistoryDB(context);

        // Init is asynchronous; its callback hands the result code to handleInitialised.
        mTEC.init(mTECServiceId, getDeviceID(), new TEC.ApiResponseHandler() {
            @Override
            public void callback(int error, Object data) {
                handleInitialised(error, data);
            }
        });
    }

    // ---------------------- //
    // TEC Setup / Callbacks
    // ---------------------- //


    private void handleInitialised(int error, Object data)
    {
        // log initialised
        VotingHistoryItem historyItem = new VotingHistoryItem();

        // Both -1 and 0 are logged as a successful initialisation. Any other code is logged as a
        // failure, with the code in the error text.
        if(error == -1)
        {
            historyItem.setType(VotingItemType.VotingItemTypeInitialisationOk);
        }
        else if(error == 0)
        {
            historyItem.setType(VotingItemType.VotingItemTypeInitialisationOk);
        }
        else
        {
            historyItem.setType(VotingItemType.VotingItemTypeInitialisationFailed);
            historyItem.setError("tec error code: " + error);
        }
        historyItem.setUser(getDeviceID());
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();

        // mInitialized must be set before updateFromTECVars, because that method's isAuthenticated
        // and getLiveMsg calls go through getVotingVars, which returns null while it is false and
        // so yields false and "".
        if (error == 0)
        {
            mInitialized = true;
            mStatus = VotingStatus.StatusReady;

            updateFromTECVars();

            // Only this branch registers the var-change handlers. The -1 branch below refreshes
            // and sends a heartbeat instead.
            setupCallbacks();
        } else if (error == -1) {
            // we are already initialised.. ping and update vars
            mInitialized = true;
            mStatus = VotingStatus.StatusReady;

            updateFromTECVars();

            // Throttled by the minimum ping interval, so this may send nothing.
            pingVoteServer();
        } else {

            // On failure, listeners receive the raw SDK error code, and mInitialized stays false.
            mStatus = VotingStatus.StatusNotInitialized;

            for (WeakReference<CommonVotingListener> l : mListeners)
            {
                if (l.get() != null) l.get().handleInitFailed(error);
            }
        }
    }

    /**
     * Copies the SDK vars into the fields, recomputes locked votes, and notifies listeners. Each
     * key is read in its own try block, so a missing key keeps that field's previous value while
     * the others still update.
     */
    private void updateFromTECVars()
    {
        // Replaces the cached object, discarding anything getVotingVars wrote into the previous
        // one.
        mVars = mTEC.getVars();

        // update our status
        try {
            mVotesLeft = mVars.getInt("votesLeft");
        } catch (JSONException e_votesLeft) {
            e_votesLeft.printStackTrace();
        }

        try {
            mResetVotesLimit = mVars.getInt("resetVotesLimit");
        } catch (JSONException e_resetVotesLimit) {
            e_resetVotesLimit.printStackTrace();
        }

        try {
            mDevicesPerId = mVars.getInt("devicesPerId");
        } catch (JSONException e_devicesPerId) {
            e_devicesPerId.printStackTrace();
        }

        try {
            mAuthenticated = mVars.getBoolean("authenticated");
        } catch (JSONException e_authenticated) {
            e_authenticated.printStackTrace();
        }

        try {
            mVoteVisible = mVars.getBoolean("voteVisible");
        } catch (JSONException e_voteVisible) {
            e_voteVisible.printStackTrace();
        }

        try {
            mLiveMsg = mVars.getString("liveMsg");
        } catch (JSONException e_liveMsg) {
            e_liveMsg.printStackTrace();
        }

        try {
            mContestants = mVars.getJSONArray("contestants");
        } catch (JSONException e_contestants) {
            e_contestants.printStackTrace();
        }

        try {
            mVoteId = mVars.getInt("voteId");
        } catch (JSONException e_voteId) {
            e_voteId.printStackTrace();
        }

        try {
            boolean vote_open = mVars.getBoolean("voteOpen");
            // Logged only on an actual change, so repeated refreshes with the same value add no
            // history entries.
            if (mVoteOpen != vote_open)
            {
                mVoteOpen = vote_open;

                logVoteOpenChanged(mVoteOpen);
            }
        } catch (JSONException e_voteOpen) {
            e_voteOpen.printStackTrace();
        }

        try {
            mAdsEnabled = mVars.getBoolean("adsEnabled");
        } catch (JSONException e_adsEnabled) {
            e_adsEnabled.printStackTrace();
        }

        // -1 means nothing has been saved for this service and vote. A saved 0 skips the branch
        // below and stays 0, so an unlocked window remains unlocked across refreshes.
        int num_locked = GameUtils.getIntPref(getLockedVotePrefName(mTECServiceId, mVoteId), -1);
        if (num_locked != 0)
        {
            // Odd/even mode derives the count from the reset limit. A limit of 2 gives 1; an even
            // limit such as 10 gives 8; an odd limit such as 9 gives 8; negative results are
            // clamped to 0.
            boolean oddevenlockedvotes = Config.getBoolean("voting-odd-even-locked-votes");
            if(oddevenlockedvotes == true) {
                // take away one to make odd
                // take away 2 to make even
                if(mResetVotesLimit == 2) {
                    num_locked = 1;
                } else {
                    if(mResetVotesLimit % 2 == 0) {
                        num_locked = mResetVotesLimit - 2;
                    } else {
                        num_locked = mResetVotesLimit - 1;
                    }
                }
                if (num_locked < 0) num_locked = 0;
                setNumberOfLockedVotes(num_locked);
            }
            else if (!mAdsEnabled)
            {
                // With ads disabled, nothing is locked.
                setNumberOfLockedVotes(0);
            }
            else
            {
                // Otherwise a fixed count from config is locked, whatever was saved before.
                setNumberOfLockedVotes(Config.getInteger("voting-locked-votes"));
            }
        } else {
            // Re-saves 0 and still fires handleLockedVotesChanged and a history entry on every
            // refresh.
            setNumberOfLockedVotes(num_locked);
        }

        boolean override_vote_visible = Config.getBoolean("inapp-voting-vote-visible-override");
        // The config override forces the vote to be visible whatever the server sent. The same
        // override is re-applied in getVotingVars and in the voteVisible handler.
        if(override_vote_visible == true) {
            mVoteVisible = true;
        }

        // Only sets the flag; it is cleared by setLiveMsgRead, not here.
        if (isNewMessage(getLiveMsg())) mNewLiveMsgWaiting = true;

        // Logs and notifies even when the count has not changed.
        updateVotesLeft(mVotesLeft);

        // Overwrites the StatusReady set by handleInitialised, so an unauthenticated device ends
        // up as NotRegistered.
        if (isAuthenticated())
        {
            mStatus = VotingStatus.StatusReady;
        }
        else
        {
            mStatus = VotingStatus.StatusNotRegistered;
        }

        // Fired on every refresh, including those triggered from the var-change handlers, not only
        // the first one.
        for (WeakReference<CommonVotingListener> l : mListeners)
        {
            if (l.get() != null) l.get().handleInitCompleted();
        }
    }

    /**
     * Registers one push handler per var name. Each handler acts only when the pushed value is a
     * String, checked by exact class.
     */
    private void setupCallbacks()
    {
        mTEC.onUpdateVar("liveMsg", new TEC.ApiResponseHandler() {
            @Override
            public void callback(int error, Object data) {
                if (data.getClass() == String.class) {
                    mLiveMsg = (String)data;

                    // A pushed message that matches the last read one, ignoring case, does not
                    // raise the new-message flag.
                    if (isNewMessage(getLiveMsg())) mNewLiveMsgWaiting = true;

                    for (WeakReference<CommonVotingListener> l : mListeners)
                    {
                        if (l.get() != null) l.get().handleBroadcastLiveMsgChanged((String)data);
                    }
                }
            }
        });

        mTEC.onUpdateVar("adsEnabled", new TEC.ApiResponseHandler() {
            @Override
            public void callback(int error, Object data) {
                if (data.getClass() == String.class) {
                    boolean data_result = true;
                    // Any text other than "true", ignoring case, counts as false.
                    if (!((String)data).equalsIgnoreCase("true")) data_result = false;
                    mAdsEnabled = data_result;
                    if (!mAdsEnabled)
                    {
                        setNumberOfLockedVotes(0);
                    }
                    else
                    {
                        // The unlock click decides whether the fixed config count is re-locked or
                        // the saved count is kept.
                        boolean user_unlocked = GameUtils.getBooleanPref(getUnlockedClickedPrefName(mTECServiceId, mVoteId), false);

                        if (!user_unlocked)
                        {
                            setNumberOfLockedVotes(Config.getInteger("voting-locked-votes"));
                        }
                        else
                        {
                            int num_locked = GameUtils.getIntPref(getLockedVotePrefName(mTECServiceId, mVoteId), -1);
                            setNumberOfLockedVotes(num_locked);
                        }
                    }

                    // The refresh re-derives locked votes from the count just saved. For example,
                    // with ads on, no click and a config count of 8, it saves 8, and the refresh
                    // reads 8 (non-zero) and applies the config rules again.
                    updateFromTECVars();

                    for (WeakReference<CommonVotingListener> l : mListeners)
                    {
                        if (l.get() != null) l.get().handleBroadcastAdsEnabledChanged(mAdsEnabled);
                    }
                }
            }
        });

        mTEC.onUpdateVar("voteOpen", new TEC.ApiResponseHandler() {
            @Override
            public void callback(int error, Object data) {
                if (data.getClass() == String.class) {

                    // Refreshes first, then applies the pushed string, so the pushed value takes
                    // precedence. Because the field is compared before each write, a change is
                    // logged once.
                    updateFromTECVars();

                    boolean vote_open = ((String)data).equalsIgnoreCase("true") ? true : false;
                    if (mVoteOpen != vote_open)
                    {
                        mVoteOpen = vote_open;

                        logVoteOpenChanged(mVoteOpen);
                    }

                    for (WeakReference<CommonVotingListener> l : mListeners)
                    {
                        if (l.get() != null) l.get().handleBroadcastVotingOpenStateChanged(mVoteOpen);
                    }
                }
            }
        });

        mTEC.onUpdateVar("voteVisible", new TEC.ApiResponseHandler() {
            @Override
            public void callback(int error, Object data) {
                if (data.getClass() == String.class) {

                    updateFromTECVars();

                    // The override wins over the pushed value, matching updateFromTECVars.
                    boolean override_vote_visible = Config.getBoolean("inapp-voting-vote-visible-override");
                    if(override_vote_visible == true) {
                        mVoteVisible = true;
                    } else {
                        mVoteVisible = ((String)data).equalsIgnoreCase("true") ? true : false;
                    }

                    for (WeakReference<CommonVotingListener> l : mListeners)
                    {
                        if (l.get() != null) l.get().handleBroadcastVotingVisibleStateChanged(mVoteVisible);
                    }
                }
            }
        });

        mTEC.onUpdateVar("resetVotesLimit", new TEC.ApiResponseHandler() {
            @Override
            public void callback(int error, Object data) {
                if (data.getClass() == String.class) {

                    // After the refresh, the pushed limit replaces the field and also becomes the
                    // votes left. For example, "20" sends handleVotesLeftChanged(20) before
                    // handleBroadcastVotesAvailableChanged.
                    updateFromTECVars();

                    mResetVotesLimit = Integer.valueOf((String)data);

                    updateVotesLeft(mResetVotesLimit);

                    for (WeakReference<CommonVotingListener> l : mListeners)
                    {
                        if (l.get() != null) l.get().handleBroadcastVotesAvailableChanged();
                    }
                }
            }
        });

        mTEC.onUpdateVar("contestants", new TEC.ApiResponseHandler() {
            @Override
            public void callback(int error, Object data) {
                if (data.getClass() == String.class) {
                    try {
                        // If parsing fails, the previous array is kept and listeners are not
                        // notified.
                        mContestants = new JSONArray((String)data);

                        for (WeakReference<CommonVotingListener> l : mListeners)
                        {
                            if (l.get() != null) l.get().handleBroadcastContestantsUpdated();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        mTEC.onUpdateVar("devicesPerId", new TEC.ApiResponseHandler() {
            @Override
            public void callback(int error, Object data) {
                if (data.getClass() == String.class) {
                    // Updates only this field; unlike most handlers here, it does not refresh the
                    // other vars.
                    mDevicesPerId = Integer.valueOf((String)data);

                    for (WeakReference<CommonVotingListener> l : mListeners)
                    {
                        if (l.get() != null) l.get().handleBroadcastDevicesPerIdUpdated();
                    }
                }
            }
        });
    }

    // ---------------------- //
    // End TEC Callbacks
    // ---------------------- //

    // ---------------------- //
    // Voting
    // ---------------------- //

    @Override
    public void pingVoteServer()
    {
        if (mInitialized)
        {
            // only ping the server if it's been more than x minutes since last
            int minPingInSeconds = Config.getInteger("inapp-voting-tec-min-ping-time");
            // The config value is multiplied by 60 and then by 1000. For example, 5 gives 300000
            // ms, and a heartbeat is sent only when at least that long has passed since the
            // previous one.
            Long minPingInMS = (minPingInSeconds * 60l) * 1000l;

            Long dateTimeNowMS = DateTime.now().getMillis();
            Long diffSinceLastPingMS = dateTimeNowMS - mDatetimeLastPing;
            if (diffSinceLastPingMS >= minPingInMS)
            {
                // Stamped before the request, so a failed heartbeat still waits out the full
                // interval.
                mDatetimeLastPing = dateTimeNowMS;

                // The heartbeat's response is ignored.
                mTEC.api("hb", new JSONObject(), new TEC.ApiResponseHandler() {
                    @Override
                    public void callback(int error, Object data) {

                    }
                });
            }
        }
    }

    /**
     * Writes a VoteOpened or VoteClosed history entry tagged with the current vote id.
     */
    private void logVoteOpenChanged(boolean vote_open)
    {
        VotingHistoryItem historyItem = new VotingHistoryItem();
        if (vote_open)
            historyItem.setType(VotingItemType.VotingItemTypeVoteOpened);
        else
            historyItem.setType(VotingItemType.VotingItemTypeVoteClosed);
        historyItem.setVoteId(mVoteId);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }

    /**
     * Sets the count, writes it to the history DB without the analytics log call, and notifies
     * listeners.
     */
    private void updateVotesLeft(int votes_left)
    {

        mVotesLeft = votes_left;

        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingItemType.VotingItemTypeVotesUpdated);
        historyItem.setVotesLeft(votes_left);
        mHistoryDB.addHistoryItem(historyItem);

        for (WeakReference<CommonVotingListener> l : mListeners)
        {
            if (l.get() != null) l.get().handleVotesLeftChanged(votes_left);
        }
    }

    @Override
    public void voteForContestant(int contestant_id, String contestant_name, String iab_order_id,
                                     String iab_order_data, String iab_order_signature, String iab_currency_code)
    {
    }

    /**
     * Sends one vote. It does nothing, and tells no listener, unless the SDK is initialised and
     * the device is authenticated.
     */
    @Override
    public void voteForContestant(int contestant_id, final String contestant_name)
    {
        if (mInitialized && isAuthenticated())
        {
            // Status is reset to Ready at the start of the response callback, whatever the
            // outcome.
            mStatus = VotingStatus.StatusSendingVote;

            VotingHistoryItem historyItem = new VotingHistoryItem();
            historyItem.setType(VotingItemType.VotingItemTypeVotesSent);
            historyItem.setVotes(1);
            historyItem.setContestant(contestant_name);
            mHistoryDB.addHistoryItem(historyItem);
            // The sent entry is recorded before the request, so history shows the attempt even
            // when a confirmed or failed entry never follows.
            historyItem.logItemToFlurry();

            final int contestant_index = contestant_id; // this is our contestant ID

            JSONObject vote_data = new JSONObject();
            try {
                vote_data.put("contestantId", contestant_index);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The timer starts before the request and is stopped at the top of the callback, so
            // listeners receive ticks only while the response is outstanding.
            startTimeoutTimer();

            mTEC.api("vote", vote_data, new TEC.ApiResponseHandler() {
                @Override
                public void callback(final int error, Object data) {

                    mStatus = VotingStatus.StatusReady;

                    stopTimeout();

                    String err_msg = "";
                    int err_code = 0;
                    boolean success = false;

                    // A votesLeft value in a JSONObject response is applied whether or not the
                    // vote succeeded.
                    try {
                        if (data.getClass() == JSONObject.class) {
                            int votes_left = ((JSONObject)data).getInt("votesLeft");
                            updateVotesLeft(votes_left);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Error 0 means the server answered; the success flag then decides between
                    // confirmed and failed.
                    if (error == 0) // we've got a response good/bad
                    {
                        try {
                            if (data.getClass() == JSONObject.class) {
                                success = ((JSONObject)data).getBoolean("success");
                            }
                        } catch (JSONException e) {
                            success = false;
                            e.printStackTrace();
                        }

                        if (success == true)
                        {
                            // completed vote
                            VotingHistoryItem historyItem = new VotingHistoryItem();
                            historyItem.setType(VotingItemType.VotingItemTypeVotesConfirmed);
                            historyItem.setVotes(1);
                            historyItem.setContestant(contestant_name);
                            mHistoryDB.addHistoryItem(historyItem);
                            historyItem.logItemToFlurry();

                            for (WeakReference<CommonVotingListener> l : mListeners)
                            {
                                if (l.get() != null) l.get().handleVoteCompleted(contestant_name, "");
                            }
                        }
                        else
                        {

                            // err_msg stays "" when the data is not a JSONObject, and becomes
                            // "Unknown error" when the message key is missing.
                            try {
                                if (data.getClass() == JSONObject.class) {
                                    err_msg = ((JSONObject)data).getString("message");
                                }
                            } catch (JSONException e) {
                                err_msg = "Unknown error";
                                e.printStackTrace();
                            }

                            try {
                                if (data.getClass() == JSONObject.class) {
                                    err_code = ((JSONObject)data).getInt("error");
                                }
                            } catch (JSONException e) {
                                // A missing error key leaves the code at 0.
                                err_code = 0;
                                e.printStackTrace();
                            }

                            // failed to complete vote
                            VotingHistoryItem historyItem = new VotingHistoryItem();
                            historyItem.setType(VotingItemType.VotingItemTypeVotesFailed);
                            historyItem.setVotes(1);
                            historyItem.setContestant(contestant_name);
                            historyItem.setError(err_msg);
                            mHistoryDB.addHistoryItem(historyItem);
                            historyItem.logItemToFlurry();

                            for (WeakReference<CommonVotingListener> l : mListeners)
                            {
                                if (l.get() != null) l.get().handleVoteFailedWithMessage(err_msg, err_code, contestant_index, contestant_name, "");
                            }
                        }
                    }
                    else
                    {

                        try {
                            if (data.getClass() == JSONObject.class) {
                                err_msg = ((JSONObject)data).getString("message");
                            }
                        } catch (JSONException e) {
                            // A missing message key falls back to the SDK code, for example "tec
                            // error code: 3".
                            err_msg = "tec error code: " + error;
                            e.printStackTrace();
                        }

                        try {
                            if (data.getClass() == JSONObject.class) {
                                err_code = ((JSONObject)data).getInt("error");
                            }
                        } catch (JSONException e) {
                            err_code = 0;
                            e.printStackTrace();
                        }

                        // A plain String response is used as the message only when no message was
                        // found above.
                        if((err_msg == null || err_msg.length() == 0) && (data.getClass() == String.class))
                        {
                            err_msg = (String)data;
                        }

                        // failed to complete vote
                        VotingHistoryItem historyItem = new VotingHistoryItem();
                        historyItem.setType(VotingItemType.VotingItemTypeVotesFailed);
                        historyItem.setVotes(1);
                        historyItem.setContestant(contestant_name);
                        historyItem.setError(err_msg);
                        mHistoryDB.addHistoryItem(historyItem);
                        historyItem.logItemToFlurry();

                        for (WeakReference<CommonVotingListener> l : mListeners)
                        {
                            if (l.get() != null) l.get().handleVoteFailedWithMessage(err_msg, err_code, contestant_index, contestant_name, "");
                        }
                    }
                }
            });
        }
    }

    /**
     * Marks registration as in progress and sends two notifications in order: registering first,
     * then not-registered.
     */
    @Override
    public void informListenersStartRegistration()
    {
        mStatus = VotingStatus.StatusRegistering;

        // inform registration in progress
        for (WeakReference<CommonVotingListener> l : mListeners)
        {
            if (l.get() != null) l.get().handleRegisteringInProgress();
        }

        // we were previously init complete, but now registering
        for (WeakReference<CommonVotingListener> l : mListeners)
        {
            if (l.get() != null) l.get().handleInitNotRegisterd();
        }
    }

    /**
     * Sends a license login. It does nothing before initialisation, and the result goes to
     * processRegistrationResponse.
     */
    @Override
    public void registerLicense(String signature, String base64_license)
    {
        if (mInitialized)
        {
            mStatus = VotingStatus.StatusRegistering;

            final JSONObject register_data = new JSONObject();
            try {
                // The login payload carries a fixed source together with the caller's signature
                // and base64 license.
                register_data.put("source", "google");
                register_data.put("signature", signature);
                register_data.put("license", base64_license);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mTEC.api("login", register_data, new TEC.ApiResponseHandler() {
                @Override
                public void callback(int error, Object data) {
                    processRegistrationResponse(error, data);
                }
            });
        }
    }

    /**
     * Success requires error 0 and a JSONObject whose success is true. Every other response,
     * including error 0 with success false, takes the failure path below.
     */
    private void processRegistrationResponse(int error, Object data)
    {
        boolean success = false;

        if (error == 0)
        {
            try {
                if (data.getClass() == JSONObject.class) {
                    success = ((JSONObject)data).getBoolean("success");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (success == true)
            {
                mAuthenticated = true;
                mStatus = VotingStatus.StatusReady;

                VotingHistoryItem historyItem = new VotingHistoryItem();
                historyItem.setType(VotingItemType.VotingItemTypeLoginOK);
                mHistoryDB.addHistoryItem(historyItem);
                historyItem.logItemToFlurry();


                // inform listeners
                for (WeakReference<CommonVotingListener> l : mListeners)
                {
                    if (l.get() != null) l.get().handleRegistrationLoginOK();
                }
            }
        }

        if (success == false)
        {
            mStatus = VotingStatus.StatusNotRegistered;

            String err_msg = "";
            try {
                if (data.getClass() == JSONObject.class) {
                    err_msg = ((JSONObject)data).getString("message");
                } else if (data.getClass() == String.class) {
                    err_msg = (String)data;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Without a message from the response, the error code is used instead.
            if (err_msg.isEmpty()) // if tec message didn't give us one, create default
            {
                err_msg = "tec error code: " + error;
            }

            // Code 104, or either of these texts ignoring case, is treated as the per-id device
            // limit. Listeners then receive handleInitLimitReached instead of a login failure.
            if (error == 104 || err_msg.equalsIgnoreCase("limit reached") || err_msg.equalsIgnoreCase("maximum number of devices registered")) // # of devices registered has been reached
            {
                mStatus = VotingStatus.StatusNotRegisteredLimitReached;
                // we've hit the limit of # device ids allowed to be registered.. inform user
                for (WeakReference<CommonVotingListener> l : mListeners)
                {
                    if (l.get() != null) l.get().handleInitLimitReached();
                }
            }
            else
            {
                for (WeakReference<CommonVotingListener> l : mListeners)
                {
                    if (l.get() != null) l.get().handleRegistrationLoginFailed(err_msg);
                }
            }

            // LoginFailed is recorded for both failure branches.
            VotingHistoryItem historyItem = new VotingHistoryItem();
            historyItem.setType(VotingItemType.VotingItemTypeLoginFailed);
            historyItem.setError(err_msg);
            mHistoryDB.addHistoryItem(historyItem);
            historyItem.logItemToFlurry();
        }
    }

    /**
     * Appends the user id, device details and recent history to the report's question text, then
     * sends it. Status returns to Ready when the response arrives.
     */
    @Override
    public void sendReport(JSONObject report, final String question)
    {
        if (mInitialized)
        {
            mStatus = VotingStatus.StatusSendingReport;


            final int max_report_size = Config.getInteger("voting-report-max-size");
            // Assumes about 50 characters per history line. For example, a 5000 limit fetches at
            // most 100 entries.
            final int max_items = (int)(max_report_size / 50);

            final String androidOS = Build.VERSION.RELEASE;
            final String manufacturer = Build.MANUFACTURER;
            final String model = Build.MODEL;
            final String device_info = String.format("\nDevice: %s:%s:%s", manufacturer, model, androidOS);
            final String user_info = String.format("\nUserId: %s", getDeviceID());

            String history_string = "\n ---- REPORT START ----\n* ";
            List<VotingHistoryItem> entries = mHistoryDB.getAllHistory(max_items);
            if (entries != null && entries.size() > 0) {
                // The loop stops right after the text first exceeds the limit, so the entry that
                // crossed it is kept; the final truncation below trims the excess.
                for (int i = entries.size() - 1; i >= 0; i--) // walk the entries from the last one to the first
                {
                    final VotingHistoryItem item = entries.get(i);
                    history_string += item.getReadableText() + "\n* ";

                    if (history_string.length() > max_report_size) break;
                }
            }
            history_string += "\n---- REPORT END ---- ";

            // If the report has no question key, the exception skips the extension and the report
            // is sent unchanged.
            try {
                String extended_question = report.getString("question");
                extended_question += user_info;
                extended_question += device_info;
                extended_question += history_string;
                // The combined text is cut to the limit, so with a 5000 limit, characters beyond
                // 5000 (usually the tail of the history) are dropped.
                if (extended_question.length() > max_report_size) {
                    extended_question = extended_question.substring(0, max_report_size);
                }

                report.put("question", extended_question);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            mTEC.api("question", report, new TEC.ApiResponseHandler() {
                @Override
                public void callback(final int error, Object data) {
                    mStatus = VotingStatus.StatusReady;

                    // This message is only written to history; listeners receive an empty message
                    // and code 201.
                    String err_msg = "tec error code: " + error;

                    boolean success = false;
                    try {
                        if (data.getClass() == JSONObject.class) {
                            success = ((JSONObject)data).getBoolean("success");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A report counts as sent only when the SDK returned 0 and the server reported
                    // success.
                    if (error == 0 && success == true)
                    {
                        VotingHistoryItem historyItem = new VotingHistoryItem();
                        historyItem.setType(VotingItemType.VotingItemTypeReportSent);
                        historyItem.setText(question);
                        mHistoryDB.addHistoryItem(historyItem);
                        historyItem.logItemToFlurry();

                        for (WeakReference<CommonVotingListener> l : mListeners)
                        {
                            if (l.get() != null) l.get().handleReportCompleted();
                        }
                    }
                    else
                    {
                        // report failed
                        VotingHistoryItem historyItem = new VotingHistoryItem();
                        historyItem.setType(VotingItemType.VotingItemTypeReportSentFailed);
                        historyItem.setError(err_msg);
                        mHistoryDB.addHistoryItem(historyItem);
                        historyItem.logItemToFlurry();

                        for (WeakReference<CommonVotingListener> l : mListeners)
                        {
                            if (l.get() != null) l.get().handleReportFailed("", 201);
                        }
                    }
                }
            });
        }
    }

    /**
     * A contestant is votable only when its tec_enabled value is exactly 1. A null contestant
     * gives false.
     */
    @Override
    public boolean isContestantVotable(ContestantJson contestant)
    {
        boolean result = false;

        if (contestant == null)
        {
            // no contestant.. nothing to check
            return result;
        }

        if (contestant.tec_enabled == 1) result = true;

        return result;
    }

    @Override
    public boolean hasContestantBeenVotedFor(ContestantJson contestant)
    {
        // Returns false regardless of the contestant.
        return false;
    }

    @Override
    public boolean isContestantWinnerPresent()
    {
        return false;
    }

    /**
     * Builds ContestantJson objects from the server contestant array. It returns an empty list
     * before initialisation or when the array is missing or empty.
     */
    private List<ContestantJson> generateTECContestantsList()
    {
        List<ContestantJson> tecContestantsList = new ArrayList<ContestantJson>();
        if (mInitialized && mVars != null)
        {
            JSONArray tec_contestants = getContestants();
            if (tec_contestants != null && tec_contestants.length() > 0)
            {
                for (int i = 0; i < tec_contestants.length(); i ++)
                {
                    try {
                        JSONObject tec_con = tec_contestants.getJSONObject(i);
                        if (tec_con != null) {
                            // The keys are read one by one inside the try, so a contestant missing
                            // any of them is skipped while the others are still built.
                            int tec_enabled = tec_con.getInt("enabled");

                            ContestantJson tb_con = new ContestantJson();
                            tb_con.data = new ContestantData();
                            tb_con.team = new ContestantTeam();
                            tb_con.songs = null;

                            // common voting settings
                            tb_con.id = tec_con.getInt("app_id");
                            tb_con.data.tectonics_id = String.valueOf(tec_con.getInt("id"));
                            tb_con.name = tec_con.getString("name");
                            tb_con.image = tec_con.getString("image");
                            tb_con.team.judge = tec_con.getString("judge");
                            // The category and songs are not supplied by the server; they are
                            // fixed to "" and null, and the status is fixed to "O".
                            tb_con.team.category = "";
                            tb_con.status = "O";

                            // tec specific values
                            tb_con.tec_enabled = tec_enabled;
                            tb_con.tec_app_order = tec_con.getInt("app_order");

                            tecContestantsList.add(tb_con);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return tecContestantsList;
    }

    @Override
    public List<ContestantJson> generateCompleteContestantList(ContestantJson[] pTBContestants)
    {

        // The result is built from the server list and then sorted.
        List<ContestantJson> tecContestants = generateTECContestantsList();

        if (tecContestants != null && tecContestants.size() > 0)
        {
            // sort results
            Collections.sort(tecContestants, new Comparator() {
                @Override
                public int compare(Object o, Object o1) {
                    return compare((ContestantJson)o,(ContestantJson)o1);
                }

                public int compare(ContestantJson obj1, ContestantJson obj2) {
                    int result = 0;

                    if (obj1.tec_enabled == obj2.tec_enabled)
                    {
                        if (obj1.tec_app_order < obj2.tec_app_order) result = -1;
                        else if (obj1.tec_app_order > obj2.tec_app_order) result = 1;
                    }
                    else
                    {
                        // make enabled always order before non enabled
                        if (obj1.tec_enabled < obj2.tec_enabled) result = 1;
                        else result = -1;
                    }

                    return result;
                }
            });
        }

        return tecContestants;
    }


    /**
     * Returns null before initialisation. Otherwise it writes the cached fields into mVars and
     * returns that same object, so callers see field values, including the visibility override.
     */
    public JSONObject getVotingVars()
    {
        if (mInitialized)
        {
            // always return our latest data
            if (mVars != null) {
                try {
                    boolean override_vote_visible = Config.getBoolean("inapp-voting-vote-visible-override");
                    if(override_vote_visible == true) {
                        mVoteVisible = true;
                    }


                    // The voteId key is not rewritten here, so it keeps the value last fetched
                    // from the SDK.
                    mVars.put("votesLeft", mVotesLeft);
                    mVars.put("resetVotesLimit", mResetVotesLimit);
                    mVars.put("devicesPerId", mDevicesPerId);
                    mVars.put("authenticated", mAuthenticated);
                    mVars.put("voteVisible", mVoteVisible);
                    mVars.put("voteOpen", mVoteOpen);
                    mVars.put("liveMsg", mLiveMsg);
                    mVars.put("contestants", mContestants);

                    mVars.put("adsEnabled", mAdsEnabled);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return mVars;
        }

        return null;
    }

    @Override
    public boolean isAuthenticated() {
        boolean authenticated = false;

        // The getters below each call getVotingVars twice, and each call rewrites the fields into
        // mVars. Before initialisation they return their defaults: false, 0, "" or null.
        if (getVotingVars() == null)
            return authenticated;

        try {
            authenticated = getVotingVars().getBoolean("authenticated");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return authenticated;
    }

    @Override
    public int getVotesLeft() {
        int votesLeft = 0;

        if (getVotingVars() == null)
            return votesLeft;

        try {
            votesLeft = getVotingVars().getInt("votesLeft");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return votesLeft;
    }

    @Override
    public int getMaxVotes() {
        int maxVotes = 0;

        if (getVotingVars() == null)
            return maxVotes;

        try {
            maxVotes = getVotingVars().getInt("resetVotesLimit");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return maxVotes;
    }

    @Override
    public int getDevicesPerId() {
        int devicesPerId = 0;

        if (getVotingVars() == null)
            return devicesPerId;

        try {
            devicesPerId = getVotingVars().getInt("devicesPerId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return devicesPerId;
    }

    @Override
    public boolean isVoteVisible() {
        boolean voteVisible = false;

        if (getVotingVars() == null)
            return voteVisible;

        try {
            voteVisible = getVotingVars().getBoolean("voteVisible");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return voteVisible;
    }

    @Override
    public boolean isVoteOpen() {
        boolean voteOpen = false;

        if (getVotingVars() == null)
            return voteOpen;

        try {
            voteOpen = getVotingVars().getBoolean("voteOpen");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return voteOpen;
    }

    @Override
    public String getLiveMsg() {
        String liveMsg = "";

        if (getVotingVars() == null)
            return liveMsg;

        try {
            liveMsg = getVotingVars().getString("liveMsg");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return liveMsg;
    }

    public JSONArray getContestants() {
        JSONArray contestants = null;

        if (getVotingVars() == null)
            return contestants;

        try {
            contestants = getVotingVars().getJSONArray("contestants");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return contestants;
    }

    @Override
    public VotingStatus getVotingStatus() { return this.mStatus; }

    @Override
    public VotingHistoryDB getVotingHistoryDB() { return this.mHistoryDB; }

    // ---------------------- //
    // End Voting
    // ---------------------- //

    // ---------------------- //
    // Live Msg
    // ---------------------- //

    @Override
    public boolean isNewLiveMsg() { return mNewLiveMsgWaiting; }

    /**
     * Compares with the last message marked read, ignoring case. For example, "Vote now" and "VOTE
     * NOW" count as the same message.
     */
    private boolean isNewMessage(String message)
    {
        String last_msg = GameUtils.getStringPref("tec_last_live_msg_read", "");
        return !last_msg.equalsIgnoreCase(message);
    }

    @Override
    public void setLiveMsgRead(String message)
    {
        // Clears the flag and stores the message, so isNewMessage reports false for it after later
        // refreshes.
        mNewLiveMsgWaiting = false;
        GameUtils.saveStringPref("tec_last_live_msg_read", message);
    }

    // ---------------------- //
    // End Live Msg
    // ---------------------- //

    // ---------------------- //
    // Ads Code
    // ---------------------- //

    @Override
    public boolean isAdsEnabled()
    {
        return mAdsEnabled;
    }

    @Override
    public int getUnlockedVotesLeft()
    {
        // Derived, not stored. For example, 10 votes left with 8 locked gives 2.
        return mVotesLeft - mVotesLocked;
    }

    @Override
    public int getVotesLocked()
    {
        return mVotesLocked;
    }

    @Override
    public void setUserClickedUnlockedVotes(boolean clicked)
    {
        // Stored under the current service and vote id, so a new vote window starts unclicked.
        GameUtils.saveBooleanPref(getUnlockedClickedPrefName(mTECServiceId, mVoteId), clicked);
    }

    @Override
    public boolean getUserClickedUnlockedVotes()
    {
        return GameUtils.getBooleanPref(getUnlockedClickedPrefName(mTECServiceId, mVoteId), false);
    }

    @Override
    public void setNumberOfLockedVotes(int num_locked)
    {
            mVotesLocked = num_locked;
            GameUtils.saveIntPref(getLockedVotePrefName(mTECServiceId, mVoteId), num_locked);

            VotingHistoryItem historyItem = new VotingHistoryItem();
            historyItem.setType(VotingItemType.VotingItemTypeLockedVotesUpdated);
            historyItem.setLockedVotes(num_locked);
            mHistoryDB.addHistoryItem(historyItem);

            for (WeakReference<CommonVotingListener> l : mListeners)
            {
                if (l.get() != null) l.get().handleLockedVotesChanged(mVotesLocked);
            }
    }

    @Override
    public boolean isInitialized()
    {
        return mInitialized;
    }

    // ---------------------- //
    // End Ads Code
    // ---------------------- //

    // ---------------------- //
    // Timeout System
    // ---------------------- //

    private void startTimeoutTimer()
    {
        // The configured value only has to be positive to enable the timer; ticks come at a fixed
        // one-second period.
        boolean timeout_enabled = Config.getBoolean("inapp-voting-tec-vote-timeout-enabled");
        int timeout_in_mseconds = Config.getInteger("inapp-voting-tec-vote-timeout");

        if (timeout_enabled && timeout_in_mseconds > 0)
        {
            startCountdownTimer();
        }
    }

    public void stopTimeout()
    {
        stopCountdownTimer();
    }

    /**
     * Removes any tick already posted to the handler, then cancels the Timer and its task, so no
     * further ticks arrive.
     */
    private synchronized void stopCountdownTimer() {
        if (mCountdownHandler != null)
            mCountdownHandler.removeCallbacks(mCountdownTimerTick);
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
        if (mCountdownTimerTask != null) {
            mCountdownTimerTask.cancel();
            mCountdownTimerTask = null;
        }
    }

    private synchronized void startCountdownTimer() {
        // Stops any earlier countdown first, so a second vote does not leave an older Timer
        // running alongside the new one.
        stopCountdownTimer();
        if (mCountdownTimer == null) {
            mCountdownTimer = new Timer();
            mCountdownTimerTask = new TimerTask() {
                @Override
                public void run() {
                    mCountdownHandler.post(mCountdownTimerTick);
                }
            };

            seconds_since_vote_sent = 0;
            // A delay of 0 makes the first tick immediate, so listeners see 1 at once, then 2
            // about a second later, and so on.
            mCountdownTimer.schedule(mCountdownTimerTask, 0, 1000);

        }
    }

    /**
     * Runs on the handler's thread. The count only grows; listeners decide when to call
     * handleVoteDidTimeOut.
     */
    private void countdownTimerCallback() {
        seconds_since_vote_sent++;

        for (WeakReference<CommonVotingListener> l : mListeners) {
            if (l.get() != null) l.get().handleVoteTimedOut(seconds_since_vote_sent);
        }
    }

    /**
     * The Timer thread posts this runnable, so listener callbacks run on the handler's Looper
     * thread instead of the Timer thread.
     */
    private final Runnable mCountdownTimerTick = new Runnable() {
        @Override
        public void run() {
            countdownTimerCallback();
        }
    };

    /**
     * Stops the ticks and records one timed-out vote. The status and pending vote callback are
     * left untouched.
     */
    @Override
    public void handleVoteDidTimeOut()
    {
        stopTimeout();
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingItemType.VotingItemTypeVotesTimeout);
        historyItem.setVotes(1);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }

    // ---------------------- //
    // End Timeout System
    // ---------------------- //

    // ---------------------- //
    // InApp Logging
    // ---------------------- //

    @Override
    public void logInAppPurchaseStarted(String sku)
    {
        // Records the start of a purchase with its sku as the text. No listener is notified.
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingItemType.VotingItemTypeIAPStarted);
        historyItem.setText(sku);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }

    @Override
    public void logInAppPurchaseCompleted(String sku)
    {
        // Records a completed purchase with its sku. It has no initialisation check.
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingItemType.VotingItemTypeIAPCompleted);
        historyItem.setText(sku);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }

    @Override
    public void logInAppPurchaseFailed(String sku, int response)
    {
        VotingHistoryItem historyItem = new VotingHistoryItem();
        // The response code is stored as the error text. For example, 7 is recorded as "7".
        historyItem.setType(VotingItemType.VotingItemTypeIAPFailed);
        historyItem.setText(sku);
        historyItem.setError(String.valueOf(response));
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }

    // ---------------------- //
    // End InApp Logging
    // ---------------------- //
}
