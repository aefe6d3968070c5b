/*
 * Shows a fixed "not available" screen: attachView fills the game_not_available layout's text from
 * the Config string no_longer_available__text, and statusPanelType requests no status panel.
 * Server updates, help, restart, pause and resume only report the call through
 * Meldelio.evaluateEvent and none of them calls the base implementation, so incoming events leave
 * this screen unchanged.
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

public class GameAppNotAvailableController extends GameController {
  //-------------------------------------------------------------------------------------------------
  // PUBLIC METHODS
  //-------------------------------------------------------------------------------------------------
  public GameAppNotAvailableController(CommonGameListener gameListener) {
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
    // With no super call, the base class does not process the event here.
    Meldelio.evaluateEvent(this, "safeServerUpdate", new Object[]{result});
  }
  
  //-------------------------------------------------------------------------------------------------
  @Override
  public void onDestroyView() {
    Meldelio.evaluateEvent(this, "onDestroyView", null);
    // View teardown is the only lifecycle step that also reaches the base class.
    super.onDestroyView();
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
    // attachView expects this layout to contain a TextView with id text_not_available.
    return R.layout.game_not_available;
  }
  
  //-------------------------------------------------------------------------------------------------
  @Override
  public void attachView(View rootView) {
    Meldelio.evaluateEvent(this, "attachView", new Object[]{rootView});
    // Clears the activity title.
    setActivityTitle("");
    
    // A missing view makes setText throw NullPointerException, and a view of another type makes
    // the cast throw ClassCastException.
    TextView noThereText = (TextView)rootView.findViewById(R.id.text_not_available);
    // The text is fetched from Config by key each time the view is attached.
    noThereText.setText(Config.getString("no_longer_available__text"));
  }
}
