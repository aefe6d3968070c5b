// Stand-in for the YouTube Android Player API's player (com.google.android.youtube.player.YouTubePlayer),
// which is not served: the interface the video screens drive, played by YouTubePlayerSupportFragment.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    enum PlayerStyle { DEFAULT }

    enum ErrorReason { NOT_PLAYABLE }

    void setPlayerStyle(PlayerStyle style);

    void setFullscreenControlFlags(int flags);

    void setFullscreen(boolean fullscreen);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void cueVideo(String videoId);

    void play();
}
