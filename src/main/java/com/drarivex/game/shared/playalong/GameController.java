/*
 * Gives a host screen one base class for any game type. start inflates the subclass's layout and
 * hands it to attachView. serverUpdate stores each event and, while a view exists, runs
 * safeServerUpdate. Most other methods forward to the CommonGameListener when one is set.
 * safeServerUpdate copies the user's name, avatar and score into GameUtils, then walks the event's
 * previous events to show a one-time scoring popup for each closed predictor and to offer
 * playalong alerts, using boolean prefs keyed by ids. The view and last event live from start
 * until onDestroyView clears them, and attached() reports whether that window is open.
 */
package com.drarivex.game.shared.playalong;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelio.Meldelio;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.engine.utils.DJ;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.game.shared.playalong.listeners.MidweekListener;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.config.Config;

import java.util.IllegalFormatException;
import java.util.Map;

/**
 * Wraps a specific game type in a standard framework so that a host can show it in its own views
 *  and pass in server update data.
 */
public abstract class GameController {

    // #######
    // Constants
    // #######
    /*
     *  Play Along SharedPrefs
     */
    // Predictor:
    private static final String PREF_PREDICTOR_REVEAL =
            "predictor_revealed_eventid_%s_predictorid_%s";
    /**
     * Pref key pattern filled with an event id and then a predictor id. It is not read in this
     * class; it is protected so subclasses can build the same key.
     */
    protected static final String PREF_PREDICTOR_VOTE =
            "predictor_vote_eventid_%s_predictorid_%s";

    /**
     * Event type compared against each previous event's type in safeServerUpdate to pick the alert
     * branch; public so other classes can match the same value.
     */
    public static final String TYPE_PLAYALONG_ALERT = "playalong_alert";
    /**
     * Event type that picks the predictor reveal branch in safeServerUpdate.
     */
    private static final String TYPE_PREDICTOR_CLOSE = "predictor_close";
    /**
     * Boolean pref key filled with an alert's event_uuid; for example a uuid of abc gives
     * playalong_alert_alertid_abc. When that pref is true, safeServerUpdate logs and does not
     * offer the alert again.
     */
    public static final String PREF_PLAYALONG_ALERT = "playalong_alert_alertid_%s";

    /**
     * May be null; every use in this class checks for null first, so without a listener most calls
     * become no-ops.
     */
    protected final CommonGameListener mGameListener;
    /**
     * Root inflated by start and dropped by onDestroyView; attached() treats non-null as attached.
     */
    protected ViewGroup mView;
    /**
     * Last event passed to serverUpdate, stored even while detached. voteOnPoll adjusts counts on
     * it, and GameSubViewBase reads it through its parent.
     */
    protected EventJson mLastEvent;

    /**
     * The midweek layout flag, listener and override state are only stored by the setters below,
     * for subclasses to read.
     */
    protected boolean mMidweekLayout = false;
    protected MidweekListener mMidweekListener = null;
    /**
     * Starts as an empty string rather than null, so readers can call string methods on it before
     * any override is set.
     */
    protected String mMidweekOverrideState = "";

    protected GameController(CommonGameListener listener) {
        mGameListener = listener;
    }

    public CommonGameListener getGameListener() {
        Meldelio.evaluateEvent(this, "getGameListener", null);
        return mGameListener;
    }

    /**
     * Sets Activity title from within this controller
     * @param title
     */
    public void setActivityTitle(String title) {
        Meldelio.evaluateEvent(this, "setActivityTitle", new Object[]{title});
        // Sets the title on the listener's activity; does nothing when there is no listener.
        if (mGameListener != null) { mGameListener.getActionBarActivity().setTitle(title); }
    }

    public AppCompatActivity getActivity() {
        Meldelio.evaluateEvent(this, "getActivity", null);
        // Returns null when no listener is set, so callers must handle a missing activity.
        return mGameListener != null ? mGameListener.getActionBarActivity() : null;
    }

    /*
     * Controller LifeCycle Methods
     *  For now people can just override these to perform standard event interpretation / actions
     */
    public void start(final LayoutInflater layoutInflater) {
        Meldelio.evaluateEvent(this, "start", new Object[]{layoutInflater});
        // The layout is inflated with no parent, so the root is not placed in any hierarchy here;
        // the host fetches it via getView. The cast needs the layout's root to be a ViewGroup.
        Log.debug(getClass(), "onStart");
        // Inflate the view given
        mView = (ViewGroup) layoutInflater.inflate(getLayoutResID(), null);
        // mView is assigned before attachView runs, so attached() already returns true inside it.
        attachView(mView);
    }

    /**
     * Subclasses find their child views in the freshly inflated root here.
     */
    protected abstract void attachView(View view);

    /**
     * Layout resource that start inflates; its root must be a ViewGroup.
     */
    protected abstract int getLayoutResID();

    /**
     * Restart the entire game
     */
    public abstract void userPressedRestartGame();

    /**
     * Show any user help information
     */
    public abstract void userPressedHelp();

    /**
     * Defines the proper StatusPanelType for this game controller
     *
     * @return The type of status panel
     */
    public abstract StatusPanelType statusPanelType();

    /**
     * Only logs; subclasses override to stop their own work.
     */
    public void onStop() {
        Meldelio.evaluateEvent(this, "onStop", null);
        Log.debug(getClass(), "onStop");
    }

    /**
     * Removes child views, then clears the root and the last event. After this, attached() is
     * false, and serverUpdate only stores new events until start runs again.
     */
    public void onDestroyView() {
        Meldelio.evaluateEvent(this, "onDestroyView", null);
        if (mView != null) {
            mView.removeAllViews();
        }
        mView = null;
        mLastEvent = null;
    }

    public void onDestroy() {
        Meldelio.evaluateEvent(this, "onDestroy", null);
        Log.debug(getClass(), "onDestroy");
    }

    /**
     * Package-private check used by serverUpdate to decide whether safeServerUpdate may touch
     * views.
     */
    boolean attached() {
        Meldelio.evaluateEvent(this, "attached", null);
        return mView != null;
    }
    /**
     * Subclasses must supply pause and resume handling; this base class adds none.
     */
    public abstract void onPause();
    public abstract void onResume();

    /*
     * Passes the update on to safeServerUpdate only while the view is attached;
     *  the event is remembered either way.
     */
    public void serverUpdate(EventJson result) {
        // mLastEvent is assigned only after safeServerUpdate returns, so during that call it still
        // holds the previous event. A null result is stored as well.
        Meldelio.evaluateEvent(this, "serverUpdate", new Object[]{result});
        if (attached()) {
            safeServerUpdate(result);
        }

        mLastEvent = result;
    }

    /**
     * Base handling of each server event; subclasses that override it should call it to keep the
     * user details and popups. Every step checks for null, so a null result or null data does
     * nothing.
     */
    protected void safeServerUpdate(EventJson result)
    {
        Meldelio.evaluateEvent(this, "safeServerUpdate", new Object[]{result});
        // Each user field is copied only when present, so a missing name, avatar or score keeps
        // the value GameUtils already holds.
        if (result != null && result.data != null && result.data.user != null) {
            if (result.data.user.name != null)
            {
                GameUtils.setDrarivexUserName(result.data.user.name);
            }
            if (result.data.user.avatar_url != null)
            {
                GameUtils.setDrarivexUserAvatarUrl(result.data.user.avatar_url);
            }
            if (result.data.user.score != null)
            {
                GameUtils.setUserScore(result.data.user.score);
            }
        }

        // Entries with neither predictor nor alert data are skipped, and entries whose type
        // matches neither branch are ignored.
        if (result != null && result.data != null && result.data.events != null) {
            for(EventJson.PreviousEventJson evt : result.data.events)
            {
                if (evt.data != null && (evt.data.predictor != null || evt.data.alert != null)) {
                    if(evt.type.equals(TYPE_PREDICTOR_CLOSE)) {
                        long eventId = evt.data.predictor.event;
                        long predictorId = evt.data.predictor.id;
                        // Reveal key from the event and predictor ids; for example, event 12 and
                        // predictor 7 give predictor_revealed_eventid_12_predictorid_7. If that
                        // pref is true, the reveal was already shown and is skipped.
                        if (!GameUtils.getBooleanPref(String.format(PREF_PREDICTOR_REVEAL, eventId, predictorId), false))
                        {
                            String commentary = null;
                            String extraInfo = null;
                            DJ.SFX sound = null;
                            // Commentary comes from the response of the first correct entry, and
                            // stays null if any link in that chain is missing.
                            if (evt.data.correct != null && evt.data.correct.length > 0
                                    && evt.data.correct[0] != null
                                    && evt.data.correct[0].data != null) {
                                commentary = evt.data.correct[0].data.response;
                            }

                            // Any non-zero point value counts as correct for picking the message
                            // and sound; zero counts as incorrect.
                            int points = evt.data.points;

                            Config.ConfigPlayAlongScoringMessages msgs =
                                    Config.getConfigurationObject("playalong-scoring-messages",
                                            Config.ConfigPlayAlongScoringMessages.class);
                            // When the scoring-messages config is absent, extraInfo and sound stay
                            // null, so the popup still shows commentary and points but no sound
                            // plays.
                            if (msgs != null) {
                                if(points != 0) {
                                    extraInfo = Config.getString(msgs.predictor.correct);
                                    sound = DJ.SFX.PREDICTOR_CORRECT;
                                }
                                else {
                                    extraInfo = Config.getString(msgs.predictor.incorrect);
                                    sound = DJ.SFX.PREDICTOR_INCORRECT;
                                }
                            }

                            // The popup needs the listener's friends panel; without a listener,
                            // only the sound and the pref save happen.
                            if (mGameListener != null) {
                                mGameListener.getFriendsPanel().showPlayerScoredPopup(commentary,
                                        extraInfo, points);
                            }

                            if(sound != null) {
                                DJ.getDJ().playSoundFX(sound);
                            }

                            // The reveal pref is saved even when no popup was shown, so this
                            // predictor's reveal is never processed again.
                            GameUtils.saveBooleanPref(String.format(PREF_PREDICTOR_REVEAL, eventId,
                                    predictorId), true);
                        }
                    }
                    else if(evt.type.equals(TYPE_PLAYALONG_ALERT))
                    {
                        // The event id comes from the outer result, not from the alert entry,
                        // while the alert is identified by the entry's event_uuid.
                        long eventId = result.eventid;
                        String alertPrefId = evt.event_uuid;
                        // Process unique alert-playalong popups...
                        // let's first check to ensure that whatever alert we end up displaying, we
                        // do so only once!
                        if (GameUtils.getBooleanPref(String.format(PREF_PLAYALONG_ALERT, alertPrefId), false))
                        {
                            Log.debug(getClass(), "#$# Alert already been shown for this event... ");
                            Log.debug(getClass(), "#$# " +
                                    String.format(PREF_PLAYALONG_ALERT, alertPrefId));
                        }
                        else
                        {
                            // This is the first time this alert appears.
                            if (mGameListener != null) {
                                // Everything below requires a listener; without one, the alert is
                                // skipped for this update.
                                Log.debug(getClass(), "#$# Found playalong_alert, attempting to show if conditions are right");
                                Log.debug(getClass(), "#$# current state is: " + result.state);
                                // Set only by the first pass, so the second pass runs only when no
                                // plain valid state matched.
                                boolean showPopup = false;
                                // 1. Find out if this state is one that deems this alert popup
                                // worthy of showing it in this state.
                                // (always show popup if it's a valid state without regard to whether
                                // or not the user interacted with it or not)
                                String[] validStates =
                                        Config.getStringArray("alert-popup-valid-states");
                                // First pass: an exact match of the current state against the
                                // configured list shows the popup at once and stops the loop.
                                for (String state : validStates)
                                {
                                    Log.debug(getClass(), "#$# testing valid popup state: " + state);
                                    if (result.state.equals(state))
                                    {
                                        // well it's a valid state for showing a popup. Go ahead and
                                        // show it and be done...
                                        mGameListener.attemptShowAlertPopup(evt.data.alert, eventId,
                                                alertPrefId);
                                        showPopup = true;
                                        break;
                                    }
                                }
                                // 2. If it's not, we must check if there are any other
                                // valid states that we might be in which have the extra caveat
                                // of that - the user must have interacted with something for us
                                // to want to show that popup.
                                if (!showPopup)
                                {
                                    // Second pass: each config entry pairs a state with a pref key
                                    // pattern whose stored value shows whether the user
                                    // interacted.
                                    Config.AfterInteractionState[] validStatesAfter =
                                            Config.getConfigurationObjectArray("alert-popup-states-valid-after-interaction",
                                                    Config.AfterInteractionState.class);

                                    if (validStatesAfter != null)
                                    {
                                        // The loop does not stop after a popup call, so more than
                                        // one matching entry can call attemptShowAlertPopup for
                                        // the same alert.
                                        for (int i = 0; i < validStatesAfter.length; i++) {
                                            String state = validStatesAfter[i].state;
                                            String prefsSearchString =
                                                    validStatesAfter[i].prefsSearchString;

                                            // An entry with an empty or null state or pattern
                                            // falls to the else branch below and shows the popup
                                            // unconditionally.
                                            if (state != null && !state.isEmpty() &&
                                                    prefsSearchString != null && !prefsSearchString.isEmpty())
                                            {
                                                Log.debug(getClass(),
                                                        "#$# testing valid popup state AFTER interaction: " +
                                                                state);
                                                // The rest applies only when the current state
                                                // equals this entry's state.
                                                if (result.state.equals(state))
                                                {
                                                    Log.debug(getClass(),
                                                            "#$# valid AFTER interaction state found! Will show popup if we are in pseudo-reveal state where user has interacted");
                                                    // so it is. Let's see if the user has interacted
                                                    if (result.state.equals("decision_time") && result.data != null
                                                            && result.data.polls != null && result.data.polls[0] != null)
                                                    {
                                                        // In decision_time the pattern is filled with the
                                                        // first poll's id alone, for one poll per event.
                                                        Log.debug(getClass(), "#$# is decision_time");
                                                        // that's a one poll per event scenario
                                                        // so use the poll ID to see if the user voted
                                                        String formatString = null;
                                                        // A pattern that String.format rejects skips this
                                                        // entry entirely, including the check that follows.
                                                        try {
                                                            formatString =
                                                                    String.format(prefsSearchString,
                                                                            result.data.polls[0].id);
                                                        } catch (final IllegalFormatException e) {
                                                            e.printStackTrace();
                                                            Log.debug(getClass(),
                                                                    "#$# popup alerts validity. Could not format String : " +
                                                                            prefsSearchString);
                                                            continue;
                                                        }
                                                        Log.debug(getClass(), "#$# formatString == ... ");
                                                        Log.debug(getClass(), "#$# " + formatString);
                                                        // The default of -2 marks a missing pref; only a
                                                        // stored value of 0 or more counts as an
                                                        // interaction.
                                                        long choiceId =
                                                                GameUtils.getLongPref(formatString,
                                                                        -2);
                                                        if (choiceId > -1)
                                                        {
                                                            // ok the user has interacted since
                                                            // they're choiceId
                                                            Log.debug(getClass(),
                                                                    "#$# state == " + state +
                                                                            ", event == " +
                                                                            eventId +
                                                                            ", alert id == " +
                                                                            alertPrefId +
                                                                            ", choiceId == " +
                                                                            GameUtils.getLongPref(
                                                                                    formatString,
                                                                                    -2));
                                                            // continue skips the second check, so this entry
                                                            // offers the popup only once.
                                                            mGameListener.attemptShowAlertPopup(evt.data.alert,
                                                                    eventId, alertPrefId);
                                                            continue;
                                                        }
                                                        else
                                                        {
                                                            Log.debug(getClass(),
                                                                    "#$# state == " + state +
                                                                            ", event == " +
                                                                            eventId +
                                                                            ", alert id == " +
                                                                            alertPrefId +
                                                                            ", choiceId == " +
                                                                            GameUtils.getLongPref(
                                                                                    formatString,
                                                                                    -2));
                                                        }
                                                    }
                                                    else
                                                    {
                                                        Log.debug(getClass(), "#$# is NOT decision_time");
                                                    }
                                                    // Second check, reached outside decision_time or
                                                    // when no vote was found there. The pattern gets the
                                                    // event id, then the poll id. For example,
                                                    // vote_%s_%s with event 12 and poll 5 gives
                                                    // vote_12_5. String.format ignores extra arguments,
                                                    // so a one-placeholder pattern receives only the
                                                    // event id.
                                                    if (result.data != null && result.data.polls != null &&
                                                            result.data.polls[0] != null)
                                                    {
                                                        String formatString = null;
                                                        try {
                                                            formatString =
                                                                    String.format(prefsSearchString,
                                                                            result.eventid,
                                                                            result.data.polls[0].id);
                                                        } catch (final IllegalFormatException e) {
                                                            e.printStackTrace();
                                                            Log.debug(getClass(),
                                                                    "#$# popup alerts validity. Could not format String : " +
                                                                            prefsSearchString);
                                                            continue;
                                                        }
                                                        Log.debug(getClass(), "#$# formatString == ... ");
                                                        Log.debug(getClass(), "#$# " + formatString);
                                                        long choiceId =
                                                                GameUtils.getLongPref(formatString,
                                                                        -2);
                                                        // Same threshold as above: a stored choice of 0 or
                                                        // more shows the popup, and the -2 default does not.
                                                        if (choiceId > -1)
                                                        {
                                                            // ok the user has interacted since
                                                            // they're choiceId
                                                            Log.debug(getClass(),
                                                                    "#$# state == " + state +
                                                                            ", event == " +
                                                                            eventId +
                                                                            ", alert id == " +
                                                                            alertPrefId +
                                                                            ", choiceId == " +
                                                                            GameUtils.getLongPref(
                                                                                    formatString,
                                                                                    -2));
                                                            mGameListener.attemptShowAlertPopup(evt.data.alert,
                                                                    eventId, alertPrefId);
                                                        }
                                                        else
                                                        {
                                                            // No interaction by the user.
                                                            // No popup.
                                                            Log.debug(getClass(),
                                                                    "#$# Hmm. Bad. state == " +
                                                                            state + ", event == " +
                                                                            eventId +
                                                                            ", alert id == " +
                                                                            alertPrefId +
                                                                            ", choiceId == " +
                                                                            GameUtils.getLongPref(
                                                                                    formatString,
                                                                                    -2));
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // Reached for entries with no usable state or
                                                // pattern, whatever the current state.
                                                Log.debug(getClass(),
                                                        "#$# state or prefString is null. Showing popup regardless of state and user interaction status");
                                                // null or empty state, always show popup for this one!
                                                mGameListener.attemptShowAlertPopup(evt.data.alert,
                                                        eventId, alertPrefId);
                                            }
                                        }
                                    }
                                }


                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Null before start and after onDestroyView.
     */
    public View getView() { return mView; }

    /**
     * Returns 0 here; subclasses override it to map a choice to a circle colour.
     */
    public int getFriendCircleColorForChoice(String reverseColor) {
        Meldelio.evaluateEvent(this, "getFriendCircleColorForChoice", new Object[]{reverseColor});
        return 0;
    }

    /**
     * Returns 0 here; subclasses override it to map a value to a circle colour.
     */
    public int getFriendCircleColorForValue(int value) {
        Meldelio.evaluateEvent(this, "getFriendCircleColorForValue", new Object[]{value});
        return 0;
    }

    /**
     * Forwards to the listener when one is set.
     */
    public void refreshFriendsPanel() {
        Meldelio.evaluateEvent(this, "refreshFriendsPanel", null);
        if (mGameListener != null) {
            mGameListener.refreshFriendsPanel();
        }
    }

    /**
     * Index 0 is the default; subclasses showing several polls override it.
     */
    public int getCurrentShowingPollIndex() {
        Meldelio.evaluateEvent(this, "getCurrentShowingPollIndex", null);
        return 0;
    }

    /**
     * Empty hook for subclasses.
     */
    public void onFacebookAuthenticated() {
        Meldelio.evaluateEvent(this, "onFacebookAuthenticated", null);
    }

    /**
     * Sends the vote through the listener, then adds 1 to that choice's count on the last event so
     * the friends circle updates before the server replies. Nothing happens without a listener,
     * and choice must be non-null whenever a last event exists.
     */
    public void voteOnPoll(EventPollJson.EventChoiceSet choice, Map<String, String> extraData) {
        Meldelio.evaluateEvent(this, "voteOnPoll", new Object[]{choice, extraData});
        if(mGameListener != null)
        {
            mGameListener.voteOnPoll(choice, extraData);

            // So we can update the percentages locally and immediately change the friends circle,
            // let's temporarily increment the value immediately
            if(mLastEvent != null) { incrementChoiceValueAndUpdate(mLastEvent, choice.id, 1); }
        }
    }

    /**
     * Forwards only; unlike voteOnPoll, it makes no local count change.
     */
    public void voteOnNumericPoll(String pollUrl, Integer lastResponse, Map<String, String> extraData) {
        Meldelio.evaluateEvent(this, "voteOnNumericPoll", new Object[]{pollUrl, lastResponse, extraData});
        if(mGameListener != null) { mGameListener.voteOnNumericPoll(pollUrl, lastResponse, extraData); }
    }

    /**
     * Forwards the choice sets to the listener when one is set.
     */
    protected void addChoiceSetToPool(EventPollJson.EventChoiceSet[] choiceSets) {
        Meldelio.evaluateEvent(this, "addChoiceSetToPool", new Object[]{choiceSets});
        if(mGameListener != null) { mGameListener.addChoiceSetToPool(choiceSets); }
    }

    /**
     * Package-private; voteOnPoll uses it to apply a local vote before the server confirms it.
     */
    void incrementChoiceValueAndUpdate(EventJson event, long poolOrChoiceId, int value) {
        Meldelio.evaluateEvent(this, "incrementChoiceValueAndUpdate",
                new Object[]{event, poolOrChoiceId, value});
        if(mGameListener != null)
        {
            mGameListener.incrementChoiceValueAndUpdate(event, poolOrChoiceId, value);
        }
    }

    /**
     * Lets the listener merge values still pending locally into a fresh server event.
     */
    protected void updateEventWithPendingValues(EventJson serverEventJSON) {
        Meldelio.evaluateEvent(this, "updateEventWithPendingValues", new Object[]{serverEventJSON});
        if(mGameListener != null) { mGameListener.updateEventWithPendingValues(serverEventJSON); }
    }

    // Tell the listener that the intro has been dismissed
    public void handleIntroDismissed() {
        Meldelio.evaluateEvent(this, "handleIntroDismissed", null);
        if (mGameListener !=null) { mGameListener.handleIntroDismissed(); }
    }

    // Set the border of the users avatar
    public void setUsersAvatarBorder(int borderColor) {
        Meldelio.evaluateEvent(this, "setUsersAvatarBorder", new Object[]{borderColor});
        // Forwards to the listener when one is set.
        if (mGameListener != null) { mGameListener.setUsersAvatarBorder(borderColor); }
    }

    /**
     * Empty hook for subclasses that start other activities.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Meldelio.evaluateEvent(this, "onActivityResult",
                new Object[]{requestCode, resultCode, data});
    }

    public void setUseMidweekLayout(boolean mwLayout) {
        Meldelio.evaluateEvent(this, "setUseMidweekLayout", new Object[]{mwLayout});
        // Only stored for subclasses; this class does not read it.
        mMidweekLayout = mwLayout;
    }

    public void setMidweekListener(MidweekListener listener) {
        Meldelio.evaluateEvent(this, "setMidweekListener", new Object[]{listener});
        mMidweekListener = listener;
    }

    public void setMidweekOverrideState(String state) {
        Meldelio.evaluateEvent(this, "setMidweekOverrideState", new Object[]{state});
        // Stores the value as given, so a null state replaces the empty default.
        mMidweekOverrideState = state;
    }

    public String getMidweekOverrideState() {
        Meldelio.evaluateEvent(this, "getMidweekOverrideState", null);
        return mMidweekOverrideState;
    }

    /**
     * Defines a type of the status panel that is used with this game controller
     */
    public enum StatusPanelType {
        /** No status panel is used */
        NONE,
        /** Friends panel is used */
        FRIENDS,
        /** Dual-rater panel is used with friends */
        DUAL_RATER_FRIENDS,
    }
}
