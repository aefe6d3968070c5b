package com.drarivex.inappvoting.ui.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.drarivex.inappvoting.R;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

/**
 * Hosts VoteReportFragment, which is declared in the layout.
 */
public class VoteReportActivity extends SponsoredAnalyticsActivity {

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vote_report);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
