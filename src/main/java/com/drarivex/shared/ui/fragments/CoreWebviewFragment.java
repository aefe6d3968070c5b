/*
 * Shows a web page in a WebView under a gesture overlay, and opens ServerSettingsActivity when the
 * user draws a shape the raw gesture library matches as "x" with a score above 3.0. onCreateView
 * inflates the layout and sets up the WebView and its client. It then loads the gesture library
 * and registers this fragment as the overlay's listener, so onGesturePerformed reads mLibrary as
 * set there. loadUrl has effect only once onCreateView has set mWebView, and a null URL falls back
 * to a configured link. Each lifecycle override, onCreateView included, reports the call to
 * MeldelioActivityHandler before doing its own work.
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
import android.graphics.Bitmap;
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

public class CoreWebviewFragment extends Fragment implements GestureOverlayView.OnGesturePerformedListener {
	/**
	 * Set in onCreateView and null before then, which is why loadUrl checks it.
	 */
	private WebView mWebView;
	/**
	 * Loaded in onCreateView and read by onGesturePerformed; it is kept even when load() fails,
	 * which only logs a debug line.
	 */
	private GestureLibrary mLibrary;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reported first, as in every other lifecycle override of this class.
		MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView",
				new Object[]{inflater, container, savedInstanceState});

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View layout = inflater.inflate(R.layout.frag_gesture_webview, container, false);

		mWebView = (WebView)layout.findViewById(R.id.terms_webview);

		WebSettings websettings = mWebView.getSettings();
		websettings.setJavaScriptEnabled(true);
		websettings.setDefaultTextEncodingName("utf-8");
		// Loading the URL in this same view and returning true keeps followed links inside this
		// WebView. The page-start and page-finish hooks only report the event and then defer to
		// the default behaviour.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Meldelio.evaluateEvent(this, "shouldOverrideUrlLoading", new Object[]{view, url});
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Meldelio.evaluateEvent(this, "onPageStarted", new Object[]{view, url, favicon});
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Meldelio.evaluateEvent(this, "onPageFinished", new Object[]{view, url});
				super.onPageFinished(view, url);
			}
		});

		// A failed load is only logged; the overlay listener below is still registered either way.
		mLibrary = GestureLibraries.fromRawResource(getActivity(), R.raw.gestures);
		if (!mLibrary.load()) {
			Log.debug(CoreWebviewFragment.class, "Unable to load gesture library");
		}
		// The layout must contain a view with id gestureOverlayView, otherwise findViewById
		// returns null and the next call throws.
		GestureOverlayView gestureOverlayView = (GestureOverlayView)layout.findViewById(R.id.gestureOverlayView);
		gestureOverlayView.addOnGesturePerformedListener(this);

		return layout;
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		Meldelio.evaluateEvent(this, "onGesturePerformed", new Object[]{overlay, gesture});
		// recognize returns matches sorted best first, so index 0 is the strongest candidate.
		ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

		Log.debug(CoreWebviewFragment.class, "onGesturePerformed");

		// We want at least one prediction
		if (!predictions.isEmpty()) {
			// The other predictions are ignored; only the top one can trigger an action.
			Prediction prediction = predictions.get(0);

			Log.debug(CoreWebviewFragment.class, "gesture prediction: " + prediction.name + ", " + prediction.score);

			// We want at least some confidence in the result
			if (prediction.score > 3.0) {
				// An "x" gesture opens the debug settings
				if (prediction.name.equalsIgnoreCase("x")) {
					// For example, a top match named "X" scoring 4.2 gets here because case is
					// ignored, while a score of 2.9, or exactly 3.0, does nothing.
					showDebugSettings();
				}
			}
		}
	}

	/**
	 * Loads url, or the "android-terms-link" config value when url is null; an empty string is
	 * passed on unchanged. A call made before onCreateView does nothing, since nothing stores the
	 * URL for later.
	 */
	public void loadUrl(final String url) {
		Meldelio.evaluateEvent(this, "loadUrl", new Object[]{url});
		String optUrl = url;

		if (optUrl == null) {
			optUrl = Config.getString("android-terms-link");
		}

		if (mWebView != null) {
			mWebView.loadUrl(optUrl);
		}
	}

	/**
	 * Starts ServerSettingsActivity from the host activity; reached only from an accepted "x"
	 * gesture.
	 */
	private void showDebugSettings() {
		Meldelio.evaluateEvent(this, "showDebugSettings", null);
		Intent settingsIntent = new Intent(getActivity(), ServerSettingsActivity.class);

		startActivity(settingsIntent);
	}

	/**
	 * Each lifecycle override below reports the call before running super. onCreate, onStart,
	 * onResume, onPause and onViewStateRestored also call Meldelio.processView after super.
	 */
	@Override
	public void onActivityCreated(Bundle bundle) {
		MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
		super.onActivityCreated(bundle);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
				new Object[]{Integer.valueOf(requestCode), Integer.valueOf(resultCode), intent});
		super.onActivityResult(requestCode, resultCode, intent);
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
