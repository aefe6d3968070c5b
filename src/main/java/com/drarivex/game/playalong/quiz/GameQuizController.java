/*
 * Runs a quiz-style play-along screen by swapping three sub-views (a start page, a poll/trivia
 * page and an end page) inside one container. Server events come in through safeServerUpdate,
 * which decides whether the event is new, adds its choices to the pool outside reveal mode, and
 * picks a stage from the poll type that the "quiz_config" entries map the event state to.
 * switchViewStage destroys every sub-view except the target, sets the friends panel style and then
 * shows the target. attachView must run before any stage switch, because it creates the sub-views
 * and looks up the container; onDestroyView tears all of them down.
 */
package com.drarivex.game.playalong.quiz;

import android.view.View;
import android.widget.FrameLayout;

import com.meldelio.Meldelio;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.engine.utils.DJ;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.GameSubViewBase;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.config.Config;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stage selection depends on mLastEvent, which every state query below reads instead of taking the
 * event as an argument.
 */
public class GameQuizController extends GameController {


    public GameQuizController(CommonGameListener parent) {
        super(parent);
    }

    /**
     * Container for the active sub-view's view, looked up in attachView from the view_container
     * id.
     */
    private FrameLayout mHolderView;
    /**
     * The PLAY-stage sub-view; safeServerUpdate forwards every event to it while it is current.
     */
    private GameQuizPoll mPollTriviaView;
    private GameQuizStart mGameQuizStart;
    private GameQuizEnd mGameQuizEnd;
    /**
     * Filled in attachView in the order poll, start, end; destroyAllViewsBut walks this list.
     */
    private final ArrayList<GameSubViewBase> mGameSubViews = new ArrayList<>();
    /**
     * The sub-view currently added to the container; destroyPage sets it back to null, so the next
     * displayPage adds that view again.
     */
    private GameSubViewBase mCurrentSubView = null;
    /**
     * Reset to false for each new event; for TRIVIA_QUIZ and SONGS it chooses between the START
     * and PLAY stages.
     */
    private boolean mUserClickedStart = false;

    /**
     * Derived from a quiz_config entry's poll_type string, matched ignoring case.
     */
    public enum PollType {
        POLL,
        TRIVIA,
        SONGS,
        TRIVIA_QUIZ
    }

    /**
     * Each stage maps to exactly one sub-view in displayPage.
     */
    public enum ViewStage {
        START, PLAY, END
    }


    /**
     * Returns the first quiz_config entry whose poll state name or reveal name matches the last
     * event's state, ignoring case. Returns null when there is no event, no config or no match.
     */
    public Config.QuizConfigJson currentStateQuizConfig() {
        Meldelio.evaluateEvent(this, "currentStateQuizConfig", null);
        Config.QuizConfigJson retval = null;
        if (mLastEvent != null) {
            String state = mLastEvent.state;
            // See if this is a quiz poll or a reveal.
            Config.QuizConfigJson[] quizConfig = Config.getConfigurationObjectArray("quiz_config", Config.QuizConfigJson.class);
            if (quizConfig != null) {
                for (Config.QuizConfigJson quiz : quizConfig) {
                    if ( quiz.poll_state_name.equalsIgnoreCase(state) || quiz.poll_reveal_name.equalsIgnoreCase(state)){
                        retval = quiz;
                        break;
                    }
                }
            }
        }
        return retval;
    }


    /**
     * True only when the state matches some entry's poll_reveal_name; a match on poll_state_name
     * alone leaves the result false.
     */
    public boolean isRevealMode() {
        boolean retval = false;
        Meldelio.evaluateEvent(this, "isRevealMode", null);

        if (mLastEvent != null) {
            // See if this is a reveal.
            String state = mLastEvent.state;
            Config.QuizConfigJson[] quizConfig = Config.getConfigurationObjectArray("quiz_config", Config.QuizConfigJson.class);
            if (quizConfig != null) {
                for (Config.QuizConfigJson quiz : quizConfig) {
                    if ( quiz.poll_reveal_name.equalsIgnoreCase(state)){
                        retval=true;
                        break;
                    }
                }
            }
        }
        return retval;
    }


    public PollType getPollType() {
        Meldelio.evaluateEvent(this, "getPollType", null);
        // POLL is also the result when there is no event, no config or no matching entry, so
        // callers always get a value.
        PollType retval =  PollType.POLL;
        if (mLastEvent != null) {
            String state = mLastEvent.state;
            // See if this is a quiz poll or a reveal.
            Config.QuizConfigJson[] quizConfig = Config.getConfigurationObjectArray("quiz_config", Config.QuizConfigJson.class);
            if (quizConfig != null) {
                for (Config.QuizConfigJson quiz : quizConfig) {
                    if ( quiz.poll_state_name.equalsIgnoreCase(state) || quiz.poll_reveal_name.equalsIgnoreCase(state)){
                        // an unknown poll type keeps searching the remaining configs
                        if (quiz.poll_type.equalsIgnoreCase("trivia")) {
                            retval=PollType.TRIVIA;
                            break;
                        } else if(quiz.poll_type.equalsIgnoreCase("trivia_quiz")) {
                            retval=PollType.TRIVIA_QUIZ;
                            break;
                        } else if (quiz.poll_type.equalsIgnoreCase("poll")) {
                            retval=PollType.POLL;
                            break;
                        } else if (quiz.poll_type.equalsIgnoreCase("songs")) {
                            retval=PollType.SONGS;
                            break;
                        }
                    }
                }
            }

    }

        return retval;
    }

    /**
     * Stores the style and passes this controller to the listener; statusPanelType then reports
     * the stored value.
     */
    void updateFriendsPanelStyle(StatusPanelType statusPanelType) {
        Meldelio.evaluateEvent(this, "updateFriendsPanelStyle", new Object[]{statusPanelType});
        mStatusStyle = statusPanelType;
        mGameListener.updateFriendsPanelStyle(this);
    }

    /**
     * Starts as FRIENDS until a stage switch runs. START and END set it to NONE, and PLAY sets it
     * to FRIENDS.
     */
    private StatusPanelType mStatusStyle = StatusPanelType.FRIENDS;

    // Methods
    @Override
    public StatusPanelType statusPanelType() {
        Meldelio.evaluateEvent(this, "statusPanelType", null);
        return mStatusStyle;
    }

    @Override
    public void safeServerUpdate(EventJson event) {
        // Treats an event as new when there is no previous event, the state has changed or the
        // first poll ID has changed. For example, the same state with poll ID 12 followed by 13
        // counts as new.
        Meldelio.evaluateEvent(this, "safeServerUpdate", new Object[]{event});
        // call super first
        super.safeServerUpdate(event);

        boolean is_new = false;
        // is this the start of a new event?
        if (mLastEvent == null || !mLastEvent.state.equals(event.state) || (mLastEvent != null && event.getPollID(0) != mLastEvent.getPollID(0))) {

            mGameListener.resetUsersAvatarBorder();

            is_new = true;
            // isRevealMode and getPollType read mLastEvent, so they must see the incoming event
            // before the checks that follow.
            mLastEvent = event; // save it early so we can compare polls

            mUserClickedStart = false;

            // Choices are pooled only outside reveal mode. The polls array takes precedence;
            // otherwise the single poll is read through getPoll(0).
            if (isRevealMode() == false) {

                // add the new choices to the pool
                if (event.data.polls != null) {
                    for (EventPollJson poll : event.data.polls) {
                        addChoiceSetToPool(poll.choice_set);
                    }
                } else if (event.data.poll != null) {
                    EventPollJson poll = event.getPoll(0);
                    addChoiceSetToPool(poll.choice_set);
                }
            }
        }

        // update it with our client only data
        updateEventWithPendingValues(event);

        // did we just get a new event?
        if (is_new) {
            // Plain polls and trivia skip the start page and mark the user as started.
            if (getPollType() == PollType.POLL) {
                mUserClickedStart = true;
                switchViewStage(ViewStage.PLAY);
            } else if (getPollType() == PollType.TRIVIA) {
                mUserClickedStart = true;
                switchViewStage(ViewStage.PLAY);
            } else if (getPollType() == PollType.TRIVIA_QUIZ || getPollType() == PollType.SONGS) {
                // The flag was just reset for this new event, so a new TRIVIA_QUIZ or SONGS event
                // lands on START. The user then reaches PLAY through userClickedTapToStart.
                if (mUserClickedStart == false) {
                    switchViewStage(ViewStage.START);
                } else {
                    switchViewStage(ViewStage.PLAY);
                }
            }
        }

        // keep the poll view updated
        if (mCurrentSubView == mPollTriviaView) {
            // Only the poll view gets each server update here; the start and end pages are
            // refreshed when displayPage shows them.
            mCurrentSubView.safeServerUpdate(event);
        }

        // save it
        mLastEvent = event;
    }

    @Override
    protected int getLayoutResID() {
        Meldelio.evaluateEvent(this, "getLayoutResID", null);
        // attachView expects this layout to contain a FrameLayout with the view_container id.
        return R.layout.game_quiz;
    }

    @Override
    public void attachView(View v) {
        // Reads the container from mView rather than from the v argument; the sub-views are only
        // created here, and their views are inflated later in displayPage.
        Meldelio.evaluateEvent(this, "attachView", new Object[]{v});

        // Get holder controller
        mHolderView = (FrameLayout) mView.findViewById(R.id.view_container);

        mPollTriviaView = new GameQuizPoll();
        mPollTriviaView.setParent(this);

        mGameQuizStart = new GameQuizStart();
        mGameQuizStart.setParent(this);

        mGameQuizEnd = new GameQuizEnd();
        mGameQuizEnd.setParent(this);

        mGameSubViews.add(mPollTriviaView);
        mGameSubViews.add(mGameQuizStart);
        mGameSubViews.add(mGameQuizEnd);


        // clear the title
        setActivityTitle("");

        mGameListener.resetUsersAvatarBorder();

    }

    @Override
    public void onDestroyView() {
        // Passing null to destroyAllViewsBut destroys every sub-view, because no entry equals
        // null. The list and container are then emptied before the superclass runs.
        Meldelio.evaluateEvent(this, "onDestroyView", null);
        // destroy all the sub views.
        destroyAllViewsBut(null);
        mGameSubViews.clear();
        mHolderView.removeAllViews();
        mHolderView = null;
        mPollTriviaView = null;

        mGameQuizStart=null;
        mGameQuizEnd=null;

        // call up
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Meldelio.evaluateEvent(this, "onDestroy", null);
        super.onDestroy();
    }

    @Override
    public void voteOnPoll(EventPollJson.EventChoiceSet choiceid, Map<String, String> additionalpostdata) {
        // After the base class handles the vote, the current sub-view is refreshed from
        // mLastEvent.
        Meldelio.evaluateEvent(this, "voteOnPoll", new Object[]{choiceid, additionalpostdata});
        // call super first
        super.voteOnPoll(choiceid, additionalpostdata);

        // update our display
        updateViewEventData(mLastEvent);
    }

    /**
     * Change the users colored border
     */
    public void setUsersAvatarBorder(String choice) {
        // Hands the listener the color resource ID that getFriendCircleColorForChoice picks for
        // this choice.
        Meldelio.evaluateEvent(this, "setUsersAvatarBorder", new Object[]{choice});
        mGameListener.setUsersAvatarBorder(getFriendCircleColorForChoice(choice));
    }

    /**
     * Method is called when a new page needs to be displayed.
     */
    private void displayPage(ViewStage page) {
        // Showing the current view again only refreshes its data. A different view is started with
        // the activity's inflater when one is available, added to the container if it produced a
        // view, fed mLastEvent and animated in. The previous view is not removed here;
        // switchViewStage destroys it first.
        Meldelio.evaluateEvent(this, "displayPage", new Object[]{page});
        GameSubViewBase view = null;
        if ( page == ViewStage.PLAY) {
            view = mPollTriviaView;
        } else if (page == ViewStage.START ) {
            view = mGameQuizStart;
        } else if (page == ViewStage.END) {
            view = mGameQuizEnd;
        }

        if (view != null) {
            if (mCurrentSubView == view) {
                // same no need to redraw but lets update the data
                mCurrentSubView.safeServerUpdate(mLastEvent);
            } else {
                mCurrentSubView = view;

                if (mGameListener != null && mGameListener.getActionBarActivity() != null)
                    mCurrentSubView.start(mGameListener.getActionBarActivity().getLayoutInflater());

                if ( mCurrentSubView.getView() != null)
                    mHolderView.addView(mCurrentSubView.getView());

                mCurrentSubView.safeServerUpdate(mLastEvent);


                // call animate
                mCurrentSubView.doAnimateViewIn();
            }
        }
    }

    private void updateViewEventData(EventJson data) {
        // Ignores its argument and always forwards mLastEvent.
        Meldelio.evaluateEvent(this, "updateViewEventData", new Object[]{data});
        if (mCurrentSubView != null) {
            mCurrentSubView.safeServerUpdate(mLastEvent);

        }
    }

    private void destroyPage(GameSubViewBase view) {
        // Null is ignored. The view is destroyed, detached from the container and, if current,
        // cleared so that it can be shown again later.
        Meldelio.evaluateEvent(this, "destroyPage", new Object[]{view});
        if ( view != null) {
            view.onDestroyView();

            if ( view.getView() != null)
                mHolderView.removeView(view.getView());

            if (mCurrentSubView==view)
                mCurrentSubView=null;
        }
    }

    private void destroyAllViewsBut(GameSubViewBase view) {
        // Compares by reference, so only the exact instance passed is kept.
        Meldelio.evaluateEvent(this, "destroyAllViewsBut", new Object[]{view});
        // Kill all views
        for(GameSubViewBase subview : mGameSubViews){
            if ( subview != view)
                destroyPage(subview);
        }
    }




    /**
     * Switches which view we are currently on.
     */
    private ViewStage mCurrentView=ViewStage.START;
    private void switchViewStage(ViewStage stage) {
        // Other views are destroyed before the display step so the container holds only the
        // target. mCurrentView is written here and read only by this switch.
        Meldelio.evaluateEvent(this, "switchViewStage", new Object[]{stage});
        mCurrentView=stage;
        switch (mCurrentView) {
            case START:
                destroyAllViewsBut(mGameQuizStart);
                updateFriendsPanelStyle(StatusPanelType.NONE);
                displayPage(stage);
                break;
            case END:
                destroyAllViewsBut(mGameQuizEnd);
                updateFriendsPanelStyle(StatusPanelType.NONE);
                displayPage(stage);
                break;
            case PLAY:
                destroyAllViewsBut(mPollTriviaView);
                updateFriendsPanelStyle(StatusPanelType.FRIENDS);
                displayPage(stage);

                // in the case of the quiz lets play the sound
                if ( getPollType() == PollType.TRIVIA_QUIZ)
                {
                    // Runs every time a trivia quiz enters PLAY, including after tap to start, and
                    // only after the page is displayed.
                    DJ.getDJ().playSoundFX(DJ.SFX.TRIVIA_QUIZ_STARTING);
                }

                break;
        }
    }


    @Override
    public int getFriendCircleColorForChoice(String choice) {
        // Looks up the choice's order in the current choice set, which comes from the results in
        // reveal mode. Orders 1 to 8 map to colors a to h; for example, order 3 gives choice_c.
        // When no choice matches, the order stays 0 and the base class chooses the color.
        Meldelio.evaluateEvent(this, "getFriendCircleColorForChoice", new Object[]{choice});
        int retval = 0;
        int order = 0;

        // find correct color
        EventPollJson.EventChoiceSet choiceset[] = getEventChoiceSet();
        for (EventPollJson.EventChoiceSet set : choiceset) {
            if (set.choice.equals(choice)) {
                order = set.order;
                break;
            }
        }

        // get color
        switch (order) {
            case 1:
                retval = R.color.social_item_border_quiz_choice_a;
                break;
            case 2:
                retval = R.color.social_item_border_quiz_choice_b;
                break;
            case 3:
                retval = R.color.social_item_border_quiz_choice_c;
                break;
            case 4:
                retval = R.color.social_item_border_quiz_choice_d;
                break;
            case 5:
                retval = R.color.social_item_border_quiz_choice_e;
                break;
            case 6:
                retval = R.color.social_item_border_quiz_choice_f;
                break;
            case 7:
                retval = R.color.social_item_border_quiz_choice_g;
                break;
            case 8:
                retval = R.color.social_item_border_quiz_choice_h;
                break;
            default:
                retval = super.getFriendCircleColorForChoice(choice);
                break;
        }

        return retval;
    }


    @Override
    public int getCurrentShowingPollIndex() {
        // Delegates to the shown sub-view and returns 0 when none is shown.
        Meldelio.evaluateEvent(this, "getCurrentShowingPollIndex", null);
        if ( mCurrentSubView != null )
            return mCurrentSubView.getCurrentShowingPollIndex();

        return 0;
    }

    @Override
    public void userPressedHelp() {
        // Does nothing beyond the evaluateEvent call, as do the restart, pause and resume handlers
        // below.
        Meldelio.evaluateEvent(this, "userPressedHelp", null);
    }

    @Override
    public void userPressedRestartGame() {
        Meldelio.evaluateEvent(this, "userPressedRestartGame", null);
    }

    @Override
    public void onPause() {
        Meldelio.evaluateEvent(this, "onPause", null);
    }

    @Override
    public void onResume() {
        Meldelio.evaluateEvent(this, "onResume", null);
    }

    private EventPollJson.EventChoiceSet[] getEventChoiceSet() {
        Meldelio.evaluateEvent(this, "getEventChoiceSet", null);
        // Returns null when there is no event or event data. Reveal mode uses the first result's
        // choice set when results exist; otherwise it uses the first poll's choices.
        EventPollJson.EventChoiceSet retval[] = null;

        // in reveal mode use the results' choices when present
        if (mLastEvent != null && mLastEvent.data != null) {
            if (isRevealMode() && mLastEvent.data.results != null) {
                retval = mLastEvent.data.results[0].choice_set;
            } else {
                retval = mLastEvent.getChoices(0);
            }
        }

        return retval;
    }


    public void userClickedTapToStart() {
        // Called from the start page to move to PLAY.
        Meldelio.evaluateEvent(this, "userClickedTapToStart", null);
        // We are switching over to the quiz.
        mUserClickedStart= true;

        switchViewStage(ViewStage.PLAY);
    }

    public void handlePlayalongCompleted() {
        // For a trivia quiz, -1 is saved under a key built from the event id; for example, event
        // 42 gives "game_quiz_42_poll_seen". Every poll type then moves to END.
        Meldelio.evaluateEvent(this, "handlePlayalongCompleted", null);

        if (getPollType() == PollType.TRIVIA_QUIZ) {
            // mark the quiz as seen
            GameUtils.saveLongPref("game_quiz_" + mLastEvent.eventid + "_poll_seen", -1L);
        }


        switchViewStage(ViewStage.END);
    }
}
