package com.drarivex.game.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drarivex.game.R;
import com.drarivex.game.engine.requests.EventHandler;
import com.drarivex.game.engine.requests.EventListener;
import com.drarivex.game.playalong.GameVoteHandler;
import com.drarivex.game.playalong.friends.FriendsPanel;
import com.drarivex.game.shared.engine.requests.RequestUserScoreListener;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.engine.types.UserScoreJson;
import com.drarivex.game.shared.engine.types.VoteResponseJson;
import com.drarivex.game.shared.engine.utils.DJ;
import com.drarivex.game.shared.interfaces.FriendsPanelInterface;
import com.drarivex.game.shared.interfaces.GameFragmentInterface;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.PlayalongGameController;
import com.drarivex.game.shared.playalong.adsync.FragmentGameAdsync;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.game.shared.playalong.listeners.GameAdsyncListener;
import com.drarivex.game.shared.playalong.listeners.GamePopupListener;
import com.drarivex.game.shared.playalong.popup.FragmentGamePopup;
import com.drarivex.game.ui.activities.ScoreboardActivity;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.activities.MainActivityListener;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GameFragment extends TabFragment implements GameFragmentInterface, EventListener, GameAdsyncListener, FacebookHelper.RequestTaskListener, RequestUserScoreListener, CommonGameListener, GamePopupListener {

    /**
     * Passed to the event handler in onCreate and also returned through getRequestFailsAllowed.
     */
    private static final int REQUEST_FAILS_ALLOWED = 3;
    /**
     * Passed to the event handler as its default delay and also returned through
     * getRequestDelaySuccess.
     */
    private static final int REQUEST_DELAY_SUCCESS = 3;
    /**
     * Preference key that onDestroy writes the current event id under.
     */
    public static final String LAST_EVENT_ID = "lastEventId";
    /**
     * Preference key that onDestroy writes the last state under, but only when the state is
     * non-null.
     */
    public static final String LAST_STATE = "lastState";

    /**
     * The event captured when an override began. A change of event id ends override mode in
     * doServerUpdate.
     */
    private EventJson mEventJsonAtPointOfOverride;
    private String mStateOverride;
    private String mUrlOverride;
    private MainActivityListener mMainActivityListener = null;
    private GameVoteHandler mGameVoteHandler = null;

    // standard refresh rate for polling for an event
    private Timer mPollTimer;
    private TimerTask mPollTimerTask;
    private FriendsPanel mFriendsPanel;
    private FrameLayout mHolderView;
    private Menu mMenu;
    /**
     * Stays -1 until the first event is processed in doServerUpdate.
     */
    private long mCurrentEventId = -1;
    /**
     * Changed from the poll Timer thread and reset on the first tick that has a consumer.
     */
    private int mPollAttemptsWhileNotAuthed = 0;
    private GameController mActiveController;
    private EventHandler mEventHandler;
    private FrameLayout mPaddingTop;
    private FrameLayout mPaddingTopAdsync;
    private FrameLayout mPaddingTopPopup;
    private String mLastState;
    private FrameLayout mAdsyncContainer = null;
    private ViewGroup mViewGroupContainer = null;
    private LayoutInflater mLayoutInflater = null;
    private FragmentGameAdsync mAdsyncView;
    private FragmentGamePopup mPopupView;

    /**
     * Gates doServerUpdate. It is true from onPause until onResume.
     */
    private boolean mPaused;

    @Override
    protected int getLayoutId() {
        return R.layout.tab_playalong;
    }

    /**
     * Set the listener that MainActivity has built to hand off certain actions
     * @param l                     The listener
     */
    public void setMainActivityListener(MainActivityListener l){
        mMainActivityListener = l;
    }


    // Lifecycle
    // -------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // try and retain the instance through layout changes (orien
        // tation/ small-normal)
        setRetainInstance(true);

        DJ.getDJ().setup();

        mEventHandler = new EventHandler();

        // configure the handler to report back chosen values
        mEventHandler.setDefaultRequestDelay(REQUEST_DELAY_SUCCESS);
        mEventHandler.setListener(this);
        mEventHandler.setRequestFailsAllowed(REQUEST_FAILS_ALLOWED);

        mGameVoteHandler = new GameVoteHandler(this);
        // Also started in onResume. Stopped in onStop, and stopped and cleared in onDestroyView.
        mGameVoteHandler.startHandler();

        // enable the fragment options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tab_game, menu);
        mMenu = menu;
        // Kept so setShareMenuVisible can act later. It is null until the menu is inflated and
        // again after onDestroy.
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Call this method when the facebook or twitter login states change, so
     * the friends panel shows the current login states and player.
     */
    public void updateFriendsPanel() {
        boolean facebook_connected = OAuthController.getInstance().isFBConnected();
        boolean twitter_connected = OAuthController.getInstance().isTwitterConnected();

        if (mFriendsPanel != null) {
            mFriendsPanel.updateLoginStates(facebook_connected, twitter_connected);
        }

        if (mFriendsPanel != null)
            mFriendsPanel.updatePlayer();
    }

    public String getLastState() {
        return mLastState;
    }

    public void setShareMenuVisible(boolean visible) {
        if (mMenu != null) {
            MenuItem share = mMenu.findItem(R.id.menu_share);

            if (share != null) {
                share.setVisible(visible);
            }
        }
    }

    public GameController getActiveController() {
        return mActiveController;
    }

    /**
     * Stops the timer used as the base poll time for the server
     */
    synchronized void stopPollTimer() {
        if (mPollTimer != null) {
            mPollTimer.cancel();
        }

        if (mPollTimerTask != null) {
            mPollTimerTask.cancel();
        }
    }

    /**
     * (Re)Starts a timer to be used as the base poll time for the server,
     * using the configured poll interval
     *
     * @param restart whether an existing timer is stopped and replaced
     */
    synchronized void startPollTimer(boolean restart) {
        startPollTimer(restart, Config.getInteger("server-poll-interval"));
    }

    /**
     * Starts a timer to be used as the base poll time for the server
     */
    synchronized void startPollTimer(boolean restart, int pollInSeconds) {
        if (restart) {
            // A cancelled Timer cannot be rescheduled, which is why a fresh Timer and task are
            // built below.
            stopPollTimer();
        }

        // A new task is only scheduled on restart or when no Timer was ever made. stopPollTimer
        // cancels the Timer but leaves the field set, so a later call without restart schedules
        // nothing.
        if (mPollTimer == null || restart) {
            mPollTimer = new Timer();
            mPollTimerTask = new TimerTask() {
                @Override
                public void run() {

                    // Runs on the Timer thread, not the UI thread. A single authorised tick clears
                    // the counter. After three consecutive ticks with no consumer, every further
                    // unauthorised tick calls activateSorryWeAreNotHere again.
                    if (OAuthController.getInstance().Consumer() != null) {
                        // we have a consumer, so reset the unauthorised attempt count
                        mPollAttemptsWhileNotAuthed = 0;

                        // kick off a server poll task here
                        OAuthServerRequestTask<EventJson> get = new OAuthServerRequestTask<EventJson>(mEventHandler);
                        final String url = Config.getString("server-access-point") + Config.getString("server-api-path")
                                + Config.getString("server-app-slug") + Config.getString("server-poll-state");

                        String actual_url = url;

                        // An override replaces the whole poll URL, not just the path. An empty
                        // string counts as no override.
                        if (mUrlOverride != null && !mUrlOverride.isEmpty()) {
                            actual_url = mUrlOverride;
                        }

                        OAuthServerRequest request = new OAuthServerRequest(actual_url, Http.CacheMode.FORCE_DONT_USE, OAuthController.getInstance().Consumer(), new JsonParser<EventJson>(EventJson.class), mEventHandler);
                        get.execute(request);
                        try {
                            Log.debug(getClass(), "mPollTimerTask " + "PRE-" + "get.get();");
                            // Blocks this timer thread until the request completes, so polls never
                            // overlap. Timer.schedule uses fixed delay, so a slow request pushes
                            // back the next tick instead of queueing extra ones. Any exception is
                            // only logged, because an uncaught exception in a TimerTask would
                            // cancel the whole Timer and stop all polling.
                            get.get();
                            Log.debug(getClass(), "mPollTimerTask " + "POST-" + "get.get();");
                        } catch (Exception e) {
                            Log.debug(getClass(), e.toString());
                        }
                    } else {
                        mPollAttemptsWhileNotAuthed++;
                        if (mPollAttemptsWhileNotAuthed >= 3) {
                            activateSorryWeAreNotHere();
                        }
                    }
                }
            };

            // First poll runs at once (delay 0), then every pollInSeconds seconds; for example, 5
            // gives a 5000 ms period. The value must be above zero, because Timer.schedule rejects
            // a period of zero or less.
            mPollTimer.schedule(mPollTimerTask, 0, pollInSeconds * 1000);
        }
    }

    public void setAdsyncContainer(FrameLayout adsync_container, FrameLayout padding_top_adsync) {
        mAdsyncContainer = adsync_container;
        mPaddingTopAdsync = padding_top_adsync;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // With no layout there is nothing to bind, so no panels, popup or controller are set up.
        if (view == null) {
            return null;
        }

        mViewGroupContainer = container;
        mLayoutInflater = inflater;

        // The vote handler is cleared in onDestroyView, and a retained instance does not run onCreate again.
        if (mGameVoteHandler == null) {
            mGameVoteHandler = new GameVoteHandler(this);
        }
        mHolderView = (FrameLayout) view.findViewById(R.id.layout_container);
        mPaddingTop = (FrameLayout) view.findViewById(R.id.layout_top_padding);
        mPaddingTop.setVisibility(View.VISIBLE);
        final RelativeLayout friendsPanel = (RelativeLayout) view.findViewById(R.id.game_friends_panel);

        boolean socialbar = AppContextProvider.getContext().getResources().getBoolean(R.bool.hasPlayalongSocialBar);
        if (socialbar) {
            friendsPanel.setVisibility(View.VISIBLE);
        } else {
            friendsPanel.setVisibility(View.GONE);
        }

        // Inflate the friends button panel.
        mFriendsPanel = (FriendsPanel) inflater.inflate(R.layout.game_friendspanel, container, false);
        if (mFriendsPanel != null) {
            mFriendsPanel.setParent(this);
            friendsPanel.addView(mFriendsPanel);
            // Shown as logged out until onResume calls updateFriendsPanel with the real states.
            mFriendsPanel.updateLoginStates(false, false);
        }

        mPaddingTopPopup = (FrameLayout) view.findViewById(R.id.layout_top_padding_popup);
        mPaddingTopPopup.setVisibility(View.VISIBLE);
        FrameLayout popup_container = (FrameLayout) view.findViewById(R.id.popup_container);

        // Inflate popup
        mPopupView = (FragmentGamePopup) inflater.inflate(R.layout.game_frag_popup, container, false);
        mPopupView.setListener(this);
        popup_container.addView(mPopupView);

        // if it's available then trigger off an instance of a server update when we have been recreated / last update was stored
        if (mEventHandler != null && getEventJson() != null) {
            doServerUpdate(getEventJson());
        }

        // unless the server has told us the app is not available, show the appropriate screen
        if (Config.getBoolean("app-not-available-android")) {
            activateAppNotAvailable();
        } else {
            // A saved state takes priority over the last event. Otherwise the loading or
            // connection screen is shown only when no controller survived the retained instance.
            if (mLastState != null && !mLastState.isEmpty()) {
                changeController(restoreControllerForState(mLastState), mLastState);
            } else if (mActiveController == null) {
                if (Utils.hasInternet()) {
                    activateLoading();
                } else {
                    activateConnectionProblem();
                }
            } else if (getEventJson() != null) {
                // Reached only when a controller survived and there is no saved state.
                changeController(controllerForState(getEventJson()), getEventJson().state);
            }

            // setAdsyncContainer must be called before the view is created, or no adsync view
            // exists. Several adsync callbacks below dereference mAdsyncView without a check.
            if (mAdsyncContainer != null) {
                mAdsyncView = (FragmentGameAdsync) mLayoutInflater.inflate(R.layout.game_frag_adsync, mViewGroupContainer, false);
                mAdsyncView.setListener(this);
                mAdsyncView.setCommonGameListener(this);
                mAdsyncContainer.addView(mAdsyncView);

                if (mPaddingTopAdsync != null) {
                    mPaddingTopAdsync.setVisibility(View.VISIBLE);
                }
            }
        }

        return view;
    }

    @Override
    public void onPause() {
        // Set before stopping the timer so a poll result already in flight is ignored by
        // doServerUpdate.
        mPaused = true;
        stopPollTimer();

        if (mActiveController != null) {
            mActiveController.onPause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;

        // restart the poll timer
        startPollTimer(true);

        if (mGameVoteHandler != null) {
            mGameVoteHandler.startHandler();
        }

        // Change the panel depending upon the type of game active.
        updateFriendsPanel();

        if (mActiveController != null) {
            mActiveController.onResume();
        }

        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
    }

    @Override
    public void onStop() {
        // Only stops the active controller. Destruction waits for onDestroy or a controller
        // change.
        stopAllBut(null);
        if (mGameVoteHandler != null) {
            mGameVoteHandler.stopHandler();
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (mGameVoteHandler != null) {
            mGameVoteHandler.stopHandler();
            mGameVoteHandler = null;
        }

        mFriendsPanel = null;
        // After this, mHolderView is null, so activateNewController does nothing until the view is
        // recreated.
        mHolderView.removeAllViews();
        mHolderView = null;

        if (mActiveController != null) {
            mActiveController.onDestroy();
            mActiveController.onDestroyView();
            mActiveController = null;
        }

        if (mAdsyncView != null) {
            mAdsyncView.onAdsyncDestroy();
            mAdsyncView = null;
        }

        if (mPopupView != null) {
            mPopupView.onPopupDestroy();
            mPopupView = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The poll timer must stop before the controllers are destroyed. The event id is saved
        // even when it is still -1.
        stopPollTimer();
        destroyAllBut(null);
        mMenu = null;

        if (mLastState != null) {
            GameUtils.saveStringPref(GameFragment.LAST_STATE, mLastState);
        }

        GameUtils.saveLongPref(GameFragment.LAST_EVENT_ID, mCurrentEventId);

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mActiveController != null) {
            mActiveController.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Change the controller
     *
     * @param newController
     * @param state
     */
    void changeController(GameController newController, String state) {
        // state must be non-null. An empty state skips the analytics log, but the interaction is
        // still counted.
        if (!state.isEmpty()) {
            Map<String, String> params = AppAnalytics.getInstance().buildParams("state", state);
            AppAnalytics.getInstance().onLogEvent("Playalong: State changed", params);
        }

        AppAnalytics.getInstance().interactionSeenEventStateChange();

        // Tear down first, then activate. A reused controller is not destroyed, but it still has
        // start() called again.
        destroyAllBut(newController);
        activateNewController(newController);
    }

    /**
     * Stop and destroy any activated/active controller, ignoring chosen
     *
     * @param newController
     */
    void destroyAllBut(GameController newController) {
        // Compared by identity, so a different instance of the same class is still torn down.
        if (mActiveController != null && mActiveController != newController) {
            mActiveController.onStop();
            mActiveController.onDestroy();

            // onDestroyView is only called when the controller actually built a view.
            if (mActiveController.getView() != null) {
                mActiveController.onDestroyView();
            }
        }
    }

    /**
     * Stop any activated/active controller, ignoring chosen
     *
     * @param newController
     */
    void stopAllBut(GameController newController) {
        if (mActiveController != null && mActiveController != newController) {
            mActiveController.onStop();
        }
    }

    /**
     * Activate a newController and show its view
     *
     * @param newController
     */
    private void activateNewController(GameController newController) {
        // Without a holder view (before onCreateView or after onDestroyView) nothing is attached
        // and mActiveController is left as it was.
        if (newController != null && mHolderView != null) {
            // switch to the new fragment
            mActiveController = newController;

            mHolderView.removeAllViews();
            // make sure the state is properly initialised and setup
            mActiveController.start(getActivity().getLayoutInflater());
            // put the new view in the fragment and assign the layout params
            mHolderView.addView(mActiveController.getView(), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

            // Change the panel depending upon the type of game active.
            mFriendsPanel.setPanelType(mActiveController.statusPanelType());

            if (getEventJson() != null) {
                mActiveController.serverUpdate(getEventJson());
                refreshFriendsPanel(getEventJson());
            }
        }
    }

    GameController loadingController() {
        return PlayalongGameController.getInstance().findBaseController(PlayalongGameController.BaseState.LOADING);
    }

    GameController notHereController() {
        return PlayalongGameController.getInstance().findBaseController(PlayalongGameController.BaseState.NOT_HERE);
    }

    GameController connectionProblemController() {
        return PlayalongGameController.getInstance().findBaseController(PlayalongGameController.BaseState.CONNECTION_PROBLEM);
    }

    GameController appNotAvailableController() {
        return PlayalongGameController.getInstance().findBaseController(PlayalongGameController.BaseState.APP_NOT_AVAILABLE);
    }

    void activateAppNotAvailable() {
        changeController(appNotAvailableController(), "appnotavailable");
    }

    void activateLoading() {
        changeController(loadingController(), "loading");
    }

    GameController restoreControllerForState(String state) {
        GameController controller = null;

        // if we don't have a connection, set connectionproblemcontroller
        if (!Utils.hasInternet()) {
            controller = connectionProblemController();
        } else {
            // otherwise find the state we were on
            controller = PlayalongGameController.getInstance().findPlayalongForState(state, this);

            if (controller != null) {
                // have we got an existing version of this controller?
                if (mActiveController != null && mActiveController.getClass().getName().equals(controller.getClass().getName())) {
                    // we have, so return that one so we don't have to rebuild the view
                    controller = mActiveController;
                }
                // otherwise we will return the newly discovered conbtroller
            } else {
                controller = notHereController();
            }
        }
        return controller;
    }

    /**
     * Determines which controller the user should be using based on state data
     * from the server Call this method from UI thread only
     *
     * @param event
     * @return the game controller for where the user should be
     */
    GameController controllerForState(EventJson event) {
        GameController controller = null;

        if (!Utils.hasInternet()) {
            controller = connectionProblemController();
        } else {
            // if we have no event at all (first init and can't connect), return loading view
            if (event == null) {
                controller = loadingController();
            }
            // in all other states, we should have an event and can work off the state
            else
            {
                // non-null next show signifies next show has been set
                if (event.data != null && event.data.next_show != null && !isUrlOverridden() && !isStateOverridden()) {
                    GameUtils.saveStringPref("next_show", event.data.next_show);

                    if (mMainActivityListener != null) {
                        mMainActivityListener.updateNextShowBanner();
                    }
                }

                // The event must carry a non-null state, or equals throws.
                String state = event.state;

                // Advert state shows the adsync overlay only for a URL it has not shown yet, so
                // repeated polls of the same advert do not reload it. The game area falls back to
                // the not-here controller.
                if (state.equals("advert")) {
                    if (event.data != null && mAdsyncView != null && mAdsyncView.isNewUrl(event.getAdvertURL())) {
                        mAdsyncView.showAdsync(event.getAdvertURL(), event.data.user_close, event.data.position, event.data.close_text);
                    }

                    controller = notHereController();
                } else {
                    if (mAdsyncView != null) {
                        mAdsyncView.showCloseIfNeeded();
                    }

                    // find the state we were on
                    controller = PlayalongGameController.getInstance().findPlayalongForState(state, this);

                    if (controller != null) {
                        // have we got an existing version of this controller?
                        if (mActiveController != null && mActiveController.getClass().getName().equals(controller.getClass().getName())) {
                            // we have, so return that one so we don't have to rebuild the view
                            controller = mActiveController;
                        }
                        // otherwise we will return the newly discovered controller
                    } else {
                        controller = notHereController();
                    }
                }
            }
        }

        return controller;
    }

    /**
     * Activate the offline rater screen
     *
     * @param over_capacity

     */
    @Override
    public void activateOfflineRater(boolean over_capacity) {
        if (mAdsyncView != null) {
            mAdsyncView.showCloseIfNeeded();
        }

        // Don't change the controller if the current controller is already the notHere controller.
        if(mActiveController != notHereController()) {
            changeController(notHereController(), "not_here");
        }

        // The not-here screen is given no event data, even when the controller was already active.
        notHereController().serverUpdate(null);

        if (over_capacity) {
            Toast.makeText(AppContextProvider.getContext(), Config.getString("playalong__server_over_capacity"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Activate the SorryWeAreNotHere state
     */
    @Override
    public void activateSorryWeAreNotHere() {
        if (getActivity() != null) {
            // Called from the poll Timer thread, so the switch is posted to the UI thread. With no
            // attached activity the call is dropped.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeController(notHereController(), "not_here");

                    if (notHereController() != null) {
                        notHereController().serverUpdate(null);
                    }
                }
            });
        }
    }

    /**
     * Activate the ConnectionProblem state
     */
    @Override
    public void activateConnectionProblem() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeController(connectionProblemController(), "no_connection");
                }
            });
        }
    }

    /**
     * Respond to change in server polling state, this informs us of the poll
     * state the server wants us to be in
     *
     * @param jsonObject
     */
    @Override
    public void doServerUpdate(final EventJson jsonObject) {
        // Updates that arrive while paused are dropped entirely, including override handling and
        // the recording of the last state.
        if (!mPaused) {
            // intercept event and replace state if we're overriding polls.
            if (getEventJson() != null && isStateOverridden()) {
                getEventJson().state = mStateOverride;
            }

            // has the event changed since the override started? If so we need to end the activity.
            if(getEventJson() != null && mEventJsonAtPointOfOverride != null) {
                if (getEventJson().eventid != mEventJsonAtPointOfOverride.eventid) {
                    mUrlOverride = "";
                    mStateOverride = "";
                    mEventJsonAtPointOfOverride = null;
                    getActivity().finish();
                }
            }

            if (getEventJson() != null) {
                // These values are persisted in onDestroy, and mLastState drives controller
                // restore in onCreateView.
                mCurrentEventId = getEventJson().eventid;
                mLastState = getEventJson().state;
            }

            if (mMainActivityListener != null) {
                // If the show is live show the live button
                if (Config.getBoolean("android-live-page-enabled") && jsonObject != null && jsonObject.data != null && jsonObject.data.show_type != null && jsonObject.data.show_type.equalsIgnoreCase("live")) {
                    mMainActivityListener.updateLiveButton(View.VISIBLE);
                } else {
                    mMainActivityListener.updateLiveButton(View.GONE);
                }
            }

            // figure out the required controller
            GameController controller = controllerForState(getEventJson());

            // If the controller changes, notify of a controller state change
            if (controller != mActiveController && getEventJson() != null) {
                changeController(controller, getEventJson().state);
            }

            if (mActiveController != null) {
                mActiveController.serverUpdate(getEventJson());
            }

            // refresh the bar with friends from the server
            refreshFriendsPanel(getEventJson());
        }
    }

    private EventJson getEventJson() {
        return mEventHandler.getLastEvent();
    }

    /**
     * Sometimes we get a reply from a post call to the server. Make any changes
     * to game requested.
     *
     * @param jsonObject
     */
    @Override
    public void updateFromPostCall(final VoteResponseJson jsonObject) {
        if (getActivity() != null) {
            // call this method on the UI thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (jsonObject != null && jsonObject.poll != null && jsonObject.user != null) {
                        // if the score is more than default, lets set it
                        if (jsonObject.user.score > 0) {
                            GameUtils.setUserScore(jsonObject.user.score);
                        }
                    }
                }
            });
        }
    }

    /**
     * Periodically from server we'll get a list of friends and their status,
     * make them available to the user's avatar
     *
     * @param result
     */
    void refreshFriendsPanel(EventJson result) {
        if (mFriendsPanel != null) {
            // Requires an active controller, because mActiveController is dereferenced without a
            // check.
            mFriendsPanel.serverUpdate(result, this.mActiveController.getCurrentShowingPollIndex());
        }
    }

    @Override
    public void refreshFriendsPanel() {
        refreshFriendsPanel(getEventJson());
    }


    @Override
    public long getCurrentEventId() {
        return mCurrentEventId;
    }

    @Override
    public int getRequestFailsAllowed() {
        return REQUEST_FAILS_ALLOWED;
    }

    @Override
    public int getRequestDelaySuccess() {
        return REQUEST_DELAY_SUCCESS;
    }

    @Override
    public void requestFailAuthorisedInvalid(String reason) {
    }

    public void onTBFacebookComplete(final boolean quiet) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePlayer();

                    // let the active controller know facebook has been authenticated
                    if (mActiveController != null) {
                        mActiveController.onFacebookAuthenticated();
                    }

                    if (!quiet) {
                        Toast.makeText(AppContextProvider.getContext(), Config.getString("facebook__toast_signed_in_to_facebook"), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public void onTBFacebookLogoutSuccess() {
        updatePlayer();
    }

    public void onTBTwitterComplete(final boolean quiet) {
        // Tablets get no sign-in toast. updatePlayer runs on the calling thread, unlike the
        // Facebook path, which posts to the UI thread.
        if (!Utils.isTablet()) {
            if (!quiet && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), Config.getString("twitter__toast_signed_in_to_twitter"), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        updatePlayer();
    }


    public void onTBTwitterLogoutSuccess() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only show a logged out popup on phone.
                    if (!Utils.isTablet()) {
                        Toast.makeText(AppContextProvider.getContext(), Config.getString("general__logged_out"), Toast.LENGTH_SHORT).show();
                    }

                    updatePlayer();
                }
            });
        }
    }

    public void accessTokenRetrieved() {
        // restart the poll timer
        startPollTimer(true);
    }

    public void accessTokenRetrieveFailed() {
        activateSorryWeAreNotHere();
    }


    /**
     * Update the player information in the friends panel.
     */
    private void updatePlayer() {
        if (mFriendsPanel != null) {
            mFriendsPanel.updatePlayer();
        }

        updateFriendsPanel();
    }

    /**
     * Get a colour resource for a friends choice
     *
     * @param choice_id
     * @return the resource for the colour that represents the choice
     */
    int getFriendCircleColorForChoice(String choice_id) {
        // A null or empty choice id, or no active controller, gives the default border colour.
        return mActiveController != null && choice_id != null && !choice_id.isEmpty() ? mActiveController.getFriendCircleColorForChoice(choice_id) : R.color.social_item_border_default;
    }


    /**
     * Get a colour resource for a friends value
     *
     * @param value
     * @return the resource for the colour that represents the choice
     */
    int getFriendCircleColorForValue(int value) {
        return mActiveController != null ? mActiveController.getFriendCircleColorForValue(value) : R.color.social_item_border_default;
    }

    /**
     * Get a the border for a particular friend's choice
     *
     * @param friend The friend to get the border for.
     * @param pollId The index of the poll we are searching on.
     * @return The border.
     */
    @Override
    public int getBorderResourceForFriend(EventJson.EventFriends friend, int pollId) {
        if (friend == null) {
            // A null friend takes the empty-choice path, which always yields the default border
            // colour.
            return getFriendCircleColorForChoice("");
        }

        // Has the friend made a choice.
        EventPollJson poll = this.getEventJson().getPoll(pollId);
        // Default color if they haven't made a choice in the poll we are concerned about.
        int ret = R.color.social_item_border_default;
        if (poll != null && friend.choice_set != null) {
            if (poll.isNumericPoll()) {
                // Test if they've made a choice in this poll.
                EventJson.FriendEventChoiceSet choiceSet = friend.choice_set.get(Long.toString(poll.id));
                if (choiceSet != null) {
                    ret = getFriendCircleColorForValue(choiceSet.value);
                }
            } else {
                // For each unique choice the friend has made, try and set the ring.
                for (EventJson.FriendEventChoiceSet friendchoice : friend.choice_set.values()) {
                    if (friendchoice != null && friendchoice.choice_id != null && poll.choice_set != null) {
                        long friendchoiceid = friendchoice.choice_id;
                        // See if the choice is in the poll we are interested in.
                        for (EventPollJson.EventChoiceSet pollchoice : poll.choice_set) {
                            if (pollchoice != null && pollchoice.id == friendchoiceid) {
                                ret = getFriendCircleColorForChoice(pollchoice.choice);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Handle back pressed. If the poll url or state is overridden, finish the
     * activity
     *
     * @return true If the back press was handled
     */
    public boolean backPressed() {
        boolean result = false;

        // Back is only consumed in override mode. It then ends the activity rather than leaving
        // the tab.
        if ((mUrlOverride != null && !mUrlOverride.isEmpty()) || (mStateOverride != null && !mStateOverride.isEmpty())) {
            getActivity().finish();
            result = true;
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setUrlOverride(String url, String state_override) {

        // Passing two nulls changes nothing. Any other call resets both overrides, so a null
        // state_override clears an earlier state override.
        if (url != null || state_override != null) {
            // hide padding if we are on full screen adsync
            if (mPaddingTop != null) {
                mPaddingTop.setVisibility(View.GONE);
            }

            if (mPaddingTopAdsync != null) {
                mPaddingTopAdsync.setVisibility(View.GONE);
            }

            // Keep track of the event we're at so if the event changes we can stop overriding the poll url.
            mEventJsonAtPointOfOverride = getEventJson();

            mStateOverride = state_override;
            // Cleared first so that a null or empty url falls back to the configured poll URL.
            mUrlOverride = null;

            if(url != null && !url.isEmpty()) {

                // The url may be relative or absolute.
                final String access_point = Config.getString("server-access-point");
                // The prefix test also matches https. A relative path such as "/polls/x" gets the
                // configured access point prepended.
                if (!url.startsWith("http")) {
                    mUrlOverride = access_point + url;
                } else {
                    mUrlOverride = url;
                }
            }

            // start the poll sequence
            startPollTimer(true);
        }
    }

    @Override
    public boolean isUrlOverridden() {
        return mUrlOverride != null && !mUrlOverride.isEmpty();
    }

    @Override
    public boolean isStateOverridden() {
        return mStateOverride != null && !mStateOverride.isEmpty();
    }

    @Override
    public void setAdsyncFullscreen(boolean fullscreen) {
        if (mPaddingTopAdsync != null) {
            if (fullscreen) {
                mPaddingTopAdsync.setVisibility(View.GONE);
            } else {
                mPaddingTopAdsync.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void updateFriendsPanelStyle(GameController controller) {
        mFriendsPanel.setPanelType(controller.statusPanelType());
    }

    @Override
    public void requestSuccess(JSONObject result) {
        // Update the players avatar.
        if (mFriendsPanel != null) {
            mFriendsPanel.updatePlayer();
        }
    }

    @Override
    public void resetUsersAvatarBorder() {
        setUsersAvatarBorder(R.color.social_item_border_default);
    }

    @Override
    public void setUsersAvatarBorder(int color) {
        if (mFriendsPanel != null) {
            mFriendsPanel.setUsersAvatarBorder(color);
        }
    }

    @Override
    public void setUserAvatarDualBorder(int colorLeft, int colorRight){
        if (mFriendsPanel != null) {
            mFriendsPanel.setUsersAvatarDualBorder(colorLeft, colorRight);
        }
    }

    /**
     * Shows the playalong debug menu built from the config
     */
    private void showPlayalongDebugSettings() {
        Config.ConfigDebugEntry[] array = Config.getConfigurationObjectArray("playalong-debug-menu", Config.ConfigDebugEntry.class);

        // We need at least two items
        if (array == null || array.length < 2) {
            return;
        }

        final int MAX_ITEMS = array.length;

        // Set up the title.
        String title = array[0].title;
        String[] list = new String[MAX_ITEMS];

        int pos = 0;
        for (Config.ConfigDebugEntry e : array) {
            if (!e.debug) {
                // Only entries with debug false are listed. Array slots past "Cancel" stay null.
                list[pos++] = e.title;
            }
        }

        list[pos] = "Cancel";

        // Then show the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setItems(list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // selected item is returned as 0-based index; the handler skips the heading item
                handleUserClickedDebugOption(item);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Once the user has clicked on the debug option, find the desired action to take
     * @param position
     */
    private void handleUserClickedDebugOption(int position) {
        // Plus 1 to avoid debug heading item
        Config.ConfigDebugEntry[] array = Config.getConfigurationObjectArray("playalong-debug-menu", Config.ConfigDebugEntry.class);

        if (array == null || array.length <= position + 1) {
            return;
        }

        // Dialog index 0 maps to array[1]. The bounds check above returns when position + 1 is
        // past the end.
        Config.ConfigDebugEntry item = array[position + 1];
    }

    /**
     * Saves the user score and rank
     *
     * @param jsonObject
     */
    @Override
    public void doUserScoreUpdate(UserScoreJson jsonObject) {
        // jsonObject must be non-null.
        saveScore(jsonObject.score);
        saveRank(jsonObject.rank);
    }

    void saveScore(int score) {
        GameUtils.setUserScore(score);
    }

    void saveRank(int rank) {
        // A negative rank from the server is stored as 1.
        GameUtils.setUserRank(rank < 0 ? 1 : rank);
    }

    /**
     * If there is a problem with the user score, respond by? - Nothing at present
     */
    @Override
    public void doUserScoreError() {
    }

    @Override
    public AppCompatActivity getActionBarActivity() {
        // The hosting activity must be an AppCompatActivity, or this cast throws.
        return (AppCompatActivity) getActivity();
    }

    @Override
    public FriendsPanelInterface getFriendsPanel() {
        return mFriendsPanel;
    }

    @Override
    public void voteOnPoll(EventPollJson.EventChoiceSet choice, Map<String, String> postData) {
        if (mGameVoteHandler != null) {
            mGameVoteHandler.voteOnPoll(choice, postData);
        }
    }

    @Override
    public void voteOnNumericPoll(String voteUrl, Integer value, Map<String, String> postData) {
        if (mGameVoteHandler != null) {
            mGameVoteHandler.voteOnNumericPoll(voteUrl, value, postData);
        }
    }

    @Override
    public void addChoiceSetToPool(EventPollJson.EventChoiceSet[] choices) {
        if (mGameVoteHandler != null) {
            mGameVoteHandler.addChoices(choices);
        }
    }

    @Override
    public void incrementChoiceValueAndUpdate(EventJson result, long choice_id, int points) {
        if (mGameVoteHandler != null) {
            // Update the choice id and votes with the data from the result.
            mGameVoteHandler.incrementChoiceValueAndUpdate(result, choice_id, points);
        }
    }

    @Override
    public void updateEventWithPendingValues(EventJson result) {
    }

    @Override
    public void closeAdsyncPressed() {
        mAdsyncView.hideAdsync();
    }

    @Override
    public FragmentActivity parentActivity() {
        return getActivity();
    }

    @Override
    public void requestStartActivity(Intent i) {
        startActivity(i);
    }

    @Override
    public void receivedCloseAdsyncResponse() {
        mAdsyncView.hideAdsync();
    }

    @Override
    public void receivedVoteUnlockResponse(String event_id) {
    }

    @Override
    public void receivedPageErrorResponse(int errorCode, String description, String failingUrl) {
        // Something went wrong, close the adsync screen.
        mAdsyncView.hideAdsync();
    }

    @Override
    public void onAdsyncVideoPrepared() {

    }

    @Override
    public void onAdsyncVideoCompleted() {

    }

    @Override
    public void receivedShowScoreboardResponse() {
        showPlayerProfile();
    }

    @Override
    public void handleIntroDismissed() {

    }

    @Override
    public void showPlayerProfile() {
        Intent settingsIntent = new Intent(getActivity(), ScoreboardActivity.class);
        startActivity(settingsIntent);
    }

    @Override
    public Activity getGameActivity() {
        return getActivity();
    }

    @Override
    public boolean attemptShowAlertPopup(EventJson.EventsDataAlert alert, long eventid, String last_eventid) {
        Log.debug(getClass(), "#$# attemptShowAlertPopup");
        if (alert == null) {
            Log.debug(getClass(), "#$# alert null, returning false");
            return false;
        }

        // Don't show if popup/adsync is already showing!
        if (mPopupView.isShowing()) {
            Log.debug(getClass(), "#$# popup isShowing, returning false");
            return false;
        }

        // Double check we can do it.
        if (getActivity() != null && getActivity() instanceof MainActivityBase) {

            // Ask the MainActivityBase how far back in time the last touch was. If it's outside a certain limit we don't want to show popup.
            if(((MainActivityBase)getActivity()).mLastTouchedTime == null) {
                Log.debug(getClass(), "#$# Activity not yet touched, returning false");
                // not touched yet, just return false (we don't want the popup showing on startup)
                return false;
            }

            long lastTime = ((MainActivityBase)getActivity()).mLastTouchedTime.getTime();

            // The config value is in seconds; for example, 30 becomes 30000 ms.
            long alertTimeBoundaryMilliSeconds = Config.getInteger("alert-popup-last-touch-time-gap") * 1000;

            // Shown only when the last touch is within the gap, boundary included. An older touch
            // returns false.
            if(System.currentTimeMillis() - lastTime <= alertTimeBoundaryMilliSeconds) {
                Log.debug(getClass(), "#$# setting and showing popup alert");
                mPopupView.setAlert(alert, eventid, last_eventid);
                mPopupView.show();
                return true;
            }
        }

        Log.debug(getClass(), "#$# end returning false");

        return false;
    }

    @Override
    public FragmentActivity popupParentActivity() {
        return getActivity();
    }

    @Override
    public void closePopupPressed() {

    }

    @Override
    public void savePopupPressed() {

    }

    @Override
    public void openAlertsPopup() {
        // Open to the alerts page by simulated press of the alerts button.
        if (getActivity() != null && getActivity() instanceof MainActivityBase) {
            ((MainActivityBase)getActivity()).showOrHideAlertsPopup();
        }
    }

    @Override
    public void popupRequestStartActivity(Intent i) {

    }

    @Override
    public void receivedClosePopupResponse() {

    }

    @Override
    public void receivedSavePopupResponse() {

    }
}
