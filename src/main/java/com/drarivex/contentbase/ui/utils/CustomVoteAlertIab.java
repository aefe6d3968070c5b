/*
 * Shows a borderless in-app-purchase voting popup that names a contestant and a vote count. Its
 * look follows the purchase state passed in: a spinning loader while STARTED, a confirmation when
 * COMPLETED, or a hand-off to CustomVoteAlertIabError on FAILED. A java.util.Timer schedules
 * auto-dismissal, and its task posts mVoteAlertTimerTick to a Handler so that dismissal runs on
 * the thread that built the dialog. onCreate starts the timer, onStop cancels it, and onStart
 * re-creates it only when it was cancelled, so each return to the foreground restarts the full
 * duration.
 */
package com.drarivex.contentbase.ui.utils;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.inappvoting.engine.iab.IabController;
import com.drarivex.shared.engine.config.Config;

import java.util.Timer;
import java.util.TimerTask;

public class CustomVoteAlertIab extends Dialog implements android.view.View.OnClickListener {

	/**
	 * Both are null when no dismissal is pending; start and stop set or clear them together.
	 */
	private Timer mVoteAlertTimer;
	private TimerTask mVoteAlertTimerTask;
	private TextView mTitle, mSubHeading, mTimes;
	private View mLoadingImage, mCompleteImage;
	private Context mContext;
	private ImageView loadingSpinner;
	private String mContestantName;
	private int mVoteNumber;
	private IabController.VotePurchaseProgress mState;

	/**
	 * The constructor always replaces this 5000 ms default, and onCreate may raise the value
	 * further.
	 */
	private int mDurationMS = 5000;

	public CustomVoteAlertIab(Context pContext, int duration, String contestantName, int voteNumber, IabController.VotePurchaseProgress state) {
		super(pContext);
		mContext = pContext;
		mDurationMS = duration;
		mVoteNumber = voteNumber;
		mContestantName = contestantName;
		mState = state;
	}

	/**
	 * Called when the dialog is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frag_vote_iab_popups);

		mTitle = (TextView) findViewById(R.id.popup_title);
		mSubHeading = (TextView) findViewById(R.id.popup_subhead);
		mTimes = (TextView) findViewById(R.id.vote_times);

		mTitle.setText(Config.getString("voting__now_voting_title"));
		mSubHeading.setText(Config.getString("voting__now_voting_for"));
		mTimes.setText(Config.getString("voting__now_voting_times"));

		mLoadingImage = findViewById(R.id.loading_tick_bg);
		mCompleteImage = findViewById(R.id.green_tick_bg);

		TextView contestantNameText = (TextView) findViewById(R.id.contestant_name);
		contestantNameText.setText(mContestantName);

		TextView voteNumberText = (TextView) findViewById(R.id.vote_number);
		voteNumberText.setText(String.valueOf(mVoteNumber));

		loadingSpinner = (ImageView) findViewById(R.id.loading_spinner);
		// Rotates the spinner from 0 to 360 degrees over 3000 ms at constant speed.
		loadingSpinner.animate().rotation(360f).setDuration(3000).setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Resetting to 0 makes the next rotation to 360 a full turn. The view's
				// ViewPropertyAnimator keeps this listener, so each restart ends here again and
				// the spin loops.
				loadingSpinner.setRotation(0);
				loadingSpinner.animate().rotation(360f).setDuration(3000).setInterpolator(new LinearInterpolator()).start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		}).start();

		switch(mState) {
			case STARTED:
				mLoadingImage.setVisibility(View.VISIBLE);
				mCompleteImage.setVisibility(View.GONE);
				break;
			// Posting the tick dismisses this popup on the next loop pass, and the error dialog is
			// shown in its place.
			case FAILED:
				CustomVoteAlertIabError customVoteAlertError = new CustomVoteAlertIabError(mContext, Config.getString("voting_errors__unknown_error_message"));
				mVoteAlertHandler.post(mVoteAlertTimerTick);
				customVoteAlertError.show();
				break;
			case COMPLETED:
				mLoadingImage.setVisibility(View.GONE);
				mCompleteImage.setVisibility(View.VISIBLE);
				loadingSpinner.animate().cancel();
				loadingSpinner.setVisibility(View.GONE);
				mTitle.setText(Config.getString("voting__vote_confirmed_title"));
				mSubHeading.setText(Config.getString("voting__vote_confirmed_message"));
				mTimes.setText(Config.getString("voting__vote_confirmed_times"));
				break;
			default:
				break;
		}

		// A purchase still in progress stays up for 999000 ms, about 16.6 minutes, instead of the
		// passed duration.
		if(mState == IabController.VotePurchaseProgress.STARTED) {
			mDurationMS = 999000;
		}

		startVoteAlertTimer(mDurationMS);

		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The timer is null here only after onStop cleared it, because onCreate already started
		// one before the first onStart.
		if(mVoteAlertTimer == null) {
			startVoteAlertTimer(mDurationMS);
		}
	}

	@Override
	protected void onStop() {
		stopVoteAlertTimer();
		super.onStop();
	}

	/**
	 * Any click routed here dismisses the popup, whichever view it came from.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.layout_vote_alert) {
			dismissDialog();
		}
		dismissDialog();
	}

	/**
	 * Any exception from dismiss is swallowed, so a late tick or a click cannot crash the app.
	 */
	private void dismissDialog() {
		try {
			dismiss();
		} catch (Exception ignored) {
		}
	}

	/**
	 * The Handler is created during construction, so it binds to the constructing thread's Looper.
	 * Field initializers run before onCreate, so their position below onCreate does not matter.
	 */
	private final Handler mVoteAlertHandler = new Handler();

	private final Runnable mVoteAlertTimerTick = new Runnable() {
		public void run() {
            dismissDialog();
		}
	};

	/**
	 * Cancels and nulls both the Timer and its task; a second call finds both null and does
	 * nothing.
	 */
	public synchronized void stopVoteAlertTimer() {
		if(mVoteAlertTimer != null) {
			mVoteAlertTimer.cancel();
			mVoteAlertTimer = null;
		}
		if(mVoteAlertTimerTask != null) {
			mVoteAlertTimerTask.cancel();
			mVoteAlertTimerTask = null;
		}
	}

	/**
	 * Cancelling first means at most one dismissal is pending. The delay is one-shot: 5000 fires
	 * once, after five seconds.
	 */
	public synchronized void startVoteAlertTimer(final int duration_ms) {
		stopVoteAlertTimer();
		if(mVoteAlertTimer == null) {
			mVoteAlertTimer = new Timer();
			mVoteAlertTimerTask = new TimerTask() {
				public void run() {
					// TimerTask runs on the Timer's own background thread, so the dismissal is
					// handed to the Handler instead of being called directly.
					mVoteAlertHandler.post(mVoteAlertTimerTick);
				}
			};
			mVoteAlertTimer.schedule(mVoteAlertTimerTask, duration_ms);
		}
	}
}
