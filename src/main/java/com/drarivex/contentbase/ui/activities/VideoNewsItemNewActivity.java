/*
 * Another NewsItemActivity for a video item, with its own layout and fragment, which closes when
 * the fragment calls onVideoFinished. Its launch helpers match VideoNewsItemActivity's but target
 * this class instead. onCreate adds a landscape lock on tablets only, after the base setup. On
 * phones it requests no orientation, so the orientation is left unchanged.
 */
package com.drarivex.contentbase.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.fragments.VideoNewsItemFragmentListener;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.NewsItemDetails;

public class VideoNewsItemNewActivity extends NewsItemActivity implements VideoNewsItemFragmentListener
{
    public static void launch(Activity fromActivity, NewsItem newsItem)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.VideoNewsItemNewActivity", "launch",
                new Object[]{fromActivity, newsItem});
        launch(fromActivity, newsItem, VideoNewsItemNewActivity.class);
    }
    
    /**
     * NewsItemDetails selects the base overload that uses the details key, so the fragment
     * receives setNewsItemDetails on first creation.
     */
    public static void launch(Context context, NewsItemDetails newsItemDetails)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.VideoNewsItemNewActivity", "launch",
                new Object[]{context, newsItemDetails});
        launch(context, newsItemDetails, VideoNewsItemNewActivity.class);
    }

    public static void launchForResult(Activity fromActivity, NewsItem newsItem, int requestCode, Bundle extras)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.VideoNewsItemNewActivity",
                "launchForResult", new Object[]{fromActivity, newsItem, Integer.valueOf(requestCode), extras});
        launchForResult(fromActivity, newsItem, VideoNewsItemNewActivity.class, requestCode, extras);
    }
    
    public static void launchForResult(Activity fromActivity, NewsItem newsItem, int requestCode)
    {
      Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.VideoNewsItemNewActivity",
              "launchForResult", new Object[]{fromActivity, newsItem, Integer.valueOf(requestCode)});
      // Sends no extras, because the base overload forwards null, so only the summary extra is
      // set.
      launchForResult(fromActivity, newsItem, VideoNewsItemNewActivity.class, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);

        // The request comes after super.onCreate, so the base layout inflation and fragment setup
        // have already run by this point.
        if ( Utils.isTablet() )
        {
            // On a tablet keep to landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }    
    }
    
    /**
     * Read by the base onCreate, so this layout has to contain R.id.videoNewsItemNewFragment for
     * the fragment lookup there to succeed.
     */
    @Override
    protected int getLayoutResId()
    {
        Meldelio.evaluateEvent(this, "getLayoutResId", null);
        return R.layout.activity_video_news_item_new;
    }

    @Override
    protected int getFragmentId()
    {
        Meldelio.evaluateEvent(this, "getFragmentId", null);
        return R.id.videoNewsItemNewFragment;
    }

    /**
     * finish() runs without setResult, so an activity that started this one through
     * launchForResult receives RESULT_CANCELED under its request code.
     */
    @Override
    public void onVideoFinished()
    {
        Meldelio.evaluateEvent(this, "onVideoFinished", null);
        finish();
    }
}
