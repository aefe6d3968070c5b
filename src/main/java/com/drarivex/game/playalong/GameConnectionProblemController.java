/*
 * Shows a fixed connection-problem screen: attachView fills a header and a footer TextView in the
 * game_connection_problem layout with two Config strings, and statusPanelType requests no status
 * panel. Server updates, help, restart, pause and resume only report the call through
 * Meldelio.evaluateEvent without calling the base implementation, so events from the server leave
 * the screen as it is. onDestroyView is not overridden, so the base class handles view teardown.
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

public class GameConnectionProblemController extends GameController {
  //-------------------------------------------------------------------------------------------------
  // PUBLIC METHODS
  //-------------------------------------------------------------------------------------------------
  public GameConnectionProblemController(CommonGameListener gameListener) {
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
    // With no super call, the event is neither stored nor acted on.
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
    // attachView expects this layout to contain TextViews with ids text_sorry_header and
    // text_sorry_footer.
    return R.layout.game_connection_problem;
  }
  
  //-------------------------------------------------------------------------------------------------
  @Override
  public void attachView(View rootView) {
    Meldelio.evaluateEvent(this, "attachView", new Object[]{rootView});
    // Clears the activity title.
    setActivityTitle("");      
    
    // The header gets the no-connection title; a missing or wrongly typed view fails here with
    // NullPointerException or ClassCastException.
    TextView sorryHeaderText = (TextView)rootView.findViewById(R.id.text_sorry_header);
    sorryHeaderText.setText(Config.getString("playalong_not_here__no_connection_title"));
    // The footer gets the no-connection message, fetched from Config by key on each attach.
    TextView sorryFooterText = (TextView)rootView.findViewById(R.id.text_sorry_footer);
    sorryFooterText.setText(Config.getString("playalong_not_here__no_connection_message"));
  }
}
