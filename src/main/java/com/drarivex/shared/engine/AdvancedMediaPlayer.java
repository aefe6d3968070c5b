/*
 * Wraps one Android MediaPlayer at a time to stream a song from a URL and reports its state and
 * progress to a single listener. prepareSong releases any previous player, builds a new one and
 * prepares it asynchronously. onPrepared marks the player ready and starts playback if a start was
 * requested early, either through prepareSong or through startPlayback. While playing, a Timer
 * fires every 250 ms and posts to a Handler, so progress ticks and the halfway event run on the
 * thread that built this object. The start, middle and end events each fire at most once per
 * prepared song, because their flags are cleared only in resetSong.
 */
package com.drarivex.shared.engine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.util.Timer;
import java.util.TimerTask;

class AdvancedMediaPlayer {

    private AdvancedMediaPlayerListener mListener;
    /**
     * Every callback carries mId, so one listener can tell several players apart; positions and
     * durations are MediaPlayer millisecond values passed as floats.
     */
    public interface AdvancedMediaPlayerListener {
        void mediaLoaded(int id, float length);
        void mediaStartedPlaying(int id);
        void mediaStoppedPlaying(int id);
        void mediaError(String error);
        void mediaPlayingFromStart(int id);
        void mediaPlayedToMiddle(int id);
        void mediaPlayedToEnd(int id);
        void mediaPlaybackTick(int id, float currentPosition, float duration);
    }

    private MediaPlayer mediaPlayer;
    private boolean mPlaying = false;
    private boolean mReadyToPlay = false;
    /**
     * Set when a start is asked for before preparation finishes; onPrepared reads it to begin
     * playback automatically.
     */
    private boolean mPlayWhenReady = false;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private boolean passedFromStart = false;
    private boolean passedHalfWay = false;
    private boolean passedToEnd = false;
    /**
     * A no-arg Handler binds to the looper of the constructing thread, so this object must be
     * built on a looper thread, and timer ticks are delivered there.
     */
    private final Handler mHandler =  new Handler();



    /**
     * Shared counter across all instances: the first player gets id 1, the next id 2, and so on in
     * construction order.
     */
    private static int mLastId = 0;
    private int mId = 0;

    public AdvancedMediaPlayer(){
        mLastId++;
        mId = mLastId;
    }

    private void resetSong(){
        Meldelio.evaluateEvent(this, "resetSong", null);
        // setPlaying(false) sends mediaStoppedPlaying to the listener before the ready flag and
        // the milestone flags are cleared.
        setPlaying(false);
        setReadyToPlay(false);

        passedFromStart = false;
        passedHalfWay = false;
        passedToEnd = false;
    }

    //------------------------------------------------------------------
    // Advanced Media Player Listener

    public void addListener(AdvancedMediaPlayerListener listener){
        Meldelio.evaluateEvent(this, "addListener", new Object[]{listener});
        // There is a single listener slot, so each call replaces the previous listener instead of
        // adding another one.
        mListener = listener;
    }


    //------------------------------------------------------------------
    // Setters
    private void setReadyToPlay(boolean r){
        Meldelio.evaluateEvent(this, "setReadyToPlay", new Object[]{Boolean.valueOf(r)});
        mReadyToPlay = r;
        // Becoming ready forces the not-playing state, so the listener gets mediaStoppedPlaying on
        // each preparation before any start event.
        if(mReadyToPlay){
            setPlaying(false);
        }
    }

    public boolean isPlaying(){
        Meldelio.evaluateEvent(this, "isPlaying", null);
        // Reads the real player state rather than mPlaying, so it returns false when there is no
        // player or when the player is paused.
        return mediaPlayer!=null && mediaPlayer.isPlaying();
    }

    private void setPlaying(boolean p){
        Meldelio.evaluateEvent(this, "setPlaying", new Object[]{Boolean.valueOf(p)});
        // An event fires on every call even if the state is unchanged; for example, calling
        // stopPlayback twice sends two stopped events.
        mPlaying = p;
        if(mPlaying){
            if(mListener!=null) mListener.mediaStartedPlaying(mId);
        } else {
            if(mListener!=null) mListener.mediaStoppedPlaying(mId);
        }
    }

    public void reset(){
        Meldelio.evaluateEvent(this, "reset", null);
        if(mediaPlayer!=null){
            // The player is reset in place and the ready flag is cleared, but no listener event
            // fires and the milestone flags are left as they were.
            mediaPlayer.reset();
            mReadyToPlay = false;
        }
    }

    public boolean isPrepared(){
        Meldelio.evaluateEvent(this, "isPrepared", null);
        return mReadyToPlay;
    }



    //------------------------------------------------------------------
    // Song Load Methods

    public void prepareSong(String songurl, boolean playwhenready){
        Meldelio.evaluateEvent(this, "prepareSong", new Object[]{songurl, Boolean.valueOf(playwhenready)});
        // resetSong runs first, so the stop notice and the cleared flags come before the old
        // player is released.
        resetSong();
        prepareSongUrl(songurl, playwhenready);
    }

    private void prepareSongUrl(String songUrl, boolean playwhenready){
        Meldelio.evaluateEvent(this, "prepareSongUrl", new Object[]{songUrl, Boolean.valueOf(playwhenready)});
        releaseMediaPlayer();
        stopTimer();
        mPlayWhenReady = playwhenready;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);


        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Meldelio.evaluateEvent(this, "onPrepared", new Object[]{mp});
                // Event order on preparation: stopped (from setReadyToPlay), then started if
                // auto-play is set, then mediaLoaded after playback has already begun.
                setReadyToPlay(true);
                if(mPlayWhenReady) {
                    setPlaying(true);
                    playPreparedSong(true);
                }
                if(mListener!=null) {
                    // getDuration can return -1 when the length is unknown; the listener receives
                    // that value unchanged.
                    float duration = mediaPlayer.getDuration();
                    mListener.mediaLoaded(mId, duration);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Meldelio.evaluateEvent(this, "onCompletion", new Object[]{mp});
                setPlaying(false);
                stopTimer();
                // mediaPlayedToEnd fires once per prepared song, even if playback completes again
                // after a seek back.
                if(!passedToEnd){
                    passedToEnd = true;
                    if(mListener!=null) mListener.mediaPlayedToEnd(mId);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Meldelio.evaluateEvent(this, "onError",
                        new Object[]{mp, Integer.valueOf(what), Integer.valueOf(extra)});
                String errorDesc = "MediaPlayer onError: what:" + what + " extra:" + extra;
                Exception e = new Exception(errorDesc);
                AppAnalytics.getInstance().onHandledException(e);
                if(mListener!=null) mListener.mediaError(errorDesc);
                // Returning true marks the error as handled, so MediaPlayer does not call the
                // completion listener for it.
                return true;
            }
        });

        try {
            if(mediaPlayer!=null) {
                mediaPlayer.setDataSource(songUrl);
                mediaPlayer.prepareAsync(); // prepare async to not block main thread
            }
        }
        catch (Exception e) {
            // setDataSource failures, such as a malformed URL, are reported to analytics and to
            // the listener; mReadyToPlay stays false, so startPlayback only records a pending
            // start.
            AppAnalytics.getInstance().onHandledException(e);
            if(mListener!=null) mListener.mediaError(e.toString());
        }
    }

    private void playPreparedSong(boolean play){
        Meldelio.evaluateEvent(this, "playPreparedSong", new Object[]{Boolean.valueOf(play)});
        if(mediaPlayer!=null) {
            if (play) {
                // startTimer(false) reuses an existing timer, so repeated starts never stack
                // several 250 ms timers.
                startTimer(false);
                mediaPlayer.start();
                if(!passedFromStart) {
                    passedFromStart = true;
                    if(mListener!=null) mListener.mediaPlayingFromStart(mId);
                }
            } else {
                stopTimer();
                // Pausing before preparation finishes cancels a pending auto-start, so onPrepared
                // will not begin playback.
                if(!mReadyToPlay) mPlayWhenReady = false;
                mediaPlayer.pause();
            }
        }
    }

    //------------------------------------------------------------------
    // Player Methods
    public void resetPlayback(){
        Meldelio.evaluateEvent(this, "resetPlayback", null);
        if(mediaPlayer!=null){
            // Only seeks to the beginning; the playing state, the timer and the milestone flags
            // are unchanged.
            mediaPlayer.seekTo(0);
        }
    }

    public void startPlayback(){
        Meldelio.evaluateEvent(this, "startPlayback", null);
        // Not prepared yet: the request is remembered and carried out by onPrepared.
        if(!mReadyToPlay) {
            mPlayWhenReady = true;
            return;
        }
        setPlaying(true);
        playPreparedSong(mPlaying);
    }

    public void stopPlayback(){
        Meldelio.evaluateEvent(this, "stopPlayback", null);
        setPlaying(false);
        // mPlaying was just set to false, so this pauses the player and stops the tick timer.
        playPreparedSong(mPlaying);
    }

    private void releaseMediaPlayer(){
        Meldelio.evaluateEvent(this, "releaseMediaPlayer", null);
        if(mediaPlayer!=null){
            // The player is stopped only while playing, then released and nulled, so later calls
            // see no player.
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void destroyPlayer(){
        Meldelio.evaluateEvent(this, "destroyPlayer", null);
        // The listener and milestone flags are kept; a later prepareSong builds a fresh player and
        // clears the flags.
        releaseMediaPlayer();
        stopTimer();
    }

    /**
     * Synchronized because the timer fields are touched both from playback callbacks and from the
     * public stop and start paths.
     */
    synchronized void stopTimer() {
        Meldelio.evaluateEvent(this, "stopTimer", null);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    synchronized void startTimer(boolean restart) {
        Meldelio.evaluateEvent(this, "startTimer", new Object[]{Boolean.valueOf(restart)});
        if (restart) {
            stopTimer();
        }
        // Without restart an existing timer is kept; stopTimer nulls mTimer, so the next play
        // after a pause creates a new one.
        if (mTimer == null || restart) {
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                public void run() {
                    Meldelio.evaluateEvent(this, "run", null);
                    // TimerTask runs on the Timer's own thread, so the work is posted to the
                    // Handler to use the MediaPlayer and the listener on the Handler's thread.
                    mHandler.post(mUpdateInUI);
                }
            };
            // First run is immediate, then one every 250 ms, about four ticks per second.
            mTimer.schedule(mTimerTask, 0, 250);
        }
    }


    private final Runnable mUpdateInUI = new Runnable() {
        public void run() {
            Meldelio.evaluateEvent(this, "run", null);
            updateInUI();
        }
    };
    private void updateInUI() {
        Meldelio.evaluateEvent(this, "updateInUI", null);
        if(mediaPlayer!=null){
            float curPos = mediaPlayer.getCurrentPosition();
            float duration = mediaPlayer.getDuration();

            // For example, with a duration of 200000 and curPos 100001, the middle event fires
            // once; the duration>0 check skips songs of unknown length.
            if(duration>0 && curPos>duration/2){
                if(!passedHalfWay){
                    passedHalfWay = true;
                    if(mListener!=null) mListener.mediaPlayedToMiddle(mId);
                }
            }

            if(mListener!=null) mListener.mediaPlaybackTick(mId, curPos, duration);
        }
    }

}
