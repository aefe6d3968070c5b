/*
 * Base fragment that owns a single WebView, inflated from frag_web_view_dialog, and ties its
 * lifetime to the fragment's. The flag mIsWebViewAvailable tracks whether the view hierarchy
 * holding the WebView is alive, so getWebView returns null between onDestroyView and the next
 * onCreateView. The WebView object itself is destroyed only in onDestroy or when a newer view
 * replaces it. Subclasses reach it only through getWebView.
 */
package com.drarivex.shared.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.drarivex.shared.R;

public class WebViewFragment extends Fragment
{

   private WebView mWebView;

   /**
    * True from a successful inflation until onDestroyView.
    */
   private boolean mIsWebViewAvailable = false;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView",
            new Object[]{inflater, container, savedInstanceState});
      View view = inflater.inflate(R.layout.frag_web_view_dialog, container, false);

      // A WebView left from an earlier view creation is detached from its parent and destroyed
      // before the new one is looked up, so no more than one instance stays referenced.
      if (mWebView != null)
      {
         ViewGroup viewGroup = (ViewGroup) mWebView.getParent();
         if (viewGroup != null)
         {
            viewGroup.removeView(mWebView);
         }

         mWebView.destroy();

         mIsWebViewAvailable = false;
      }

      mWebView = (WebView) view.findViewById(R.id.webview);

      // If the layout has no view with the webview id, the flag stays false and getWebView returns
      // null.
      if (mWebView != null)
      {
         mIsWebViewAvailable = true;
      }

      return view;
   }

   @Override
   public void onPause()
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
      super.onPause();
      mWebView.onPause();
      Meldelio.processView(this, "onPause");
   }

   @Override
   public void onResume()
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
      // The WebView resumes before the superclass call, mirroring onPause, where it pauses after
      // it.
      mWebView.onResume();
      super.onResume();
      Meldelio.processView(this, "onResume");
   }

   @Override
   public void onDestroyView()
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
      // Only the flag is cleared here; the WebView object is kept until onDestroy or the next
      // onCreateView.
      mIsWebViewAvailable = false;
      super.onDestroyView();
   }

   @Override
   public void onDestroy()
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
      if (mWebView != null)
      {

         // Detaching before destroy keeps a destroyed WebView out of any parent layout that is
         // still alive.
         ViewGroup viewGroup = (ViewGroup) mWebView.getParent();
         if (viewGroup != null)
         {
            viewGroup.removeView(mWebView);
         }

         mWebView.destroy();
         mWebView = null;
      }
      super.onDestroy();
   }

   WebView getWebView()
   {
      Meldelio.evaluateEvent(this, "getWebView", null);
      // Returns null whenever the view hierarchy is gone or the layout held no WebView, so callers
      // see null instead of a detached instance.
      return (mIsWebViewAvailable ? mWebView : null);
   }

   @Override
   public void onActivityCreated(Bundle bundle)
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
      super.onActivityCreated(bundle);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
            new Object[]{new Integer(requestCode), new Integer(resultCode), intent});
      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onAttach(Activity activity)
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
      super.onAttach(activity);
   }

   @Override
   public void onCreate(Bundle bundle)
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{bundle});
      super.onCreate(bundle);
      Meldelio.processView(this, "onCreate");
   }

   @Override
   public void onDetach()
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
      super.onDetach();
   }

   @Override
   public void onStart()
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
      super.onStart();
      Meldelio.processView(this, "onStart");
   }

   @Override
   public void onStop()
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
      super.onStop();
   }

   @Override
   public void onViewStateRestored(Bundle bundle)
   {
      MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{bundle});
      super.onViewStateRestored(bundle);
      Meldelio.processView(this, "onViewStateRestored");
   }
}
