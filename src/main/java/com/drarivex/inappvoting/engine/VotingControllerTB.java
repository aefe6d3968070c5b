/*
 * Keeps one shared voting client that polls a vote server for state, registers the device, sends
 * votes and support reports, and passes every outcome to weakly held listeners. The four request
 * objects call back into the handle methods at the end of the class, which update the status
 * fields, write an entry to the voting history database and notify listeners. A poll timer started
 * by initialise or onResume keeps asking for vote state. Each reply goes first through
 * extractValuesFromServerRequest, which refreshes contestants, vote counts and locked votes, and
 * then through actionValuesFromServerRequest, which maps the device registration state to a
 * VotingStatus. initialise has to run first: it creates the history database, which several
 * methods write to without a null check, and the device id that every request carries.
 */
package com.drarivex.inappvoting.engine;

import android.content.Context;
import android.os.Handler;

import com.drarivex.inappvoting.engine.requests.TBVoteRegisterRequest;
import com.drarivex.inappvoting.engine.requests.TBVoteReportRequest;
import com.drarivex.inappvoting.engine.requests.TBVoteSendRequest;
import com.drarivex.inappvoting.engine.requests.TBVoteStateRequest;
import com.drarivex.inappvoting.engine.types.TBVoteRegisterJson;
import com.drarivex.inappvoting.engine.types.TBVoteReportJson;
import com.drarivex.inappvoting.engine.types.TBVoteStateJson;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.ContestantJson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for all four request objects, so every server reply for state,
 * registration, vote sending and reports comes back into this one instance.
 */
public class VotingControllerTB implements CommonVotingInterface, TBVoteStateRequest.TBVoteStateListener, TBVoteRegisterRequest.TBVoteRegisterListener, TBVoteSendRequest.TBVoteSendListener, TBVoteReportRequest.TBVoteReportListener {

    /**
     * Created in initialise; it is null before that, which is why most history writes check it
     * first.
     */
    private VotingHistoryDB mHistoryDB = null;

    private boolean mInitialized = false;
    /**
     * Seeded from config in initialise and cleared on the first not-registered reply, so polling
     * raises handleInitNotRegisterd at most once; later prompts must come from
     * informListenersStartRegistration.
     */
    private boolean mTryAutoRegister = true;

    /**
     * Taken from config on every state reply, not from the server.
     */
    private int mDevicesPerId = 0;
    private boolean mAuthenticated = false;
    private boolean mVoteVisible = false;
    private boolean mVoteOpen = false;
    private String mLiveMsg = "";
    /**
     * Last accepted contestant pool; it is replaced only when hasContestantPoolChanged reports a
     * difference, and generateCompleteContestantList sorts it in place.
     */
    private ContestantJson mContestants[] = null;
    private String mReportQuestion = "";
    private String mAndroidId = "";

	/**
	 * Set when the current live message differs from the last one marked read, and cleared only by
	 * setLiveMsgRead.
	 */
	private boolean mNewLiveMsgWaiting = false;
	private int mVotesLeft = 0;
	private int mMaxVotes = 0;
    private int mVoteId = 0;
	/**
	 * Part of mVotesLeft that is locked; persisted per service and voting window so the count
	 * survives restarts.
	 */
	private int mVotesLocked = 0;
	/**
	 * Makes the limit-reached history entry get written once; it is reset only when a reply
	 * reaches the final branch of actionValuesFromServerRequest.
	 */
	private boolean mLoggedLimiteReached = false;
	/**
	 * Tells the first poll after a restart to force a fresh state request; the timer task clears
	 * it after that first run.
	 */
	private boolean mForceFirstGetSate = false;
    /**
     * Weak references let screens be collected without unregistering; every notification loop
     * skips cleared entries, and cleanupListeners prunes them.
     */
    private ArrayList<WeakReference<CommonVotingListener>> mListeners = new ArrayList<>();
    private VotingStatus mVotingStatus = VotingStatus.StatusNotInitialized;
    private Timer mPollTimer;
    private TimerTask mPollTimerTask;
    /**
     * Each request object reports back to this instance through the matching listener interface.
     */
    private TBVoteStateRequest mVoteStateRequest = new TBVoteStateRequest(this);
    private TBVoteRegisterRequest mVoteRegisterRequest = new TBVoteRegisterRequest(this);
    private TBVoteSendRequest mVoteSendRequest = new TBVoteSendRequest(this);
    private TBVoteReportRequest mVoteReportRequest = new TBVoteReportRequest(this);

    /**
     * The no-argument Handler binds to the looper of the thread that builds the singleton, so
     * countdown ticks posted to it reach listeners on that thread instead of on the Timer thread.
     */
    private final Handler mCountdownHandler = new Handler();
    private Timer mCountdownTimer;
    private TimerTask mCountdownTimerTask;
    /**
     * Reset to 0 whenever the countdown starts and raised by one on each tick.
     */
    private int seconds_since_vote_sent = 0;

    /**
     * Last state reply seen; a failed state request sets it back to null.
     */
    private TBVoteStateJson mState = null;
    /**
     * Contestant ids this device has voted for. It is rebuilt from each state reply, except while
     * a vote is being sent, so an optimistic entry survives until the server confirms it.
     */
    private ArrayList<Integer> mVotedForArray = new ArrayList<>();

    /**
     * Holder idiom: the JVM creates the instance on first use of the nested class, which makes the
     * lazy creation thread-safe without locking.
     */
    public static VotingControllerTB getInstance(){
        return VotingControllerTBHolder.sInstance;
    }

    private static class VotingControllerTBHolder {
        static VotingControllerTB sInstance = new VotingControllerTB();
    }

    /**
     * Walks from the end so that removing an entry never shifts entries that are still to be
     * visited.
     */
    private void cleanupListeners()
    {
        if ( mListeners.size() != 0)
        {
            for(int i = mListeners.size(); i > 0;i--)
            {
                WeakReference<CommonVotingListener> l = mListeners.get(i-1);
                if (l.get() == null)
                {
                    mListeners.remove(i-1);
                }
            }
        }
    }

    /**
     * Compares by identity, so adding the same listener twice keeps a single entry.
     */
    public void addListener(CommonVotingListener l)
    {
        cleanupListeners();
        // Check to see if it is already in the list.
        for(WeakReference<CommonVotingListener> listener : mListeners)
        {
            if (listener.get() == l) return;
        }

        mListeners.add(new WeakReference(l));
    }

    /**
     * Returns true whether or not the listener was present.
     */
    public boolean removeListener(CommonVotingListener l)
    {
        Utils.removeWeakReference(mListeners, l);
        return true;
    }

    public String getDeviceID(){
        return mAndroidId;
    }

    public void onPause()
    {
        stopPollTimer();
    }

    public void onResume()
    {
        // Restarts polling and forces the first request, so state is refreshed straight away after
        // returning to the foreground.
        startPollTimer(true);
    }

    /**
     * Keys the locked count by service and window, e.g. service "abc" and window 3 give
     * "votes-locked-sid-abc-window-3", so each voting window keeps its own locked votes.
     */
    private String getLockedVotePrefName(String service_id, int vote_id)
    {
        return String.format("votes-locked-sid-%s-window-%d", service_id, vote_id);
    }
    private String getUnlockedClickedPrefName(String service_id, int vote_id)
    {
        return String.format("unlocked-clicked-sid-%s-window-%d", service_id, vote_id);
    }

    /**
     * mInitialized turns true only when a state reply completes initialisation, so repeated calls
     * before then run the setup again, creating a new history database and restarting the poll
     * timer.
     */
    public void initialise(Context context, String service_id)
    {
        if (mInitialized == false)
        {
            mTryAutoRegister = Config.getBoolean("voting-auto-register");
            // A stored id is reused. Otherwise the hardware ANDROID_ID or a generated id is chosen
            // by config and saved, so the id stays the same across launches.
            mAndroidId = GameUtils.getStringPref("device_id", "");
            if (mAndroidId.isEmpty())
            {
                if (Config.getBoolean("hardware-device-id")) {
                    mAndroidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                } else {
                    mAndroidId = Utils.generateUniqueAppID();
                }
                GameUtils.saveStringPref("device_id", mAndroidId);
            }

            mVotingStatus = VotingStatus.StatusInitializing;
            mHistoryDB = new VotingHistoryDB(context);

            if (mInitialized == false)
            {
                startPollTimer(true);
            }
        }
    }

    /**
     * Failed state requests pass an empty device_state, which maps to StatusUnknown and therefore
     * always ends in the final branch below.
     */
    private void actionValuesFromServerRequest(int error, String device_state)
    {
        mAuthenticated = false;

        if (device_state.equalsIgnoreCase("registered")) {
            mVotingStatus = VotingStatus.StatusReady;
            mAuthenticated = true;
        } else if (device_state.equalsIgnoreCase("unregistered")) { // new to iav
            mVotingStatus = VotingStatus.StatusNotRegistered;
        } else if (device_state.equalsIgnoreCase("in_progress")) { // registation in progress
            mVotingStatus = VotingStatus.StatusRegistering;
        } else if (device_state.equalsIgnoreCase("limit_reached")) { // new to iav
            mVotingStatus = VotingStatus.StatusNotRegisteredLimitReached;
        } else {
            mVotingStatus = VotingStatus.StatusUnknown;
        }

        // An already initialised, registered device with no error gets no notification. Every
        // other combination falls through to the branches below.
        if (error == 0 && mInitialized && mAuthenticated)
        {
            // Normal case
        }
        else
        {
            if (mVotingStatus == VotingStatus.StatusNotRegistered)
            {
               // Only the first not-registered reply prompts listeners. Later polls in the same
               // state stay silent because the flag is now false.
               if (mTryAutoRegister)
               {
                   mTryAutoRegister = false;
                   for(WeakReference<CommonVotingListener> l : mListeners)
                   {
                       if (l.get() != null) l.get().handleInitNotRegisterd();
                   }
               }
            }
			else if (mVotingStatus == VotingStatus.StatusRegistering)
            {
                for(WeakReference<CommonVotingListener> l : mListeners)
                {
                    if (l.get() != null) l.get().handleRegisteringInProgress();
                }

            }
			else if (mVotingStatus == VotingStatus.StatusNotRegisteredLimitReached)
            {
				// The history entry is written once, but listeners are told about the limit on
				// every reply that reports it.
				if(!mLoggedLimiteReached)
                {
					mLoggedLimiteReached = true;

                    VotingHistoryItem historyItem = new VotingHistoryItem();
                    historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeLimitReached);
                    historyItem.setUser(getDeviceID());
                    if (mHistoryDB != null) {
                        mHistoryDB.addHistoryItem(historyItem);
                    }
                    historyItem.logItemToFlurry();
                }

                for(WeakReference<CommonVotingListener> l : mListeners)
                {
                    if (l.get() != null) l.get().handleInitLimitReached();
                }
            }
            else
            {
				// Reached for StatusReady before initialisation and for StatusUnknown. With no
				// error, even an unrecognised state is forced to StatusReady. Example: the first
				// reply "registered" with error 0 sets mInitialized and calls handleInitCompleted.
				mLoggedLimiteReached = false;

                if (error == 0) {
                    mInitialized = true;
                    mVotingStatus = VotingStatus.StatusReady;
                    for (WeakReference<CommonVotingListener> l : mListeners) {
                        if (l.get() != null)
                            l.get().handleInitCompleted();
                    }
                } else {
                    // mInitialized is left unchanged here, so a failure after initialisation still
                    // drops the status but keeps the initialised flag.
                    mVotingStatus = VotingStatus.StatusNotInitialized;
                    for (WeakReference<CommonVotingListener> l : mListeners) {
                        if (l.get() != null)
                            l.get().handleInitFailed(error);
                    }
                }

                VotingHistoryItem historyItem = new VotingHistoryItem();
                if (error == 0) {
                    historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeInitialisationOk);
                } else {
                    historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeInitialisationFailed);
                    historyItem.setError("iav error code: " + error);
                }

                historyItem.setUser(getDeviceID());
                if (mHistoryDB != null) {
                    mHistoryDB.addHistoryItem(historyItem);
                }
                historyItem.logItemToFlurry();
            }
        }
    }

    /**
     * Linear scan, used to keep ids unique in mVotedForArray.
     */
    private boolean isIdInVotedForArray(int id)
    {
        boolean found = false;

        for(int old_id : mVotedForArray) {
            if (old_id == id) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * A null state is ignored completely, so no field changes and no listener is notified.
     */
    private void extractValuesFromServerRequest(TBVoteStateJson state) {
        if (state != null) {
            // Update the device votes.
            // Check that we are not overwritting a vote just cast.
            if (mVotingStatus != VotingStatus.StatusSendingVote) {
                mVotedForArray.clear();

                if (state.device != null) {
                    if (state.device.voted_for != null) {
                        if (state.device.voted_for.length > 0) {
                            for (int id : state.device.voted_for) {
                                // Dont duplicate int he array
                                if (!isIdInVotedForArray(id)) {
                                    mVotedForArray.add(id);
                                }
                            }
                        }
                    }
                }
            }

            mDevicesPerId = Config.getInteger("voting-devices-limit");
            mVoteId = state.window_number;

            boolean vote_visible_changed = false;

            // When the config override is on, voting stays visible whatever the server sends, and
            // a change is broadcast only on the first switch to visible.
            if (Config.getBoolean("inapp-voting-vote-visible-override"))
            {
                if (mVoteVisible == false)
                {
                    mVoteVisible = true;
                    vote_visible_changed = true;
                }
            }
            else {

                if (mVoteVisible != state.voteVisible.booleanValue()) {
                    mVoteVisible = state.voteVisible;
                    vote_visible_changed = true;
                }

            }

            if (vote_visible_changed) {
                for (WeakReference<CommonVotingListener> l : mListeners) {
                    if (l.get() != null) l.get().handleBroadcastVotingVisibleStateChanged(mVoteVisible);
                }
            }

            if (mVoteOpen != state.voteEnabled.booleanValue()) {
                mVoteOpen = state.voteEnabled;
                for (WeakReference<CommonVotingListener> l : mListeners) {
                    if (l.get() != null)
                        l.get().handleBroadcastVotingOpenStateChanged(mVoteOpen);
                }
            }

            // mLiveMsg is always empty at this point, so a broadcast happens only while the last
            // message saved by setLiveMsgRead differs from it.
            mLiveMsg = ""; // Live messages are turned off
            if (isNewMessage(getLiveMsg())) {
                mNewLiveMsgWaiting = true;
                for (WeakReference<CommonVotingListener> l : mListeners) {
                    if (l.get() != null) l.get().handleBroadcastLiveMsgChanged(mLiveMsg);
                }
            }

            // Default to one vote when the server sends no maximum
            if (state.maximum_votes != null) {
                mMaxVotes = state.maximum_votes;
            } else {
                mMaxVotes = 1;
            }

            // Get the votes left from the server
            if (state.votes_per_contestant != null) {
                mVotesLeft = state.votes_per_contestant;
            } else {
                mVotesLeft = 1;
            }

            // -1 means nothing has been stored for this window. Only a stored 0 keeps the count at
            // zero; any other value, including -1, is recomputed below.
            int num_locked = GameUtils.getIntPref(getLockedVotePrefName(Config.getString("voting-service"), mVoteId), -1);

            if (num_locked != 0) {
                //
                // Check for the case where if the user has unlocked even number of votes
                // and the max number is increased (or odd number) then still give them
                // the locked votes
                //
                boolean oddevenlockedvotes = Config.getBoolean("voting-odd-even-locked-votes");

                // Locks the highest even number below the maximum, with 1 as a special case for 2:
                // max 2 gives 1, 5 gives 4, 6 gives 4, 1 gives 0, and 0 gives -2, which is clamped
                // to 0.
                if (oddevenlockedvotes) {
                    if (mMaxVotes == 2) {
                        num_locked = 1;
                    } else {
                        if ((mMaxVotes % 2) == 0) {
                            num_locked = (mMaxVotes) - 2;
                        } else {
                            num_locked = (mMaxVotes) - 1;
                        }
                    }

                    if (num_locked < 0) {
                        num_locked = 0;
                    }

                    // setNumberOfLockedVotes persists and notifies only when the value differs. It
                    // relies on mVoteId having been updated above so the right window key is used.
                    setNumberOfLockedVotes(num_locked);
                } else {
                    setNumberOfLockedVotes(Config.getInteger("voting-locked-votes"));
                }
            }
            else
            {
                setNumberOfLockedVotes(num_locked);
            }

            // Listeners get the total votes left; the unlocked share is available separately
            // through getUnlockedVotesLeft.
            updateVotesLeft(mVotesLeft);

            if (state.contestants_block != null) {
                // The pool is replaced whenever it changed, but listeners hear about it only when
                // the new pool is non-empty.
                if (hasContestantPoolChanged(state.contestants_block.items)) {
                    mContestants = state.contestants_block.items;
                    if (mContestants != null && mContestants.length > 0) {
                        for (WeakReference<CommonVotingListener> l : mListeners) {
                            if (l.get() != null)
                                l.get().handleBroadcastContestantsUpdated();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void pingVoteServer() {
    }

    /**
     * Passes the count straight through; it does not change mVotesLeft.
     */
    private void updateVotesLeft(int votes_left) {
        for (WeakReference<CommonVotingListener> l : mListeners) {
            if (l.get() != null)
                l.get().handleVotesLeftChanged(votes_left);
        }
    }

    /**
     * Does nothing unless initialised and authenticated. Unlike the two-argument overload it
     * starts no timeout countdown, so no handleVoteTimedOut ticks follow a purchased vote.
     */
    public void voteForContestant(int contestant_id, String contestant_name, String iab_order_id, String iab_order_data, String iab_order_signature, String iab_currency_code) {
        if (mInitialized == true && isAuthenticated()) {

            //User voted and this vote is not yet registered on the server
            mVotingStatus = VotingStatus.StatusSendingVote;

            // Optimistically add the voted for so that we don't vote twice
            if (!isIdInVotedForArray(contestant_id)) {
                mVotedForArray.add(contestant_id);
            }

            VotingHistoryItem historyItem = new VotingHistoryItem();
            historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesSent);
            historyItem.setVotes(1);
            historyItem.setContestant(contestant_name);
            mHistoryDB.addHistoryItem(historyItem);
            historyItem.logItemToFlurry();

            mVoteSendRequest.postSendVote(contestant_id, contestant_name, getDeviceID(), iab_order_id, iab_order_data, iab_order_signature, iab_currency_code);
        }
    }

    /**
     * Silently ignored before initialisation or authentication; callers get no failure callback.
     */
    public void voteForContestant(int contestant_id, String contestant_name) {
        if (mInitialized == true && isAuthenticated()) {

            //User voted and this vote is not yet registered on the server
            mVotingStatus = VotingStatus.StatusSendingVote;

            // Optimistically add the voted for so that we don't vote twice
            if (!isIdInVotedForArray(contestant_id)) {
                mVotedForArray.add(contestant_id);
            }

            VotingHistoryItem historyItem = new VotingHistoryItem();
            historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesSent);
            historyItem.setVotes(1);

            historyItem.setContestant(contestant_name);
            if (mHistoryDB != null) {
                mHistoryDB.addHistoryItem(historyItem);
            }
            historyItem.logItemToFlurry();

            // The countdown starts before the post, so its ticks measure the whole time until the
            // success or failure callback calls stopTimeout.
            startTimeoutTimer();

            mVoteSendRequest.postSendVote(contestant_id, contestant_name, getDeviceID(), "", "", "", "");

        }
    }

    /**
     * Lets the app raise the registration prompt itself, without the one-time limit that
     * mTryAutoRegister puts on polling.
     */
    public void informListenersStartRegistration()
    {
        for(WeakReference<CommonVotingListener> l : mListeners)
        {
            if (l.get() != null) l.get().handleInitNotRegisterd();
        }
    }

    /**
     * Ignored while a registration is already running, so repeated taps post only one request.
     * Listeners are told it is in progress right after the post is issued.
     */
    public void registerLicense(String signature, String base64_license) {
        if (mVotingStatus != VotingStatus.StatusRegistering) {
            mVotingStatus = VotingStatus.StatusRegistering;
            mVoteRegisterRequest.postRegisterVote(base64_license, signature, getDeviceID());

            for(WeakReference<CommonVotingListener> l : mListeners)
            {
                if (l.get() != null) l.get().handleRegisteringInProgress();
            }
        }
    }

    /**
     * device_state defaults to "unknown", so a null result or missing state ends in the failure
     * branch. Example: a successful post without a state body records LoginFailed with the text
     * "0, ".
     */
    private void processRegistrationResponse(TBVoteStateJson result, int error_code, String error_message)
    {
        String device_state = "unknown";
        if (result != null) {
            if (result != null){
                if (result.device != null) {
                    if (result.device.registration_state != null) {
                        device_state = result.device.registration_state;
                    }
                }
            }
        }

        // "in_progress" only updates the fields; no listener is notified and no history is written
        // for it.
        if (result != null && device_state.equalsIgnoreCase("in_progress"))
        {
            mVotingStatus = VotingStatus.StatusRegistering;
            mAuthenticated = false;
        }
        else if (result != null && device_state.equalsIgnoreCase("registered"))
        {
            mAuthenticated = true;
            mVotingStatus = VotingStatus.StatusReady;

            VotingHistoryItem historyItem = new VotingHistoryItem();
            historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeLoginOK);
            if (mHistoryDB != null) {
                mHistoryDB.addHistoryItem(historyItem);
            }
            historyItem.logItemToFlurry();

            for (WeakReference<CommonVotingListener> l : mListeners) {
                if (l.get() != null) l.get().handleRegistrationLoginOK();
            }
        }
        else
        {
            mVotingStatus = VotingStatus.StatusNotRegistered;
            mAuthenticated = false;

            String err_msg = "" + error_code + ", " + error_message;

            VotingHistoryItem historyItem = new VotingHistoryItem();
            historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeLoginFailed);
            historyItem.setError(err_msg);
            if (mHistoryDB != null) {
                mHistoryDB.addHistoryItem(historyItem);
            }
            historyItem.logItemToFlurry();

            for (WeakReference<CommonVotingListener> l : mListeners) {
                if (l.get() != null) l.get().handleRegistrationLoginFailed(err_msg);
            }
        }
    }

    /**
     * Builds the report text from the question plus up to 999 history entries, each followed by "
     * * ", between start and end markers.
     */
    public void sendReport(JSONObject report, String question) {
        mVotingStatus = VotingStatus.StatusSendingReport;

        try {
            mReportQuestion = question;
            String history_string = " ---- REPORT START ---- ";

            List<VotingHistoryItem> entries = mHistoryDB.getAllHistory(999);
            if (entries != null) {
                if (entries.size() > 0) {
                    for (VotingHistoryItem item : entries) {
                        history_string = history_string + item.getReadableText() + " * ";
                    }
                }
            }

            history_string = history_string + " ---- REPORT END ---- ";

            // If name, email or phone is missing, getString throws, the exception is printed and
            // no report request is sent.
            String name = report.getString("name");
            String email = report.getString("email");
            String phone = report.getString("phone");

            mVoteReportRequest.postSendReport(name, email, phone, question + history_string, "", getDeviceID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean hasContestantPoolChanged(ContestantJson[] pool) {
        boolean changed = true;

        // An empty or missing pool on either side, or a change in size, counts as changed. Otherwise
        // the pool is changed as soon as one incoming contestant is new or has a different edit_datetime.
        if (mContestants == null || mContestants.length == 0 || pool == null || pool.length == 0 || pool.length != mContestants.length) {
            changed = true;
        } else{
            // changed is set back to false after each unchanged contestant, so the result is false
            // only if every incoming contestant matches. Example: old [A,B] and new [B,A] with the
            // same edit times give false, because order is ignored.
            for(ContestantJson contestant : pool){
                if(hasContestantChanged(contestant)){
                    changed = true;
                    break;
                }
                changed = false;
            }
        }

        return changed;
    }

    /**
     * A null contestant counts as unchanged. A missing edit_datetime on either side, or an id not
     * in the current pool, counts as changed.
     */
    private boolean hasContestantChanged(ContestantJson new_contestant) {
        boolean changed = false;

        if (new_contestant != null) {
            ContestantJson old_contestant = getContestantByID(new_contestant.id);
            if (old_contestant == null || old_contestant.edit_datetime == null || new_contestant.edit_datetime == null ||
                    !old_contestant.edit_datetime.equalsIgnoreCase(new_contestant.edit_datetime)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Linear search by id over the current pool; returns null when the pool is empty or the id is
     * not found.
     */
    private ContestantJson getContestantByID(int id) {

        ContestantJson result = null;

        if ((mContestants != null) && (mContestants.length != 0)) {
            for (ContestantJson contestant : mContestants) {
                if (contestant.id == id) {
                    result = contestant;
                    break;
                }
            }
        }

        return result;
    }

    public boolean isContestantVotable(ContestantJson contestant)
    {
        // A null contestant is reported as not votable.
        return (contestant != null) ? contestant.voteable : false;
    }

    /**
     * A null contestant is reported as already voted for, so callers treat it as not available for
     * voting.
     */
    public boolean hasContestantBeenVotedFor(ContestantJson contestant)
    {
        boolean voted_for = true;

        if (contestant != null) {
            voted_for = false;
            for (int id : mVotedForArray) {
                if (id == contestant.id) {
                    voted_for = true;
                    break;
                }
            }
        }

        return voted_for;
    }

    /**
     * True as soon as any contestant's data marks it as the winner; contestants with no data are
     * skipped.
     */
    public boolean isContestantWinnerPresent()
    {
        boolean winner_present = false;

        if (mContestants != null )
        {
            if (mContestants.length >= 0 ) {
                for(ContestantJson contestant : mContestants)
                {
                    if (contestant != null)
                    {
                        if (contestant.data != null)
                        {
                            if (contestant.data.winner == true) {
                                winner_present = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return winner_present;
    }

    /**
     * Sorts the stored pool and returns it, or null when there are no contestants. Arrays.asList
     * is backed by the array, so the sort also reorders mContestants.
     */
    public List<ContestantJson> generateCompleteContestantList(ContestantJson mTBContestants[])
    {
        List<ContestantJson> full_list = null;

        if ((mContestants != null) && (mContestants.length != 0))
        {
            full_list = Arrays.asList(mContestants);

            /*
             * Sort in the following order. First sort by if Votable then by the display order field.
             */
            Collections.sort(full_list, new Comparator<ContestantJson>() {
                public int compare(ContestantJson obj1, ContestantJson obj2) {
                    int return_val = -1;

                    // Votable contestants come first, then ascending display_order. Example:
                    // A(votable, 3), B(not votable, 1), C(votable, 2) sort to C, A, B.
                    if (obj1.voteable == obj2.voteable) {
                        if (obj1.display_order >= obj2.display_order) return_val = (obj1.display_order > obj2.display_order) ? 1 : 0;
                    }
                    else
                    {
                        return_val = (obj1.voteable == true) ? -1 : 1;
                    }

                    return return_val;
                }
             });
        }

        return full_list;
    }

    // region "Public Getters"
    public boolean isAuthenticated(){ return mAuthenticated; }
    public int getVotesLeft() { return mVotesLeft; }
    public int getMaxVotes() { return mMaxVotes; }
    public int getDevicesPerId() { return mDevicesPerId; }
    public boolean isVoteVisible() { return mVoteVisible; }
	public boolean isVoteOpen() { return mVoteOpen; }
    public String getLiveMsg() {
        return mLiveMsg;
    }
    public VotingStatus getVotingStatus() { return mVotingStatus; }
    public VotingHistoryDB getVotingHistoryDB() { return mHistoryDB; }
    public boolean isNewLiveMsg() {
        return mNewLiveMsgWaiting;
    }
    /**
     * Case-insensitive comparison with the last message saved as read; an empty stored value is
     * the default.
     */
    private boolean isNewMessage(String message)
    {
        String last_msg = GameUtils.getStringPref("iav_last_live_msg_read", "");
        return (!last_msg.equalsIgnoreCase(message)) ? true : false;
    }
    /**
     * Persists the message so that a later equal live message no longer counts as new, even after
     * a restart.
     */
    public void setLiveMsgRead(String message) {
        mNewLiveMsgWaiting = false;
        GameUtils.saveStringPref("iav_last_live_msg_read", message);
    }

    public boolean isAdsEnabled() { return false; }

	/**
	 * Example: 5 votes left with 4 locked gives 1. The result goes negative if more votes are
	 * locked than are left.
	 */
	public int getUnlockedVotesLeft() { return mVotesLeft-mVotesLocked; }
	public int getVotesLocked() { return mVotesLocked; }
    /**
     * Unlike the locked-vote key, this flag uses a fixed service id and window 0, so one value is
     * shared by all windows.
     */
    public void setUserClickedUnlockedVotes(boolean clicked) {GameUtils.saveBooleanPref(getUnlockedClickedPrefName("drarivex_service_id", 0), clicked);}
    public boolean getUserClickedUnlockedVotes() { return GameUtils.getBooleanPref(getUnlockedClickedPrefName("drarivex_service_id", 0), false);}
	/**
	 * Persists under the current service and mVoteId, writes a history entry and notifies
	 * listeners only when the value actually changes.
	 */
	public void setNumberOfLockedVotes(int num_locked)
    {
        if (mVotesLocked != num_locked) {
            mVotesLocked = num_locked;
            GameUtils.saveIntPref(getLockedVotePrefName(Config.getString("voting-service"), mVoteId), num_locked);

            VotingHistoryItem historyItem = new VotingHistoryItem();
            historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeLockedVotesUpdated);
            historyItem.setLockedVotes(num_locked);
            mHistoryDB.addHistoryItem(historyItem);

            for (WeakReference<CommonVotingListener> l : mListeners) {
                if (l.get() != null)
                    l.get().handleLockedVotesChanged(mVotesLocked);
            }
        }
    }

    public boolean isInitialized() { return mInitialized; }

    /**
     * Cancels both the timer and the task but keeps the references. A cancelled Timer cannot
     * schedule again, so only a restart call builds a new one.
     */
    private synchronized void stopPollTimer()
    {
        if (mPollTimer != null)
        {
            mPollTimer.cancel();
        }

        if (mPollTimerTask != null)
        {
            mPollTimerTask.cancel();
        }
    }

    private synchronized void startPollTimer(boolean restart)
    {
        // Polling depends entirely on config; when it is off, neither initialise nor onResume
        // starts any state requests.
        if (Config.getBoolean("voting-enable-polling")) {
            startPollTimer(restart, 10); // do polling every N seconds.
        }
    }
    /**
     * delay is in seconds and the first run has no wait, so a restart fires a state request at
     * once. Example: 10 gives a period of 10000 ms.
     */
    private synchronized void startPollTimer(boolean restart, int delay)
    {
        if (restart) { stopPollTimer(); }

        // Set before scheduling so that the first run, which happens on the Timer's background
        // thread, sends the forced request.
        mForceFirstGetSate = restart;

        if(mPollTimer == null || restart)
        {
            mPollTimer = new Timer();
            mPollTimerTask = new TimerTask() {
                public void run() {
                    {
                        mVoteStateRequest.getVoteState(getDeviceID(), mForceFirstGetSate);

                        // Only force on the first update
                        mForceFirstGetSate = false;
                    }
                }
            };

            mPollTimer.schedule(mPollTimerTask, 0, delay * 1000);
        }
    }

    /**
     * The configured timeout only switches the countdown on; the countdown itself ticks every
     * second until stopTimeout is called.
     */
    private void startTimeoutTimer()
    {
        boolean timeout_enabled = Config.getBoolean("inapp-voting-tec-vote-timeout-enabled");
        int timeout_in_mseconds = Config.getInteger("inapp-voting-tec-vote-timeout");

        if (timeout_enabled == true && timeout_in_mseconds > 0)
        {
            startCountdownTimer();
        }
    }

    public void stopTimeout()
    {

        // stop the timer
        stopCountdownTimer();
    }

    /**
     * Also removes ticks already posted to the handler, so no handleVoteTimedOut arrives after a
     * stop.
     */
    private synchronized void stopCountdownTimer()
    {
        if (mCountdownHandler != null) {
            mCountdownHandler.removeCallbacks(mCountdownTimerTick);
        }

        if (mCountdownTimer != null)
        {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }

        if (mCountdownTimerTask != null)
        {
            mCountdownTimerTask.cancel();
            mCountdownTimerTask= null;
        }
    }

    /**
     * Stopping first resets any running countdown, which leaves mCountdownTimer null so a new
     * timer is always built.
     */
    private synchronized void startCountdownTimer()
    {
        stopCountdownTimer();

        if(mCountdownTimer == null)
        {
            mCountdownTimer = new Timer();
            mCountdownTimerTask = new TimerTask() {
                public void run() {
                    { mCountdownHandler.post(mCountdownTimerTick); }
                }
            };

            seconds_since_vote_sent = 0;
            mCountdownTimer.schedule(mCountdownTimerTask, 0, 1000); // every second

        }
    }

    /**
     * Listeners receive the elapsed seconds, e.g. the third tick sends 3; what to do with the
     * count is left to them.
     */
    private void countdownTimerCallback()
    {
        seconds_since_vote_sent++;

        for(WeakReference<CommonVotingListener> l : mListeners)
        {
            if (l.get() != null) l.get().handleVoteTimedOut(seconds_since_vote_sent);
        }
    }

    private final Runnable mCountdownTimerTick= new Runnable() {
        @Override
        public void run() {
            countdownTimerCallback();
        }
    };

    //
    // Server callbacks
    //
    public void handleVoteStateUpdated(TBVoteStateJson state)
    {
        mState = state;

        String new_state = "";
        if (mState != null && mState.device != null  && mState.device.registration_state != null) {
            new_state = mState.device.registration_state;
        }
        extractValuesFromServerRequest(mState);

        actionValuesFromServerRequest(0, new_state);
    }
    /**
     * Any failure clears the cached state and is treated as an unknown registration state with the
     * given error code.
     */
    public void handleVoteStateUpdateFailed(int error_code, String error_message)
    {
        mState = null;
        actionValuesFromServerRequest(error_code, "");
    }
    /**
     * A reply without a state body is handled like a failure with error code 0.
     */
    public void handleVoteRegisterPostSuccess(TBVoteRegisterJson result)
    {
        if (result != null && result.state != null) {
            processRegistrationResponse(result.state, 0, "");
        } else {
            processRegistrationResponse(null, 0, "");
        }
    }
    public void handleVoteRegisterPostFailed(int error_code, String error_message)
    {
        processRegistrationResponse(null, error_code, error_message);
    }

    /**
     * The status goes back to ready before the returned state is applied, so that
     * handleVoteStateUpdated rebuilds mVotedForArray from the server instead of skipping it.
     */
    public void handleVoteSendPostSuccess(TBVoteStateJson result, int contestant_id, String contestant_name, String iab_order_id)
    {
        mVotingStatus = VotingStatus.StatusReady;
        stopTimeout();

        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesConfirmed);
        historyItem.setVotes(1);
        historyItem.setContestant(contestant_name);
        if (mHistoryDB != null) { mHistoryDB.addHistoryItem(historyItem); }
        historyItem.logItemToFlurry();

        for(WeakReference<CommonVotingListener> l : mListeners)
        {
            if (l.get() != null) l.get().handleVoteCompleted(contestant_name, iab_order_id);
        }

        handleVoteStateUpdated(result);
    }
    /**
     * Only code 400 maps to "game closed"; every other code reaches listeners as "5xx". The
     * history entry keeps the raw code and message. The optimistic voted-for id stays until the
     * next state reply rebuilds the list.
     */
    public void handleVoteSendPostFailed(int error_code, String error_message, int contestant_id, String contestant_name, String iab_order_id)
    {
        mVotingStatus = VotingStatus.StatusReady;
        stopTimeout();

        String history_msg = "" + error_code + ", " + error_message;
        String err_msg = "5xx";
        if (error_code == 400) // Game closed
        {
            err_msg = "game closed";
        }

        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesFailed);
        historyItem.setVotes(1);
        historyItem.setContestant(contestant_name);
        historyItem.setError(history_msg);
        if (mHistoryDB != null) { mHistoryDB.addHistoryItem(historyItem); }
        historyItem.logItemToFlurry();

        for(WeakReference<CommonVotingListener> l : mListeners)
        {
            if (l.get() != null) l.get().handleVoteFailedWithMessage(err_msg, error_code, contestant_id, contestant_name, iab_order_id);
        }
    }
    /**
     * Uses the question saved by sendReport as the history text, so a new sendReport before this
     * reply changes what is recorded.
     */
    public void handleVoteReportPostSuccess(TBVoteReportJson result)
    {
        mVotingStatus = VotingStatus.StatusReady;

        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeReportSent);
        historyItem.setText(mReportQuestion);
        if (mHistoryDB != null) { mHistoryDB.addHistoryItem(historyItem); }
        historyItem.logItemToFlurry();

        for(WeakReference<CommonVotingListener> l : mListeners)
        {
            if (l.get() != null) l.get().handleReportCompleted();
        }

    }
    /**
     * Listeners always get the fixed message and code 201, whatever the server returned; the
     * original error is not passed on.
     */
    public void handleVoteReportPostFailed(int error_code, String error_message)
    {
        mVotingStatus = VotingStatus.StatusReady;
        String err_msg = "report failed";
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeReportSentFailed);
        historyItem.setError(err_msg);
        if (mHistoryDB != null) { mHistoryDB.addHistoryItem(historyItem); }
        historyItem.logItemToFlurry();

        for(WeakReference<CommonVotingListener> l : mListeners)
        {
            if (l.get() != null) l.get().handleReportFailed(err_msg, 201);
        }
    }
    /**
     * Stops the countdown and records the timeout; the voting status and the listeners are left
     * untouched.
     */
    public void handleVoteDidTimeOut()
    {
        stopTimeout();

        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeVotesTimeout);
        historyItem.setVotes(1);
        if (mHistoryDB != null) { mHistoryDB.addHistoryItem(historyItem); }
        historyItem.logItemToFlurry();


    }

    /**
     * Purchase logging writes to the history database without a null check, so it needs initialise
     * to have run.
     */
    public void logInAppPurchaseStarted(final String sku) {
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeIAPStarted);
        historyItem.setText(sku);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }

    public void logInAppPurchaseCompleted(final String sku)
    {
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeIAPCompleted);
        historyItem.setText(sku);
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }

    public void logInAppPurchaseFailed(final String sku, final int response)
    {
        VotingHistoryItem historyItem = new VotingHistoryItem();
        historyItem.setType(VotingHistoryItem.VotingItemType.VotingItemTypeIAPFailed);
        historyItem.setText(sku);
        historyItem.setError(String.valueOf(response));
        mHistoryDB.addHistoryItem(historyItem);
        historyItem.logItemToFlurry();
    }
}
