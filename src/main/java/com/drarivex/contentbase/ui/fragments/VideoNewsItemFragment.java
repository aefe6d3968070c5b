/*
 * Plays a news item's video in one of three ways: a YouTube embed page in a WebView, a native
 * YouTube player fragment, or a VideoView that runs a playlist of VAST ad slots around the main
 * video. On the VideoView path, mVideoItems holds one entry per slot (pre-rolls, then the main
 * video, then post-rolls), and null means that slot has not been fetched yet. Ad slots are fetched
 * one at a time on a background task and stored back on the main thread. playStandardVideoIfNeeded
 * then walks forward from mNextVideo, passing over failed or empty entries. Media player callbacks
 * move the playlist on, send tracking through VideoItem and schedule a midpoint check through a
 * weak-reference Handler; when the playlist runs out the host is told through
 * VideoNewsItemFragmentListener, while the YouTube paths finish the activity instead.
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
import com.drarivex.contentbase.ui.utils.VASTFeedParser;
import com.drarivex.contentbase.ui.utils.VideoItem;
import com.drarivex.contentbase.ui.views.VideoControllerView;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.types.NewsItemDetails;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Serves as the backend for the controller and as the listener for both VideoView and YouTube
 * player events, so all these callbacks share the fields below; onAttach requires the host
 * activity to implement VideoNewsItemFragmentListener.
 */
public class VideoNewsItemFragment extends NewsItemFragment implements VideoControllerView.VideoPlayerControl, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener {

    /**
     * Keeps link navigation inside the same WebView by loading the URL here and returning true,
     * instead of handing it to another app.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Message code the Handler uses for midpoint checks; handleVideoCompleted and onError cancel
     * pending messages with this code.
     */
    private static final int MIDPOINT = 1;

    private PersistentCookieStore mCookieStore;
    private WebView mYouTubeVideoView;
    private VideoView mStandardVideoView;
    private View mLoadingSpinner;
    private VideoControllerView mVideoController;
    private List<VideoItem> mVideoItems;
    private VideoNewsItemFragmentListener mListener;
    private NewsItemDetails mCMSItem;

    /**
     * Index of the slot now playing, or -1 before any slot has started; getCurrentVideo returns
     * null while it is -1.
     */
    private int mCurrentVideo = -1;
    /**
     * Index of the next slot to try; it only increases, and once it reaches totalVideos() the
     * playlist is over.
     */
    private int mNextVideo = 0;
    /**
     * Playback position in ms that pause() saves and onResume() seeks back to.
     */
    private int mPausePosition = 0;

    private final Handler mHandler = new MessageHandler(this);
    /**
     * Set by pause() so that the onPrepared which follows the next resume does not send start
     * tracking for the same item again; onPrepared clears it.
     */
    private boolean mDontSendTrackingOnNextResume = false;

    @Override
    public void onResume() {

        // Paired with endVideoViewOnScreen in onPause, so the two calls bracket the time the video
        // is on screen.
        AppAnalytics.getInstance().startVideoViewOnScreen();

        // Only the standard path creates a VideoView; on the YouTube paths it stays null and this
        // is skipped.
        if(mStandardVideoView != null) {
            mStandardVideoView.seekTo(mPausePosition);
            mStandardVideoView.resume();
            mStandardVideoView.start();
        }
        super.onResume();
    }

    @Override
    public void onPause() {

        AppAnalytics.getInstance().endVideoViewOnScreen();

        // Saves the position and sets the tracking flag that onResume and onPrepared rely on.
        pause();

        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails fast with a clear message if the host activity cannot receive onVideoFinished.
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

        // Whether a YOUTUBE rendition exists decides the path: present means one of the YouTube
        // players, absent means the VideoView with ad slots.
        NewsItemDetails.NewsVideo rend = getNewsItemDetails().renditionForQuality(NewsItemDetails.VideoQuality.YOUTUBE);

        // Must be set before populateViewDetailsForStandard runs, because preRolls(), postRolls()
        // and totalVideos() all dereference it.
        mCMSItem = newsItemDetails;

        if (rend != null) {

            // The YOUTUBE_IFRAME bool resource chooses the WebView embed over the native player
            // fragment.
            boolean use_iframe = getResources().getBoolean(R.bool.YOUTUBE_IFRAME);

            if(use_iframe) {
                populateViewDetailsForYouTubeIFrame(view, newsItemDetails);
            }
            else {
                populateViewDetailsForYouTube(view, newsItemDetails);
            }
        }
        else {
            populateViewDetailsForStandard(view, newsItemDetails);
        }
    }

    void populateViewDetailsForYouTube(View view, NewsItemDetails newsItemDetails) {

        // Adds the player fragment to the videoNewsItemFragment container and initialises it with
        // the configured API key; the result comes back in onInitializationSuccess or
        // onInitializationFailure. commitAllowingStateLoss lets the add go through even after the
        // activity state has been saved.
        YouTubePlayerSupportFragment player_frag = YouTubePlayerSupportFragment.newInstance();

        if(getActivity() != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            ft.add(R.id.videoNewsItemFragment, player_frag);
            ft.commitAllowingStateLoss();
            player_frag.initialize(Config.getString("youtube-api-key"), this);
        }

        // mURL holds the first rendition's url, which the player cues as a video id; with no
        // renditions it stays empty and onInitializationSuccess does nothing.
        mURL = "";

        if (newsItemDetails != null && newsItemDetails.renditions != null && newsItemDetails.renditions.length > 0 ) {
            mURL = newsItemDetails.renditions[0].url;
        }
    }

    void populateViewDetailsForYouTubeIFrame(View view, NewsItemDetails newsItemDetails) {

        // The first rendition's url is used as the id put into the embed HTML; with no renditions
        // the WebView is shown but nothing is loaded.
        mYouTubeVideoView = (WebView) view.findViewById(R.id.videoNewsItemIFrame);

        mYouTubeVideoView.setVisibility(View.VISIBLE);

        if(newsItemDetails.renditions.length > 0) {
            String url = newsItemDetails.renditions[0].url;

            playYouTubeVideoIfNeeded(url);
        }

    }

    void populateViewDetailsForStandard(View view, NewsItemDetails newsItemDetails) {

        setDismissable(false);

        mStandardVideoView = (VideoView) view.findViewById(R.id.videoNewsItemStandard);
        mStandardVideoView.setOnPreparedListener(this);
        mStandardVideoView.setOnCompletionListener(this);
        mStandardVideoView.setOnErrorListener(this);
        mStandardVideoView.setVisibility(View.VISIBLE);

        // The same cookie store is set on each ad request's HTTP client, so cookies from one
        // slot's response are sent with the next.
        mCookieStore = new PersistentCookieStore(getActivity());

        mLoadingSpinner = view.findViewById(R.id.videoLoadingSpinner);
        mLoadingSpinner.setVisibility(View.VISIBLE);

        // Example: with 2 pre-rolls and 1 post-roll, totalVideos() is 4; slots 0 and 1 are ads,
        // slot 2 is the main video and slot 3 a post-roll. Every slot starts as null, which means
        // not fetched yet.
        mVideoItems = new ArrayList<>(totalVideos());
        for (int i = 0; i < totalVideos(); i++) {
            mVideoItems.add(null);
        }

        // Insert the always present main video item
        VideoItem item = new VideoItem();
        item.url = getMainVideoURL(newsItemDetails);
        // The main video sits at index preRolls(); with block_adverts set, that index is 0 and it
        // is the only slot.
        mVideoItems.set(preRolls(), item);

        // Set up the media controllers
        try {
            mVideoController = new VideoControllerView(getActivity());
            mVideoController.setMediaPlayer(this);
            // The controller overlays the video's parent; the cast throws if that parent is not a
            // FrameLayout, and the catch below handles it.
            mVideoController.setAnchorView((FrameLayout) mStandardVideoView.getParent());

            AppAnalytics.getInstance().goodItemForMainVideo();

            // Hook up the listeners
            mStandardVideoView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!mVideoController.isShowing())
                            mVideoController.show();
                        return true;
                    }
                    return false;
                }
            });

            mVideoController.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (mVideoController.isShowing())
                            mVideoController.hide();
                        return true;
                    }
                    return false;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // Setup failures go to the error path inherited from NewsItemFragment, but the
            // playlist still starts below.
            onError(ServerRequest.ServerRequestListener.ErrorType.GENERAL, e);
        }

        // Fetches slot 0 only if it is an ad slot, then tries to play: this either starts slot 0
        // or returns and waits for the fetch to finish.
        requestNextVideo(0);
        playStandardVideoIfNeeded();
    }

    /**
     * Only ad slots are fetched; the main slot is filled during setup, so calls for it or for an
     * index past the end do nothing.
     */
    private void requestNextVideo(int slot) {
        Log.debug(getClass(), "requestNextVideo(): slot - " + slot);

        if (isPreroll(slot) || isPostroll(slot))
            requestAdSlot(slot);
    }

    /**
     * Post-roll slots lie strictly after the main slot: with 2 pre-rolls and 2 post-rolls, slots 3
     * and 4.
     */
    private boolean isPostroll(int slot) {
        return (slot > preRolls()) && (slot < totalVideos());
    }

    /**
     * Builds the slot's ad-server URL, then fetches and parses the VAST response off the main
     * thread. If the URL cannot be built, a failed item is stored at once so the playlist can move
     * past the slot.
     */
    private void requestAdSlot(final int slot) {

        Log.debug(getClass(), "requestAdSlot(): slot - " + slot);

        URL url = null;

        try {
            if (isPreroll(slot)) {
                url = new URL(preAdURL(slot));
            } else {
                // Turns a slot index into a post-roll index: with 2 pre-rolls, slot 3 becomes
                // post-roll 0 and slot 4 becomes post-roll 1.
                url = new URL(postAdURL(slot - preRolls() - 1));
            }
        } catch (MalformedURLException e) {
            Log.error(getClass(), e.getLocalizedMessage());
            AppAnalytics.getInstance().onHandledException(e);
        }

        if (url == null) {
            VideoItem item = new VideoItem();
            item.hasFailed = true;
            mVideoItems.set(slot, item);
        } else {

            // A local task class captures slot for onPostExecute. Every exit other than a parsed
            // 2xx response returns a placeholder marked hasFailed.
            class RetrieveAdTask extends AsyncTask<URL, Void, VideoItem> {
                @Override
                protected VideoItem doInBackground(URL... url) {
                    DefaultHttpClient client = new DefaultHttpClient();
                    client.setCookieStore(mCookieStore);
                    VideoItem item;
                    try {
                        HttpGet request = new HttpGet(url[0].toURI());
                        request.setHeader("User-Agent", Config.getString("server-user-agent-android"));
                        HttpResponse response = client.execute(request);

                        // Integer division accepts any 2xx status: 200/100 and 204/100 both give
                        // 2, while 302/100 gives 3 and takes the failure branch.
                        if (response.getStatusLine().getStatusCode() / 100 == 2) {
                            VASTFeedParser vast = new VASTFeedParser();
                            item = vast.parse(response.getEntity().getContent());
                            return item;
                        }
                        else {
                            String failedUrl = url[0].toString();
                            int statusCode = response.getStatusLine().getStatusCode();
                            AppAnalytics.getInstance().advertRequestAdSlotHttpException(statusCode, failedUrl);

                            HttpResponseException adFail = new HttpResponseException(statusCode, failedUrl);
                            AppAnalytics.getInstance().onHandledException(adFail);
                        }


                    } catch (Exception e) {
                        Log.error(getClass(), e.getLocalizedMessage());
                        AppAnalytics.getInstance().onHandledException(e);
                        AppAnalytics.getInstance().advertRequestAdSlotException(e.getLocalizedMessage(), url[0].toString());
                    } finally {
                        // Runs on success, non-2xx and exception alike, so each request's client
                        // is shut down.
                        client.getConnectionManager().shutdown();
                    }

                    // Mark the item as failed. The load code will skip it
                    item = new VideoItem();
                    item.hasFailed = true;
                    return item;
                }

                @Override
                protected void onPostExecute(VideoItem result) {
                    // onPostExecute runs on the main thread, the same thread as the playback code;
                    // the play call then resumes a playlist that was waiting on this slot.
                    mVideoItems.set(slot, result);
                    playStandardVideoIfNeeded();
                }
            }

            new RetrieveAdTask().execute(url);
        }
    }

    /**
     * Depends on mCMSItem, so it is only valid after populateViewDetails has run.
     */
    private int totalVideos() {
        return (preRolls() + 1 + postRolls());
    }

    private int preRolls() {
        // block_adverts removes all ad slots; otherwise the counts come from the
        // prerollads-android and postrollads-android config keys.
        return (mCMSItem.block_adverts ? 0 : Config.getInteger("prerollads-android"));
    }

    private int postRolls() {
        return (mCMSItem.block_adverts ? 0 : Config.getInteger("postrollads-android"));
    }

    private void playStandardVideoIfNeeded() {

        Log.debug(getClass(), "playVideoIfNeeded()");

        // Stops whatever is playing before the next slot is chosen.
        if (mStandardVideoView.isPlaying()) {
            Log.debug(getClass(), "playVideoIfNeeded(): mStandardVideoView.stopPlayback()");
            mStandardVideoView.stopPlayback();
        }

        // Loops so that several failed slots can be passed over in one call; each failure requests
        // the following slot, which may still be null and end the call until its task finishes.
        while (mNextVideo < totalVideos()) {
            VideoItem item = mVideoItems.get(mNextVideo);

            // Item not here yet. We'll get called again to re-check when it arrives
            if (item == null) {
                Log.debug(getClass(), "playVideoIfNeeded(): Hasn't been retrieved yet");
                return;
            }

            // Item load error. Skip this item
            if (item.hasFailed) {
                Log.debug(getClass(), "playVideoIfNeeded(): item.hasFailed");
                mNextVideo++;
                requestNextVideo(mNextVideo);
                continue;
            }

            // mNextVideo moves on before playback starts, so completion, skip and error handling
            // all continue from the following slot.
            mCurrentVideo = mNextVideo;
            mNextVideo++;

            // Was a skip ad tag when parsing VAST? Then handle immediately
            if (item.isSkipAd) {
                Log.debug(getClass(), "playVideoIfNeeded(): skipping due to <ad id=\"SKIPAD\">");
                item.sendSkipAdTracking();
                handleVideoSkipped();
                return;
            }

            // No URL? Then there is nothing to play
            if (item.url == null || item.url.isEmpty()) {
                handleVideoSkipped();
                return;
            }

            // Go time
            Log.debug(getClass(), "playVideoIfNeeded(): " + item.url);
            // setVideoURI prepares the media asynchronously; onPrepared then hides the spinner,
            // sends start tracking and schedules the midpoint check.
            mStandardVideoView.setVideoURI(Uri.parse(item.url));
            mStandardVideoView.start();

            // Only the main video, not an ad, counts as a viewed item for analytics.
            if(mCMSItem != null && !item.isAd){
                AppAnalytics.getInstance().videoViewedByFilter(mCMSItem.id, mCmsItemCategory);
            }

            return;
        }

        Log.debug(getClass(), "playVideoIfNeeded(): fell through (not good)");
        // Reached when the loop runs past the last slot, for example when every remaining slot
        // failed; the host is told playback is over.
        mListener.onVideoFinished();
    }

    /**
     * Parses "HH:mm:ss" as a UTC time of day, so getTime is the elapsed time: "00:01:30" gives
     * 90000 ms, which returns 90 seconds. A null, empty or unparseable value returns 0.
     */
    private long retrieveVideoDuration(VideoItem item) {
        long duration = 0;
        if (item.duration != null && !item.duration.isEmpty()) {
            DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date = null;

            try {
                date = dateFormat.parse(item.duration);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (date != null) {
                duration = date.getTime() / 1000;
            }
        }

        return duration;
    }

    private boolean isPreroll(int slot) {
        // Pre-roll slots are 0 to preRolls()-1.
        return slot < preRolls();
    }

    private String preAdURL(int pre_slot) {
        String url;

        if (Utils.isTablet()) {
            url = Config.getString("video-adserver-path-android-tablet");
        } else {
            url = Config.getString("video-adserver-path-android");
        }

        // The last pre-roll gets the sponsor postfix and earlier ones the ad postfix: with 2
        // pre-rolls, slot 0 is an ad and slot 1 the sponsor.
        if (pre_slot < preRolls() - 1) {
            url += Config.getString("video-ad-preroll-postfix");
        } else {
            url += Config.getString("video-sponsor-preroll-postfix");
        }

        // String.format puts a fresh random long into the format specifier of the configured
        // string, so repeated requests carry different values.
        Random rand = new Random();
        long rand_num = rand.nextLong();
        return String.format(url, rand_num);
    }

    private String postAdURL(int post_slot) {
        String url;
        if (Utils.isTablet()) {
            url = Config.getString("video-adserver-path-android-tablet");
        } else {
            url = Config.getString("video-adserver-path-android");
        }

        // Post-roll slot 0 is the sponsor slot, whereas for pre-rolls
        // the sponsor is the last slot
        if (post_slot == 0) {
            url += Config.getString("video-sponsor-postroll-postfix");
        } else {
            url += Config.getString("video-ad-postroll-postfix");
        }

        Random rand = new Random();
        long rand_num = rand.nextLong();
        return String.format(url, rand_num);
    }

    protected boolean allowSeeking() {
        // Before any slot has started there is no item, so seeking is refused; after that the
        // current item's allowSeek decides.
        if (mCurrentVideo < 0)
            return false;

        VideoItem item = getCurrentVideo();
        return (item != null ? item.allowSeek : false);
    }

    String getMainVideoURL(NewsItemDetails newsItemDetails) {
        String url = "";

        // Wi-Fi picks the HIGH rendition and other networks the LOW one; if that rendition is
        // missing the URL stays empty, and playStandardVideoIfNeeded treats it as a skip.
        if (Utils.hasWifi()) {
            NewsItemDetails.NewsVideo rend = newsItemDetails.renditionForQuality(NewsItemDetails.VideoQuality.HIGH);
            if (rend != null)
                url = rend.url;
        } else {
            NewsItemDetails.NewsVideo rend = newsItemDetails.renditionForQuality(NewsItemDetails.VideoQuality.LOW);
            if (rend != null)
                url = rend.url;
        }

        return url;
    }

    private VideoItem getCurrentVideo() {
        // Returns null until the first slot starts, which is why callers check for null.
        return (mCurrentVideo >= 0 ? mVideoItems.get(mCurrentVideo) : null);
    }

    /***** Media Controller callbacks *****/
    @Override
    public boolean canPause() {
        // Each controller callback checks for a null VideoView, since the YouTube paths never
        // create one, and returns a neutral value in that case.
        return (mStandardVideoView != null ? mStandardVideoView.canPause() : false);
    }

    @Override
    public int getBufferPercentage() {
        return (mStandardVideoView != null ? mStandardVideoView.getBufferPercentage() : 0);
    }

    @Override
    public int getCurrentPosition() {
        return (mStandardVideoView != null ? mStandardVideoView.getCurrentPosition() : 0);
    }

    @Override
    public int getDuration() {
        return (mStandardVideoView != null ? mStandardVideoView.getDuration() : 0);
    }

    @Override
    public boolean isPlaying() {
        return (mStandardVideoView != null ? mStandardVideoView.isPlaying() : false);
    }

    @Override
    public void pause() {
        if (mStandardVideoView != null) {
            mStandardVideoView.pause();
            // The position is saved after pausing so onResume can seek back to exactly this point.
            mPausePosition = mStandardVideoView.getCurrentPosition();
            mDontSendTrackingOnNextResume = true;
        }
    }

    @Override
    public void seekTo(int pos) {
        if (mStandardVideoView != null)
            mStandardVideoView.seekTo(pos);
    }

    @Override
    public void start() {
        if (mStandardVideoView != null)
            mStandardVideoView.start();
    }
    /*********************************/

    /**** Video View callbacks *****/
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.debug(getClass(), "onPrepared(): " + mp.getVideoWidth() + "x" + mp.getVideoHeight());

        mVideoController.setEnabled(true);
        mLoadingSpinner.setVisibility(View.GONE);
        mVideoController.show(10);

        VideoItem item = getCurrentVideo();

        // Start tracking is sent once per prepare, except for the prepare that follows a resume
        // after pause().
        if(!mDontSendTrackingOnNextResume) {
            item.sendStartTracking();
        } else {
            mDontSendTrackingOnNextResume = false;
        }

        // Schedules the midpoint check for half the duration: 30000 ms gives 15000 ms. If the
        // duration is unknown (0 or less), the first check comes after 5000 ms, and the handler
        // then retries every 1000 ms until the halfway point passes.
        int duration = mp.getDuration();
        Message msg = mHandler.obtainMessage(MIDPOINT);
        if (duration > 0) {
            Log.debug(getClass(), "onPrepared(): sendMessageDelayed after " + (duration / 2) + "ms");
            mHandler.sendMessageDelayed(msg, duration / 2);
        } else {
            Log.debug(getClass(), "onPrepared(): sendMessageDelayed after 5000ms");
            mHandler.sendMessageDelayed(msg, 5000);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.debug(getClass(), "onCompletion()");
        handleVideoCompleted();
    }

    /**
     * Sends complete tracking and cancels any pending midpoint check so it cannot fire against the
     * next item, then either moves to the next slot or tells the host playback is over.
     */
    private void handleVideoCompleted() {
        getCurrentVideo().sendCompleteTracking();
        mHandler.removeMessages(MIDPOINT);

        if (mNextVideo < totalVideos()) {
            mVideoController.setEnabled(false);
            mLoadingSpinner.setVisibility(View.VISIBLE);
            requestNextVideo(mNextVideo);
            playStandardVideoIfNeeded();
        } else {
            mListener.onVideoFinished();
        }
    }

    /**
     * Same flow as completion but without tracking; used for skip-ad items and items with no URL.
     */
    private void handleVideoSkipped() {
        if (mNextVideo < totalVideos()) {
            mVideoController.setEnabled(false);
            mLoadingSpinner.setVisibility(View.VISIBLE);
            requestNextVideo(mNextVideo);
            playStandardVideoIfNeeded();
        } else {
            mListener.onVideoFinished();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Sends failed tracking, marks the item, cancels the midpoint check and continues with the
        // next slot.
        Log.debug(getClass(), "onError()");

        AppAnalytics.getInstance().videoPlaybackError(what, extra);

        // Mark the item as failed. The load code will skip it
        getCurrentVideo().sendFailedTracking();
        getCurrentVideo().hasFailed = true;
        mHandler.removeMessages(MIDPOINT);
        requestNextVideo(mNextVideo);
        playStandardVideoIfNeeded();

        // The error has been handled here, so onCompletion() is not called
        return true;
    }

    @Override
    public boolean hasClickthrough() {
        VideoItem i = getCurrentVideo();
        return (i != null && i.clickThruURL != null && !i.clickThruURL.isEmpty());
    }

    @Override
    public boolean canSeek() {
        // Seeking is offered only for items that are not ads, and never before a slot has started.
        VideoItem i = getCurrentVideo();
        return (i != null && !i.isAd);
    }

    @Override
    public void clickThrough() {
        // Opens the ad's click-through URL in whatever app handles ACTION_VIEW.
        VideoItem i = getCurrentVideo();
        if (i != null && i.clickThruURL != null && !i.clickThruURL.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(i.clickThruURL));
            startActivity(intent);
        }
    }

    /**
     * Returns true once playback passes half the duration, which stops the handler's retries.
     * Midpoint tracking is sent at most once per ad through midpointSent, and non-ad items return
     * true without sending anything.
     */
    boolean checkForMidpoint() {
        if (mStandardVideoView != null) {
            int position = mStandardVideoView.getCurrentPosition();
            int duration = mStandardVideoView.getDuration();
            if ((duration > 0) && (position > (duration / 2))) {

                VideoItem i = getCurrentVideo();

                if (i != null && i.isAd && !i.midpointSent)
                    i.sendMidpointTracking();

                return true;
            }
        }

        return false;
    }
    /*********************************/


    @Override
    public void onDestroyView() {

        // The WebView is paused, removed from its parent, destroyed and cleared in that order, so
        // later code sees no WebView.
        if(mYouTubeVideoView != null){
            mYouTubeVideoView.onPause();

            ViewGroup vg = (ViewGroup)(mYouTubeVideoView.getParent());
            if(vg != null){
                vg.removeView(mYouTubeVideoView);
            }

            mYouTubeVideoView.destroy();
            mYouTubeVideoView = null;

        }

        super.onDestroyView();
    }

    /**
     * Static and holding only a weak reference, so pending delayed messages do not keep the
     * fragment alive; messages that arrive after the fragment is gone are dropped.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<VideoNewsItemFragment> mFragment;

        MessageHandler(VideoNewsItemFragment frag) {
            mFragment = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoNewsItemFragment frag = mFragment.get();
            if (frag != null) {
                switch (msg.what) {
                    case MIDPOINT:
                        // Until the midpoint is reached, the same check is posted again one second
                        // later.
                        if (!frag.checkForMidpoint())
                            sendMessageDelayed(obtainMessage(MIDPOINT), 1000);
                        break;
                }
            }
        }
    }

    /**
     * Builds the embed HTML from a config template and loads it into the WebView.
     */
    private void playYouTubeVideoIfNeeded(String id) {

        Log.debug(getClass(), "playYouTubeVideoIfNeeded()");

        int width = 100;
        int height = GameUtils.PxToDp( GameUtils.getScreenDimensions().x);

        // First placeholder is the width, second the height
        String html = Config.getString("you-tube-embed-html");
        // Placeholders are filled in order: the first "%d" becomes "100%", the second becomes the
        // screen width passed through GameUtils.PxToDp, and every "%@" becomes the id.
        html = html.replaceFirst("%d", width + "%");
        html = html.replaceFirst("%d", height + "");
        html = html.replace("%@", id);

        String mime = "text/html";
        String encoding = "UTF-8";

        WebChromeClient webChromeClient = new WebChromeClient() {};
        mYouTubeVideoView.setWebChromeClient(webChromeClient);
        mYouTubeVideoView.setWebViewClient(new MyWebViewClient());

        // The embed page needs JavaScript; plugin state is only set below API 18.
        mYouTubeVideoView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT < 18) {
            mYouTubeVideoView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        }

        mYouTubeVideoView.getSettings().setUseWideViewPort(true);
        mYouTubeVideoView.getSettings().setLoadWithOverviewMode(true);

        mYouTubeVideoView.setBackgroundColor(0x00000000);

        // With a null base URL, the HTML string is loaded directly as the page.
        mYouTubeVideoView.loadDataWithBaseURL(null, html, mime, encoding, null);
    }

    /**
     * Request code passed to the recoverable-error dialog.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    private String mURL;
    private YouTubePlayer mPlayer;

    /* YouTubePlayer.OnInitializedListener */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // Restored players are left alone. cueVideo loads the video without playing it, and play
        // starts in onLoaded.
        if (!wasRestored) {

            if(mURL != null && !mURL.isEmpty()) {
                mPlayer = player;

                player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                player.setFullscreenControlFlags(9);
                player.setFullscreen(true);
                player.setPlayerStateChangeListener(this);
                player.cueVideo(mURL);
            }
        }

    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
        Log.debug(getClass(), "YouTube initialisation failed");
        mPlayer = null;
        // A user-recoverable error shows the platform dialog; any other failure is logged to
        // analytics and the activity is finished.
        if (error.isUserRecoverableError() && getActivity() != null) {
            error.getErrorDialog(getActivity(), RECOVERY_DIALOG_REQUEST).show();
        } else {
            AppAnalytics.getInstance().youTubeInitializationFailure(error.ordinal());
            if(getActivity() != null){
                getActivity().finish();
            }
        }
    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onError(YouTubePlayer.ErrorReason error) {

        // On the native YouTube path, playback errors and the end of the video finish the host
        // activity, while the standard path notifies the listener instead.
        AppAnalytics.getInstance().youTubePlaybackError(error.ordinal());

        if(getActivity() != null){
            getActivity().finish();
        }
    }

    @Override
    public void onLoaded(String videoId) {
        // mPlayer is set in onInitializationSuccess before cueVideo, so it is available when this
        // callback arrives.
        mPlayer.play();
        if(mCMSItem != null){
            AppAnalytics.getInstance().videoViewedByFilter(mCMSItem.id, mCmsItemCategory);
        }
    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onVideoEnded() {
        if(getActivity() != null){
            getActivity().finish();
        }
    }

    @Override
    public void onVideoStarted() {

    }

}
