/*
 * Shows the scoreboard fragment from the activity_scoreboard layout with Up navigation and the
 * same tablet landscape and phone portrait orientation rule. On tablets, a touch-down outside the
 * view holding the fragment finishes the activity, so it behaves like a dialog dismissed by
 * tapping outside. It closes with RESULT_CANCELED through Up or closeActivity, or with RESULT_OK
 * and the chosen opponent through closeActivityWithResult. Results for the Facebook request code
 * are forwarded to a tagged helper fragment.
 */
package com.drarivex.game.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.meldelio.Meldelio;
import com.drarivex.game.R;
import com.drarivex.game.engine.types.GameFilterJson;
import com.drarivex.game.ui.fragments.ScoreboardFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;

public class ScoreboardActivity extends AnalyticsActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
    super.onCreate(savedInstanceState);

    if (Utils.isTablet()) {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    else {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    if (Utils.isTablet()) {
      setContentView(R.layout.activity_scoreboard);
    }
    else setContentView(R.layout.activity_scoreboard);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
    Meldelio.evaluateEvent(this, "dispatchTouchEvent", new Object[]{ev});
    // Outside-touch dismissal applies only on tablets; phones pass every event straight to super.
    if (Utils.isTablet()) {
      final Rect dialogBounds = new Rect();
      ScoreboardFragment fragment = (ScoreboardFragment) getSupportFragmentManager().findFragmentById(R.id.scoreboardFragment);
      if (fragment != null && fragment.getView() != null) {
        // The bounds come from the fragment view's parent container, not from the fragment view
        // itself.
        View v = (View) fragment.getView().getParent();
        if (v != null) {
          v.getHitRect(dialogBounds);

          int x=(int)ev.getX();
          int y=(int)ev.getY();
          // Only ACTION_DOWN counts, so moves or releases outside do not close it; e.g. bounds
          // (100,50)-(700,550) and a press at (20,300) finishes the activity.
          if (!dialogBounds.contains(x, y) && ev.getAction() == MotionEvent.ACTION_DOWN) {
            finish();
          }
        }
      }
    }
    // The event is still dispatched after finish has been called.
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});
    if(item.getItemId() == android.R.id.home) {
      closeActivity();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Meldelio.evaluateEvent(this, "onActivityResult", new Object[]{requestCode, resultCode, data});
    // Results for request code FACEBOOK_REQUEST_CODE are forwarded to the FACEBOOK_FRAG
    // fragment, if present, before super.
    if (requestCode == FacebookHelper.FACEBOOK_REQUEST_CODE){
      //make sure the fragment onActivityResult gets triggered to let the facebook sdk handle it
      FacebookHelper facebookHelper = (FacebookHelper) getSupportFragmentManager().findFragmentByTag("FACEBOOK_FRAG");
      if (facebookHelper != null) {
        facebookHelper.onActivityResult(requestCode, resultCode, data);
      }
    }
    // super runs for every request code, after any Facebook forwarding.
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void closeActivity() {
    Meldelio.evaluateEvent(this, "closeActivity", null);
    Intent returnIntent = new Intent();
    // An empty intent with RESULT_CANCELED signals that no opponent was picked.
    setResult(Activity.RESULT_CANCELED, returnIntent);
    finish();
  }

  public void closeActivityWithResult(String stringExtra, GameFilterJson opponent) {
    Meldelio.evaluateEvent(this, "closeActivityWithResult", new Object[]{stringExtra, opponent});
    Intent returnIntent = new Intent();
    // The caller reads the selected opponent back under the "opponent" key together with
    // RESULT_OK.
    returnIntent.putExtra("opponent", opponent);
    setResult(Activity.RESULT_OK, returnIntent);
    finish();
  }
}
