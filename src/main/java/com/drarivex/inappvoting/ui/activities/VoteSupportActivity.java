package com.drarivex.inappvoting.ui.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.drarivex.inappvoting.R;
import com.drarivex.inappvoting.ui.fragments.VoteSupportFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

public class VoteSupportActivity extends SponsoredAnalyticsActivity {

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Tablets show this screen as a landscape popup and phones as a full portrait screen. The
		// orientation is requested before the content view is set.
		if(Utils.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		if(Utils.isTablet()) {
			setContentView(R.layout.tablet_popup_vote_support);
		} else {
			setContentView(R.layout.activity_vote_support);
		}

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Called to process touch screen events. You can override this to
	 * intercept all touch screen events before they are dispatched to the
	 * window. Be sure to call this implementation for touch screen events
	 * that should be handled normally.
	 *
	 * @param ev The touch screen event.
	 * @return boolean Return true if this event was consumed.
	 */
	@Override
	public boolean dispatchTouchEvent(@NonNull MotionEvent ev)
	{
		// Only on tablets, where the screen is a popup, can a tap beside the fragment's parent
		// view close it. The event is passed to super in every case.
		boolean isTablet = Utils.isTablet();
		if(isTablet) {
			Rect dialogBounds = new Rect();

			FragmentManager fragmentManager = getSupportFragmentManager();
			VoteSupportFragment voteSupportFragment = (VoteSupportFragment) fragmentManager.findFragmentById(R.id.voteSupportFragment);
			View v = (View) voteSupportFragment.getView().getParent();

			if (v != null) {
				v.getHitRect(dialogBounds);

				// Close the popup when pressed horizontally outside its bounds
				boolean outside = ((int) ev.getX() < dialogBounds.left || (int) ev.getX() > dialogBounds.right);

				// Only ACTION_DOWN finishes the activity, so later move or up events from the same
				// gesture do not call finish() again.
				if (outside && (ev.getAction() == MotionEvent.ACTION_DOWN)) {
					finish();
				}
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The up arrow enabled in onCreate closes this screen instead of navigating to a parent
		// activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
