package com.drarivex.shared.ui.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.config.Config;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Vote pop-up that shows one of three layouts picked by VoteDialogType and fills in the heading,
 * subtitle and footer. It closes itself after durationMS when that is above zero. Every close path
 * goes through dismissDialog, so the timer is stopped as well.
 */
public class CustomVoteAlert extends Dialog implements View.OnClickListener {

    // Define Vote Popup Listener
    public interface CustomVoteAlertListener {
         void onButtonConfirmPressed();
         void onButtonCancelPressed();
         void onButtonRetryPressed();
    };

    private final Context mContext;
    /**
     * Created without a Looper, so it posts to the thread that constructs the dialog. Build the
     * alert on the UI thread so the timeout tick runs there.
     */
    private final Handler mVoteAlertHandler            = new Handler();
    private Timer mVoteAlertTimer                      = null;
    private TimerTask mVoteAlertTimerTask              = null;
    /**
     * Runs on the handler's thread. The timer's background thread only posts it.
     */
    private final Runnable mVoteAlertTimerTick          = new Runnable() {
              public void run() {
                       // Timeout reached, so destroy the vote alert
                       dismissDialog();
              }
       };

    // Pop-up details;
    public enum VoteDialogType {
        VoteDialogConfirm,
        VoteDialogSuccess,
        VoteDialogFail
    };
    private String mHeading                            = "";
    private String mSubtitle                           = "";
    private String mFooter                             = "";
    private int mDurationMS                            = 5000;
    private VoteDialogType mVoteDialogType             = VoteDialogType.VoteDialogSuccess;

    // Pop-up buttons
    private RelativeLayout mButtonConfirm              = null;
    private RelativeLayout mButtonCancel               = null;
    private RelativeLayout mButtonRetry                = null;

    private CustomVoteAlertListener mListener          = null;

    // Constructor
    public CustomVoteAlert(Context context,
                           String heading, String subtitle, String footer,
                           int durationMS, VoteDialogType dialogType,
                           CustomVoteAlertListener listener ) {

        super( context );
        mContext         = context;
        mHeading         = heading;
        mSubtitle        = subtitle;
        mFooter          = footer;
        mDurationMS      = durationMS;
        mVoteDialogType  = dialogType;
        mListener        = listener;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Must come before setContentView, which the switch below calls.
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );

        // Load the correct layout
        switch( mVoteDialogType ) {
            // The confirm layout gets no tap-to-dismiss. It closes only through its buttons or the
            // timeout.
            case VoteDialogConfirm:
                 setContentView( R.layout.frag_vote_alert_popup_confirm );
                 break;

            case VoteDialogFail:
                 setContentView( R.layout.frag_vote_alert_popup_fail );

                 // Tapping the alert dismisses it
                 RelativeLayout layout = (RelativeLayout)this.findViewById( R.id.layout_vote_alert );
                 // The fail and success layouts must contain layout_vote_alert, or this lookup is
                 // null and setOnClickListener throws.
                 layout.setOnClickListener( this );
                 break;

            // Also covers VoteDialogSuccess, the only remaining value.
            default:
                 setContentView( R.layout.frag_vote_alert_popup_success );

                 // Tapping the alert dismisses it
                 layout = (RelativeLayout)this.findViewById( R.id.layout_vote_alert );
                 layout.setOnClickListener( this );
                 break;
        }

        // Style the vote alert
        TextView heading  = (TextView)findViewById( R.id.text_heading );
        TextView subtitle = (TextView)findViewById( R.id.text_subtitle );
        TextView footer   = (TextView)findViewById( R.id.text_footer );

        // Setup confirm button
        TextView button_text = (TextView)findViewById( R.id.text_button_confirm );
        // Not every layout has every button, so each lookup is null-checked and one onCreate
        // serves all three layouts.
        if ( button_text != null ) {
            button_text.setText( Config.getString( "voting__confirm_vote_confirm" ) );
        }

        // Setup cancel button
        button_text = (TextView)findViewById( R.id.text_button_cancel );
        if ( button_text != null ) {
            button_text.setText( Config.getString( "voting__confirm_vote_cancel" ) );
        }
        button_text = (TextView)findViewById( R.id.text_button_retry );
        if ( button_text != null ) {
            // The retry button is labelled with the general OK string.
            button_text.setText( Config.getString( "general__ok" ) );
        }

        // Setup confirm button
        mButtonConfirm   = (RelativeLayout)findViewById( R.id.button_confirm );
        if ( mButtonConfirm != null ) {
            // Each button notifies the listener before dismissing, because detaching the window
            // clears mListener.
            mButtonConfirm.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // Call the onConfirmed event
                    if ( mListener != null ) mListener.onButtonConfirmPressed();

                    // Dismiss the dialog and we're done!
                    dismissDialog();
                }
            });
        }

        // Setup cancel button
        mButtonCancel    = (RelativeLayout)findViewById( R.id.button_cancel );
        if ( mButtonCancel != null ) {
            mButtonCancel.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // Call the onCancelled event
                    if ( mListener != null ) mListener.onButtonCancelPressed();

                    // Dismiss the dialog and we're done!
                    dismissDialog();
                }
            });
        }
       // Setup Retry button
        mButtonRetry    = (RelativeLayout)findViewById( R.id.button_retry );
        if ( mButtonRetry != null ) {
            mButtonRetry.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // Call the onRetry event
                    if ( mListener != null ) mListener.onButtonRetryPressed();

                    // Dismiss the dialog and we're done!
                    dismissDialog();
                }
            });
        }

        // Update the contents
        if ( heading !=null ) heading.setText( mHeading );
        if ( subtitle!=null ) subtitle.setText( mSubtitle );
        if ( footer  !=null ) footer.setText( mFooter );

        // Setup a timer to destroy the dialog;
        if ( mDurationMS > 0 ) {
            // A duration of zero or less leaves the alert up until it is tapped or a button is
            // pressed.
            startVoteAlertTimer( mDurationMS );
        }
    }

    /**
     * After detach, later button or timeout paths reach no listener.
     */
    @Override
    public void onDetachedFromWindow() {
        // Release the listener
        mListener = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick( View view ) {
        // Dismiss the dialog
        dismissDialog();
    }

    // Destroy the vote alert
    private void dismissDialog() {
        // Stop the timer first so no further timeout is scheduled for a dialog that is already
        // closing.
        this.stopVoteAlertTimer();
        // Exceptions from dismiss() are ignored, so a second call, such as a queued timeout tick
        // after a button press, ends quietly.
        try {
            this.dismiss();
        }
        catch ( Exception e ) {}
    }

    // Stop the timer that closes the vote alert
    synchronized void stopVoteAlertTimer() {

        // If a timer has already been started, destroy it so that we can create a new one
        if ( mVoteAlertTimer != null ) {
            // Does nothing when no timer is running. It is synchronized with startVoteAlertTimer
            // so both fields change together.
            mVoteAlertTimer.cancel();
            mVoteAlertTimer = null;
        }

        // Also kill the task
        if ( mVoteAlertTimerTask != null ) {
            mVoteAlertTimerTask.cancel();
            mVoteAlertTimerTask = null;
        }
    }


    // Start a timer to close the vote alert after a set number of ms
    synchronized void startVoteAlertTimer( final int duration_ms ) {

        // Clean up previous timers if we have them
        stopVoteAlertTimer();

        // Always true here, because stopVoteAlertTimer has just cleared the field. At most one
        // timeout is ever pending.
        if ( mVoteAlertTimer == null ) {

            // Create the timer and the timer task
            mVoteAlertTimer         = new Timer();
            // Timer runs tasks on its own background thread, so the task only posts to the
            // handler. The timeout is one-shot: with 5000 it fires once, about five seconds after
            // scheduling.
            mVoteAlertTimerTask     = new TimerTask () {
                                          @Override
                                          public void run () {
                                                // Update the handler to move into UI thread
                                                mVoteAlertHandler.post( mVoteAlertTimerTick );
                                          }
                                       };

            // Start the timer task!
            mVoteAlertTimer.schedule( mVoteAlertTimerTask, duration_ms );
        }
    }
}
