/*
 * Runs a two-page decision game, a play-along page and a reveal page, driven by server event
 * updates. safeServerUpdate decides whether an event is new, registers its choices for voting and
 * merges pending vote values. It then switches pages when the event is new and forwards the latest
 * event to the page on show. Both pages are created in attachView, and their views are swapped in
 * and out of a single frame container so that only one is kept at a time. Friend circle colours
 * follow each choice's order: order 0 is green and order 1 is red.
 */
package com.drarivex.game.playalong.decision_time;

import android.view.View;
import android.widget.FrameLayout;

import com.meldelio.Meldelio;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.GameSubViewBase;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;

import java.util.ArrayList;

public class GameDecisionTimeController extends GameController {
    /**
     * Compared with the server event's state to pick the page; the play-along state also causes
     * its choices to be registered.
     */
    private static final String STATE_DECISION_TIME = "decision_time";
    private static final String STATE_DECISION_TIME_REVEAL = "decision_time_reveal";

    /**
     * Matched against a choice's order field to pick the friend circle colour.
     */
    private static final int ORDER_CHOICE_YES = 0;
    private static final int ORDER_CHOICE_NO = 1;

    // Different pages in the game.
    public static enum ViewStage { DECISION_TIME_PLAYALONG, DECISION_TIME_REVEAL }

    // Current container view that holds all the pages.
    private FrameLayout mHolderView;

    private GameDecisionTimePlayAlong mPlayAlongView;
    private GameDecisionTimeReveal mRevealView;

    /**
     * Both pages, in the order attachView builds them; used to destroy all but one.
     */
    private final ArrayList<GameSubViewBase> mGameSubViews = new ArrayList<GameSubViewBase>();
    private GameSubViewBase mCurrentSubView = null;

    /**
     * Page last chosen by switchViewStage; it is passed to updateViewEventData, which does not
     * read it.
     */
    private ViewStage mCurrentView = ViewStage.DECISION_TIME_PLAYALONG;

    private StatusPanelType mStatusStyle = StatusPanelType.FRIENDS;

    public GameDecisionTimeController(final CommonGameListener parent) {
        super(parent);
    }

    /**
     * The style is stored before the listener is notified, so the listener can read it back
     * through statusPanelType.
     */
    void updateFriendsPanelStyle(final StatusPanelType newStyle) {
        Meldelio.evaluateEvent(this, "updateFriendsPanelStyle", new Object[]{newStyle});
        mStatusStyle = newStyle;
        mGameListener.updateFriendsPanelStyle(this);
    }

    @Override
    public StatusPanelType statusPanelType() {
        Meldelio.evaluateEvent(this, "statusPanelType", null);
        return mStatusStyle;
    }

    /**
     * An event is new when there is no previous one, the state changed, or the first poll's id
     * changed. For example, two events with the same state and poll id 7 only store the newer one
     * and refresh the page. result must not be null. mCurrentSubView is set on the first call,
     * because that event is always new and switches the page.
     */
    @Override
    public void safeServerUpdate(final EventJson result) {
        Meldelio.evaluateEvent(this, "safeServerUpdate", new Object[]{result});
        super.safeServerUpdate(result);

        final boolean is_new;
        if(
                (mLastEvent == null) || !mLastEvent.state.equals(result.state) ||
                        (mLastEvent != null && (result.getPollID(0) != mLastEvent.getPollID(0)))
                ) {
            mGameListener.resetUsersAvatarBorder();

            mLastEvent = result;
            is_new = true;

            // Only the voting state adds the first poll's choices; the reveal state registers
            // none.
            if (result.state.equalsIgnoreCase(STATE_DECISION_TIME)) {
                final EventPollJson poll = result.getPoll(0);
                addChoiceSetToPool(poll.choice_set);
            }
        }
        else {
            mLastEvent = result;
            is_new = false;
        }
        updateEventWithPendingValues(result);
        if (is_new) {
            if (result.state.equals(STATE_DECISION_TIME_REVEAL)) {
                switchViewStage(ViewStage.DECISION_TIME_REVEAL);
            } else {
                switchViewStage(ViewStage.DECISION_TIME_PLAYALONG);
            }

        }
        // The page on show is refreshed every time, even when the event is not new.
        mCurrentSubView.safeServerUpdate(mLastEvent);
    }

    @Override
    protected int getLayoutResID() {
        Meldelio.evaluateEvent(this, "getLayoutResID", null);
        return R.layout.game_quiz;
    }

    /**
     * Builds both pages but shows neither; the first server event picks one. The container is
     * looked up in mView rather than in the passed view.
     */
    @Override
    public void attachView(final View view) {
        Meldelio.evaluateEvent(this, "attachView", new Object[]{view});
        mHolderView = (FrameLayout) mView.findViewById( R.id.view_container ) ;

        mPlayAlongView = new GameDecisionTimePlayAlong();
        mPlayAlongView.setParent(this);

        mRevealView = new GameDecisionTimeReveal();
        mRevealView.setParent(this);

        mGameSubViews.add(mPlayAlongView);
        mGameSubViews.add(mRevealView);


        setActivityTitle("");

        mGameListener.resetUsersAvatarBorder();
    }

    /**
     * Passing null excludes no page, so every page is destroyed before the list and the container
     * are cleared.
     */
    @Override
    public void onDestroyView() {
        Meldelio.evaluateEvent(this, "onDestroyView", null);
        destroyAllViewsBut(null);

        mGameSubViews.clear();

        mHolderView.removeAllViews();
        mHolderView = null;

        mPlayAlongView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Meldelio.evaluateEvent(this, "onDestroy", null);
        super.onDestroy();
    }

    /**
     * Queues the vote with no extra post data, then refreshes the current page with the last
     * event.
     */
    public void voteOnPoll(final EventPollJson.EventChoiceSet choiceid) {
        Meldelio.evaluateEvent(this, "voteOnPoll", new Object[]{choiceid});
        super.voteOnPoll(choiceid, null);
        updateViewEventData(mCurrentView, mLastEvent);
    }

    public void setUsersAvatarBorder(String choice) {
        Meldelio.evaluateEvent(this, "setUsersAvatarBorder", new Object[]{choice});
        mGameListener.setUsersAvatarBorder(getFriendCircleColorForChoice(choice));
    }

    /**
     * A page already on show is only refreshed. Otherwise it is started with the activity's layout
     * inflater, added to the container, given the last event and then animated in.
     */
    private void displayPage(final ViewStage page) {
        Meldelio.evaluateEvent(this, "displayPage", new Object[]{page});
        GameSubViewBase view = null;
        if (page == ViewStage.DECISION_TIME_PLAYALONG) view = mPlayAlongView;
        else if (page == ViewStage.DECISION_TIME_REVEAL) view = mRevealView;

        if (mCurrentSubView == view)
            mCurrentSubView.safeServerUpdate(mLastEvent);
        else {
            mCurrentSubView = view;
            mCurrentSubView.start(mGameListener.getActionBarActivity().getLayoutInflater());

            mHolderView.addView(mCurrentSubView.getView() );

            mCurrentSubView.safeServerUpdate(mLastEvent);
            mCurrentSubView.doAnimateViewIn();
        }
    }

    /**
     * Ignores both arguments and pushes mLastEvent to the page on show, doing nothing if no page
     * is shown.
     */
    private void updateViewEventData(final ViewStage page, final EventJson data) {
        Meldelio.evaluateEvent(this, "updateViewEventData", new Object[]{page, data});
        if (mCurrentSubView!=null) mCurrentSubView.safeServerUpdate(mLastEvent);
    }

    /**
     * Clearing mCurrentSubView here makes displayPage start the page again the next time it is
     * shown.
     */
    private void destroyPage(final GameSubViewBase view) {
        Meldelio.evaluateEvent(this, "destroyPage", new Object[]{view});
        if (view == mPlayAlongView) {
            mPlayAlongView.onDestroyView();
            mHolderView.removeView(mPlayAlongView.getView());
        }
        else if (view == mRevealView) {
            mRevealView.onDestroyView();
            mHolderView.removeView(mRevealView.getView());
        }
        if (mCurrentSubView == view) mCurrentSubView = null;
    }

    private void destroyAllViewsBut(final GameSubViewBase view) {
        Meldelio.evaluateEvent(this, "destroyAllViewsBut", new Object[]{view});
        for (GameSubViewBase subview : mGameSubViews) {
            if(subview != view) {
                destroyPage(subview);
            }
        }
    }

    /**
     * The other page is destroyed and the target kept, so displayPage only refreshes the target if
     * it is already on show.
     */
    private void switchViewStage(final ViewStage stage) {
        Meldelio.evaluateEvent(this, "switchViewStage", new Object[]{stage});
        mCurrentView = stage;
        switch(mCurrentView) {
            case DECISION_TIME_PLAYALONG:
                destroyAllViewsBut(mPlayAlongView);
                updateFriendsPanelStyle(StatusPanelType.FRIENDS);
                displayPage(ViewStage.DECISION_TIME_PLAYALONG);
                break;

            case DECISION_TIME_REVEAL:
                destroyAllViewsBut(mRevealView);
                updateFriendsPanelStyle(StatusPanelType.FRIENDS);
                displayPage(ViewStage.DECISION_TIME_REVEAL);
                break;
            default:
                break;
        }
    }

    /**
     * In the voting state the poll's choices are searched, otherwise its result choices. order
     * starts at 0, so a name matching no choice gets the same green as the first choice. The
     * superclass colour is used only when there is no last event or the order is neither 0 nor 1.
     */
    @Override
    public int getFriendCircleColorForChoice(String name) {
        Meldelio.evaluateEvent(this, "getFriendCircleColorForChoice", new Object[]{name});
        if (mLastEvent != null) {
            int order = 0;
            EventPollJson.EventChoiceSet[] choices;
            if (mLastEvent.state.equalsIgnoreCase(STATE_DECISION_TIME))
                choices = mLastEvent.getChoices(0);
            else
                choices = mLastEvent.getResultChoices(0);

            for (EventPollJson.EventChoiceSet choice : choices) {
                if (choice.choice.equals(name)) {
                    order = choice.order;
                    break;
                }
            }

            switch(order) {
                case ORDER_CHOICE_YES:
                    return R.color.decisiontime_choice_green;

                case ORDER_CHOICE_NO:
                    return R.color.decisiontime_choice_red;

                default:
                    break;
            }

        }
        return super.getFriendCircleColorForChoice(name);
    }

    /**
     * Needs a page on show, as it reads mCurrentSubView directly.
     */
    @Override
    public int getCurrentShowingPollIndex() {
        Meldelio.evaluateEvent(this, "getCurrentShowingPollIndex", null);
        return mCurrentSubView.getCurrentShowingPollIndex();
    }

    /**
     * This handler and the ones below do nothing beyond their evaluateEvent call.
     */
    @Override
    public void userPressedHelp() {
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
}
