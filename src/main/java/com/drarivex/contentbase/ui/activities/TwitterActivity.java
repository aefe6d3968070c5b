/*
 * Opens a screen that hosts a SocialFragment declared in its layout. launch starts this activity
 * with an Intent that carries no data of its own. onCreate sets the orientation, inflates the
 * layout and turns on the Up button, and pressing Up closes the screen.
 */
package com.drarivex.contentbase.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.fragments.SocialFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

public class TwitterActivity extends SponsoredAnalyticsActivity
{
  public static void launch(Activity fromActivity)
  {
      Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.TwitterActivity", "launch",
              new Object[]{fromActivity});
      // The public launch always targets this class and passes no extras, so the private
      // overload's extras branch never runs on this path.
      launch(fromActivity, TwitterActivity.class, null);
  }
  private static void launch(Activity fromActivity, Class<? extends TwitterActivity> clazz, Bundle extras)
  {
      Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.TwitterActivity", "launch",
              new Object[]{fromActivity, clazz, extras});
      Intent intent = new Intent(fromActivity, clazz);
      if (extras != null)
      {
          intent.putExtras(extras);
      }
      
      fromActivity.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
    super.onCreate(savedInstanceState);
    
    // Orientation is requested right after super.onCreate and before the layout is inflated. The
    // sensor variants still allow either landscape or either portrait direction.
    if ( Utils.isTablet() )
    {
        // Tablets stay in landscape, phones in portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    else
    {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
    
    setContentView(R.layout.activity_twitter);
    
    ActionBar actionBar = getSupportActionBar();
    // getSupportActionBar returns null when the theme gives no action bar, so Up is enabled only
    // when one exists.
    if ( actionBar != null )
    {
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    SocialFragment fragment = (SocialFragment)getSupportFragmentManager().findFragmentById(R.id.socialFragment);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});
    // Up finishes the activity, and super.onOptionsItemSelected still runs afterwards for it and
    // for every other item.
    switch ( item.getItemId() )
    {
      case android.R.id.home:
          finish();
          break;
    }      
    
      return super.onOptionsItemSelected(item);
  }

}
