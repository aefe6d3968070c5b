/*
 * Shows a confirm/cancel dialog built from a custom layout that names a track title and asks about
 * creating a playlist. newInstance puts the title in the arguments, onCreate copies it into
 * mTitle, and onCreateView inflates the layout. onViewCreated then fills in the title and three
 * strings from Config and wires up both buttons. Each button tells the optional listener set with
 * setListener and then dismisses the dialog. The listener is a plain field, so a fragment the
 * system recreates starts with none until the caller sets it again.
 */
package com.drarivex.contentbase.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.config.Config;

public class SpotifyCreatePlaylistDialogFragment extends DialogFragment {
	public static final String TAG = "SPOTIFY_DIALOG_FRAG";

	/**
	 * Stays null until setListener is called. Both click handlers check for null, so the dialog
	 * still closes when no listener is set.
	 */
	private SpotifyCreatePlaylistAlertListener mListener = null;

	private String mTitle;
	/**
	 * Holds the view lookups only between onViewCreated and onDestroyView, where it is set back to
	 * null.
	 */
	private ViewReferences mViewRefs;
	/**
	 * The title goes in the arguments rather than through a setter, so it is restored when the
	 * fragment is recreated.
	 */
	public static SpotifyCreatePlaylistDialogFragment newInstance(String title) {
Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.fragments.SpotifyCreatePlaylistDialogFragment", "newInstance", new Object[] { title });
		SpotifyCreatePlaylistDialogFragment frag = new SpotifyCreatePlaylistDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		frag.setArguments(args);
		return frag;
	}

	public void setListener(SpotifyCreatePlaylistAlertListener listener) {
Meldelio.evaluateEvent(this, "setListener", new Object[] { listener });
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[] { savedInstanceState });
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView and onViewCreated, so mTitle is already set when the
		// track name view is filled.
		mTitle = getArguments().getString("title");
		Meldelio.processView(this, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView", new Object[] { inflater, container, savedInstanceState });
	    // Inflated with attachToRoot false, because the DialogFragment itself places this view
	    // inside the dialog.
	    return inflater.inflate(R.layout.frag_spotify_dialog, container, false);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
Meldelio.evaluateEvent(this, "onCreateDialog", new Object[] { savedInstanceState });
		// Takes the plain dialog from the superclass and only restyles it. The transparent window
		// background lets the layout's own background show, and FEATURE_NO_TITLE removes the title
		// bar. This must happen here, because requestWindowFeature has to be called before the
		// content view is set, which the DialogFragment does later.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
Meldelio.evaluateEvent(this, "onViewCreated", new Object[] { view, savedInstanceState });
		// A fresh holder is made each time the view is created, because onDestroyView discards the
		// previous one.
		mViewRefs 					= new ViewReferences();
		mViewRefs.mTextTrackName 	 	= (TextView)view.findViewById(R.id.text_track_name);
		mViewRefs.mTextTrackExplanation = (TextView)view.findViewById(R.id.text_track_explanation);
		// Each button is a plain View with a separate TextView for its label, so the click target
		// and its text are looked up separately.
		mViewRefs.mButtonConfirm 	 	= view.findViewById(R.id.button_affirmative);
		mViewRefs.mButtonConfirmText 	= (TextView)view.findViewById(R.id.button_affirmative_text);
		mViewRefs.mButtonCancel 	 	= view.findViewById(R.id.button_negative);
		mViewRefs.mButtonCancelText 	= (TextView)view.findViewById(R.id.button_negative_text);

		mViewRefs.mTextTrackName.setText(mTitle);
		// The explanation and button labels come from Config by key, not from string resources.
		mViewRefs.mTextTrackExplanation.setText(Config.getString("spotify__create_playlist_message"));
		mViewRefs.mButtonConfirmText.setText(Config.getString("spotify__create_playlist_confirm"));
		mViewRefs.mButtonCancelText.setText(Config.getString("spotify__create_playlist_cancel"));

		mViewRefs.mButtonConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
Meldelio.evaluateEvent(this, "onClick", new Object[] { v });
				if (mListener != null) {
					// The listener is passed itself as the argument, and it runs before the dialog
					// is dismissed.
					mListener.onButtonConfirmPressed(mListener);
				}
				// Dismissal happens after the listener call, whether or not a listener is set.
				dismissDialog();
			}
		});

		mViewRefs.mButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
Meldelio.evaluateEvent(this, "onClick", new Object[] { v });
				if (mListener != null) {
					mListener.onButtonCancelPressed();
				}
				dismissDialog();
			}
		});
	}

	/**
	 * Any exception from dismiss() is swallowed, including the IllegalStateException it can throw
	 * once the fragment's state has been saved, so the click handlers never throw.
	 */
	private void dismissDialog() {
Meldelio.evaluateEvent(this, "dismissDialog", null);
		try {
			dismiss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroyView() {
		MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
		// Cleared before calling super so the holder does not keep the destroyed views reachable.
		// onViewCreated builds a new one.
		mViewRefs = null;
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[] { bundle });
		super.onActivityCreated(bundle);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
				new Object[] { new Integer(requestCode), new Integer(resultCode), intent });
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onAttach(Activity activity) {
		MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[] { activity });
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
		super.onDestroy();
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
		MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[] { bundle });
		super.onViewStateRestored(bundle);
		Meldelio.processView(this, "onViewStateRestored");
	}

	/**
	 * Plain holder for the six views looked up in onViewCreated. Every field starts as null.
	 */
	private static class ViewReferences {
		TextView mTextTrackName = null;
		TextView mTextTrackExplanation = null;
		View mButtonConfirm = null;
		TextView mButtonConfirmText = null;
		View mButtonCancel = null;
		TextView mButtonCancelText = null;
	}

	/**
	 * Callbacks for the dialog's buttons. The confirm and cancel methods are called from the click
	 * handlers before the dialog is dismissed.
	 */
	public interface SpotifyCreatePlaylistAlertListener {
		void onButtonConfirmPressed(SpotifyCreatePlaylistAlertListener mainAlbumsFragmentProperty);

		void onButtonCancelPressed();

		void onPlaylistCreated();
	}
}
