/*
 * Provides the shared base for screens that show one news item. The static launch helpers put
 * either a NewsItem summary or a NewsItemDetails object into the Intent under separate keys, merge
 * in any caller extras, and start the concrete subclass passed as clazz. On first creation,
 * onCreate inflates the subclass's layout, finds the subclass's fragment by id, and hands it
 * whichever of the two objects the Intent carries. Because of this, a subclass only has to supply
 * getLayoutResId and getFragmentId. The Up button and any server error reported through onError
 * both close the screen.
 */
package com.drarivex.contentbase.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.fragments.NewsItemFragment;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

public abstract class NewsItemActivity extends SponsoredAnalyticsActivity implements NewsItemFragment.NewsItemFragmentListener
{
    /**
     * onCreate reads the two keys independently, so an Intent may carry a summary, details, both
     * or neither. Each launch helper sets only one of them itself, and onCreate reads it back with
     * getSerializableExtra.
     */
    private static final String EXTRA_NEWS_ITEM_SUMMARY    = "EXTRA_NEWS_ITEM_SUMMARY";
    private static final String EXTRA_NEWS_ITEM_DETAILS    = "EXTRA_NEWS_ITEM_DETAILS";

    static void launch(Context context, NewsItem newsItem, Class<? extends NewsItemActivity> clazz)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.NewsItemActivity", "launch",
                new Object[]{context, newsItem, clazz});
        launch(context, newsItem, clazz, null);
    }
    /**
     * The other NewsItem launch overload forwards here with null extras, so this is the single
     * place where the summary Intent is built and started.
     */
    static void launch(Context context, NewsItem newsItem, Class<? extends NewsItemActivity> clazz, Bundle extras)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.NewsItemActivity", "launch",
                new Object[]{context, newsItem, clazz, extras});
        Intent intent = new Intent(context, clazz);
        intent.putExtra(EXTRA_NEWS_ITEM_SUMMARY, newsItem);
        // Extras are merged after the item is put, so a caller bundle that holds the same key as
        // the item would replace it.
        if (extras != null)
            intent.putExtras(extras);
          
        context.startActivity(intent);
    }

    /**
     * Builds the same Intent as launch, but starts it with startActivityForResult, so
     * fromActivity's onActivityResult gets requestCode back when this screen finishes. That call
     * needs an Activity rather than a plain Context.
     */
    static void launchForResult(Activity fromActivity, NewsItem newsItem, Class<? extends NewsItemActivity> clazz, int requestCode, Bundle extras)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.NewsItemActivity", "launchForResult",
                new Object[]{fromActivity, newsItem, clazz, Integer.valueOf(requestCode), extras});
        Intent intent = new Intent(fromActivity, clazz);
        intent.putExtra(EXTRA_NEWS_ITEM_SUMMARY, newsItem);
        if (extras != null)
            intent.putExtras(extras);
          
        fromActivity.startActivityForResult(intent, requestCode);
    }

    static void launchForResult(Activity fromActivity, NewsItem newsItem, Class<? extends NewsItemActivity> clazz, int requestCode)
    {
      Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.NewsItemActivity", "launchForResult",
              new Object[]{fromActivity, newsItem, clazz, Integer.valueOf(requestCode)});
      launchForResult(fromActivity, newsItem, clazz, requestCode, null);
    }

    /**
     * This is the only protected launcher. The others are package-private, so a subclass outside
     * this package can reach just this overload.
     */
    protected static void launch(Context context, NewsItemDetails newsItemDetails, Class<? extends NewsItemActivity> clazz)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.NewsItemActivity", "launch",
                new Object[]{context, newsItemDetails, clazz});
        launch(context, newsItemDetails, clazz, null);
    }
    static void launch(Context context, NewsItemDetails newsItemDetails, Class<? extends NewsItemActivity> clazz, Bundle extras)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.NewsItemActivity", "launch",
                new Object[]{context, newsItemDetails, clazz, extras});
        Intent intent = new Intent(context, clazz);
        // Only the details key is set on this path, so in onCreate the summary lookup returns null
        // and just setNewsItemDetails runs, unless the extras supply the other key.
        intent.putExtra(EXTRA_NEWS_ITEM_DETAILS, newsItemDetails);
        if (extras != null)
            intent.putExtras(extras);
          
        context.startActivity(intent);
    }

    protected abstract int   getLayoutResId();

    protected abstract int   getFragmentId();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);
        
        // The layout inflated here has to contain the fragment with id getFragmentId(), because
        // this class never adds it and the lookup below relies on finding it.
        setContentView(getLayoutResId());
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        // When both extras are present, setNewsItemSummary runs before setNewsItemDetails. On
        // recreation neither is handed to the fragment again.
        if (savedInstanceState == null)
        {
            // Activity being started for the first time, not recreated due to an orientation change
            NewsItemFragment newsItemfragment = (NewsItemFragment)getSupportFragmentManager().findFragmentById(getFragmentId());
            
            NewsItem newsItem = (NewsItem)getIntent().getSerializableExtra(EXTRA_NEWS_ITEM_SUMMARY);
            if (newsItem != null)
            {
                newsItemfragment.setNewsItemSummary(newsItem);                
            }
            
            NewsItemDetails newsItemDetails = (NewsItemDetails)getIntent().getSerializableExtra(EXTRA_NEWS_ITEM_DETAILS);
            if (newsItemDetails != null)
            {
                newsItemfragment.setNewsItemDetails(newsItemDetails);                
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});

        // Up ends the screen and reports the event as handled with true, without calling super.
        // Any other item goes to the superclass, and its return value is passed back.
        if ( item.getItemId() == android.R.id.home )
        {
            //parent back press
            finish();
        }
        else
            result = super.onOptionsItemSelected(item);
        
        return result;
    }

    @Override
    public void onError(ServerRequest.ServerRequestListener.ErrorType error, Exception e)
    {
        Meldelio.evaluateEvent(this, "onError", new Object[]{error, e});
        // Every error type closes the screen, whatever exception comes with it.
        finish();
    }
}
