package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarivex.contentbase.R;

import java.util.Locale;

/**
 * Playback controls laid over the bottom of an anchor view: play / pause, a seek bar with the
 * elapsed and total time, and a button that opens an advert's click-through. Shown on demand and
 * hidden again after a timeout.
 */
public class VideoControllerView extends FrameLayout
{
    public interface VideoPlayerControl
    {
        void start();
        void pause();
        int getDuration();
        int getCurrentPosition();
        void seekTo(int pos);
        boolean isPlaying();
        int getBufferPercentage();
        boolean canPause();
        boolean canSeek();
        boolean hasClickthrough();
        void clickThrough();
    }

    private static final int DEFAULT_TIMEOUT_SECONDS = 3;

    VideoPlayerControl mPlayer;
    private ViewGroup mAnchor;
    private boolean mShowing;
    private final ImageButton mPauseButton;
    private final SeekBar mProgress;
    private final TextView mCurrentTime;
    private final TextView mEndTime;
    private final View mClickThrough;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mHide = new Runnable()
    {
        @Override
        public void run()
        {
            hide();
        }
    };

    private final Runnable mShowProgress = new Runnable()
    {
        @Override
        public void run()
        {
            updateProgress();
            if (mShowing)
            {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public VideoControllerView(Context context)
    {
        this(context, R.layout.video_controller);
    }

    VideoControllerView(Context context, int layoutResId)
    {
        super(context);
        LayoutInflater.from(context).inflate(layoutResId, this, true);
        mPauseButton = (ImageButton) findViewById(R.id.vc_pause);
        mProgress = (SeekBar) findViewById(R.id.vc_progress);
        mCurrentTime = (TextView) findViewById(R.id.vc_time_current);
        mEndTime = (TextView) findViewById(R.id.vc_time);
        mClickThrough = findViewById(R.id.vc_clickthrough);

        mPauseButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mPlayer != null)
                {
                    if (mPlayer.isPlaying())
                    {
                        mPlayer.pause();
                    }
                    else
                    {
                        mPlayer.start();
                    }
                    updatePausePlay();
                    show();
                }
            }
        });
        mClickThrough.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mPlayer != null)
                {
                    mPlayer.clickThrough();
                }
            }
        });
        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && mPlayer != null && mPlayer.canSeek())
                {
                    mPlayer.seekTo((int) ((long) mPlayer.getDuration() * progress / 1000));
                    updateProgress();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                show(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                show();
            }
        });
    }

    public void setMediaPlayer(VideoPlayerControl player)
    {
        mPlayer = player;
    }

    /**
     * The controls are added to (and removed from) this view when shown and hidden.
     */
    public void setAnchorView(ViewGroup view)
    {
        mAnchor = view;
    }

    public boolean isShowing()
    {
        return mShowing;
    }

    public void show()
    {
        show(DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Shows the controls for the given number of seconds; 0 keeps them until hide().
     */
    public void show(int timeoutSeconds)
    {
        if (!mShowing && mAnchor != null)
        {
            mAnchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            mShowing = true;
        }
        updateControls();
        mHandler.removeCallbacks(mShowProgress);
        mHandler.post(mShowProgress);
        mHandler.removeCallbacks(mHide);
        if (timeoutSeconds > 0)
        {
            mHandler.postDelayed(mHide, timeoutSeconds * 1000L);
        }
    }

    public void hide()
    {
        if (mShowing && mAnchor != null)
        {
            mAnchor.removeView(this);
        }
        mShowing = false;
        mHandler.removeCallbacks(mShowProgress);
        mHandler.removeCallbacks(mHide);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        mPauseButton.setEnabled(enabled);
        mProgress.setEnabled(enabled && mPlayer != null && mPlayer.canSeek());
        mClickThrough.setEnabled(enabled);
    }

    void updateControls()
    {
        updatePausePlay();
        mClickThrough.setVisibility(mPlayer != null && mPlayer.hasClickthrough() ? VISIBLE : GONE);
        mProgress.setEnabled(isEnabled() && mPlayer != null && mPlayer.canSeek());
        mPauseButton.setEnabled(isEnabled() && mPlayer != null && mPlayer.canPause());
    }

    private void updatePausePlay()
    {
        boolean playing = mPlayer != null && mPlayer.isPlaying();
        mPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void updateProgress()
    {
        if (mPlayer == null)
        {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (duration > 0)
        {
            mProgress.setProgress((int) (1000L * position / duration));
        }
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
        mCurrentTime.setText(stringForTime(position));
        mEndTime.setText(stringForTime(duration));
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour up: 83000 gives "1:23".
     */
    static String stringForTime(int timeMs)
    {
        int totalSeconds = Math.max(0, timeMs) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
