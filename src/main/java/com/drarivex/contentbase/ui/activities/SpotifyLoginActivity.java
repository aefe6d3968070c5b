/*
 * Runs a login page inside a WebView. onCreate builds the login address from three Config strings,
 * loads it, and watches each navigation. When a URL starts with the configured redirect, the whole
 * URL goes to SpotifyController.parseNewLoginCode and the activity finishes. Any other URL is
 * loaded in the same WebView. The Up button closes the screen without handing anything to the
 * controller.
 */
package com.drarivex.contentbase.ui.activities;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.SpotifyController;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

public class SpotifyLoginActivity extends SponsoredAnalyticsActivity
{     
  private WebView mWebView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
    super.onCreate(savedInstanceState);
    
    setTitle("");
    
    if ( Utils.isTablet() )
    {
        // Tablets stay in landscape, phones in portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
    else
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
    
    setContentView(R.layout.activity_spotify_login);
    
    ActionBar actionBar = getSupportActionBar();
    if ( actionBar != null )
        {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    
    mWebView = (WebView)findViewById(R.id.webview);
    // A color of 0 is fully transparent, so the layout's background shows behind the WebView
    // wherever the page draws nothing.
    mWebView.setBackgroundColor(0);
    mWebView.setWebChromeClient(new WebChromeClient()
    {
    });
        
    WebSettings webSettings = mWebView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setDatabaseEnabled(true);
    webSettings.setGeolocationEnabled(true);
  webSettings.setPluginState(WebSettings.PluginState.ON);

  // setMediaPlaybackRequiresUserGesture exists only from API 17, so this version check keeps older
  // devices from calling a method they lack.
  if ( Build.VERSION.SDK_INT >= 17 )
  {
    webSettings.setMediaPlaybackRequiresUserGesture(false);
    }
    
    mWebView.setWebViewClient(new WebViewClient() 
    {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) 
      {
          // Here "this" is the WebViewClient, not the activity. The finish() below still reaches
          // the enclosing activity, because WebViewClient has no finish of its own.
          Meldelio.evaluateEvent(this, "shouldOverrideUrlLoading", new Object[]{view, url});
          // The redirect carries the login code, so the login is done
          if ( url.startsWith(Config.getString("spotify-redirect")) )
        {
          // The full redirect URL is passed on without parsing here. Returning true below keeps
          // the WebView from loading the redirect target itself.
          SpotifyController.getInstance().parseNewLoginCode(url);

          finish();
        }
        else
        {
          view.loadUrl(url);
          return false;
        }
        return true;
      }
    });

    String login_url = Config.getString("spotify-login-api");
      
    // String.replace swaps every occurrence of each bracketed token, and a template without the
    // token passes through unchanged. For example, a template that holds [spotify-client-id] twice
    // gets the configured client id in both places.
    login_url = login_url.replace("[spotify-client-id]", Config.getString("spotify-client-id"));
    login_url = login_url.replace("[spotify-redirect]", Config.getString("spotify-redirect"));
    
    mWebView.loadUrl(login_url);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
      Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});
      // Up finishes the activity and then still defers to super, whose result is returned.
      switch ( item.getItemId() )
    {
          case android.R.id.home:
              finish();
              break;
    }      
    
      return super.onOptionsItemSelected(item);
  }
  
}
