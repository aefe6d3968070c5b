/*
 * Plays a news item's video in one of three ways, chosen in populateViewDetails: a native YouTube
 * player fragment or a WebView iframe (picked by a boolean resource) when a YouTube rendition
 * exists, otherwise a VideoView playlist of VAST ads around the main video. On the VideoView path,
 * requestAds fetches VAST responses on background tasks and getNextVideoItem chains further calls
 * until the configured preroll and postroll counts are reached.
 * finishPopulateViewDetailsForStandard then puts the main video before the postrolls, and
 * playStandardVideoIfNeeded walks mVideoItems through the mCurrentVideo and mNextVideo indexes.
 * Completion and error callbacks advance that walk, and three handlers poll the position to send
 * quartile tracking for ads.
 */
package com.drarivex.contentbase.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.loopj.android.http.PersistentCookieStore;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.utils.VAST3FeedParser;
import com.drarivex.contentbase.ui.utils.VAST3VideoItem;
import com.drarivex.contentbase.ui.utils.VideoItem;
import com.drarivex.contentbase.ui.views.VideoControllerView;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.types.NewsItemDetails;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Plays the video of a news item, either through YouTube
 * or through a standard VideoView with VAST pre- and postroll ads.
 */
public class NonITVVideoNewsItemFragment extends NewsItemFragment
		implements VideoControllerView.VideoPlayerControl, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
			MediaPlayer.OnErrorListener, YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener, VAST3VideoItem.ContentPlayHead {


	/******************************
	 * 		Constants			  *
	 ******************************/

	private static final int FIRST_QUARTILE = 2;
	/**
	 * Message.what codes read by MessageHandler's switch; each tracking handler posts only its own
	 * code, so removeMessages(code) on one handler cancels just that checkpoint.
	 */
	private static final int MIDPOINT = 1;
	private static final int POSITION = 4;
	private static final int THIRD_QUARTILE = 3;

	/**
	 * Kinds of ad request passed through requestAds, getNextVideoItem and getVastURL; they are
	 * only compared with each other, and TYPE_SINGLE_CALL is treated like a preroll for both the
	 * URL postfix and the labeling of results.
	 */
	private static final int TYPE_PREROLL = 1337;
	private static final int TYPE_POSTROLL = 13372;
	private static final int TYPE_SINGLE_CALL = 13373;


	/******************************
	 * 		Private Variables	  *
	 ******************************/

	private VideoNewsItemFragmentListener mListener;
	/**
	 * Only set on the standard path; it stays null for both YouTube paths, which is why every
	 * player-control method checks it for null first.
	 */
	private VideoView mStandardVideoView;

	/**
	 * mCurrentVideo indexes the item now playing in mVideoItems (-1 until playback first picks
	 * one), and mNextVideo the next candidate; for [preroll, main], the first play sets them to 0
	 * and 1.
	 */
	private int mCurrentVideo = -1;
	private int mNextVideo = 0;

	private View mLoadingSpinner;
	private VideoControllerView mVideoController;
	/**
	 * Playlist in play order: ad results are appended as each chained request returns, and the
	 * main video is then inserted before the first postroll.
	 */
	private List<VAST3VideoItem> mVideoItems = new ArrayList<VAST3VideoItem>();

	/**
	 * Position recorded in pause() and restored by seekTo in onResume.
	 */
	private int mPausePosition = 0;

	/**
	 * Separate handlers for midpoint, first and third quartile; each holds the fragment weakly
	 * through MessageHandler.
	 */
	private Handler mMidpointHandler = new MessageHandler(this);
	private Handler mFirstQuartileHandler = new MessageHandler(this);
	private Handler mThirdQuartileHandler = new MessageHandler(this);
	/**
	 * Set by pause() so the next onPrepared, which follows a resume, skips start tracking; cleared
	 * when a new item's URI is set or when onPrepared consumes it.
	 */
	private boolean mDontSendTrackingOnNextResume = false;

	/**
	 * Stored by populateViewDetails; read for the main video URL, block_adverts, the title and
	 * analytics.
	 */
	private NewsItemDetails mCMSItem;
	private WebView mYouTubeVideoView;
	private YouTubePlayer mPlayer;
	/**
	 * YouTube video id cued by the native player, taken from the first rendition; empty when there
	 * are none.
	 */
	private String mURL;
    /**
     * Shared with every VAST HTTP client, so cookies set by the ad server carry over to later ad
     * calls.
     */
    private PersistentCookieStore mCookieStore;

    /**
     * Counts of ad calls started for each kind; getNextVideoItem compares them with preRolls() and
     * postRolls() to decide whether to chain another call.
     */
    private int mPrerollsLoaded = 0;
    private int mPostrollsLoaded = 0;

	//TODO: add midrolls
	//TODO: add pauserolls

	/******************************
	 * 		Public Methods		  *
	 ******************************/

	@Override
    public void onResume() {
		// Paired with endVideoViewOnScreen in onPause to measure on-screen time.
		AppAnalytics.getInstance().startVideoViewOnScreen();

        // Restores the position saved by pause(); skipped on the YouTube paths where no VideoView
        // exists.
        if (mStandardVideoView != null) {
	        mStandardVideoView.seekTo(mPausePosition);
	        mStandardVideoView.resume();
	        mStandardVideoView.start();
        }
        super.onResume();
	}

	@Override
	public void onPause () {
		AppAnalytics.getInstance().endVideoViewOnScreen();

        // Runs before super.onPause so pause tracking and the saved position are recorded while
        // the view is still in its playing state.
        pause();
        super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener, because onVideoFinished is reported
			// to it when the playlist runs out.
			mListener = (VideoNewsItemFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement VideoNewsItemFragmentListener");
		}

	}

	@Override
	protected int getLayoutResId() {
		return R.layout.frag_video_news_item;
	}

	@Override
	protected void populateViewDetails(View view, NewsItemDetails newsItemDetails) {
        // The path depends only on whether a YOUTUBE rendition exists; getNewsItemDetails() is
        // used for that check, while the passed details are stored and handed on.
        NewsItemDetails.NewsVideo rend = getNewsItemDetails().renditionForQuality(NewsItemDetails.VideoQuality.YOUTUBE);

		mCMSItem = newsItemDetails;

		Log.debug(NonITVVideoNewsItemFragment.class, " populateViewDetails");
		if (rend != null) {
			// A boolean resource picks the WebView iframe over the native player fragment.
			boolean use_iframe = getResources().getBoolean(R.bool.YOUTUBE_IFRAME);
			if (use_iframe){
				populateViewDetailsForYouTubeIFrame(view, newsItemDetails);
			} else {
				populateViewDetailsForYouTube(view, newsItemDetails);
			}

		}  else {
			Log.debug(NonITVVideoNewsItemFragment.class, " populateViewDetails - standard");
			populateViewDetailsForStandard(view, newsItemDetails);
		}
		
	}

	/**
	 * Sets up a YouTube player.
	 * @param view
	 * @param newsItemDetails
	 */
	protected void populateViewDetailsForYouTube(View view, NewsItemDetails newsItemDetails) {
		// The player fragment is added to the container and then initialized with the configured
		// API key; this fragment receives the initialization callbacks. Without an activity,
		// nothing is added or initialized.
		YouTubePlayerSupportFragment player_frag = YouTubePlayerSupportFragment.newInstance();
		// the layout must contain R.id.videoNewsItemFragment to host the player.
		if (getActivity() != null) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.videoNewsItemFragment, player_frag);
			transaction.commitAllowingStateLoss();
			player_frag.initialize(Config.getString("youtube-api-key"), this);
		}

		// Left empty when there are no renditions, which makes onInitializationSuccess cue
		// nothing.
		mURL = "";
		if (newsItemDetails.renditions.length > 0) {
			mURL = newsItemDetails.renditions[0].url;
		}
	}

	protected void populateViewDetailsForYouTubeIFrame(View view, NewsItemDetails newsItemDetails) {

		// The iframe view is shown in any case, but a video is only loaded when at least one
		// rendition exists.
		mYouTubeVideoView = (WebView) view.findViewById(R.id.videoNewsItemIFrame);
		mYouTubeVideoView.setVisibility(View.VISIBLE);

		if (newsItemDetails.renditions.length > 0) {
			String url = newsItemDetails.renditions[0].url;
			playYouTubeVideoIfNeeded(url);
		}
	}

	/**
	 * Sets up a standard VideoView and requests the ads.
	 * @param view
	 * @param newsItemDetails
	 */
	protected void populateViewDetailsForStandard(View view, NewsItemDetails newsItemDetails) {
		// Hide the dismiss button.
		setDismissable(false);
		mStandardVideoView = (VideoView) view
				.findViewById(R.id.videoNewsItemStandard);

		// Registering these listeners lets this fragment drive the playlist: prepared starts
		// tracking, completion and error advance to the next item.
		mStandardVideoView.setOnPreparedListener(this);
		mStandardVideoView.setOnCompletionListener(this);
		mStandardVideoView.setOnErrorListener(this);
		mStandardVideoView.setVisibility(View.VISIBLE);
		// Created before requestAds because every ad task's HTTP client uses it.
		mCookieStore = new PersistentCookieStore(getActivity());

		mLoadingSpinner = view.findViewById(R.id.videoLoadingSpinner);
		mLoadingSpinner.setVisibility(View.VISIBLE);

		// With single-call mode, one request is made whose results are all labeled preroll;
		// getNextVideoItem then matches none of its chaining cases and goes straight to finishing
		// the playlist.
		if (Config.getBoolean("video-adserver-single-ad-call")) {
			requestAds(TYPE_SINGLE_CALL);
		} else {
			requestAds(TYPE_PREROLL);
		}
	}

	/**
	 * Same value as getCurrentPosition; 0 when there is no VideoView.
	 */
	public int getCurrentVideoPosition() {
		return mStandardVideoView != null ? mStandardVideoView.getCurrentPosition() : 0;
	}

	/******************************
	 * 		Private Methods		  *
	 ******************************/

	private void requestAds(int TYPE) {
		// The counter for the kind is raised before the request so that getNextVideoItem sees this
		// call as done. Example with prerollads-android = 2 and postrollads-android = 1: preroll
		// (count 1), preroll (count 2), postroll (count 1), then the playlist is finished.
		Log.debug(NonITVVideoNewsItemFragment.class, "requestAds()");

		switch (TYPE) {
			case TYPE_PREROLL:
				mPrerollsLoaded++;
				break;
			case TYPE_POSTROLL:
				mPostrollsLoaded++;
				break;
		}

		URL url = null;

		try {
			url = new URL(getVastURL(TYPE));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// A malformed URL still yields a playlist slot: a failed placeholder goes to the head of
		// the list, and playback later skips it with failed tracking. The chain continues
		// synchronously because no task will call back.
		if (url == null) { //url came back malformed
			//display video as though there was an ad, but anticipate it failing
			Log.debug(NonITVVideoNewsItemFragment.class, " requestAds vast url fail!");
			VAST3VideoItem badAd = new VAST3VideoItem();
			badAd.hasFailed = true;
			badAd.currentError = VAST3VideoItem.UNDEFINED_ERROR;

			mVideoItems.add(0, badAd);
			getNextVideoItem(TYPE); //have to call here because we can't fall through to the asynctask
		}
		else { //url was fine
			Log.debug(NonITVVideoNewsItemFragment.class, " requestAds vast url success!" + " Retrieve ads task starting");
			// Final copy of the type so the local task class can capture it.
			final int TYPE1 = TYPE;
			// Parsing runs on a background thread, while onPostExecute runs on the main thread, so
			// mVideoItems is only changed there.
			class RetrieveAdsTask extends AsyncTask<URL, Void, List<VAST3VideoItem>> {
				/**
				 * Fetches and parses the VAST response on a background thread.
				 *
				 * @param url The VAST URL to request.
				 * @return The parsed ad items, a single failed item on error,
				 * or null when the fragment is no longer attached.
				 */
				@Override
				protected List<VAST3VideoItem> doInBackground(URL... url) {
					Log.debug(NonITVVideoNewsItemFragment.class, " RetrieveAdsTask starting");

					List<VAST3VideoItem> items;

					// A new client for each call, sharing the fragment's cookie store.
					DefaultHttpClient client = new DefaultHttpClient();
                    client.setCookieStore(mCookieStore);
					Log.debug(NonITVVideoNewsItemFragment.class, " before try");

					try {
						Log.debug(NonITVVideoNewsItemFragment.class, " Compare with an url (non toUri()) of: " + url[0]);
						Log.debug(NonITVVideoNewsItemFragment.class, " query of url == " + url[0].getQuery());
						HttpGet request = new HttpGet(url[0].toURI()); //new in queryform

						request.setHeader("User-Agent", Config.getString("server-user-agent-android")); //this is important to get the server to return the right targeting data!!!

						HttpResponse response = client.execute(request);

						// Integer division accepts any 2xx status, e.g. 204 / 100 == 2; any other
						// status falls through to the single failed item below.
						if (response.getStatusLine().getStatusCode()/100 == 2) {
							// The parser needs an application context; when the fragment is
							// detached, null is returned, so onPostExecute adds nothing but still
							// continues the chain.
							if (getActivity() != null && getActivity().getApplicationContext() != null) {
								VAST3FeedParser parser = new VAST3FeedParser(getActivity().getApplicationContext(), NonITVVideoNewsItemFragment.this);

								Log.debug(NonITVVideoNewsItemFragment.class, " RetrieveAdsTask - got vast response");

								// The entity is parsed inside the try, so the stream is read
								// before the finally block shuts the connection manager down.
								items = parser.parse(response.getEntity().getContent());
								return items;
							} else {
								Log.debug(NonITVVideoNewsItemFragment.class, " RetrieveAdsTask - null activity/context (fragment not attached). No VAST response");
								return null;
							}
						}
					}
					catch (IOException e) {
						Log.debug(NonITVVideoNewsItemFragment.class, " IOException. message: " + e.getMessage());
					} catch (URISyntaxException e) {
						Log.debug(NonITVVideoNewsItemFragment.class, " URISyntaxException. messageL " + e.getMessage());
					} finally {
						client.getConnectionManager().shutdown();
					}

					// Reached on an I/O or URI error or a non-2xx status; one failed item keeps a
					// slot so playback can report the failure and move on.
					Log.debug(NonITVVideoNewsItemFragment.class, " RetrieveAdsTask didn't work");
					items = new ArrayList<VAST3VideoItem>();
					VAST3VideoItem adItem = new VAST3VideoItem();
					adItem.hasFailed = true;
					adItem.currentError = VAST3VideoItem.UNDEFINED_ERROR;
					items.add(adItem);
					return items;
				} //end doInBackground

				@Override
				protected void onPostExecute (List<VAST3VideoItem> result) {
					if (result != null) {
						// For preroll and single-call results, every item ends up labeled
						// PREROLL_AD; for postroll results, every item is labeled POSTROLL_AD.
						// finishPopulateViewDetailsForStandard relies on these labels to place the
						// main video.
						if (TYPE1 == TYPE_PREROLL || TYPE1 == TYPE_SINGLE_CALL) {
							Log.debug( NonITVVideoNewsItemFragment.class, " postExecute on type preroll or single call ");
							for (VAST3VideoItem item : result) {
								if (item.videoType == null || item.videoType != VAST3VideoItem.VideoType.PREROLL_AD) {
									item.videoType = VAST3VideoItem.VideoType.PREROLL_AD;
								}
							}
						} else if (TYPE1 == TYPE_POSTROLL){
							Log.debug( NonITVVideoNewsItemFragment.class, " postExecute on type postroll ");

							for (VAST3VideoItem item : result) {
								item.videoType = VAST3VideoItem.VideoType.POSTROLL_AD;
							}
						}
						// Each call starts only after the previous one has returned, so appending
						// keeps the items in request order.
						mVideoItems.addAll(result);
					}

					//Need to deal with looping (ad calls), then play main things
					getNextVideoItem(TYPE1);
				}

			}
			new RetrieveAdsTask().execute(url);
		}
	} //end requestAds


	/**
	 * Chains the ad calls: prerolls until the preroll count is reached, then postrolls until the
	 * postroll count is reached, then builds the playlist. A single-call request matches no
	 * chaining case and finishes at once.
	 */
	private void getNextVideoItem (int TYPE) {
		if (TYPE == TYPE_PREROLL && mPrerollsLoaded < preRolls()) {
			requestAds(TYPE_PREROLL);
		} else if (TYPE == TYPE_PREROLL && mPostrollsLoaded < postRolls()) {
			requestAds(TYPE_POSTROLL);
		} else if (TYPE == TYPE_POSTROLL && mPostrollsLoaded < postRolls()){
			requestAds(TYPE_POSTROLL);
		} else {
			finishPopulateViewDetailsForStandard();
		}
	}


	/**
	 * Called once all ad calls are done: inserts the main video before any
	 * postroll ads, sets up the video controller and starts playback.
	 */
	private void finishPopulateViewDetailsForStandard() {
		Log.debug(NonITVVideoNewsItemFragment.class, "finishpopulateViewDetailsForStandard");

		boolean insertedMainVideo = false;
		// Inserts the main video just before the first POSTROLL_AD, or appends it after the last
		// item when there is none. Example: [pre, pre, post] becomes [pre, pre, main, post], and
		// [pre] becomes [pre, main]. An empty list skips the loop, leaving insertedMainVideo
		// false.
		for (int i = 0; i < mVideoItems.size(); i++) { //put main video prior to postrolls
			Log.debug( NonITVVideoNewsItemFragment.class, "#$# ");

			// A new item is built on each pass but only used on the two paths that break out of
			// the loop.
			VAST3VideoItem mainVideoItem = new VAST3VideoItem();
			if (mVideoItems.get(i).videoType == VAST3VideoItem.VideoType.POSTROLL_AD) {
				mainVideoItem.url = getMainVideoURL(mCMSItem, false);
				mVideoItems.add(i, mainVideoItem);
				insertedMainVideo = true;
				break;
			}
			else if (i == mVideoItems.size()-1) {
				mainVideoItem.url = getMainVideoURL(mCMSItem, false);
				mVideoItems.add(mainVideoItem);
				insertedMainVideo = true;
				break;
			}
		}

		Log.debug(NonITVVideoNewsItemFragment.class, " final video items: ");
		for (int i = 0; i < mVideoItems.size(); i++) {
			Log.debug(NonITVVideoNewsItemFragment.class, " item " + i + " type == " + mVideoItems.get(i).videoType.name());
		}

		// Without ad items the main video wasn't inserted above, so add it now.
		if (mVideoItems.size() == 0 || !insertedMainVideo) {
			Log.debug(NonITVVideoNewsItemFragment.class, "finishPopulate... - no ads or no postroll ads. size == " + mVideoItems.size());
			//let's finalize video
			VAST3VideoItem videoItem = new VAST3VideoItem();
			videoItem.url = getMainVideoURL(mCMSItem, false);
			mVideoItems.add(videoItem);
		}

		try {
			// The controller anchors to the VideoView's parent, which must be a FrameLayout. Any
			// exception here is reported through onError with the GENERAL type, and playback is
			// still attempted afterwards.
			mVideoController = new VideoControllerView(getActivity());
			mVideoController.setMediaPlayer(this);
			mVideoController.setAnchorView((FrameLayout) mStandardVideoView.getParent());

			AppAnalytics.getInstance().goodItemForMainVideo();

			// A touch-down on the video shows the controller and consumes the event; other actions
			// pass through.
			mStandardVideoView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (!mVideoController.isShowing()) {
							mVideoController.show();
						}
						return true;
					}
					return false;
				}
			});

			// Lifting a finger on the controller hides it.
			mVideoController.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (mVideoController.isShowing()) {
							mVideoController.hide();
						}
						return true;
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			onError(ServerRequest.ServerRequestListener.ErrorType.GENERAL, e);
		}

		// Starts the walk from mNextVideo, which is 0 on the first call.
		playStandardVideoIfNeeded();
	} //end finishPopulate

	private int totalVideos() {
		return mVideoItems.size();
	}

	private int preRolls() {
		// block_adverts forces zero prerolls; postRolls() does not consult it.
		return mCMSItem.block_adverts ? 0 : Config.getInteger("prerollads-android");
	}

	private int postRolls() { return Config.getInteger("postrollads-android"); }

	/**
	 * Stops any playing item, then skips failed items, sending failed tracking for each, until it
	 * finds a playable one. Example: with [failed, main] and mNextVideo 0, item 0 is reported and
	 * skipped, main is chosen, and the indexes become current 1, next 2. Running past the end
	 * reports onVideoFinished to the listener.
	 */
	private void playStandardVideoIfNeeded() {
		Log.debug(NonITVVideoNewsItemFragment.class, "playStandardVideoIfNeeded()");

		if (mStandardVideoView.isPlaying()) {
			Log.debug(NonITVVideoNewsItemFragment.class, "playStandardVideoIfNeeded(): mStandardVideoView.stopPlayback()");
			mStandardVideoView.stopPlayback();
		}

		Log.debug(NonITVVideoNewsItemFragment.class, " iterating total videos. total == " + totalVideos());

		for (int i = 0; i < mVideoItems.size(); i++) {
			Log.debug(NonITVVideoNewsItemFragment.class, " item(" + i + ") url (before follow redirect task) == " + mVideoItems.get(i).url);
		}

		// Skip failed items until a playable one is found.
		VAST3VideoItem nextVideo;
		while (true) {
			if (mNextVideo >= totalVideos()) {
				Log.debug( NonITVVideoNewsItemFragment.class, "playVideoIfNeeded() fell through (not good)");
				mListener.onVideoFinished();
				return;
			}

			Log.debug(NonITVVideoNewsItemFragment.class, " mNextVideo == " + mNextVideo + ", total == " + totalVideos() + ", mCurrentVideo == " + mCurrentVideo);
			nextVideo = mVideoItems.get(mNextVideo);

			// A null slot returns without advancing the indexes.
			if (nextVideo == null) {
				Log.debug( NonITVVideoNewsItemFragment.class, "playStandardVideoIfNeeded(): Hasn't been retrieved yet");
				return;
			}

			if (!nextVideo.hasFailed) {
				break;
			}

			// The error is forced to UNDEFINED_ERROR before failed tracking is sent.
			nextVideo.currentError = VAST3VideoItem.UNDEFINED_ERROR;
			nextVideo.sendFailedTracking();
			Log.debug( NonITVVideoNewsItemFragment.class, "playStandardVideoIfNeeded(): item.hasFailed");
			mNextVideo++;
		} //end while

		Log.debug (NonITVVideoNewsItemFragment.class, "playStandardVideoIfNeeded(): " + nextVideo.url);
		// Both indexes advance before the asynchronous redirect lookup, so the completion, error
		// and tracking callbacks all see the chosen item as current.
		mCurrentVideo = mNextVideo;
		mNextVideo++;

		// With a null or empty URL, nothing is started here and no listener callback is made.
		if (nextVideo.url != null && !nextVideo.url.isEmpty()) {
			class FollowRedirectTask extends AsyncTask<String, Void, String> {

				@Override
				protected String doInBackground(String... uri) {
					Log.debug(NonITVVideoNewsItemFragment.class, " starting FollowRedirectTask with: " + uri[0]);

					URL url = null;
					try {
						// An unparseable URL is handed to the VideoView unchanged.
						url = new URL(uri[0]);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						Log.debug( NonITVVideoNewsItemFragment.class, " bogus URL: " + uri[0]);
						return uri[0];
					}

					DefaultHttpClient httpClient = new DefaultHttpClient();

					HttpResponse response;

					// Turns off automatic redirect following so the 301 or 302 response itself,
					// with its Location header, can be read.
					httpClient.setRedirectHandler(new RedirectHandler() {
						public boolean isRedirectRequested(HttpResponse httpResponse, HttpContext httpContext) {
							return false;
						}
						public URI getLocationURI(HttpResponse httpResponse, HttpContext httpContext) throws ProtocolException {
							return null;
						}
					});

					try {
						//The following is especially for ad calls: the result of the followRedirectTask will be the
						//actually landing spot the video player is able to lock onto and begin playing
						//Header.toString() includes the "Location:" prefix, so it is stripped below

						HttpHead httpRequest = new HttpHead(url.toURI());
						response = httpClient.execute(httpRequest);
						int status = response.getStatusLine().getStatusCode();
						Log.debug( NonITVVideoNewsItemFragment.class, " status code == " + status);
						if (status == 301 || status == 302) {
							Header[] headers = response.getHeaders("Location");
							String location = null;

							if (headers[0] != null) {
								location = headers[0].toString();
							}
							if (location != null && !location.isEmpty()) {
								location = location.trim().replaceAll("^Location:\\s*", "");
								Log.debug( NonITVVideoNewsItemFragment.class, " HTTP HEAD redirect successful, location == " + location);
								return location;
							}
							// A redirect without a usable Location value falls back to the
							// original URL.
							return uri[0];
						}
					} catch (IOException e) {
						Log.debug( NonITVVideoNewsItemFragment.class, " IOException. message: " + e.getMessage());
					} catch (URISyntaxException e) {
						Log.debug( NonITVVideoNewsItemFragment.class, " URISyntaxException. message: " + e.getMessage());
					} finally {
						httpClient.getConnectionManager().shutdown();
					}

					Log.debug( NonITVVideoNewsItemFragment.class, " returning orig url, either a) no redirect, or b) error: " + uri[0]);
					return uri[0];
				}

				@Override
				protected void onPostExecute(String finalUrl) {
					Log.debug( NonITVVideoNewsItemFragment.class, " onPostExecute of FollowRedirectTask");
					if (mStandardVideoView != null) {
						// Cleared so that onPrepared for this newly set item sends start tracking.
						mDontSendTrackingOnNextResume = false;
						mStandardVideoView.setVideoURI(Uri.parse(finalUrl));
						mStandardVideoView.start();
					}
					// Logged for every item started here, whether it is an ad or the main video.
					if(mCMSItem != null) {
						AppAnalytics.getInstance().videoViewedByFilter(mCMSItem.id, mCmsItemCategory);
					}
				}
			} //end follow redirect task
			new FollowRedirectTask().execute(nextVideo.url); //returns immediately
		}
	}

	/**
	 * Parses an "HH:mm:ss" duration in UTC so the epoch milliseconds equal the length, then
	 * converts to seconds: "00:01:30" gives 90000 ms, which is 90. A missing, empty or unparseable
	 * value gives 0.
	 */
	private long retrieveVideoDuration(VideoItem item) {
		if (item.duration != null && item.duration.length() > 0) {

			DateFormat format = new SimpleDateFormat("HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date trackDate = null;
			try {
				trackDate = format.parse(item.duration);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			return trackDate == null ? 0 : (trackDate.getTime() / 1000);
		}
		return 0;	
	}
	
	
	private String getVastURL(int TYPE) {
		String adURL = "";
		// The ad server path depends on whether the device is a tablet, and the postfix on the
		// request kind, with single-call using the preroll postfix.
		if (Utils.isTablet()) {
			adURL = Config.getString("video-adserver-path-android-tablet");
		}
		else {
			adURL = Config.getString("video-adserver-path-android");
		}
        adURL += TYPE == TYPE_PREROLL || TYPE == TYPE_SINGLE_CALL ? Config.getString("video-ad-preroll-postfix") : Config.getString("video-ad-postroll-postfix");

		// If [timestamp] is present, replace it.
        if (adURL.contains("[timestamp]")) {
            adURL = adURL.replace("[timestamp]", String.valueOf(System.currentTimeMillis()));
        }

        return adURL;
	}

	@Override
	public boolean canPause() {
		// False when there is no VideoView.
		return mStandardVideoView != null ? mStandardVideoView.canPause() : false;
	}

	protected boolean allowSeeking() {
		// Reads the current item's own allowSeek flag; before any item has been chosen, seeking is
		// refused.
		if (mCurrentVideo >= 0) {
			VAST3VideoItem item = getCurrentVideo();
			if (item != null) {
				return item.allowSeek;
			}
		}
		return false;
	}

	@Override
	public int getBufferPercentage() {
		return mStandardVideoView != null ? mStandardVideoView.getBufferPercentage() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return mStandardVideoView != null ? mStandardVideoView.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
		// VideoView reports a negative duration when it is unknown; that is clamped to 0 for the
		// controller.
		return mStandardVideoView != null ? Math.max(mStandardVideoView.getDuration(), 0) : 0;
	}

	protected String getMainVideoURL(NewsItemDetails newsItemDetails, boolean forceiPhone) {
		// On Wi-Fi it prefers the HIGH rendition, otherwise LOW, falling back to MP4 in both
		// cases; it returns an empty string if none exists, in which case playback starts nothing.
		// forceiPhone does not affect the result.
		String url = "";
		if (Utils.hasWifi()) {
			NewsItemDetails.NewsVideo rendition = newsItemDetails.renditionForQuality(NewsItemDetails.VideoQuality.HIGH);
			if (rendition != null) {
				url = rendition.url;
			} else {
				rendition = newsItemDetails.renditionForQuality(NewsItemDetails.VideoQuality.MP4);
				if (rendition != null) {
					url = rendition.url;
				}
			}
		} else {
			NewsItemDetails.NewsVideo rendition = newsItemDetails.renditionForQuality(NewsItemDetails.VideoQuality.LOW);
			if (rendition != null) {
				url = rendition.url;
			} else {
				rendition = newsItemDetails.renditionForQuality(NewsItemDetails.VideoQuality.MP4);
				if (rendition != null) {
					url = rendition.url;
				}
			}
		}
		return url;
	}

	private VAST3VideoItem getCurrentVideo() {
		// Null until playback has chosen a first item.
		return mCurrentVideo >= 0 ? mVideoItems.get(mCurrentVideo) : null;
	}

	@Override
	public boolean isPlaying() {
		return mStandardVideoView != null && mStandardVideoView.isPlaying();
	}

	@Override
	public void pause() {
		if (mStandardVideoView != null) {
			// Only track a pause if the video was actually playing.
			VAST3VideoItem item = getCurrentVideo();
			if (item != null) {
				boolean  userPaused = mStandardVideoView.isPlaying();
				if (userPaused) {
					item.sendPauseTracking();
				}
			}

			// The position is read after pausing so onResume can seek back to it.
			mStandardVideoView.pause();
			mPausePosition = mStandardVideoView.getCurrentPosition();
			// The VideoView is prepared again on resume, and this flag keeps that second
			// onPrepared from resending start tracking.
			mDontSendTrackingOnNextResume = true;
		}
	}

	@Override
	public void seekTo(int i) {
		if (mStandardVideoView != null) {
			mStandardVideoView.seekTo(i);
		}
	}

	@Override
	public void start() {
		if (mStandardVideoView != null) {
			mStandardVideoView.start();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		Log.debug( NonITVVideoNewsItemFragment.class, "onPrepared(): " + mp.getVideoWidth() + "x" + mp.getVideoHeight());
		// Re-enables the controller and hides the spinner, which handleVideoCompleted disabled and
		// showed while switching items.
		mVideoController.setEnabled(true);
		mLoadingSpinner.setVisibility(View.GONE);
		mVideoController.show(10);

		VAST3VideoItem item = getCurrentVideo();

		// Start tracking is sent once for each newly set item; when the flag is set, it is
		// consumed instead so the next preparation tracks normally.
		if (!mDontSendTrackingOnNextResume && item != null) {
			String adType;
			if (getCurrentVideo().isAd) {
				adType = " | preroll";
			} else {
				adType = " | content";
			}

			String secondPart = "app" + " - " + "vod" + " - " + getResources().getString(R.string.app_name) + " - " + mCMSItem.title + adType;
			item.sendStartTracking();
		} else {
			mDontSendTrackingOnNextResume = false;
		}

		// Schedules the first checks at the quartiles of the known duration: 60000 ms gives 15000,
		// 30000 and 45000. The third quartile is computed as duration / 4 * 3, so 10001 gives
		// 7500. An unknown duration uses fixed 2500, 5000 and 7500 ms delays, and MessageHandler
		// keeps re-polling each second until a check passes.
		int duration = mp.getDuration();
		Message midpointMsg = mMidpointHandler.obtainMessage(MIDPOINT),
				firstQuartileMsg = mFirstQuartileHandler.obtainMessage(FIRST_QUARTILE),
				thirdQuartileMsg = mThirdQuartileHandler.obtainMessage(THIRD_QUARTILE);

		if (duration > 0) {
			Log.debug( NonITVVideoNewsItemFragment.class, "onPrepared(): sendMessageDelayed after " + (duration / 2) + "ms");
			mMidpointHandler.sendMessageDelayed(midpointMsg, duration / 2);
			mFirstQuartileHandler.sendMessageDelayed(firstQuartileMsg, duration / 4);
			mThirdQuartileHandler.sendMessageDelayed(thirdQuartileMsg, duration / 4 * 3);
		} else {
			Log.debug(NonITVVideoNewsItemFragment.class, "onPrepared(): sendMessageDelayed after 5000ms");
			mMidpointHandler.sendMessageDelayed(midpointMsg, 5000);

			mFirstQuartileHandler.sendMessageDelayed(firstQuartileMsg, 2500);
			mThirdQuartileHandler.sendMessageDelayed(thirdQuartileMsg, 7500);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.debug( NonITVVideoNewsItemFragment.class, "onCompletion()");
		handleVideoCompleted();
	}
	
	/**
	 * Sends complete tracking for the finished item and cancels its pending checkpoints so they do
	 * not fire against the next item. It then plays the next slot, or reports the end when no
	 * slots remain.
	 */
	private void handleVideoCompleted() {
		VAST3VideoItem nextVideo = getCurrentVideo();
		nextVideo.sendCompleteTracking();

		int duration = mStandardVideoView != null ? Math.max(mStandardVideoView.getDuration(), 0) : 0;

		mMidpointHandler.removeMessages(MIDPOINT);
		mFirstQuartileHandler.removeMessages(FIRST_QUARTILE);
		mThirdQuartileHandler.removeMessages(THIRD_QUARTILE);

        if(mNextVideo < totalVideos()) {
	        mVideoController.setEnabled(false);
	        mLoadingSpinner.setVisibility(View.VISIBLE);
	        playStandardVideoIfNeeded();
        }
		else {
			mListener.onVideoFinished();
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.debug( NonITVVideoNewsItemFragment.class, "onError(), what == " + what + ", extra == " + extra + ", uri == " + getCurrentVideo().url);

		AppAnalytics.getInstance().videoPlaybackError(what,extra); //send analytics stuff here

		VAST3VideoItem nextVideo = getCurrentVideo();
		nextVideo.hasFailed = true;
		nextVideo.sendFailedTracking();

		mMidpointHandler.removeMessages(MIDPOINT);
		mFirstQuartileHandler.removeMessages(FIRST_QUARTILE);
		mThirdQuartileHandler.removeMessages(THIRD_QUARTILE);

		playStandardVideoIfNeeded();
		return true; //return true to prevent the onComplete from ever being called
	}
	

	/**
	 * Following are VideoPlayerControl methods
	 */
	@Override
	public boolean hasClickthrough() {
		// True only when the current item has a non-empty click-through URL.
		VAST3VideoItem i = getCurrentVideo();
		return (i != null && i.clickThruURL != null && !i.clickThruURL.isEmpty()); //NPE check
	}

	@Override
	public boolean canSeek() {
		// Ads cannot be seeked; the main video and any non-ad item can.
		VAST3VideoItem i = getCurrentVideo();
		return (i != null && !i.isAd); //NPE check
	}

	@Override
	public void clickThrough() {
		VAST3VideoItem i = getCurrentVideo();
		// Click tracking is sent before the browser is opened at the click-through URL.
		if (i != null && i.clickThruURL != null && !i.clickThruURL.isEmpty()) { //NPE check
			i.sendClickTracking();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(i.clickThruURL));
			startActivity(browserIntent);
		}
	}


	/**
	 * Returns true once the position passes half the known duration, which stops MessageHandler's
	 * polling; tracking goes only to ads, and only once, through the midpointSent flag. Example:
	 * duration 20000 and position 10001 gives true.
	 */
	public boolean checkForMidpoint() {
		if (mStandardVideoView != null) {
			int cpos = mStandardVideoView.getCurrentPosition();
			int duration = mStandardVideoView.getDuration();
			if (duration > 0 && cpos > duration / 2) {
				VAST3VideoItem i = getCurrentVideo();
				if (i != null && i.isAd && !i.midpointSent) { //NPE check
					i.sendMidpointTracking();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Same pattern as the midpoint check, at a quarter of the duration, guarded by
	 * firstQuartileSent.
	 */
	public boolean checkForFirstQuartile() {
		if (mStandardVideoView != null) {
			int cpos = mStandardVideoView.getCurrentPosition();
			int duration = mStandardVideoView.getDuration();
			if (duration > 0 && cpos > duration / 4) {
				VAST3VideoItem i = getCurrentVideo();
				if (i != null && i.isAd && !i.firstQuartileSent) { //NPE check
					i.sendFirstQuartileTracking();
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same pattern at duration / 4 * 3, guarded by thirdQuartileSent.
	 */
	public boolean checkForThirdQuartile() {
		if (mStandardVideoView != null) {
			int cpos = mStandardVideoView.getCurrentPosition();
			int duration = mStandardVideoView.getDuration();
			if (duration > 0 && cpos > (duration / 4 * 3) ) {
				VAST3VideoItem i = getCurrentVideo();
				if (i != null && i.isAd && !i.thirdQuartileSent) { //NPE check
					i.sendThirdQuartileTracking();
				}
				return true;
			}
		}
		return false;
	}


	@Override
	public void onDestroyView() {

		// The iframe WebView is paused, detached from its parent and destroyed, and the field is
		// cleared so it is not reused.
		if(mYouTubeVideoView != null){
			mYouTubeVideoView.onPause();

			ViewGroup parent = (ViewGroup)mYouTubeVideoView.getParent();
			if (null!= parent) {
				parent.removeView(mYouTubeVideoView);
			}

			mYouTubeVideoView.destroy();
			mYouTubeVideoView = null;
		}
		// Close tracking is sent only for an ad that is still current and has not failed.
		VAST3VideoItem item = getCurrentVideo();
		if (item != null) {
			if(item.isAd && !item.hasFailed) {
				item.sendCloseTracking();
			}
		}

		super.onDestroyView();
	}

	private void playYouTubeVideoIfNeeded(String id) {

		Log.debug(NonITVVideoNewsItemFragment.class, "playYouTubeVideoIfNeeded()");
		// The config template gets its first %d replaced with "100%", every other %d with the
		// screen's x dimension converted to dp, and each %@ with the video id.
		int px_height = GameUtils.getScreenDimensions().x;
		int alt_height = GameUtils.PxToDp(px_height);

		String fixed_iframe = Config.getString("you-tube-embed-html");
		fixed_iframe = fixed_iframe.replaceFirst("%d", "100%");
		fixed_iframe = fixed_iframe.replace("%d", alt_height+"");
		fixed_iframe = fixed_iframe.replace("%@", id);

		String mimeType = "text/html";
		String encoding = "UTF-8";
		// JavaScript is enabled for the embedded player, plugins are allowed on demand below API
		// 18, and the page is fitted to the view with a transparent background.
		mYouTubeVideoView.setWebChromeClient(new WebChromeClient() {});
		mYouTubeVideoView.setWebViewClient(new MyWebViewClient());
		mYouTubeVideoView.getSettings().setJavaScriptEnabled(true);

		if (Build.VERSION.SDK_INT < 18){
			mYouTubeVideoView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		}
		mYouTubeVideoView.getSettings().setUseWideViewPort(true);
		mYouTubeVideoView.getSettings().setLoadWithOverviewMode(true);
		mYouTubeVideoView.setBackgroundColor(0x00000000);
		mYouTubeVideoView.loadDataWithBaseURL(null, fixed_iframe, mimeType, encoding, null);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {

		// The video is only cued when the player was not restored and an id exists; cueVideo loads
		// without playing, and onLoaded then starts playback.
		if (!wasRestored && mURL != null && !mURL.isEmpty()) {
			mPlayer = player;
			player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
			player.setFullscreenControlFlags(9);
			player.setFullscreen(true);
			player.setPlayerStateChangeListener(this);
			player.cueVideo(mURL);
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
		Log.debug(NonITVVideoNewsItemFragment.class, "YouTube initialisation failed");
		mPlayer = null;
		// A recoverable error shows the YouTube error dialog; anything else is logged to analytics
		// and closes the host activity.
		if (error.isUserRecoverableError() && getActivity() != null) {
			error.getErrorDialog(getActivity(), 1).show();
		} else {
			AppAnalytics.getInstance().youTubeInitializationFailure(error.ordinal());
			if (getActivity() != null) getActivity().finish();
		}
	}

	@Override
	public void onAdStarted() {
		// No-op.
	}

	@Override
	public void onError(YouTubePlayer.ErrorReason error) {
		// Called when YouTube playback fails.
		AppAnalytics.getInstance().youTubePlaybackError(error.ordinal());
		// Any YouTube playback error is logged and closes the host activity.
		if (getActivity() != null) getActivity().finish();
	}

	@Override
	public void onLoaded(String videoId) {
		// Plays the video cued in onInitializationSuccess, which is also where mPlayer is set.
		mPlayer.play();
		if(mCMSItem != null) {
			AppAnalytics.getInstance().videoViewedByFilter(mCMSItem.id, mCmsItemCategory);
		}
	}

	@Override
	public void onLoading() {
		// No-op.
	}

	@Override
	public void onVideoEnded() {
		// The end of a YouTube video closes the host activity.
		if (getActivity() != null) getActivity().finish();
	}

	@Override
	public void onVideoStarted() {
		// No-op.
	}

	/****************************
	 *     	Nested Classes		*
	 * **************************/

	/**
	 * Used to handle Handler callbacks in the
	 * correct lifecycle of the Fragment.
	 */
	private static class MessageHandler extends Handler {
		/**
		 * A weak reference lets delayed messages be dropped once the fragment is collected,
		 * instead of keeping it alive.
		 */
		private final WeakReference<NonITVVideoNewsItemFragment> mFragment;

		MessageHandler(NonITVVideoNewsItemFragment frag) {
			mFragment = new WeakReference<NonITVVideoNewsItemFragment>(frag);
		}

		@Override
		public void handleMessage(Message msg) {
			NonITVVideoNewsItemFragment frag = mFragment.get();
			if (frag != null) {
				// Each checkpoint re-posts itself every second until its check returns true; a
				// POSITION message, once received, re-posts itself every 60 seconds and does
				// nothing else.
				switch(msg.what) {
					case MIDPOINT:
						boolean is_mid = frag.checkForMidpoint();
						if (!is_mid) {
							sendMessageDelayed(obtainMessage(MIDPOINT), 1 * 1000);
						}
						break;
					case FIRST_QUARTILE: //TODO: possibly convert these into a single delayed method (for space)
						boolean is_first_quartile = frag.checkForFirstQuartile();
						if (!is_first_quartile) {
							sendMessageDelayed(obtainMessage(FIRST_QUARTILE), 1 * 1000);
						}
						break;
					case THIRD_QUARTILE:
						boolean is_third_quartile = frag.checkForThirdQuartile();
						if (!is_third_quartile) {
							sendMessageDelayed(obtainMessage(THIRD_QUARTILE), 1 * 1000);
						}
						break;
					case POSITION:
						sendMessageDelayed(obtainMessage(POSITION), 60 * 1000);
						break;
				}
			}
		}
	}

	public class MyWebViewClient extends WebViewClient {

		/**
		 * Every navigation is loaded inside the same WebView, and returning true marks the URL as
		 * handled.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

}
