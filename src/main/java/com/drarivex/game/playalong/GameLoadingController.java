/*
 * Shows a fixed loading screen: attachView fills the game_loading layout's TextView with the
 * Config string playalong_not_here__loading_title, and statusPanelType requests no status panel.
 * Server updates, help, restart, pause and resume only report the call through
 * Meldelio.evaluateEvent and do not call the base implementation, so the screen does not react to
 * events. onDestroyView and onDestroy are not overridden and run as in the base class.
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

public class GameLoadingController extends GameController {
  //-------------------------------------------------------------------------------------------------
  // CONSTANTS
  //-------------------------------------------------------------------------------------------------
  private static final String TAG = "GameLoadingController";
  /**
   * Concatenates TAG and "KEY", giving "GameLoadingControllerKEY".
   */
  private static final String BUNDLE_KEY = TAG + "KEY";

  //-------------------------------------------------------------------------------------------------
  // PUBLIC METHODS
  //-------------------------------------------------------------------------------------------------
  public GameLoadingController(CommonGameListener gameListener) {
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
    // With no super call, the incoming event is only reported.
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
    // attachView expects this layout to contain a TextView with id text_loading.
    return R.layout.game_loading;
  }
  
  //-------------------------------------------------------------------------------------------------
  @Override
  public void attachView(View rootView) {
    Meldelio.evaluateEvent(this, "attachView", new Object[]{rootView});
    // Clears the activity title.
    setActivityTitle("");            
    
    // A missing view makes setText throw NullPointerException, and a non-TextView makes the cast
    // throw ClassCastException.
    TextView loadingText = (TextView)rootView.findViewById(R.id.text_loading);
    // The loading text is fetched from Config by key each time the view is attached.
    loadingText.setText(Config.getString("playalong_not_here__loading_title"));
  }
}
