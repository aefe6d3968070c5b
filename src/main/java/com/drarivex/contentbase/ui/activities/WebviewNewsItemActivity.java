/*
 * Shows one news item in a webview fragment by giving NewsItemActivity's launch helpers this class
 * as the target and supplying the layout and fragment id to use. On tablets it uses a popup layout
 * locked to landscape and keeps the popup container, so the fragment's fullscreen callbacks can
 * widen it to the parent's width and later shrink it back to a fixed width; on phones it locks to
 * portrait and those callbacks do nothing. Back presses and the action bar up button go to the
 * fragment while it is visible, and only otherwise to the normal activity back handling.
 */
package com.drarivex.contentbase.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.fragments.NewsItemFragment;
import com.drarivex.contentbase.ui.fragments.WebViewNewsItemFullscreenListener;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.NewsItemDetails;

public class WebviewNewsItemActivity extends NewsItemActivity implements NewsItemFragment.NewsItemFragmentListener,
                                                                          WebViewNewsItemFullscreenListener
{
    /**
     * Used to pass a 'back button press' on to the webview fragment
     */
    public interface OnBackPressedListener
    {
        /**
         * If your fragment needs to handle a back button press, implement this method
         */
        void onBackPressedInFrag();
    }

    /**
     * Set only on tablets, in onCreate; toFullscreen and closeFullscreen read it under the same
     * Utils.isTablet() check, so onCreate must have run before either is called.
     */
    private FrameLayout tabletFragContainer;

    /**
     * Passes WebviewNewsItemActivity.class to the inherited launch overload, so the shared launch
     * code opens this subclass for the NewsItem.
     */
    public static void launch(Activity fromActivity, NewsItem newsItem)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.WebviewNewsItemActivity", "launch",
                new Object[]{fromActivity, newsItem});
        launch(fromActivity, newsItem, WebviewNewsItemActivity.class);
    }

    /**
     * Same as the NewsItem variant, but takes a NewsItemDetails and accepts any Context rather
     * than an Activity.
     */
    public static void launch(Context fromActivity, NewsItemDetails newsItemDetails)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.WebviewNewsItemActivity", "launch",
                new Object[]{fromActivity, newsItemDetails});
        launch(fromActivity, newsItemDetails, WebviewNewsItemActivity.class);
    }

    @Override
    protected int getLayoutResId()
    {
        Meldelio.evaluateEvent(this, "getLayoutResId", null);
        // Tablets get the popup layout, which is the one onCreate searches for the
        // popup_webview_content container.
        return Utils.isTablet() ? R.layout.tablet_popup_news_item_webview : R.layout.activity_news_item_webview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);

        if (Utils.isTablet())
        {
            // SENSOR_LANDSCAPE lets the sensor choose either landscape direction; the phone branch
            // does the same for the two portrait directions.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        //When the webview is fullscreened on a tablet, we need to alter the container bounds
        if (Utils.isTablet())
            tabletFragContainer = (FrameLayout)findViewById(R.id.popup_webview_content);


        //To allow up navigation we also need to enable the actionbar icon
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the activity has no action bar, so the up button is only
        // turned on when one exists.
        if (actionBar != null)
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected int getFragmentId()
    {
        Meldelio.evaluateEvent(this, "getFragmentId", null);
        // onBackPressed looks up the webview fragment under this id.
        return R.id.webviewFragment;
    }

    @Override
    public void onBackPressed()
    {
        Meldelio.evaluateEvent(this, "onBackPressed", null);
        // While the webview fragment is visible it handles the back press itself (e.g. to close full screened
        // images and videos); calling super.onBackPressed would destroy the webview details fragment.
        Fragment frag = getSupportFragmentManager().findFragmentById(getFragmentId());

        // isVisible keeps a fragment that is present but hidden from taking the press. The cast
        // requires whatever fragment sits at getFragmentId to implement OnBackPressedListener, or
        // a ClassCastException is thrown.
        if (frag != null && frag.isVisible())
        {
            Log.debug(getClass(), "WebViewNewsItemActivity calling fragment onBackPressed");
            ((OnBackPressedListener)frag).onBackPressedInFrag();
        }
        else
        {
            Log.debug(getClass(), "WebViewNewsItemActivity calling ACTIVITY onBackPressed");
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});
        // Up is handled exactly like the hardware back button, so it also goes to the visible
        // fragment first.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            handled = true;
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void toFullscreen()
    {
        Meldelio.evaluateEvent(this, "toFullscreen", null);
        if (Utils.isTablet())
        {
            // Only the width changes, to MATCH_PARENT, so the webview spans the screen
            // horizontally while the height stays as the layout set it.
            FrameLayout.LayoutParams fragParams = (FrameLayout.LayoutParams)tabletFragContainer.getLayoutParams();
            fragParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            // The changed params object is set again so the container requests a new layout with
            // the new width.
            tabletFragContainer.setLayoutParams(fragParams);
        }
    }

    @Override
    public void closeFullscreen()
    {
        Meldelio.evaluateEvent(this, "closeFullscreen", null);
        if (Utils.isTablet())
        {
            FrameLayout.LayoutParams fragParams = (FrameLayout.LayoutParams)tabletFragContainer.getLayoutParams();
            // Restores the fixed popup width from the tablet_popup_webview_width dimension,
            // converted to whole pixels.
            fragParams.width = getResources().getDimensionPixelSize(R.dimen.tablet_popup_webview_width);
            tabletFragContainer.setLayoutParams(fragParams);
        }
    }
}
