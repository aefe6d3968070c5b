/*
 * Places a FragmentGameAdsync view in the layout's adsync container and reloads it for each server
 * event whose state or URL differs from the last one shown. attachView must run first: it inflates
 * the view, registers this controller as its listener and stores it in mAdsyncView, which
 * safeServerUpdate then drives with showAdsync. The inherited mLastEvent field holds the event
 * last shown, and each update is compared against it. Among the listener callbacks, only
 * receivedShowScoreboardResponse, which opens the player profile, and
 * getFriendCircleColorForChoice, which returns the base class colour, do more than report the
 * call.
 */
package com.drarivex.game.playalong;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.meldelio.Meldelio;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.adsync.FragmentGameAdsync;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.game.shared.playalong.listeners.GameAdsyncListener;

/**
 * Play-along controller that hosts a FragmentGameAdsync inside the layout's adsync container and
 * reloads it when the server event changes. Most listener callbacks here only report the call
 * through Meldelio.evaluateEvent and take no other action.
 */
public class GameAdsyncQuizController extends GameController implements GameAdsyncListener {
  
  //-------------------------------------------------------------------------------------------------
  // PRIVATE MEMBERS
  //-------------------------------------------------------------------------------------------------
  private StatusPanelType   mStatusStyle = StatusPanelType.NONE;
  /**
   * Looked up in attachView by the shared adsync_container id; it hosts mAdsyncView.
   */
  private FrameLayout       mAdsyncContainer;
  /**
   * Set only by attachView, and safeServerUpdate calls showAdsync on it, so an update that
   * triggers a reload before attachView throws NullPointerException.
   */
  private FragmentGameAdsync  mAdsyncView;  

  //-------------------------------------------------------------------------------------------------
  // PUBLIC METHODS
  //-------------------------------------------------------------------------------------------------
  public GameAdsyncQuizController(CommonGameListener gameListener) {
    super(gameListener);
  }
    
  //-------------------------------------------------------------------------------------------------
  @Override
  public StatusPanelType statusPanelType() {
    Meldelio.evaluateEvent(this, "statusPanelType", null);
    // mStatusStyle is assigned only by its initializer, so this always returns NONE.
    return mStatusStyle;
  }
  //-------------------------------------------------------------------------------------------------
  
  //-------------------------------------------------------------------------------------------------
  @Override
  public void safeServerUpdate(EventJson result) {
    Meldelio.evaluateEvent(this, "safeServerUpdate", new Object[]{result});
    // The base update runs before the comparison below reads mLastEvent.
    super.safeServerUpdate(result);
    
    // Only reload the adsync when the event state or url has changed
    if((mLastEvent == null || 
       (mLastEvent != null && (!(mLastEvent.state.equals(result.state)) || (!result.url.equalsIgnoreCase(mLastEvent.url))))) == true)
    {
      
      // Ensure all users faces are show in bright colours
      mGameListener.resetUsersAvatarBorder();
      
      // Reached when no event has been shown yet, when state differs by equals, or when the URL
      // differs ignoring case. With a previous event of the same state and url "q/One", a new url
      // "Q/one" skips this block and "q/two" enters it. The comparison needs mLastEvent.state and
      // result.url to be non-null. Storing result here makes it the baseline for the next update.
      mLastEvent = result;
      // Loads the new event's URL into the adsync view created by attachView.
      mAdsyncView.showAdsync(result.url, false, "", "", false);
    }
  }
  
  //-------------------------------------------------------------------------------------------------
  @Override
  public void onDestroyView() {
    Meldelio.evaluateEvent(this, "onDestroyView", null);
    // Reports and delegates only; mAdsyncContainer and mAdsyncView keep their references.
    super.onDestroyView();    
  }
 
  //-------------------------------------------------------------------------------------------------
  @Override
  public void onDestroy() {
    Meldelio.evaluateEvent(this, "onDestroy", null);
    super.onDestroy();
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  protected int getLayoutResID() {
    Meldelio.evaluateEvent(this, "getLayoutResID", null);
    // attachView expects this layout to contain a FrameLayout with the shared adsync_container id.
    return R.layout.game_adsync_quiz;
  }
 
  //-------------------------------------------------------------------------------------------------
  @Override
  public void attachView(View rootView) {
    Meldelio.evaluateEvent(this, "attachView", new Object[]{rootView});
    // Clears the activity title for this screen.
    setActivityTitle("");
    
    // Ensure all users faces are show in bright colours
    mGameListener.resetUsersAvatarBorder();
    
    // The inflater is built from getActivity(), so an activity must be available when attachView
    // runs.
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    
    // The cast assumes the view with this id is a FrameLayout, and a missing view leads to a
    // NullPointerException at addView.
    mAdsyncContainer = (FrameLayout)rootView.findViewById(com.drarivex.game.shared.R.id.adsync_container);
        
    // Inflated with a null parent, so the view is not attached until addView below; each call to
    // attachView creates a new view and adds it to the container.
    mAdsyncView = (FragmentGameAdsync)inflater.inflate(R.layout.game_frag_adsync, null);
    // Routes the adsync view's callbacks, handled below, to this controller.
    mAdsyncView.setListener(this);
    mAdsyncContainer.addView(mAdsyncView);      
  }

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
    // Overrides without calling super, so only the report runs on pause; onResume below does the
    // same.
    Meldelio.evaluateEvent(this, "onPause", null);
  }

  @Override
  public void onResume() {
    Meldelio.evaluateEvent(this, "onResume", null);
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public FragmentActivity parentActivity() {
    Meldelio.evaluateEvent(this, "parentActivity", null);
    // Always gives the adsync view null as its parent activity.
    return null;
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public void closeAdsyncPressed() {
    Meldelio.evaluateEvent(this, "closeAdsyncPressed", null);
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public void requestStartActivity(Intent intent) {
    Meldelio.evaluateEvent(this, "requestStartActivity", new Object[]{intent});
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public void receivedCloseAdsyncResponse() {
    Meldelio.evaluateEvent(this, "receivedCloseAdsyncResponse", null);
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public void receivedVoteUnlockResponse(String unlockString) {
    Meldelio.evaluateEvent(this, "receivedVoteUnlockResponse", new Object[]{unlockString});
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public void receivedPageErrorResponse(int errorCode, String description, String failingUrl) {
    Meldelio.evaluateEvent(this, "receivedPageErrorResponse",
        new Object[]{Integer.valueOf(errorCode), description, failingUrl});
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public void onAdsyncVideoPrepared() {
    Meldelio.evaluateEvent(this, "onAdsyncVideoPrepared", null);
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public void onAdsyncVideoCompleted() {
    Meldelio.evaluateEvent(this, "onAdsyncVideoCompleted", null);
  }
  
  //-------------------------------------------------------------------------------------------------
  @Override
  public void receivedShowScoreboardResponse() {
    Meldelio.evaluateEvent(this, "receivedShowScoreboardResponse", null);
    // Opens the player profile through the game listener when the adsync view reports a
    // show-scoreboard response.
    getGameListener().showPlayerProfile();
  }


  //-------------------------------------------------------------------------------------------------
  @Override
  public int getCurrentShowingPollIndex() {
    Meldelio.evaluateEvent(this, "getCurrentShowingPollIndex", null);
    // Always reports index 0.
    return 0;
  }

  @Override
  public int getFriendCircleColorForChoice(String pollIndex) {
    Meldelio.evaluateEvent(this, "getFriendCircleColorForChoice", new Object[]{pollIndex});
    // Reports the choice and returns the base class colour unchanged.
    return super.getFriendCircleColorForChoice(pollIndex);
  }
}
