/*
 * A NewsItemActivity for video detail that uses its own layout and fragment id and publishes the
 * live instance through sInstance. launchVideoNewsItemActivity starts VideoNewsItemActivity for a
 * result under MainActivityBase.LATEST_VIDEO_ENDED_REQUEST_CODE. When that result comes back,
 * onActivityResult calls MainActivityBase.sInstance.videoActivityFinished if a main activity
 * instance is set.
 */
package com.drarivex.contentbase.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.fragments.NewsItemFragment;
import com.drarivex.shared.ui.activities.MainActivityBase;

public class VideoDetailNewsItemActivity extends NewsItemActivity implements NewsItemFragment.NewsItemFragmentListener
{
    /**
     * Public and static so other code can reach this screen. It is assigned after the base
     * onCreate completes and reset to null in onDestroy, before the base teardown.
     */
    public static VideoDetailNewsItemActivity sInstance = null;

    
    public static void launch(Context context, NewsItem newsItemSummary, Bundle extras)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.VideoDetailNewsItemActivity", "launch",
                new Object[]{context, newsItemSummary, extras});
        // Resolves to the NewsItem overload in NewsItemActivity, so the item travels as the
        // summary extra with the caller's extras merged after it.
        launch(context, newsItemSummary,VideoDetailNewsItemActivity.class, extras);
    }
    public static void launch(Context context, NewsItem newsItemSummary)
    {
      Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.VideoDetailNewsItemActivity", "launch",
              new Object[]{context, newsItemSummary});
      // Takes the path without extras: the three-argument base launch forwards null extras to the
      // four-argument one.
      launch(context, newsItemSummary,VideoDetailNewsItemActivity.class);
    }

    @Override
    protected int getLayoutResId()
    {
        Meldelio.evaluateEvent(this, "getLayoutResId", null);
        return R.layout.activity_video_detail_news_item;
    }

    @Override
    protected int getFragmentId()
    {
        Meldelio.evaluateEvent(this, "getFragmentId", null);
        return R.id.videoDetailNewsItemFragment;
    }

    /**
     * A result under request code MainActivityBase.LATEST_VIDEO_ENDED_REQUEST_CODE means the screen
     * started by launchVideoNewsItemActivity has returned. MainActivityBase is told whatever the
     * result code was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Meldelio.evaluateEvent(this, "onActivityResult",
                new Object[]{Integer.valueOf(requestCode), Integer.valueOf(resultCode), data});
        // LATEST_VIDEO_ENDED_REQUEST_CODE is the request code used when launching the video
        // activity below
        if (requestCode == MainActivityBase.LATEST_VIDEO_ENDED_REQUEST_CODE && MainActivityBase.sInstance != null)
        {
            MainActivityBase.sInstance.videoActivityFinished();
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
      super.onCreate(savedInstanceState);
      
      // This is set only after super.onCreate, so during the base layout and fragment setup
      // sInstance does not yet point at this activity.
      sInstance = this;
    }
    
    @Override
    protected void onDestroy()
    {
      Meldelio.evaluateEvent(this, "onDestroy", null);
      sInstance = null;
      super.onDestroy();
    }

    public void launchVideoNewsItemActivity(NewsItem newsItem)
    {
        Meldelio.evaluateEvent(this, "launchVideoNewsItemActivity", new Object[]{newsItem});
        // The request code LATEST_VIDEO_ENDED_REQUEST_CODE must match the one checked in
        // onActivityResult.
        VideoNewsItemActivity.launchForResult(this, newsItem, MainActivityBase.LATEST_VIDEO_ENDED_REQUEST_CODE);
    }
  
}
