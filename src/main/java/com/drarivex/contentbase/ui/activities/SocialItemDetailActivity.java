/*
 * Shows a single twitter4j Status in a detail screen. launch puts the Status into the Intent under
 * one key and starts this activity. onCreate then locks the orientation, inflates the layout,
 * reads the Status back and passes it to the SocialItemDetailFragment found in that layout. If the
 * Intent holds no Status, the screen closes at once, and the Up button also closes it.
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
import com.drarivex.contentbase.ui.fragments.SocialItemDetailFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

import twitter4j.Status;

public class SocialItemDetailActivity extends SponsoredAnalyticsActivity
{
  private static final String EXTRA_SOCIAL_ITEM_DETAIL = "EXTRA_SOCIAL_ITEM_DETAIL";

  public static void launch(Activity fromActivity, Status statusItem)
  {
    Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.SocialItemDetailActivity", "launch",
            new Object[]{fromActivity, statusItem});
    // The public entry always targets this class and passes no extra bundle, while the private
    // overload does the Intent work.
    launch(fromActivity, statusItem, SocialItemDetailActivity.class, null);
  }
  private static void launch(Activity fromActivity, Status statusItem, Class<? extends SocialItemDetailActivity> clazz, Bundle extras)
  {
      Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.SocialItemDetailActivity", "launch",
              new Object[]{fromActivity, statusItem, clazz, extras});
      Intent intent = new Intent(fromActivity, clazz);
      intent.putExtra(EXTRA_SOCIAL_ITEM_DETAIL, statusItem);
      // Extras are merged after the Status, so a bundle that holds the same key would replace it.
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
    
    // Orientation is requested before setContentView. The sensor variants still let the device
    // turn between the two landscape or the two portrait directions.
    if ( Utils.isTablet() )
    {
        // Tablets stay in landscape, phones in portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    else
    {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
    
    setContentView(R.layout.activity_social_status_item_detail);
    
    ActionBar actionBar = getSupportActionBar();
    if ( actionBar != null )
    {
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    SocialItemDetailFragment fragment = (SocialItemDetailFragment)getSupportFragmentManager().findFragmentById(R.id.socialDetailFragment);
    // The Status is read on every creation, recreation included, because nothing here checks
    // savedInstanceState.
    Status statusItem = (Status)getIntent().getSerializableExtra(EXTRA_SOCIAL_ITEM_DETAIL);
    if ( statusItem == null )
    {
        // finish() does not end onCreate early, so this branch only skips handing a Status to the
        // fragment.
        finish();  // Nothing to show without a status
    }
    else
    {
      fragment.setStatus(statusItem);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});
    // Up closes the screen, yet super.onOptionsItemSelected is still called for every item, home
    // included, and its result is what gets returned.
    switch ( item.getItemId() )
    {
      case android.R.id.home:
          finish();
          break;
    }      
    
      return super.onOptionsItemSelected(item);
  }

}
