package com.drarivex.contentbase.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;

import com.drarivex.contentbase.R;

/**
 * The playback controls with a full-screen toggle. The listener is told when full screen is
 * entered or left, and in full screen the status bar is hidden. A postroll advert plays with the
 * toggle hidden.
 */
public class VideoControllerViewNew extends VideoControllerView
{
    public interface FullscreenListener
    {
        void fullscreen(boolean fullscreen);
    }

    private final FullscreenListener mFullscreenListener;
    private final View mFullscreenButton;
    private boolean mFullscreen;
    private boolean mIsPostroll;

    public VideoControllerViewNew(Context context, FullscreenListener listener)
    {
        super(context, R.layout.video_controller_new);
        mFullscreenListener = listener;
        mFullscreenButton = findViewById(R.id.vc_fullscreen);
        mFullscreenButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setFullscreen(!mFullscreen);
                show();
            }
        });
    }

    public boolean isFullscreen()
    {
        return mFullscreen;
    }

    private void setFullscreen(boolean fullscreen)
    {
        mFullscreen = fullscreen;
        if (fullscreen)
        {
            hideStatusBar();
        }
        else
        {
            showStatusBar();
        }
        if (mFullscreenListener != null)
        {
            mFullscreenListener.fullscreen(fullscreen);
        }
    }

    public void setIsPostroll(boolean isPostroll)
    {
        mIsPostroll = isPostroll;
        updateControls();
    }

    @Override
    void updateControls()
    {
        super.updateControls();
        mFullscreenButton.setVisibility(mIsPostroll ? GONE : VISIBLE);
    }

    public void showStatusBar()
    {
        if (getContext() instanceof Activity)
        {
            ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void hideStatusBar()
    {
        if (getContext() instanceof Activity)
        {
            ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Turning a phone to landscape plays full screen; turning it back leaves full screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape != mFullscreen)
        {
            setFullscreen(landscape);
        }
    }
}
