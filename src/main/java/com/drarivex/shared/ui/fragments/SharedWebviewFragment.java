/*
 * Hosts a WebView with JavaScript enabled beneath a gesture overlay, and opens the server settings
 * screen when a drawn gesture is recognized as "x". onCreateView inflates the layout and sets the
 * WebView to load followed links inside itself. It then loads the gesture library from a raw
 * resource and registers the fragment as the overlay's listener. onGesturePerformed matches each
 * stroke against that library. loadUrl puts an address into the WebView, falling back to a
 * configured link. Each lifecycle override passes its callback to MeldelioActivityHandler, as in
 * ProgressDialogFragment.
 */
package com.drarivex.shared.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.activities.ServerSettingsActivity;

import java.util.ArrayList;

public class SharedWebviewFragment extends Fragment implements GestureOverlayView.OnGesturePerformedListener{


    /**
     * Assigned in onCreateView and null before then, which is why loadUrl checks it.
     */
    private WebView mWebView;

    /**
     * Assigned in onCreateView and used by onGesturePerformed. It is kept even when load() reports
     * failure.
     */
    private GestureLibrary mLibrary;
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView", new Object[]{inflater, container, savedInstanceState});
        View view = inflater.inflate(R.layout.frag_gesture_webview, container, false);
        mWebView = (WebView) view.findViewById(R.id.terms_webview);
        WebSettings websettings = mWebView.getSettings();
        websettings.setJavaScriptEnabled(true);
        // The client loads every requested URL into this same view and returns true. As a result,
        // tapped links stay inside this WebView and are not handed to another app.
        mWebView.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Meldelio.evaluateEvent(this, "shouldOverrideUrlLoading", new Object[]{view, url});
                        view.loadUrl(url);
                        return true;
                    }
                });

        // create gesture library
        mLibrary = GestureLibraries.fromRawResource(getActivity(), R.raw.gestures);
        // A failed load is only logged. The view is still returned and the overlay listener is
        // still registered.
        if (!mLibrary.load()) {
            Log.debug(SharedWebviewFragment.class, "Unable to load gesture library");
        }

        // wire our overlay and add listener
        GestureOverlayView ogv = (GestureOverlayView) view.findViewById(R.id.gestureOverlayView);
        // Registering this fragment routes every completed gesture on the overlay to
        // onGesturePerformed.
        ogv.addOnGesturePerformedListener(this);
        return view;
    }

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        Meldelio.evaluateEvent(this, "onGesturePerformed", new Object[]{overlay, gesture});
        // get predictions that match gesture
        ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

        Log.debug(SharedWebviewFragment.class, "onGesturePerformed");
        // check for high score prediction
        if (!predictions.isEmpty()) {
            // GestureLibrary.recognize returns predictions sorted by score from highest to lowest,
            // so index 0 is the best match.
            Prediction prediction = predictions.get(0);


            // an "x" gesture scoring more than 3 opens the debug settings
            Log.debug(SharedWebviewFragment.class, "gesture prediction: " + prediction.name + ", " + prediction.score);
            // Both tests must pass: the score must be above 3.0, and the name must match "x"
            // ignoring case. For example, "X" scoring 3.2 opens the settings, "x" scoring 2.5 is
            // ignored, and "o" scoring 8 is also ignored.
            if (prediction.score > 3.0) {
                if(prediction.name.equalsIgnoreCase("x")){
                    showDebugSettings();
                }
            }

        }
    }

    /***
     * Load the url within the view
     * @param url the url to load, or null for the configured terms link
     */
    public void loadUrl(String url) {
        Meldelio.evaluateEvent(this, "loadUrl", new Object[]{url});
        // Only null is replaced by the config value stored under "android-terms-link". An empty
        // string is passed through unchanged.
        if (url == null) {
            url = Config.getString("android-terms-link");
        }
        // Before onCreateView has run, the call is dropped rather than queued, so a later view
        // will not load this URL.
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }


    /***
     * Show the debug settings screen
     */
    private void showDebugSettings(){
        Meldelio.evaluateEvent(this, "showDebugSettings", null);
        // The host activity is the Intent's context. This path is reached only from a gesture on
        // the attached view.
        Intent settingsIntent = new Intent(getActivity(), ServerSettingsActivity.class);

        startActivity(settingsIntent);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult", new Object[]{new Integer(requestCode), new Integer(resultCode), data});
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{bundle});
        super.onCreate(bundle);
        Meldelio.processView(this, "onCreate");
    }

    @Override
    public void onDestroy() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
        super.onDetach();
    }

    @Override
    public void onPause() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
        super.onPause();
        Meldelio.processView(this, "onPause");
    }

    @Override
    public void onResume() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
        super.onResume();
        Meldelio.processView(this, "onResume");
    }

    @Override
    public void onStart() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
        super.onStart();
        Meldelio.processView(this, "onStart");
    }

    @Override
    public void onStop() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{bundle});
        super.onViewStateRestored(bundle);
        Meldelio.processView(this, "onViewStateRestored");
    }

}
