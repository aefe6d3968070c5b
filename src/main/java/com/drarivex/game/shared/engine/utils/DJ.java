/*
 * Plays game sound effects through three paths: a SoundPool of bundled raw clips, one shared
 * MediaPlayer for long tracks, and per-sound MediaPlayers for sounds streamed from a URL or
 * downloaded to app storage. The single instance from getDJ needs setup, which creates the URL
 * list, and LoadSoundPool, which stores the Context and builds the pool, before most calls do
 * anything. playSoundFX and playMediaSound look up the mapping built by preloadNewCustomSounds
 * from the "sfx-config" entry and pick one of its sounds at random. A built-in choice goes to the
 * pool or the shared player, and a downloaded one gets its own player. unLoadSoundPool tears all
 * of this down, and LoadSoundPool must run again before pool sounds can play.
 */
package com.drarivex.game.shared.engine.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Patterns;

import com.drarivex.game.shared.R;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DJ {

	/**
	 * Picks between the two variants of a paired clip and among the sounds configured for one SFX.
	 */
	private static final Random mRandom = new Random();
	/**
	 * Created on the first getDJ call and then kept in the static field.
	 */
	private static DJ mSingleton;
	/**
	 * Set by the loader thread only after every load call has returned, and reset by
	 * unLoadSoundPool; playSound and stopSound do nothing while it is false.
	 */
	private boolean mSoundPoolLoaded = false;
	/**
	 * Set by unloadCustomSounds so that entries created afterwards, including those from a
	 * still-running DownloadSFXTask, are not added back to the list; preLoadCustomSound clears it.
	 */
	private boolean mCancelCustomSfxFetch = false;
	/**
	 * DownloadSFXTask adds to this list from a background thread while the main thread may be
	 * iterating it, which the copy-on-write list set up in setup tolerates.
	 */
	private List<CustomSFX> mCustomSfx;
	/**
	 * Keyed by the SFX a config entry relates to; it stays null until preloadNewCustomSounds finds
	 * a config, and until then every lookup yields nothing.
	 */
	private Map<SFX, NewCustomSfx> mNewCustomSfx;
	/**
	 * Stored by LoadSoundPool; preparing and playing media players do nothing while it is null.
	 */
	private Context mContext = null;
	//sound pool
	private SoundPool pool;
	/**
	 * Shared by the bundled TRIVIA_DURING track and by any downloaded track sent through
	 * playMediaSound, so starting one releases the other.
	 */
	private MediaPlayer mTriviaDuringPlayer;
	/**
	 * SoundPool sample ids assigned on the loader thread; -1 marks a load that threw, and
	 * playSound and unloadSoundPoolItem skip it.
	 */
	private int mTriviaCorrect1ID;
	private int mTriviaCorrect2ID;
	private int mTriviaIncorrect1ID;
	private int mTriviaIncorrect2ID;
	private int mTriviaQuizStarting1ID;
	private int mTriviaQuizStarting2ID;
	private int mTriviaSingleStarting1ID;
	private int mTriviaSingleStarting2ID;
	private int mPredictorStarting1ID;
	private int mPredictorStarting2ID;
	private int mPredictorCorrect1ID;
	private int mPredictorCorrect2ID;
	private int mPredictorIncorrect1ID;
	private int mPredictorIncorrect2ID;
	private int mDecisionNo1ID;
	private int mDecisionNo2ID;
	private int mDecisionYes1ID;
	private int mDecisionYes2ID;
	private int mChairBlindAuditionID;
	private int mRateometerNoiseID;
	private int mRightAnswerID;
	private int mVelvetAlertDescendingID;
	private int mBuzzerID;
	private int mExplosionID;

	private DJ() {
	}

	public  static  DJ getDJ() {
		if(mSingleton  ==  null) {
			mSingleton  =  new  DJ();
		}
		return mSingleton;
	}

	/**
	 * Must run before preLoadCustomSound, which iterates the list without a null check, and before
	 * playCustomSound adds to it.
	 */
	public void  setup(){
		mCustomSfx = new CopyOnWriteArrayList<>();
	}

	/**
	 * Raising the cancel flag before clearing keeps downloads still in flight from putting entries
	 * back into the emptied list.
	 */
	void unloadCustomSounds() {
		if(mCustomSfx  !=  null) {
			mCancelCustomSfxFetch = true;
			for (CustomSFX sfx : mCustomSfx) {
				if (sfx.mPlayer != null) {
					sfx.mPlayer.release();
				}
			}
			mCustomSfx.clear();
		}
	}

	/**
	 * The map is emptied rather than nulled, so lookups return null and nothing plays until
	 * preloadNewCustomSounds builds a new map.
	 */
	void unloadNewCustomSounds() {
		if (mNewCustomSfx != null) {
			Set<Map.Entry<SFX, NewCustomSfx>> set = mNewCustomSfx.entrySet();
			Iterator<Map.Entry<SFX, NewCustomSfx>> iterator = set.iterator();
			while (iterator.hasNext()) {
				Map.Entry<SFX, NewCustomSfx> me = iterator.next();
				for (SfxData sfxData : me.getValue().mSfxList) {
					if (sfxData != null) {
						if (sfxData.mPlayer != null) {
							sfxData.mPlayer.release();
							sfxData.mPlayer = null;
						}
					}
				}
			}
			mNewCustomSfx.clear();
		}
	}

	/**
	 * Streams straight from the URL and prepares asynchronously. On a setDataSource failure the
	 * player is released and left null, so the next playCustomSound for that URL starts over.
	 */
	private void prepareCustomSound(final CustomSFX customSfx){
		if(mContext  !=  null) {
			String url = customSfx.mUrl;
			Uri myUri = Uri.parse(url);
			customSfx.mPlayer = new MediaPlayer();
			customSfx.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				customSfx.mPlayer.setDataSource(mContext, myUri);
			} catch(IOException e) {
				AppAnalytics.getInstance().onHandledException(e);
				customSfx.mPlayer.release();
				customSfx.mPlayer = null;
				return;
			}
			// mLooping is final and false for CustomSFX, so these players never loop.
			customSfx.mPlayer.setLooping(customSfx.mLooping);
			customSfx.mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer  mediaPlayer) {
					customSfx.mPrepared  =  true;
					// Starts only if a play request came in while preparation was still running.
					if(customSfx.mPlayWhenPrepared) {
						customSfx.mPlayer.start();
					}
				}
			});

			customSfx.mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer  player, int what, int extra) {
					String message  =  "MediaPlayer onError: what:" + what + " extra:"+ extra;
					Exception e  =  new Exception(message);
					AppAnalytics.getInstance().onHandledException(e);
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call a completion listener.
					return true;
				}
			});
			customSfx.mPlayer.prepareAsync();
		}
	}

	/**
	 * A null or empty URL, or one already in the list, calls back at once without starting a task.
	 * Any other URL goes to a DownloadSFXTask, whose callback runs on the main thread.
	 */
	public void  preLoadCustomSound(String preLoadUrl, DownloadSFXCallback callback){
		if(preLoadUrl == null || preLoadUrl.isEmpty()){
			if(callback!= null){
				callback.onDownloadComplete();
			}
		}else {
			mCancelCustomSfxFetch = false;
			boolean found = false;
			for(CustomSFX sfx : mCustomSfx) {
				if(sfx.mUrl.equals(preLoadUrl)) {
					found = true;
					break;
				}
			}
			if(found){
				if(callback != null){
					callback.onDownloadComplete();
				}
				return;
			}
			DownloadSFXTask task = new DownloadSFXTask(callback);
			task.execute(preLoadUrl);
		}
	}

	/**
	 * Pauses and rewinds instead of releasing, so a later play restarts from the beginning without
	 * preparing again. Clearing mPlayWhenPrepared cancels a start still pending on a player that
	 * is preparing; an unknown URL does nothing.
	 */
	public void stopCustomSound(String url) {

		//first find the media player
		CustomSFX playSfx  =  null;
		if(mCustomSfx  !=  null &&  !mCustomSfx.isEmpty())  {
			for(CustomSFX sfx : mCustomSfx) {
				if(sfx.mUrl.equals(url)) {
					playSfx  =  sfx;
					break;
				}
			}
		}
		if(playSfx  !=  null) {
			if(playSfx.mPlayer != null) {
				playSfx.mPlayer.pause();
				playSfx.mPlayer.seekTo(0);
				playSfx.mPlayWhenPrepared = false;
			}
		}
	}

	public void  playCustomSound(String url){
		playCustomSound(url, true);
	}
	
	/**
	 * A new CustomSFX has mPlayWhenPrepared false, so the first call for an unknown URL only
	 * prepares. A second call during preparation sets the flag and the sound starts once ready,
	 * and a call after preparation rewinds and plays at once.
	 */
	private void  playCustomSound(String playUrl, boolean play){
		int foundIndex = -1;
		if(mCustomSfx != null && !mCustomSfx.isEmpty()){
			for(int i = 0, ii = mCustomSfx.size(); i < ii; i++){
				CustomSFX playSfx = mCustomSfx.get(i);
				if(playSfx.mUrl.equals(playUrl)){
					foundIndex = i;
					break;
				}
			}
		}
		CustomSFX playSfx;
		if(foundIndex == -1) {
			playSfx = new CustomSFX();
			playSfx.mUrl = playUrl;
			// While cancelled the entry is not stored, so each later call for this URL builds and
			// prepares another one.
			if (!mCancelCustomSfxFetch) {
				mCustomSfx.add(playSfx);
			}
		} else {
			playSfx = mCustomSfx.get(foundIndex);
		}

		if(playSfx.mPlayer  ==  null) {
			prepareCustomSound(playSfx);
		} else  {
			if(playSfx.mPrepared) {
				playSfx.mPlayer.seekTo(0);
				playSfx.mPlayer.start();
			}else {
				playSfx.mPlayWhenPrepared = true;
			}
		}
	}


	/**
	 * Each config entry lists sound strings and a relation name. A string matching an SFX name
	 * ignoring case becomes a pool or bundled choice, a web URL becomes a choice queued for
	 * download, and anything else is dropped. For example, sounds "buzzer" and a URL ending in
	 * a.mp3 with relation "trivia_correct" give TRIVIA_CORRECT two choices, the first playing
	 * BUZZER.
	 */
	public void preloadNewCustomSounds(Context context) {
		Config.ConfigSfx[] configSfxs = Config.getConfigurationObjectArray("sfx-config", Config.ConfigSfx.class);
		if (configSfxs != null) {

			// Each call rebuilds the map from scratch out of the current config.
			mNewCustomSfx = new HashMap<>();
			List<SfxData> sfxToProcess = new ArrayList<>();

			for (Config.ConfigSfx cs : configSfxs) {
				NewCustomSfx customSfx = new NewCustomSfx();
				for (String s : cs.sounds) {
					SfxData sfxData = new SfxData();
					SFX matched = null;
					for (SFX var: SFX.values()) {
						if (var.toString().equalsIgnoreCase(s)) {
							matched = var;
							break;
						}
					}
					// a sound is either a built-in SFX name or a URL to download
					if (matched != null) {
						sfxData.localSfx = matched;
						customSfx.mSfxList.add(sfxData);
					} else if (Patterns.WEB_URL.matcher(s).matches() && context != null) {
						sfxData.origin = s;
						customSfx.mSfxList.add(sfxData);
						sfxToProcess.add(sfxData);
					}
				}
				// If no SFX matches the relation, mRelation stays null and the entry is stored
				// under the null key; two entries with the same relation leave only the later one
				// in the map.
				for (SFX var: SFX.values()) {
					if (cs.relation.equalsIgnoreCase(var.toString())) {
						customSfx.mRelation = var;
						break;
					}
				}
				mNewCustomSfx.put(customSfx.mRelation, customSfx);
			}

			// Downloads are queued only after the whole map is built; each result is matched back
			// to its entries by origin in updateExternalSfxData.
			for (SfxData sfxData: sfxToProcess) {
				new DownloadTask(context).execute(sfxData);
			}
		}
	}

	private class DownloadTask extends AsyncTask<SfxData, Void, SfxData> {

		private Context mContext;

		DownloadTask(Context context) {
			this.mContext = context;
		}

		@Override
		protected SfxData doInBackground(SfxData... inputSfxData) {
			Context context = mContext;
			SfxData sfxData = inputSfxData[0];

			// The local name is everything after the last slash, so a URL ending in /sounds/a.mp3
			// maps to a.mp3 in the files directory. An existing file of that name is reused with
			// no network access, and two URLs with the same last segment share one file.
			String filename = sfxData.origin.substring(sfxData.origin.lastIndexOf('/') + 1);
			File file = new File(context.getFilesDir(), filename);

			if (file.exists()) {
				sfxData.uri = Uri.fromFile(file);
			} else {
				try {
					URL url = new URL(sfxData.origin);
					URLConnection connection = url.openConnection();
					connection.connect();
					// Reads the body through an 8 KB buffered stream and copies it to the file in
					// 1 KB chunks.
					InputStream input = new BufferedInputStream(url.openStream(), 8192);
					File directory = context.getFilesDir();
					if (!directory.exists()) {
						directory.mkdirs();
					}
					OutputStream output = new FileOutputStream(file);
					byte data[] = new byte[1024];
					long total = 0;
					int count;
					while ((count = input.read(data)) != -1) {
						total += count;
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					input.close();
					sfxData.uri = Uri.fromFile(file);
				} catch (IOException e) {
					e.printStackTrace();
					file.delete();
					sfxData = null;
				}
			}
			return sfxData;
		}

		protected void onPostExecute(SfxData sfxData) {
			updateExternalSfxData(sfxData);
		}
	}

	/**
	 * Runs on the main thread after a download. It copies the file URI to every configured entry
	 * whose origin equals the downloaded URL ignoring case, including duplicates under other
	 * relations.
	 */
	private void updateExternalSfxData(SfxData inputSfxData) {
		if (inputSfxData != null && inputSfxData.uri != null && !inputSfxData.uri.toString().isEmpty()) {
			if (mNewCustomSfx != null) {
				Set<Map.Entry<SFX, NewCustomSfx>> set = mNewCustomSfx.entrySet();
				Iterator<Map.Entry<SFX, NewCustomSfx>> iterator = set.iterator();
				while (iterator.hasNext()) {
					Map.Entry<SFX, NewCustomSfx> me = iterator.next();
					for (SfxData sfxData: me.getValue().mSfxList) {
						if (sfxData.origin != null && sfxData.origin.equalsIgnoreCase(inputSfxData.origin)) {
							sfxData.uri = inputSfxData.uri;
						}
					}
				}
			}
		}
	}

	/**
	 * Opens the downloaded file and hands its descriptor to the player. The stream can be closed
	 * right after setDataSource because the player holds its own reference. An entry whose
	 * download failed has a null uri, so the exception thrown here is caught, and the player is
	 * released and left null.
	 */
	private void prepareExternalSoundFX(final SfxData sfxData) {
		if (mContext != null) {
			sfxData.mPlayer = new MediaPlayer();
			sfxData.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				File file = new File(sfxData.uri.getPath());
				if (!file.exists()) {
					return;
				}
				FileInputStream inputStream = new FileInputStream(file);
				sfxData.mPlayer.setDataSource(inputStream.getFD());
				inputStream.close();
			} catch (Exception e) {
				AppAnalytics.getInstance().onHandledException(e);
				sfxData.mPlayer.release();
				sfxData.mPlayer = null;
				return;
			}
			sfxData.mPlayer.setLooping(sfxData.mLooping);
			sfxData.mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer  mediaPlayer) {
					sfxData.mPrepared  =  true;
					if(sfxData.mPlayWhenPrepared) {
						sfxData.mPlayer.start();
					}
				}
			});

			sfxData.mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer  player, int what, int extra) {
					String message  =  "MediaPlayer onError: what:" + what + " extra:"+ extra;
					Exception e  =  new Exception(message);
					AppAnalytics.getInstance().onHandledException(e);
					return true;
				}
			});
			sfxData.mPlayer.prepareAsync();
		}
	}

	/**
	 * SfxData starts with mPlayWhenPrepared true, so the first call prepares and then plays once
	 * ready, and later calls rewind and restart the prepared player.
	 */
	private void playExternalSoundFX(final SfxData sfxData) {
		if(sfxData.mPlayer  ==  null) {
			prepareExternalSoundFX(sfxData);
		} else  {
			if(sfxData.mPrepared) {
				sfxData.mPlayer.seekTo(0);
				sfxData.mPlayer.start();
			}else {
				sfxData.mPlayWhenPrepared = true;
			}
		}
	}

	/**
	 * Only TRIVIA_DURING owns a MediaPlayer here; every other id does nothing.
	 */
	public void releasePlayer(DJ.SFX id) {
		switch (id) {
			case TRIVIA_DURING:
				if(mTriviaDuringPlayer != null) {
					mTriviaDuringPlayer.release();
					mTriviaDuringPlayer  =  null;
				}
				break;
		}
	}

	/**
	 * Loading runs on a new thread, so this returns before any sample is loaded, and playSound
	 * returns -1 until the loader sets mSoundPoolLoaded. The pool plays at most 4 streams at a
	 * time.
	 */
	public void LoadSoundPool(Context context) {
		mContext = context;

		if (Build.VERSION.SDK_INT >= 21 ) {
			//Lollipop introduced a new SoundPool Builder that takes a AudioAttributes object
			AudioAttributes  attr  =  new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_GAME).build();
			pool  =  new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attr).build();
		} else{
			//version is Kit Kat or previous
			pool  =  new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		}

		Runnable runnable = new Runnable() {
			public void run() {

				//trivia
				mTriviaCorrect1ID = loadSoundPoolItem(R.raw.you_got_it_right_1);
				mTriviaCorrect2ID = loadSoundPoolItem(R.raw.you_got_it_right_2);
				mTriviaIncorrect1ID = loadSoundPoolItem(R.raw.you_got_it_wrong_1);
				mTriviaIncorrect2ID = loadSoundPoolItem(R.raw.you_got_it_wrong_2);
				mTriviaQuizStarting1ID = loadSoundPoolItem(R.raw.test_your_knowledge_quiz_1);
				mTriviaQuizStarting2ID  =  loadSoundPoolItem(R.raw.test_your_knowledge_quiz_2);
				mTriviaSingleStarting1ID = loadSoundPoolItem(R.raw.test_your_knowledge_single_1);
				mTriviaSingleStarting2ID  =  loadSoundPoolItem(R.raw.test_your_knowledge_single_2);
				//predictor
				mPredictorStarting1ID = loadSoundPoolItem(R.raw.predictor_starting_1);
				mPredictorStarting2ID  =  loadSoundPoolItem(R.raw.predictor_starting_2);
				mPredictorCorrect1ID = loadSoundPoolItem(R.raw.good_prediction_1);
				mPredictorCorrect2ID = loadSoundPoolItem(R.raw.good_prediction_2);
				mPredictorIncorrect1ID = loadSoundPoolItem(R.raw.bad_prediction_1);
				mPredictorIncorrect2ID  =  loadSoundPoolItem(R.raw.bad_prediction_2);
				//chair blind audition
				mChairBlindAuditionID  =  loadSoundPoolItem(R.raw.chairblindaudition);
				mRateometerNoiseID  =  loadSoundPoolItem(R.raw.rateometernoise);
				mRightAnswerID  =  loadSoundPoolItem(R.raw.right_answer);
				mVelvetAlertDescendingID = loadSoundPoolItem(R.raw.velvet_alert_descending);
				mDecisionNo1ID = loadSoundPoolItem(R.raw.its_a_no_1);
				mDecisionNo2ID = loadSoundPoolItem(R.raw.its_a_no_2);
				mDecisionYes1ID = loadSoundPoolItem(R.raw.its_a_yes_1);
				mDecisionYes2ID = loadSoundPoolItem(R.raw.its_a_yes_2);
				mBuzzerID = loadSoundPoolItem(R.raw.buzzer);
				mExplosionID = loadSoundPoolItem(R.raw.explosion);

				mSoundPoolLoaded = true;
				Log.debug(DJ.class, "loadSoundPool() sounds loaded");
			}
		};

		Thread thread  =  new Thread(runnable);
		thread.start();
		Log.debug(DJ.class, "loadSoundPool() end");
	}

	/**
	 * Returns the pool's sample id, or -1 if load threw, which the play and unload paths treat as
	 * no sample.
	 */
	private int loadSoundPoolItem(int resource_id) {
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
	 * Releases the shared player, unloads each sample, releases and drops the pool, then frees
	 * both custom sound sets; playSound returns -1 afterwards until LoadSoundPool runs again.
	 */
	public void unLoadSoundPool() {
		releasePlayer(DJ.SFX.TRIVIA_DURING);
		if(pool != null) {
			unloadSoundPoolItem(mTriviaCorrect1ID);
			unloadSoundPoolItem(mTriviaCorrect2ID);
			unloadSoundPoolItem(mTriviaIncorrect1ID);
			unloadSoundPoolItem(mTriviaIncorrect2ID);
			unloadSoundPoolItem(mTriviaSingleStarting1ID);
			unloadSoundPoolItem(mTriviaSingleStarting2ID);
			unloadSoundPoolItem(mTriviaQuizStarting1ID);
			unloadSoundPoolItem(mTriviaQuizStarting2ID);
			unloadSoundPoolItem(mPredictorStarting1ID);
			unloadSoundPoolItem(mPredictorStarting2ID);
			unloadSoundPoolItem(mChairBlindAuditionID);
			unloadSoundPoolItem(mRateometerNoiseID);
			unloadSoundPoolItem(mRightAnswerID);
			unloadSoundPoolItem(mVelvetAlertDescendingID);
			unloadSoundPoolItem(mDecisionNo1ID);
			unloadSoundPoolItem(mDecisionNo2ID);
			unloadSoundPoolItem(mDecisionYes1ID);
			unloadSoundPoolItem(mDecisionYes2ID);
			unloadSoundPoolItem(mPredictorCorrect1ID);
			unloadSoundPoolItem(mPredictorCorrect2ID);
			unloadSoundPoolItem(mPredictorIncorrect1ID);
			unloadSoundPoolItem(mPredictorIncorrect2ID);
			unloadSoundPoolItem(mBuzzerID);
			unloadSoundPoolItem(mExplosionID);
			pool.release();		
		}
		pool  =  null;
		unloadCustomSounds();
		unloadNewCustomSounds();
		mSoundPoolLoaded = false;
	}

	private void unloadSoundPoolItem(int item_id) {
		if(item_id  <  0) {
			return;
		}
		pool.unload(item_id);
	}

	/**
	 * Volume follows the music stream level, for example 6 of a maximum 15 gives 0.4 on both
	 * channels. Returns the pool's stream id, or -1 when not loaded, without Context or pool, or
	 * for a failed sample.
	 */
	private int playSound(int id, int repeat) {
		if(!mSoundPoolLoaded  ||  mContext  ==  null) {
			return -1;
		}
		if(id  <  0) {
			return -1;
		}
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		float vol = (float)am.getStreamVolume(AudioManager.STREAM_MUSIC) / (float)am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		int stream_id  =  -1;
		if( pool  !=  null ) {
			// Left and right volume are vol, priority is 1, and the rate is 1.0 (normal speed).
			// repeat 0 plays once, and -1 loops until stopped.
			stream_id  =  pool.play(id, vol, vol, 1, repeat, 1);
		}
		return stream_id;
	}

	/**
	 * Does nothing without a Context or without a configured entry for the id. Looping is only
	 * ever switched on for a downloaded choice, so once a looping call has set it, that entry
	 * keeps looping on later calls.
	 */
	public void  playMediaSound(SFX id, boolean looping) {
		if(mContext != null) {

			NewCustomSfx sfx = mNewCustomSfx != null ? mNewCustomSfx.get(id) : null;

			if (sfx != null && sfx.mSfxList != null && !sfx.mSfxList.isEmpty()) {

				int r = mRandom.nextInt(sfx.mSfxList.size());
				SfxData sfxData = sfx.mSfxList.get(r);
				if (sfxData.localSfx != null) {
					playLocalMediaSound(sfxData.localSfx, looping);
				} else {
					if (looping) {
						sfxData.mLooping = true;
					}
					playExternalMediaSound(sfxData);
				}
			}
		}

	}

	/**
	 * Releasing the current shared player first means only one long track plays at a time, and the
	 * new one starts as soon as preparation completes.
	 */
	private void playExternalMediaSound(final SfxData sfxData) {
		if (mTriviaDuringPlayer != null) {
			releasePlayer(DJ.SFX.TRIVIA_DURING);
		}
		mTriviaDuringPlayer = new MediaPlayer();
		try {
			File file = new File(sfxData.uri.getPath());
			if (!file.exists()) {
				return;
			}
			FileInputStream inputStream = new FileInputStream(file);
			mTriviaDuringPlayer.setDataSource(inputStream.getFD());
			inputStream.close();
		} catch (Exception e) {
			AppAnalytics.getInstance().onHandledException(e);
			mTriviaDuringPlayer.release();
			mTriviaDuringPlayer = null;
			return;
		}
		mTriviaDuringPlayer.setLooping(sfxData.mLooping);
		mTriviaDuringPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer  mediaPlayer) {
				mTriviaDuringPlayer.start();
			}
		});

		mTriviaDuringPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer  player, int what, int extra) {
				String message  =  "MediaPlayer onError: what:" + what + " extra:"+ extra;
				Exception e  =  new Exception(message);
				AppAnalytics.getInstance().onHandledException(e);
				return true;
			}
		});
		mTriviaDuringPlayer.prepareAsync();
	}

	/**
	 * Only TRIVIA_DURING is handled, picking one of two bundled tracks at random.
	 * MediaPlayer.create returns null when it fails, and the shared field is then left null.
	 */
	private void playLocalMediaSound(DJ.SFX id, boolean looping) {
		boolean b = mRandom.nextBoolean();

		switch (id) {
			case TRIVIA_DURING:
				if (mTriviaDuringPlayer != null) {
					releasePlayer(DJ.SFX.TRIVIA_DURING);
				}
				mTriviaDuringPlayer = MediaPlayer.create(mContext, b ? R.raw.trivia_during_1 : R.raw.trivia_during_2);
				if(mTriviaDuringPlayer != null) {
					mTriviaDuringPlayer.setLooping(looping);
					mTriviaDuringPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mediaPlayer) {
							mediaPlayer.start();
						}
					});
				}
				break;
		}

	}

	/**
	 * Takes a stream id from playSound, not a sample id.
	 */
	private void stopSound(int id) {
		if(!mSoundPoolLoaded) {
			return;
		}
		if(id  <  0) {
			return;
		}
		pool.stop(id);
	}

	/**
	 * Acts only while the track is actually playing; a paused or still-preparing player is left in
	 * place.
	 */
	public void  stopMediaSound(DJ.SFX id) {
		switch (id) {
			case TRIVIA_DURING:
				if (mTriviaDuringPlayer != null && mTriviaDuringPlayer.isPlaying()) {
					mTriviaDuringPlayer.stop();
					releasePlayer(DJ.SFX.TRIVIA_DURING);
				}
				break;
		}
	}

	/**
	 * Returns the pool stream id for a built-in choice, or -1 when nothing is configured or the
	 * pool refused to play. A downloaded TRIVIA_DURING choice is switched to looping before it
	 * plays.
	 */
	public int playSoundFX(SFX id) {
		int ret = -1;
		// The map is unset until preloadNewCustomSounds reads an "sfx-config"; until then nothing
		// is configured.
		NewCustomSfx sfx = mNewCustomSfx != null ? mNewCustomSfx.get(id) : null;
		if (sfx != null && sfx.mSfxList != null && !sfx.mSfxList.isEmpty()) {
			int r = mRandom.nextInt(sfx.mSfxList.size());
			SfxData sfxData = sfx.mSfxList.get(r);
			if (sfxData.localSfx != null) {
				ret = playLocalSoundFX(sfxData.localSfx);
			} else {
				if (id == SFX.TRIVIA_DURING) {
					sfxData.mLooping = true;
				}
				playExternalSoundFX(sfxData);
				// external sounds have no sound pool stream id
				ret = 1337;
			}
		}
		return ret;
	}

	/**
	 * Paired sounds use the coin flip to choose variant 1 or 2, while single clips ignore it.
	 * Every clip plays once, and TRIVIA_DURING has no pool clip, so it returns -1.
	 */
	public int playLocalSoundFX(SFX id) {

		int ret = -1;
		boolean b = mRandom.nextBoolean();
		switch(id) {
			case TRIVIA_CORRECT:
				ret = playSound(b ? mTriviaCorrect1ID : mTriviaCorrect2ID, 0);
				break;
			case TRIVIA_INCORRECT:
				ret  =  playSound(b ? mTriviaIncorrect1ID : mTriviaIncorrect2ID, 0);
				break;
			case TRIVIA_QUIZ_STARTING:
				ret  =  playSound(b ? mTriviaQuizStarting1ID : mTriviaQuizStarting2ID, 0);
				break;
			case TRIVIA_SINGLE_STARTING:
				ret = playSound(b ? mTriviaSingleStarting1ID : mTriviaSingleStarting2ID, 0);
				break;
			case DECISION_NO:
				ret = playSound(b ? mDecisionNo1ID : mDecisionNo2ID, 0);
				break;
			case DECISION_YES:
				ret  =  playSound(b ? mDecisionYes1ID : mDecisionYes2ID, 0);
				break;
			case CHAIRBLINDAUDITION:
				ret  =  playSound(mChairBlindAuditionID, 0);
				break;
			case RATEOMETERNOISE:
				ret  =  playSound(mRateometerNoiseID, 0);
				break;
			case RIGHTANSWER:
				ret  =  playSound(mRightAnswerID, 0);
				break;
			case VELVETALERTDESCENDING:
				ret  =  playSound(mVelvetAlertDescendingID, 0);
				break;
			case PREDICTOR_STARTING:
				ret = playSound(b ? mPredictorStarting1ID : mPredictorStarting2ID, 0);
				break;
			case PREDICTOR_CORRECT:
				ret  =  playSound(b ? mPredictorCorrect1ID : mPredictorCorrect2ID, 0);
				break;
			case PREDICTOR_INCORRECT:
				ret  =  playSound(b ? mPredictorIncorrect1ID : mPredictorIncorrect2ID, 0);
				break;
			case BUZZER:
				ret = playSound(mBuzzerID, 0);
				break;
			case EXPLOSION:
				ret = playSound(mExplosionID, 0);
				break;
		}
		return ret;
	}

	/**
	 * Expects the value returned by playLocalSoundFX or playSoundFX.
	 */
	public void stopSoundFX(int stream_id) {
		stopSound(stream_id);
	}

	/**
	 * Names are matched ignoring case against the sound and relation strings in the config.
	 */
	public enum SFX {
		TRIVIA_CORRECT,
		TRIVIA_DURING,
		TRIVIA_INCORRECT,
		TRIVIA_QUIZ_STARTING,
		TRIVIA_SINGLE_STARTING,
		PREDICTOR_STARTING,
		PREDICTOR_CORRECT,
		PREDICTOR_INCORRECT,
		DECISION_NO,
		DECISION_YES,
		BUZZER,
		EXPLOSION,
		CHAIRBLINDAUDITION,
		RATEOMETERNOISE,
		RIGHTANSWER,
		VELVETALERTDESCENDING
	}

	/**
	 * Holds either a built-in localSfx or a download origin; uri is filled in once the file exists
	 * locally.
	 */
	class SfxData {
		SFX localSfx;
		String origin; // url origin
		Uri uri; // filepath
		MediaPlayer mPlayer = null;
		boolean mLooping = false;
		Boolean mPrepared = false;
		/**
		 * True by default, so the first play of a downloaded sound starts as soon as its player is
		 * prepared.
		 */
		Boolean mPlayWhenPrepared = true;
	}

	/**
	 * The choices configured for one SFX, from which a play picks one at random.
	 */
	class NewCustomSfx {
		List<SfxData> mSfxList;
		SFX mRelation;
		
		NewCustomSfx() {
			mSfxList = new ArrayList<>();
		}
	}

	/**
	 * One sound streamed from mUrl, with its player and the flags that coordinate asynchronous
	 * preparation with play requests.
	 */
	public class  CustomSFX {

		String mUrl = "";
		MediaPlayer mPlayer = null;
		final Boolean mLooping = false;
		Boolean mPrepared = false;
		Boolean mPlayWhenPrepared = false;
	}

	/**
	 * Writes no file: each URL gets a CustomSFX whose streaming player starts preparing from the
	 * background thread, with play-on-prepare off. The callback therefore fires once preparation
	 * has been requested, not once it has finished.
	 */
	private class DownloadSFXTask extends AsyncTask<String, Void, CustomSFX> {

		private DownloadSFXCallback mCallback;

		public DownloadSFXTask(DownloadSFXCallback callback){
			mCallback = callback;
		}

		protected CustomSFX doInBackground(String... urls) {
			CustomSFX playSfx = null;
			for(String url : urls) {
				playSfx = new CustomSFX();
				playSfx.mUrl = url;
				playSfx.mPlayWhenPrepared = false;
				prepareCustomSound(playSfx);
				if (!mCancelCustomSfxFetch) {
					mCustomSfx.add(playSfx);
				}
			}
			return null;
		}

		protected void onPostExecute(CustomSFX result) {
			if(mCallback!= null){
				mCallback.onDownloadComplete();
			}
		}
	}

	/**
	 * Called on the main thread when preLoadCustomSound has nothing to fetch or its task has
	 * finished.
	 */
	public interface DownloadSFXCallback{
		public void onDownloadComplete();
	}
}
