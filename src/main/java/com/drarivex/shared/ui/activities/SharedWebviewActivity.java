/*
 * Hosts a SharedWebviewFragment from the layout and loads the URL given in the intent extra.
 * onCreate picks the layout and orientation by device type, finds the fragment and reads the URL.
 * onStart then hands the URL to the fragment, so the load waits until the fragment is in place and
 * runs again on every start. On tablets the layout acts as a popup, and a touch down outside the
 * fragment's container closes the activity.
 */
package com.drarivex.shared.ui.activities;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.ui.fragments.SharedWebviewFragment;

public class SharedWebviewActivity extends SponsoredAnalyticsActivity
{
    public static final String EXTRA_URL = "URL";

    private SharedWebviewFragment mFragment;
    private String mUrl;

    @Override
    protected void onStart()
    {
        super.onStart();
        // Skips loading when the fragment was not found or the extra was missing or empty. Because
        // onStart runs on every return to the screen, the page reloads each time.
        if (mFragment != null && mUrl != null && !mUrl.isEmpty())
        {
            mFragment.loadUrl(mUrl);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(Utils.isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            setContentView(R.layout.shared_tablet_popup_webview);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            setContentView(R.layout.activity_shared_webview);
        }

        FragmentManager fm = getSupportFragmentManager();
        // Must be present in both layouts; otherwise mFragment stays null and onStart never loads.
        mFragment = (SharedWebviewFragment)fm.findFragmentById(R.id.sharedWebviewFragment);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent() != null)
        {
            mUrl = getIntent().getStringExtra(EXTRA_URL);
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev)
    {
        if (Utils.isTablet())
        {
            Rect dialogBounds = new Rect();
            SharedWebviewFragment fragment = (SharedWebviewFragment) getSupportFragmentManager().findFragmentById(R.id.sharedWebviewFragment);

            View v = null;
            // The hit area comes from the fragment's parent container, so a null anywhere along
            // that chain skips the check.
            if (fragment != null && fragment.getView() != null && fragment.getView().getParent() != null)
            {
                v = (View) fragment.getView().getParent();
            }

            if (v != null)
            {
                // If the touch occurs outside of Webview, close the Activity and not the underlying layout
                v.getHitRect(dialogBounds);
                // Only ACTION_DOWN closes the activity, so a gesture that starts inside and moves
                // out does not.
                if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()) && ev.getAction() == MotionEvent.ACTION_DOWN)
                {
                    finish();
                }
            }
        }

        // The touch is still dispatched after finish is requested.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        switch (item.getItemId())
        {
            // Up finishes the activity, then the item still goes to the superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
