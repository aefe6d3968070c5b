/*
 * Wraps one Android MediaPlayer that plays audio from a URL string and reports its events by
 * player id to a single listener. prepareSong tears down any earlier player and prepares a new one
 * asynchronously. startPlayback either starts at once or, if preparation has not finished, sets
 * playWhenReady so that onPrepared starts the song. While a song plays, a Timer posts to a Handler
 * every 250 ms, and updateInUI turns the position into tick and halfway events; the start, halfway
 * and end events fire once per song through the passed flags. Apart from the constructor, every
 * method first passes its name and arguments to Meldelio.evaluateEvent.
 */
package com.drarivex.contentbase.engine.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.meldelio.Meldelio;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

class AdvancedMediaPlayer {
    /**
     * Shared by all instances; each constructor increments it, so the first player gets id 1 and
     * the second gets id 2.
     */
    private static int mLastId = 0;
    /**
     * A no-argument Handler binds to the looper of the thread that builds this player, so
     * updateInUI runs on that thread, not on the Timer thread.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mUpdateInUI = new Runnable() {
        public void run() {
            Meldelio.evaluateEvent(this, "run", null);
            updateInUI();
        }
    };


    private MediaPlayer mediaPlayer;
    private AdvancedMediaPlayerListener mListener;
    private boolean playing = false;
    private boolean readytoplay = false;
    private boolean playWhenReady = false;
    /**
     * The three passed flags let each milestone callback fire at most once, until resetSong clears
     * them.
     */
    private boolean passedFromStart = false;
    private boolean passedHalfWay = false;
    private boolean passedToEnd = false;

    private int mId = 0;
    private Timer mTimer;
    private TimerTask mTimerTask;

    public AdvancedMediaPlayer() {
        mLastId += 1;
        mId = mLastId;
    }

    public int getPlayerId() {
        Meldelio.evaluateEvent(this, "getPlayerId", null);
        return mId;
    }

    /**
     * Goes through setPlaying, so the listener gets mediaStoppedPlaying even when nothing was
     * playing.
     */
    private void resetSong() {
        Meldelio.evaluateEvent(this, "resetSong", null);
        setPlaying(false);
        setReadyToPlay(false);
        passedFromStart = false;
        passedHalfWay = false;
        passedToEnd = false;
    }

    public void addListener(AdvancedMediaPlayerListener listener) {
        Meldelio.evaluateEvent(this, "addListener", new Object[]{listener});
        this.mListener = listener;
    }

    /**
     * Becoming ready also reports a stop, so onPrepared emits mediaStoppedPlaying before any
     * mediaStartedPlaying.
     */
    private void setReadyToPlay(boolean r) {
        Meldelio.evaluateEvent(this, "setReadyToPlay", new Object[]{new Boolean(r)});
        this.readytoplay = r;
        if (readytoplay) {
            setPlaying(false);
        }
    }

    public boolean isPlaying() {
        Meldelio.evaluateEvent(this, "isPlaying", null);
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Notifies the listener on every call, even when the value does not change.
     */
    private void setPlaying(boolean p) {
        Meldelio.evaluateEvent(this, "setPlaying", new Object[]{new Boolean(p)});
        this.playing = p;
        if (playing) {
            if (mListener != null) mListener.mediaStartedPlaying(mId);
        } else {
            if (mListener != null) mListener.mediaStoppedPlaying(mId);
        }
    }

    public void prepareSong(String songurl, boolean playwhenready) {
        Meldelio.evaluateEvent(this, "prepareSong", new Object[]{songurl, new Boolean(playwhenready)});
        resetSong();
        prepareSongUrl(songurl, playwhenready);
    }

    /**
     * Releasing the old player and stopping its timer first keeps only one MediaPlayer alive and
     * ends the ticks for the previous song.
     */
    private void prepareSongUrl(String songUrl, boolean playwhenready) {
        Meldelio.evaluateEvent(this, "prepareSongUrl", new Object[]{songUrl, new Boolean(playwhenready)});
        releaseMediaPlayer();
        stopTimer();
        this.playWhenReady = playwhenready;


        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Meldelio.evaluateEvent(this, "onPrepared", new Object[]{mp});
                setReadyToPlay(true);

                // The listener sees stopped (from setReadyToPlay), then started if auto-start was
                // requested, and mediaLoaded last.
                if (playWhenReady) {
                    setPlaying(true);
                    playPreparedSong(true);
                }
                if (mListener != null) {
                    float duration = mediaPlayer.getDuration(); // in milliseconds
                    mListener.mediaLoaded(mId, duration);
                }

            }
        });
        // setting completion listener
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Meldelio.evaluateEvent(this, "onCompletion", new Object[]{mp});
                setPlaying(false);
                stopTimer();
                // The guard limits mediaPlayedToEnd to one call per song, even if completion
                // repeats.
                if (!passedToEnd) {
                    passedToEnd = true;
                    if (mListener != null) mListener.mediaPlayedToEnd(mId);
                }
            }
        });
        // A failure is reported through mediaError, as no onPrepared and no mediaLoaded follow.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDataSource(songUrl);
                mediaPlayer.prepareAsync();
            }
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            // readytoplay stays false, so a later startPlayback only sets playWhenReady and
            // nothing plays.
            e.printStackTrace();
            if (mListener != null) mListener.mediaError(e.toString());
        }

    }

    /**
     * The timer starts before start(), so the first tick comes at once; mediaPlayingFromStart
     * fires only on the first start of a song.
     */
    private void playPreparedSong(boolean play) {
        Meldelio.evaluateEvent(this, "playPreparedSong", new Object[]{new Boolean(play)});
        if (mediaPlayer != null) {
            if (play) {
                startTimer(false);
                mediaPlayer.start();
                if (!passedFromStart) {
                    passedFromStart = true;
                    if (mListener != null) mListener.mediaPlayingFromStart(mId);
                }
            } else {
                stopTimer();
                // If preparation has not finished, pausing cancels a pending auto-start, so
                // onPrepared will not start the song.
                if (!readytoplay) playWhenReady = false;
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Only seeks; the passed flags stay set, so the start and halfway events do not fire again.
     */
    public void resetPlayback() {
        Meldelio.evaluateEvent(this, "resetPlayback", null);
        if (mediaPlayer != null) mediaPlayer.seekTo(0);
    }

    public void startPlayback() {
        Meldelio.evaluateEvent(this, "startPlayback", null);
        // The player is not prepared yet, so the request is stored; onPrepared will report the
        // start and begin playback.
        if (!readytoplay) {
            playWhenReady = true;
            return;
        }
        setPlaying(true);
        playPreparedSong(playing);
    }

    public void stopPlayback() {
        Meldelio.evaluateEvent(this, "stopPlayback", null);
        setPlaying(false);
        // playing is false here, so this pauses the player and stops the timer.
        playPreparedSong(playing);
    }

    /**
     * Nulling the field makes later calls and ticks see no player and do nothing.
     */
    private void releaseMediaPlayer() {
        Meldelio.evaluateEvent(this, "releaseMediaPlayer", null);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Tears the player down without calling the listener, unlike stopPlayback.
     */
    public void destroyPlayer() {
        Meldelio.evaluateEvent(this, "destroyPlayer", null);
        releaseMediaPlayer();
        stopTimer();
    }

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

    /**
     * Without restart, an existing timer is kept, so repeated starts do not stack timers.
     */
    synchronized void startTimer(boolean restart) {
        Meldelio.evaluateEvent(this, "startTimer", new Object[]{new Boolean(restart)});
        if (restart) stopTimer();

        if (mTimer == null || restart) {

            mTimer = new Timer();

            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Meldelio.evaluateEvent(this, "run", null);
                    mHandler.post(mUpdateInUI);
                }
            };

            // Runs at once, then every 250 ms, which gives four ticks per second; each tick only
            // posts to the Handler.
            mTimer.schedule(mTimerTask, 0, 250);
        }
    }

    private void updateInUI() {
        Meldelio.evaluateEvent(this, "updateInUI", null);
        if (mediaPlayer != null) {
            float curPos = mediaPlayer.getCurrentPosition(); // always in milliseconds
            float duration = mediaPlayer.getDuration(); // unit is ms
            // Example: with a duration of 200000 ms, a position of 100250 passes 100000, so
            // mediaPlayedToMiddle fires once; a duration of 0 or less never triggers it.
            if (duration > 0 && curPos > duration / 2f && !passedHalfWay) {
                passedHalfWay = true;
                if (mListener != null) mListener.mediaPlayedToMiddle(mId);
            }
            // A tick goes out on every update, also after the halfway point, with both values in
            // milliseconds.
            if (mListener != null) mListener.mediaPlaybackTick(mId, curPos, duration);
        }
    }
}
