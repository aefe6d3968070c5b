/*
 * A NewsItemActivity that plays one video item and closes itself when its fragment reports
 * onVideoFinished. Its static helpers fix the target class to VideoNewsItemActivity and forward to
 * the base launchers. They start it with a NewsItem summary, with NewsItemDetails, or for a result
 * under the caller's request code.
 */
package com.drarivex.contentbase.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.fragments.VideoNewsItemFragmentListener;
import com.drarivex.shared.engine.types.NewsItemDetails;

public class VideoNewsItemActivity extends NewsItemActivity implements VideoNewsItemFragmentListener
{
    public static void launch(Activity fromActivity, NewsItem newsItem)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.VideoNewsItemActivity", "launch",
                new Object[]{fromActivity, newsItem});
        launch(fromActivity, newsItem, VideoNewsItemActivity.class);
    }
    
    public static void launch(Context context, NewsItemDetails newsItemDetails)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.VideoNewsItemActivity", "launch",
                new Object[]{context, newsItemDetails});
        // NewsItemDetails selects the base overload that stores the item under the details key, so
        // the fragment gets setNewsItemDetails and not the summary.
        launch(context, newsItemDetails, VideoNewsItemActivity.class);
    }

    public static void launchForResult(Activity fromActivity, NewsItem newsItem, int requestCode, Bundle extras)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.VideoNewsItemActivity", "launchForResult",
                new Object[]{fromActivity, newsItem, Integer.valueOf(requestCode), extras});
        launchForResult(fromActivity, newsItem, VideoNewsItemActivity.class, requestCode, extras);
    }
    
    /**
     * The result goes back to fromActivity under requestCode. VideoDetailNewsItemActivity uses
     * MainActivityBase.LATEST_VIDEO_ENDED_REQUEST_CODE and listens for it.
     */
    public static void launchForResult(Activity fromActivity, NewsItem newsItem, int requestCode)
    {
      Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.VideoNewsItemActivity", "launchForResult",
              new Object[]{fromActivity, newsItem, Integer.valueOf(requestCode)});
      // Sends no extras, because the base four-argument overload forwards null to the
      // five-argument one.
      launchForResult(fromActivity, newsItem, VideoNewsItemActivity.class, requestCode);
    }

    /**
     * The base onCreate inflates this layout and then looks up videoNewsItemFragment in it, so the
     * two resources have to match.
     */
    @Override
    protected int getLayoutResId()
    {
        Meldelio.evaluateEvent(this, "getLayoutResId", null);
        return R.layout.activity_video_news_item;
    }

    @Override
    protected int getFragmentId()
    {
        Meldelio.evaluateEvent(this, "getFragmentId", null);
        return R.id.videoNewsItemFragment;
    }

    /**
     * finish() runs without setResult, so a caller that used launchForResult receives
     * RESULT_CANCELED. VideoDetailNewsItemActivity still acts on that, since it checks only the
     * request code.
     */
    @Override
    public void onVideoFinished()
    {
        Meldelio.evaluateEvent(this, "onVideoFinished", null);
        finish();
    }
}
