// Stand-in for the YouTube Android Player API's fragment
// (com.google.android.youtube.player.YouTubePlayerSupportFragment), which is not served: a support
// fragment that shows the cued video id in place of the video and reports the player's states to
// the screen. Initialisation fails only for an empty developer key; no video is streamed, so none ends.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider, YouTubePlayer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mDeveloperKey;
    private OnInitializedListener mInitListener;
    private boolean mRestored = false;
    private PlayerStateChangeListener mStateListener;
    private TextView mScreen;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    public void initialize(String developerKey, OnInitializedListener listener) {
        mDeveloperKey = developerKey;
        mInitListener = listener;
        reportInitialized();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRestored = savedInstanceState != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mScreen = new TextView(inflater.getContext());
        mScreen.setBackgroundColor(Color.BLACK);
        mScreen.setTextColor(Color.WHITE);
        mScreen.setGravity(Gravity.CENTER);
        return mScreen;
    }

    @Override
    public void onStart() {
        super.onStart();
        reportInitialized();
    }

    /** Reports once the player's view exists and a listener waits. */
    private void reportInitialized() {
        if (mInitListener == null || getView() == null) return;
        final OnInitializedListener listener = mInitListener;
        mInitListener = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDeveloperKey == null || mDeveloperKey.isEmpty()) {
                    listener.onInitializationFailure(YouTubePlayerSupportFragment.this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                } else {
                    listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, YouTubePlayerSupportFragment.this, mRestored);
                }
            }
        });
    }

    // Style, controls and full screen do not change the stand-in's plain screen.
    @Override
    public void setPlayerStyle(PlayerStyle style) {
    }

    @Override
    public void setFullscreenControlFlags(int flags) {
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        mStateListener = listener;
    }

    @Override
    public void cueVideo(final String videoId) {
        if (mScreen != null) mScreen.setText("\u25B6 " + videoId);
        post(new Runnable() {
            @Override
            public void run() {
                mStateListener.onLoading();
                if (videoId == null || videoId.isEmpty()) {
                    mStateListener.onError(ErrorReason.NOT_PLAYABLE);
                } else {
                    mStateListener.onLoaded(videoId);
                }
            }
        });
    }

    @Override
    public void play() {
        post(new Runnable() {
            @Override
            public void run() {
                mStateListener.onVideoStarted();
            }
        });
    }

    /** State callbacks reach the listener only while this fragment is on its screen. */
    private void post(final Runnable callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mStateListener != null && isAdded()) callback.run();
            }
        });
    }
}
