/*
 * Shows a fixed "not here" screen: attachView fills a title and a message TextView in the
 * game_not_here layout with two Config strings, and statusPanelType requests no status panel.
 * Server updates, help, restart, pause and resume only report the call through
 * Meldelio.evaluateEvent and skip the base implementation, so this screen does not change when
 * events arrive. View teardown and destruction are left to the base class.
 */
package com.drarivex.game.playalong;

import android.view.View;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.shared.engine.config.Config;

public class GameSorryNotHereController extends GameController {
  //-------------------------------------------------------------------------------------------------
  // PUBLIC METHODS
  //-------------------------------------------------------------------------------------------------
  public GameSorryNotHereController(CommonGameListener gameListener) {
    super(gameListener);
  }
    
  //-------------------------------------------------------------------------------------------------
  @Override
  public StatusPanelType statusPanelType() {
    Meldelio.evaluateEvent(this, "statusPanelType", null);
    return StatusPanelType.NONE;
  }
  //-------------------------------------------------------------------------------------------------
  
  //-------------------------------------------------------------------------------------------------
  @Override
  public void safeServerUpdate(EventJson result) {
    // With no super call, the event is only reported.
    Meldelio.evaluateEvent(this, "safeServerUpdate", new Object[]{result});
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public void userPressedHelp() {
    Meldelio.evaluateEvent(this, "userPressedHelp", null);
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public void userPressedRestartGame() {
    Meldelio.evaluateEvent(this, "userPressedRestartGame", null);
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public void onPause() {
    // Only reports; the base pause handling is not called.
    Meldelio.evaluateEvent(this, "onPause", null);
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  public void onResume() {
    Meldelio.evaluateEvent(this, "onResume", null);
  }

  //-------------------------------------------------------------------------------------------------
  @Override
  protected int getLayoutResID() {
    Meldelio.evaluateEvent(this, "getLayoutResID", null);
    // attachView expects this layout to contain TextViews with ids text_nothere_sorry and
    // text_nothere_msg.
    return R.layout.game_not_here;
  }
  
  //-------------------------------------------------------------------------------------------------
  @Override
  public void attachView(View rootView) {
    Meldelio.evaluateEvent(this, "attachView", new Object[]{rootView});
    // Clears the activity title.
    setActivityTitle("");
    
    // The title view gets the main not-here title; a missing or wrongly typed view fails with
    // NullPointerException or ClassCastException.
    TextView noThereText = (TextView)rootView.findViewById(R.id.text_nothere_sorry);
    noThereText.setText(Config.getString("playalong_not_here__main_title"));
    
    // The message view gets the main not-here message, fetched from Config by key on each attach.
    TextView noThereMessage = (TextView)rootView.findViewById(R.id.text_nothere_msg);
    noThereMessage.setText(Config.getString("playalong_not_here__main_message"));
  }
}
