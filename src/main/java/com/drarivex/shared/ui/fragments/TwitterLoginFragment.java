/*
 * Shows the Twitter authentication page in the inherited WebView and watches its navigation for
 * the app's callback URL. The page URL comes from the host activity's intent extra extra_url. When
 * a navigated URL contains the callback string, the oauth_verifier query parameter, if present, is
 * returned as RESULT_OK data, and the activity finishes either way.
 */
package com.drarivex.shared.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelio.Meldelio;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;

public class TwitterLoginFragment extends WebViewFragment
{
   /**
    * Result extra key from which TwitterFragment.onActivityResult reads the verifier.
    */
   public static final String OAUTH_VERIFIER = "oauth_verifier";

   private String mURL = null;

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      Meldelio.evaluateEvent(this, "onViewCreated", new Object[]{view, savedInstanceState});
      super.onViewCreated(view, savedInstanceState);

      // Reads the activity's intent rather than fragment arguments, because TwitterFragment puts
      // the URL on the intent that starts TwitterLoginActivity.
      Intent data = getActivity().getIntent();
      if (data != null && data.getExtras() != null)
      {
         mURL = data.getExtras().getString("extra_url");
      }
      else
      {
         getActivity().finish();
      }

      getWebView().setWebViewClient(new WebViewClient()
      {
         @Override
         public boolean shouldOverrideUrlLoading(WebView view, String url)
         {
            boolean result = false;
            Meldelio.evaluateEvent(this, "shouldOverrideUrlLoading", new Object[]{view, url});
            Context ctx = AppContextProvider.getContext();
            String twitter_callback = ctx.getResources().getString(R.string.twitter_callback);
            // Example: a redirect to the callback ending in ?oauth_token=a&oauth_verifier=b yields
            // verifier b. Returning true stops the WebView from loading the callback page itself.
            if (url.contains(twitter_callback))
            {
               Uri uri = Uri.parse(url);
               String oauthVerifier = uri.getQueryParameter("oauth_verifier");
               if (oauthVerifier != null)
               {
                  Intent resultIntent = new Intent();
                  resultIntent.putExtra(OAUTH_VERIFIER, oauthVerifier);
                  TwitterLoginFragment.this.getActivity().setResult(Activity.RESULT_OK, resultIntent);
               }

               TwitterLoginFragment.this.getActivity().finish();
               result = true;
            }
            return result;
         }
      });
      getWebView().loadUrl(mURL);
   }

}
