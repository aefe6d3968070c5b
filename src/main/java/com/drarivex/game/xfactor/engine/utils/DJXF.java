/*
 * Plays game sound effects through a lazily created, process-wide instance. LoadSoundPool stores
 * the context and builds a SoundPool, then loads six bundled rater clips on a background thread;
 * playSoundFX maps an SFX value to its loaded sound. Sounds given by URL are cached as MediaPlayer
 * entries, either filled ahead of time by preLoadCustomSound through an AsyncTask or created on
 * first use by playCustomSound, and stopCustomSound rewinds them. LoadSoundPool must run first,
 * because without its context no custom player is prepared and playSound returns -1.
 * unLoadSoundPool releases the pool and every cached player and sets a cancel flag, so fetches
 * still in flight do not refill the cache.
 */
package com.drarivex.game.xfactor.engine.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.drarivex.game.xfactor.R;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Create through getDJXF and call LoadSoundPool before playing anything.
 */
public class DJXF {

    //==============================
    // Members : definition
    public enum SFX {
        RATER_UP, RATER_0, RATER_1, RATER_2, RATER_3, RATER_4,
    }

    ;

    //==============================
    // Members : variables
    private static DJXF mSingleton;
    private static final Random mRandom = new Random();

    private SoundPool pool;

    /**
     * Sound IDs returned by SoundPool.load, or -1 when a load threw.
     */
    private int mRater0ID;
    private int mRater1ID;
    private int mRater2ID;
    private int mRater3ID;
    private int mRater4ID;

    private int mRaterUpID;

    private MediaPlayer mTriviaDuringPlayer;

    /**
     * Set by the loader thread only after all six IDs are assigned; playSound and stopSound do
     * nothing until then.
     */
    private boolean mSoundPoolLoaded = false;

    private Context mContext = null;

    /**
     * One cached URL sound; mPrepared is set by the player's onPrepared callback, and
     * mPlayWhenPrepared defers start() until then.
     */
    public class CustomSFX {
        String mUrl = "";
        MediaPlayer mPlayer = null;
        final Boolean mLooping = false;
        Boolean mPrepared = false;
        Boolean mPlayWhenPrepared = false;
    }

    /**
     * Set by unloadCustomSounds and cleared by preLoadCustomSound; while set, newly created
     * players are not added to the cache.
     */
    private boolean mCancelCustomSfxFetch = false;
    /**
     * A CopyOnWriteArrayList lets the download task add entries while other methods iterate, since
     * each iteration walks a snapshot and cannot throw ConcurrentModificationException.
     */
    private List<CustomSFX> mCustomRaterSfx = null;

    //==============================
    // Singleton : definition
    private DJXF() {
    }

    /**
     * Created on first call, with no locking.
     */
    public static DJXF getDJXF() {
        if (mSingleton == null) {
            mSingleton = new DJXF();
        }

        return mSingleton;
    }

    public void setup() {
        mCustomRaterSfx = new CopyOnWriteArrayList<CustomSFX>();
    }

    void unloadCustomSounds() {
        if (mCustomRaterSfx != null) {
            // Raising the flag first makes a download task still running release its new players
            // instead of adding them to the list being cleared.
            mCancelCustomSfxFetch = true;
            for (CustomSFX customSfx : mCustomRaterSfx) {
                if (customSfx.mPlayer != null) {
                    customSfx.mPlayer.release();
                }
            }
            mCustomRaterSfx.clear();
        }
    }

    /**
     * Creates the entry's player and starts asynchronous preparation, and does nothing while
     * mContext is unset. If setting the data source fails, mPlayer is left null so callers can
     * tell that no player exists.
     */
    private void prepareCustomSound(final DJXF.CustomSFX customSfx) {

        if (mContext != null) {

            final Uri myUri = Uri.parse(customSfx.mUrl);

            customSfx.mPlayer = new MediaPlayer();
            customSfx.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                customSfx.mPlayer.setDataSource(mContext, myUri);
            } catch (IOException e) {
                AppAnalytics.getInstance().onHandledException(e);
                customSfx.mPlayer.release();
                customSfx.mPlayer = null;
                return;
            }

            customSfx.mPlayer.setLooping(customSfx.mLooping);

            customSfx.mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    customSfx.mPrepared = true;
                    if (customSfx.mPlayWhenPrepared) {
                        customSfx.mPlayer.start();
                    }
                }
            });

            customSfx.mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    String message = "MediaPlayer onError: what:" + what + " extra:" + extra;
                    Exception e = new Exception(message);
                    AppAnalytics.getInstance().onHandledException(e);
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call an OnCompletionListener.
                    return true;
                }
            });

            try {
                customSfx.mPlayer.prepareAsync();
            } catch (java.lang.IllegalStateException e) {
                Log.error(getClass(), "#$# " + e.getMessage());
            }
        }
    }

    /**
     * The callback runs at once when the URL is null, empty or already cached; otherwise it runs
     * on the UI thread after the task has created the player and called prepareAsync, which may be
     * before preparation finishes.
     */
    public void preLoadCustomSound(final String preLoadUrl, final DJXF.DownloadSFXCallback callback) {

        // sanity check
        if (preLoadUrl == null || preLoadUrl.isEmpty()) {
            if (callback != null) {
                callback.onDownloadComplete();
            }
            return;
        }

        // Clears a cancel left by an earlier unload so this fetch is cached.
        mCancelCustomSfxFetch = false;

        // check if we already exist in the cache
        boolean found = false;

        if (mCustomRaterSfx == null) {
            setup();
        }
        for (DJXF.CustomSFX sfx : mCustomRaterSfx) {
            if (sfx.mUrl.equals(preLoadUrl)) {
                found = true;
                break;
            }
        }

        if (found) {
            if (callback != null) {
                callback.onDownloadComplete();
            }
            return;
        }

        DJXF.DownloadSFXTask task = new DJXF.DownloadSFXTask(callback);
        task.execute(preLoadUrl);
    }

    /**
     * Pausing and seeking to 0 makes the next playCustomSound start from the beginning; clearing
     * mPlayWhenPrepared keeps a player that is still preparing from starting on its own.
     */
    public void stopCustomSound(final String url) {
        DJXF.CustomSFX playSfx = null;
        if (mCustomRaterSfx != null && !mCustomRaterSfx.isEmpty()) {
            for (DJXF.CustomSFX sfx : mCustomRaterSfx) {
                if (sfx.mUrl.equals(url)) {
                    playSfx = sfx;
                    break;
                }
            }
        }

        if (playSfx != null && playSfx.mPlayer != null) {
            playSfx.mPlayer.pause();
            playSfx.mPlayer.seekTo(0);
            playSfx.mPlayWhenPrepared = false;
        }
    }

    public void playCustomSound(final String url) {
        playCustomSound(url, true);
    }

    /**
     * Finds the entry by URL, or creates one, then covers three states: no player yet (prepare,
     * starting when ready if play is true), prepared (rewind and start) and still preparing (start
     * on prepare).
     */
    private void playCustomSound(final String playUrl, final boolean play) {
        int foundIndex = -1;
        int index = -1;
        if (mCustomRaterSfx == null) {
            setup();
        }

        if (!mCustomRaterSfx.isEmpty()) {
            for (DJXF.CustomSFX sfx : mCustomRaterSfx) {
                // index counts list positions, so for cached URLs [A, B] and playUrl B, foundIndex
                // ends as 1.
                index++;
                if (sfx.mUrl.equals(playUrl)) {
                    foundIndex = index;
                    break;
                }
            }
        }

        DJXF.CustomSFX playSfx;
        if (foundIndex == -1) {
            playSfx = new DJXF.CustomSFX();
            playSfx.mUrl = playUrl;
            // After a cancel the new entry is kept out of the cache, which makes it a one-off
            // player.
            if (!mCancelCustomSfxFetch) {
                mCustomRaterSfx.add(playSfx);
            }
        } else {
            playSfx = mCustomRaterSfx.get(foundIndex);
        }

        if (playSfx.mPlayer == null) {
            playSfx.mPlayWhenPrepared = play;
            prepareCustomSound(playSfx);
            // A one-off player is held by no list, so it releases itself when playback completes.
            if (foundIndex == -1 && mCancelCustomSfxFetch && playSfx.mPlayer != null) {
                playSfx.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }

        } else if (playSfx.mPrepared) {
            playSfx.mPlayer.seekTo(0);
            playSfx.mPlayer.start();
        } else {
            playSfx.mPlayWhenPrepared = true;
        }
    }

    public void releasePlayer(SFX id) {
        switch (id) {
            default:
                break;
        }
    }

    /**
     * Both branches allow at most 4 simultaneous streams. API 21 and later tag them as game
     * sonification, and older devices use the music stream.
     */
    public void LoadSoundPool(final Context context) {

        Log.debug(DJXF.class, "loadSoundPool() start, creating pool");

        mContext = context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();

            SoundPool.Builder poolBuilder = new SoundPool.Builder();
            poolBuilder.setMaxStreams(4);
            poolBuilder.setAudioAttributes(attr);
            pool = poolBuilder.build();
        } else {
            pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        }

        // The clips are loaded on a new thread so the caller's thread is not blocked, and playback
        // waits on mSoundPoolLoaded.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Log.debug(DJXF.class, "loadSoundPool() loading sounds off UI Thread");

                mRaterUpID = loadSoundPoolItem(R.raw.rater_up);
                mRater0ID = loadSoundPoolItem(R.raw.rater_0);
                mRater1ID = loadSoundPoolItem(R.raw.rater_1);
                mRater2ID = loadSoundPoolItem(R.raw.rater_2);
                mRater3ID = loadSoundPoolItem(R.raw.rater_3);
                mRater4ID = loadSoundPoolItem(R.raw.rater_4);

                mSoundPoolLoaded = true;

                Log.debug(DJXF.class, "loadSoundPool() sounds loaded");
            }
        };

        Thread t = new Thread(r);
        t.start();

        Log.debug(DJXF.class, "loadSoundPool() end");
    }

    /**
     * Returns -1 when load throws; playSound and unloadSoundPoolItem treat that as no sound.
     */
    private int loadSoundPoolItem(final int resource_id) {
        int id = -1;
        try {
            id = pool.load(mContext, resource_id, 1);
        } catch (Exception e) {
            AppAnalytics.getInstance().onHandledException(e);
            e.printStackTrace();
        }
        return id;
    }

    /**
     * The pool is nulled and mSoundPoolLoaded cleared, so later play calls return -1 until
     * LoadSoundPool runs again.
     */
    public void unLoadSoundPool() {
        if (pool != null) {
            unloadSoundPoolItem(mRaterUpID);
            unloadSoundPoolItem(mRater0ID);
            unloadSoundPoolItem(mRater1ID);
            unloadSoundPoolItem(mRater2ID);
            unloadSoundPoolItem(mRater3ID);
            unloadSoundPoolItem(mRater4ID);

            pool.release();
        }

        pool = null;

        unloadCustomSounds();

        mSoundPoolLoaded = false;
    }

    private void unloadSoundPoolItem(final int item_id) {
        if (item_id >= 0) {
            pool.unload(item_id);
        }
    }

    /**
     * Returns the SoundPool stream ID, or -1 when not loaded, given a negative ID or the pool is
     * gone. Volume follows the music stream, so a current volume of 5 out of a maximum of 15 plays
     * at 0.333 on both channels, at priority 1 and normal rate; repeat 0 plays once.
     */
    private int playSound(final int id, final int repeat) {
        int stream_id = -1;

        if (mSoundPoolLoaded && mContext != null) {

            // invalid id
            if (id < 0) {
                return -1;
            }

            AudioManager am =
                    (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            float vol = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            if (pool != null) {
                stream_id = pool.play(id, vol, vol, 1, repeat, 1.0f);
                pool.setVolume(stream_id, vol, vol);
            }
        }
        return stream_id;
    }

    public void playMediaSound(final SFX id, final boolean looping) {
        if (mContext == null) {
            return;
        }

        switch (id) {
            default:
                break;
        }
    }

    /**
     * Takes a stream ID as returned by playSoundFX, not a sound ID.
     */
    private void stopSound(final int id) {

        if (!mSoundPoolLoaded) {
            return;
        }

        // invalid id
        if (id < 0) {
            return;
        }

        pool.stop(id);
    }

    public void stopMediaSound(final SFX id) {
        switch (id) {
            default:
                break;
        }
    }

    /**
     * Each rater value plays its clip once and returns the stream ID, which can be passed to
     * stopSoundFX.
     */
    public int playSoundFX(final SFX id) {
        int stream_id = -1;

        mRandom.nextBoolean();
        switch (id) {
            case RATER_UP:
                stream_id = playSound(mRaterUpID, 0);
                break;

            case RATER_0:
                stream_id = playSound(mRater0ID, 0);
                break;
            case RATER_1:
                stream_id = playSound(mRater1ID, 0);
                break;
            case RATER_2:
                stream_id = playSound(mRater2ID, 0);
                break;
            case RATER_3:
                stream_id = playSound(mRater3ID, 0);
                break;
            case RATER_4:
                stream_id = playSound(mRater4ID, 0);
                break;

            default:
                break;
        }

        return stream_id;
    }

    public void stopSoundFX(int stream_id) {
        stopSound(stream_id);
    }

    //==============================
    // Callbacks : definitions
    public interface DownloadSFXCallback {
        void onDownloadComplete();
    }

    //==============================
    // AsyncTasks : definitions
    private class DownloadSFXTask extends AsyncTask<String, Void, DJXF.CustomSFX> {

        private DJXF.DownloadSFXCallback mCallback;

        public DownloadSFXTask(final DJXF.DownloadSFXCallback callback) {
            mCallback = callback;
        }

        protected DJXF.CustomSFX doInBackground(String... strings) {
            for (String url : strings) {
                DJXF.CustomSFX playSfx = new DJXF.CustomSFX();
                playSfx.mUrl = url;
                playSfx.mPlayWhenPrepared = false;

                prepareCustomSound(playSfx);
                // The cancel flag is read after prepareCustomSound, so an unload during
                // preparation still releases the new player rather than caching it.
                if (!mCancelCustomSfxFetch) {
                    mCustomRaterSfx.add(playSfx);
                } else if (playSfx.mPlayer != null) {
                    playSfx.mPlayer.release();
                }
            }

            return null;
        }

        protected void onPostExecute(DJXF.CustomSFX result) {
            if (mCallback != null) {
                mCallback.onDownloadComplete();
            }
        }
    }
}
