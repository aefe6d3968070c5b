/*
 * Plays a news video article along with its title, date and HTML body. When the article has a
 * rendition for YouTube quality, the video plays either in an embedded YouTube player fragment or
 * in a web view that loads a configured iframe template; otherwise it plays in a native VideoView.
 * On the native path, the videos form one ordered list of slots: pre-roll adverts, then the main
 * video, then post-roll adverts. Each advert slot is fetched from a VAST feed only when playback
 * reaches it. playStandardVideoIfNeeded walks the list from mNextVideo and starts the first slot
 * that is ready. The completion, error and skip callbacks each move to the next slot, and when
 * none remain the listener or the host activity is told.
 */
package com.drarivex.contentbase.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.loopj.android.http.PersistentCookieStore;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.news.NewsItemStateStore;
import com.drarivex.contentbase.ui.utils.VASTFeedParser;
import com.drarivex.contentbase.ui.utils.VideoItem;
import com.drarivex.contentbase.ui.views.VideoControllerViewNew;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.utils.DateUtils;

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
 * Serves as the player control for its VideoControllerViewNew, the listener for the native
 * MediaPlayer and the listener for the YouTube player, so one instance drives every playback path.
 */
public class VideoNewsItemNewFragment extends NewsItemFragment implements VideoControllerViewNew.VideoPlayerControl,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener,
        VideoControllerViewNew.FullscreenListener {
    /**
     * Set in populateViewDetails. preRolls and postRolls read block_adverts from it, so it must be
     * set before any slot arithmetic runs.
     */
    private NewsItemDetails mCMSItem;

    /**
     * The host activity, cast in onAttach. It is told when the last native slot has finished.
     */
    private VideoNewsItemFragmentListener mListener;

    private VideoView mStandardVideoView;
    private WebView mVideoMainTextWebview;
    private WebView mYouTubeVideoView;
    /**
     * Slot list for native playback, sized totalVideos(). A null entry means that slot's advert
     * has not been fetched yet, and a hasFailed entry is skipped.
     */
    private List<VideoItem> mVideoItems;
    /**
     * Index of the slot now playing. -1 means nothing has started, and getCurrentVideo then
     * returns null.
     */
    private int mCurrentVideo = -1;
    /**
     * Index of the next slot to try. It only ever moves forward, and reaching totalVideos() means
     * the queue is spent.
     */
    private int mNextVideo = 0;
    /**
     * Playback position saved by pause(), in milliseconds, so that onResume can seek back to it.
     */
    private int mPausePosition = 0;
    /**
     * Shared by every advert request so cookies persist between ad-server calls. It stays null
     * when the disable_cookie_store resource is set.
     */
    private PersistentCookieStore mCookieStore;
    private FrameLayout mControlsContainer;
    private View mLoadingSpinner;
    private VideoControllerViewNew mVideoController;
    /**
     * The Message.what code for the midpoint polling timer that mHandler runs.
     */
    private static final int MIDPOINT = 1;
    /**
     * Holds the fragment only through a WeakReference, so delayed messages still queued do not
     * keep a destroyed fragment alive.
     */
    private final Handler mHandler = new MessageHandler(this);
    /**
     * Set by pause(), and cleared by start() or read and cleared by the next onPrepared.
     */
    private boolean mDontSendTrackingOnNextResume = false;

    private View mScrollview;
    private View mPadding;
    private View shareButton;

    @Override
    public void onPause() {
        // Ends the on-screen analytics span and saves the native position via pause() before the
        // superclass pauses.
        AppAnalytics.getInstance().endVideoViewOnScreen();
        pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Only the native player is restarted here. It seeks back to mPausePosition before
        // resuming, so playback continues where onPause left it.
        AppAnalytics.getInstance().startVideoViewOnScreen();

        if (mStandardVideoView != null) {
            mStandardVideoView.seekTo(mPausePosition);
            mStandardVideoView.resume();
            mStandardVideoView.start();
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any web view from an earlier view hierarchy is destroyed before the superclass inflates
        // a new layout. populateViewDetails then looks up the new one.
        if (mVideoMainTextWebview != null) {
            mVideoMainTextWebview.destroy();
            mVideoMainTextWebview = null;
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement VideoNewsItemFragmentListener. The cast fails fast
        // here, with a clearer message than a later NullPointerException would give.
        try {
            mListener = (VideoNewsItemFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement VideoNewsItemFragmentListener");
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_video_news_item_new;
    }

    @Override
    protected void populateViewDetails(View view, final NewsItemDetails newsItemDetails) {
        // A non-null YouTube-quality rendition chooses a YouTube path at the end of this method. A
        // null one chooses the native player with adverts.
        NewsItemDetails.NewsVideo rend = getNewsItemDetails().renditionForQuality(NewsItemDetails.VideoQuality.YOUTUBE);

        // Get copy of CMS article
        mCMSItem = newsItemDetails;

        TextView articleNewsItemTitle = (TextView) view.findViewById(R.id.newsItemTitleText);
        articleNewsItemTitle.setText(mCMSItem.title);


        boolean isNew = NewsItemStateStore.getInstance().isUnread(mCMSItem);

        String datestamp;

        // Config switches choose between an absolute date stamp and a relative one with "ago"
        // appended, and either can be upper-cased.
        if (Config.getBoolean("latest-item-date-absolute")) {
            datestamp = DateUtils.formatAbsoluteDateTime(mCMSItem.pubdateUtc);
            if (Config.getBoolean("latest-item-date-uppercase")) {
                datestamp = datestamp.toUpperCase();
            }
            setDateText(view, datestamp, isNew);
        } else {
            datestamp = DateUtils.formatRelativeDate(mCMSItem.pubdateUtc);
            if (Config.getBoolean("latest-item-date-uppercase")) {
                datestamp = datestamp.toUpperCase();
            }
            setDateTextAppendingAgo(view, datestamp, isNew);
        }

        mPadding = view.findViewById(R.id.video_padding_top);
        // On phones that start in landscape, the top padding is hidden at once.
        // onConfigurationChanged keeps it in step after that.
        if (!Utils.isTablet() && mPadding != null) {
            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mPadding.setVisibility(View.GONE);
            }
        }
        mScrollview = view.findViewById(R.id.video_content_scrollview);

        shareButton = view.findViewById(R.id.share_button);
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    share();
                }
            });
        }

        mVideoMainTextWebview = (WebView) view.findViewById(R.id.videoMainTextWebview);
        // A colour of 0 has zero alpha, so the article body is drawn over the layout's own
        // background.
        mVideoMainTextWebview.setBackgroundColor(0); // transparent

        // A null base URL loads the generated HTML without any origin for relative links.
        mVideoMainTextWebview.loadDataWithBaseURL(null, getHtml(newsItemDetails), "text/html", "UTF-8", null);

        mVideoMainTextWebview.getSettings().setDefaultFontSize(mVideoMainTextWebview.getResources().getInteger(R.integer.cms_webview_font_size));

        /*
        * Set up YouTube player
        */
        if (rend != null) {
            // A boolean resource decides whether YouTube videos play in an iframe inside a web
            // view or in the YouTube player fragment.
            boolean use_iframe = getResources().getBoolean(R.bool.YOUTUBE_IFRAME);
            if (use_iframe) {
                populateViewDetailsForYouTubeIFrame(view, newsItemDetails);
            } else {
                populateViewDetailsForYouTube(view, newsItemDetails);
            }
        } else {
            populateViewDetailsForStandard(view, newsItemDetails);
        }
    }

    /**
     * Wraps the article description in a link-colour style block, a font tag in the body colour
     * and a zero-margin body tag. The result is the HTML loaded into mVideoMainTextWebview.
     */
    String getHtml(NewsItemDetails newsItemDetails) {
        int body_color = getResources().getColor(R.color.article_body_color);
        int link_color = getResources().getColor(R.color.article_link_color);
        // Resource colors are of the format 0xAARRGGBB. The '&' removes the "AA"
        // and the %06X prints in "hex uppercase with leading zeros up to width 6".
        String body_color_hex = String.format("#%06X", (0xffffff & body_color));
        // For example, a link colour of 0xFF1A73E8 is masked to 0x1A73E8 and formatted as
        // "#1A73E8".
        String link_color_hex = String.format("#%06X", (0xffffff & link_color));

        String font_link_color = "<style type='text/css'> a {color:" + link_color_hex + ";}</style>";
        String font_color = "<font color='" + body_color_hex + "'>";

        String body_html = newsItemDetails.description;

        String html = font_link_color + font_color + "<body style=\"margin: 0; padding: 0\">" + body_html;
        return html;
    }


    /**
     * Adds a YouTubePlayerSupportFragment into the videoNewsItemFragment container and starts
     * initialising it with the configured API key. The callback result comes back in
     * onInitializationSuccess or onInitializationFailure.
     */
    void populateViewDetailsForYouTube(View view, NewsItemDetails newsItemDetails) {
        final YouTubePlayerSupportFragment player_frag = YouTubePlayerSupportFragment.newInstance();

        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.videoNewsItemFragment, player_frag);
            // commitAllowingStateLoss lets the transaction go through even when the activity's
            // state has already been saved.
            fragmentTransaction.commitAllowingStateLoss();

            player_frag.initialize(Config.getString("youtube-api-key"), this);
        }

        // mURL is reset to empty first, so if there is no rendition, onInitializationSuccess finds
        // nothing to cue.
        mURL = "";
        if (newsItemDetails != null && newsItemDetails.renditions != null && newsItemDetails.renditions.length > 0) {
            mURL = newsItemDetails.renditions[0].url;
        }
    }


    /**
     * Shows the iframe web view and hands the first rendition's url to playYouTubeVideoIfNeeded,
     * which uses it as the video id in the embed template.
     */
    void populateViewDetailsForYouTubeIFrame(View view, NewsItemDetails newsItemDetails) {
        mYouTubeVideoView = (WebView) view.findViewById(R.id.videoNewsItemIFrame);
        mYouTubeVideoView.setVisibility(View.VISIBLE);

        if (newsItemDetails.renditions.length > 0) {
            String url = newsItemDetails.renditions[0].url;
            playYouTubeVideoIfNeeded(url);
        }
    }


    /**
     * Builds the native player. It wires the MediaPlayer callbacks, fills the slot list, attaches
     * the controller and starts fetching the first advert.
     */
    void populateViewDetailsForStandard(View view, NewsItemDetails newsItemDetails) {
        setDismissable(false);

        mControlsContainer = (FrameLayout) view.findViewById(R.id.controls_container);
        mStandardVideoView = (VideoView) view.findViewById(R.id.videoNewsItemStandard);
        mStandardVideoView.setOnPreparedListener(this);
        mStandardVideoView.setOnCompletionListener(this);
        mStandardVideoView.setOnErrorListener(this);
        mStandardVideoView.setVisibility(View.VISIBLE);

        mLoadingSpinner = view.findViewById(R.id.videoLoadingSpinner);
        mLoadingSpinner.setVisibility(View.VISIBLE);

        /*
        * Set up standard player
        */
        mVideoItems = new ArrayList<>(totalVideos());

        if (!getResources().getBoolean(R.bool.disable_cookie_store)) {
            mCookieStore = new PersistentCookieStore(getActivity());
        }

        /**
         * mVideoItems[0 ... preRolls - 1] = The preroll adverts
         * mVideoItems[preRolls] = The main video
         * mVideoItems[preRolls + 1 ... mVideoItems.length - 1] = The postroll adverts
         */
        for (int i = 0; i < totalVideos(); i++) {
            // Every slot starts as null, so playStandardVideoIfNeeded waits at any advert slot
            // whose feed has not come back.
            mVideoItems.add(null);   // Placeholder until the slot has been retrieved.
        }

        VideoItem item = new VideoItem();
        // The main video URL is known at once, so its slot is filled here and never fetched. With
        // 2 pre-rolls and 1 post-roll, slots 0 and 1 are adverts, slot 2 is this item, and slot 3
        // is the post-roll.
        item.url = getMainVideoURL(newsItemDetails);

        // Put the main video into the array.
        mVideoItems.set(preRolls(), item);

        try {
            mVideoController = new VideoControllerViewNew(getActivity(), this);
            mVideoController.setMediaPlayer(this);
            mVideoController.setAnchorView(mControlsContainer);

            AppAnalytics.getInstance().goodItemForMainVideo();

            // Touching the video shows the controller. On a tablet in fullscreen, the action bar
            // and status bar come back with it.
            mStandardVideoView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!mVideoController.isShowing()) {
                            mVideoController.show();
                            if (Utils.isTablet() && mVideoController.isFullscreen()) {
                                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
                                mVideoController.showStatusBar();
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });

            // Lifting a finger on the controller hides it, and in tablet fullscreen the action bar
            // and status bar are hidden again.
            mVideoController.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (mVideoController.isShowing()) {
                            mVideoController.hide();
                            if (Utils.isTablet() && mVideoController.isFullscreen()) {
                                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                                mVideoController.hideStatusBar();
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });

        } catch (Exception e) {
            // Can get exceptions here where the path isn't there or what not.
            e.printStackTrace();
            // Any exception while building the controller is passed to the error handler that
            // takes a ServerRequest error type, rather than being thrown out of
            // populateViewDetails.
            onError(ServerRequest.ServerRequestListener.ErrorType.GENERAL, e);
        }

        // Kick off the first pre-ad.
        requestNextVideo(0);

        // Play whatever's there. If the preroll adverts haven't loaded yet,
        // playStandardVideoIfNeeded returns and is called again once they arrive.
        playStandardVideoIfNeeded();
    }

    /**
     * Gets the next video that needs to be played.
     */
    private void requestNextVideo(int slot) {
        Log.debug(getClass(), "requestNextVideo(): slot - " + slot);

        // Only advert slots are fetched. For the main video's slot this does nothing, because that
        // slot was filled when the list was built.
        if (isPreroll(slot) || isPostroll(slot)) {
            requestAdSlot(slot);
        }
    }

    private boolean isPostroll(int slot) {
        // The index must lie strictly after the main video's slot and inside the list. With 2
        // pre-rolls and 1 post-roll, only slot 3 qualifies.
        return slot > preRolls() && slot < totalVideos();
    }

    /**
     * Fetches the VAST feed for one advert slot and stores the parsed item in that slot. It then
     * calls playStandardVideoIfNeeded on the main thread so that a waiting queue can carry on.
     */
    private void requestAdSlot(final int slot) {
        Log.debug(getClass(), "requestAdSlot(): slot - " + slot);

        URL url = null;
        try {
            if (isPreroll(slot)) {
                url = new URL(preAdURL(slot));
            } else {
                // The reason for the "preRolls() + 1" is that the main video takes up one array slot.
                // This is the index of the post-roll advert
                // minus the number of slots taken up by the pre-roll adverts and the main video.
                url = new URL(postAdURL(slot - preRolls() - 1));
            }
        } catch (MalformedURLException e) {
            Log.error(getClass(), e.getLocalizedMessage());
            AppAnalytics.getInstance().onHandledException(e);
        }
        // A URL that could not be built marks the slot failed at once, so the queue walk skips it
        // instead of waiting for a fetch that never starts.
        if (url == null) {
            VideoItem item = new VideoItem();
            item.hasFailed = true;
            mVideoItems.set(slot, item);
        } else {
            // Fetches and parses the VAST feed for this advert slot.
            class RetrieveAdTask extends AsyncTask<URL, Void, VideoItem> {
                @Override
                protected VideoItem doInBackground(URL... urls) {
                    DefaultHttpClient client = new DefaultHttpClient();
                    if (!getResources().getBoolean(R.bool.disable_cookie_store)) {
                        // The cookie store is attached only when enabled, the same check that
                        // decides whether mCookieStore was created.
                        client.setCookieStore(mCookieStore);
                    }
                    VideoItem item;
                    try {
                        HttpGet request = new HttpGet(urls[0].toURI());
                        request.setHeader("User-Agent", Config.getString("server-user-agent-android"));
                        HttpResponse response = client.execute(request);
                        // Any 2xx status counts as success; integer division maps 200–299 to 2.
                        // Other statuses are reported to analytics, and the code then falls
                        // through to a failed item.
                        if (response.getStatusLine().getStatusCode() / 100 == 2) {
                            VASTFeedParser vast = new VASTFeedParser();
                            item = vast.parse(response.getEntity().getContent());
                            return item;
                        }
                        String failedUrl = urls[0].toString();
                        int statusCode = response.getStatusLine().getStatusCode();
                        AppAnalytics.getInstance().advertRequestAdSlotHttpException(statusCode, failedUrl);
                        HttpResponseException adFail = new HttpResponseException(statusCode, failedUrl);
                        AppAnalytics.getInstance().onHandledException(adFail);
                    } catch (Exception e) {
                        Log.error(getClass(), e.getLocalizedMessage());
                        AppAnalytics.getInstance().onHandledException(e);
                        AppAnalytics.getInstance()
                                .advertRequestAdSlotException(e.getLocalizedMessage(), urls[0].toString());
                    } finally {
                        // The HTTP client's connection manager is shut down on every path, success
                        // and failure alike.
                        client.getConnectionManager().shutdown();
                    }
                    // Reached after a non-2xx status or an exception. It yields a failed item so
                    // that the queue moves past this slot.
                    item = new VideoItem();
                    item.hasFailed = true;
                    return item;
                }

                @Override
                protected void onPostExecute(VideoItem result) {
                    // onPostExecute runs on the main thread, so the slot list and the player are
                    // only touched there.
                    mVideoItems.set(slot, result);
                    playStandardVideoIfNeeded();
                }
            }
            new RetrieveAdTask().execute(url);
        }
    }

    /**
     * @return The total number of videos to be played. Remember that the main video is an element of
     * this total.
     */
    private int totalVideos() {
        return preRolls() + 1 + postRolls();
    }

    /**
     * @return The total number of preroll adverts to be played.
     */
    private int preRolls() {
        // block_adverts forces both advert counts to zero, so totalVideos() is 1 and only the main
        // video plays.
        return mCMSItem.block_adverts ? 0 : Config.getInteger("prerollads-android");
    }

    /**
     * @return The total number of post roll adverts to be played.
     */
    private int postRolls() {
        return mCMSItem.block_adverts ? 0 : Config.getInteger("postrollads-android");
    }

    /**
     * Plays whatever video is next from the queue.
     */
    private void playStandardVideoIfNeeded() {
        // Stops anything still playing, then scans forward from mNextVideo. It returns to wait on
        // an unfetched slot, skips failed ones, and starts the first ready slot.
        Log.debug(getClass(), "playVideoIfNeeded()");

        if (mStandardVideoView.isPlaying()) {
            Log.debug(getClass(), "playVideoIfNeeded(): mStandardVideoView.stopPlayback()");
            mStandardVideoView.stopPlayback();
        }

        // Example with 1 pre-roll whose fetch failed: mNextVideo goes from 0 to 1,
        // requestNextVideo(1) does nothing because slot 1 is the main video, and the next pass of
        // the loop plays it.
        while (mNextVideo < totalVideos()) {
            VideoItem item = mVideoItems.get(mNextVideo);
            if (item == null) {
                // This isn't here yet
                Log.debug(getClass(), "playVideoIfNeeded(): Hasn't been retrieved yet");
                // Leaving here is safe because the pending fetch's onPostExecute calls this method
                // again.
                return;
            }
            if (item.hasFailed) {
                Log.debug(getClass(), "playVideoIfNeeded(): item.hasFailed");
                mNextVideo++;
                requestNextVideo(mNextVideo);
                continue;
            }
            // Both indices move forward before playback starts, so the completion and error
            // callbacks already point at the following slot.
            mCurrentVideo = mNextVideo;
            mNextVideo++;
            if (item.isSkipAd) {
                // We're skipping straight to the next element
                Log.debug(getClass(), "playVideoIfNeeded(): skipping due to <ad id=\"SKIPAD\">");
                // A skip advert sends its skip tracking and then goes straight to
                // handleVideoSkipped, which calls back into this method for the next slot.
                item.sendSkipAdTracking();
                handleVideoSkipped();
            } else if (item.url != null && !item.url.isEmpty()) {
                Log.debug(getClass(), "playVideoIfNeeded(): " + item.url);
                mStandardVideoView.setVideoURI(Uri.parse(item.url));
                mStandardVideoView.start();

                // The view is recorded in analytics only for the main video, never for adverts.
                if (mCMSItem != null && !item.isAd) {
                    AppAnalytics.getInstance().videoViewedByFilter(mCMSItem.id, mCmsItemCategory);
                }
            }

            return;
        }
        // Reached only when every remaining slot has failed, or nothing was left to play. The host
        // activity is then closed.
        Log.debug(getClass(), "playVideoIfNeeded(): fell through (not good)");
        // We've got here because we should've exhausted our videos by now.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Parses a duration written as HH:mm:ss into whole seconds. For example, "00:01:30" parsed in
     * UTC is 90000 ms, which gives 90. An empty, null or unparseable value gives 0.
     */
    private long retrieveVideoDuration(VideoItem item) {
        if (item.duration == null || item.duration.isEmpty()) {
            return 0;
        }
        DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        // UTC is set so that the parsed Date's epoch milliseconds equal the elapsed time, with no
        // local offset added.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = formatter.parse(item.duration);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long seconds = 0;
        if (null != date) {
            seconds = date.getTime() / 1000;
        }
        return seconds;
    }

    private boolean isPreroll(int slot) {
        // The indices that contain adverts will either be from 0 up to (but excluding) the value in
        // preRolls or from the main video + 1 until the end of all the videos.
        return slot < preRolls();
    }

    /**
     * Builds the ad-server URL for a pre-roll. The last pre-roll gets the sponsor postfix and the
     * earlier ones get the ordinary advert postfix. With 2 pre-rolls, slot 0 is an advert and slot
     * 1 is the sponsor.
     */
    private String preAdURL(int pre_slot) {
        String url;
        if (Utils.isTablet()) {
            url = Config.getString("video-adserver-path-android-tablet");
        } else {
            url = Config.getString("video-adserver-path-android");
        }
        if (pre_slot < preRolls() - 1) {
            url += Config.getString("video-ad-preroll-postfix");
        } else {
            url += Config.getString("video-sponsor-preroll-postfix");
        }

        Random rand = new Random();
        // String.format fills any format specifier in the configured path with a fresh random long
        // on each call.
        return String.format(url, rand.nextLong());
    }

    /**
     * Takes an index counted from the first post-roll. Index 0 gets the sponsor postfix and later
     * ones get the ordinary advert postfix, the mirror of the pre-roll order.
     */
    private String postAdURL(int post_slot) {
        String url;
        if (Utils.isTablet()) {
            url = Config.getString("video-adserver-path-android-tablet");
        } else {
            url = Config.getString("video-adserver-path-android");
        }
        if (post_slot == 0) {
            url += Config.getString("video-sponsor-postroll-postfix");
        } else {
            url += Config.getString("video-ad-postroll-postfix");
        }

        Random rand = new Random();
        return String.format(url, rand.nextLong());
    }

    /**
     * Seeking follows the current item's allowSeek flag and is refused until a slot has started.
     */
    protected boolean allowSeeking() {
        if (mCurrentVideo >= 0) {
            VideoItem item = getCurrentVideo();
            if (item != null) {
                return item.allowSeek;
            }
        }
        return false;
    }

    /**
     * On Wi-Fi it asks renditionForQuality for HIGH, HLS and MP4; otherwise it asks for LOW, HLS
     * and MP4. If no rendition comes back, the URL is empty.
     */
    String getMainVideoURL(NewsItemDetails newsItemDetails) {
        String url = "";
        if (Utils.hasWifi()) {
            NewsItemDetails.NewsVideo rend = newsItemDetails.renditionForQuality(NewsItemDetails.VideoQuality.HIGH,
                    NewsItemDetails.VideoQuality.HLS,
                    NewsItemDetails.VideoQuality.MP4);
            if (rend != null) {
                url = rend.url;
            }
        } else {
            NewsItemDetails.NewsVideo rend = newsItemDetails.renditionForQuality(NewsItemDetails.VideoQuality.LOW,
                    NewsItemDetails.VideoQuality.HLS,
                    NewsItemDetails.VideoQuality.MP4);
            if (rend != null) {
                url = rend.url;
            }
        }

        return url;
    }

    /**
     * @return The video item currently being played, or null if none has started yet.
     */
    private VideoItem getCurrentVideo() {
        return mCurrentVideo >= 0 ? mVideoItems.get(mCurrentVideo) : null;
    }

    /**
     * VideoControllerViewNew.VideoPlayerControl impl.
     */

    public boolean canPause() {
        // Each control method below checks for a null mStandardVideoView because it is only set on
        // the native path, while the controller can query the fragment on any path.
        return mStandardVideoView != null && mStandardVideoView.canPause();
    }

    public int getBufferPercentage() {
        return mStandardVideoView != null ? mStandardVideoView.getBufferPercentage() : 0;
    }

    public int getCurrentPosition() {
        return mStandardVideoView != null ? mStandardVideoView.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mStandardVideoView != null ? mStandardVideoView.getDuration() : 0;
    }

    public boolean isPlaying() {
        return mStandardVideoView != null && mStandardVideoView.isPlaying();
    }

    public void pause() {
        if (mStandardVideoView != null) {
            mStandardVideoView.pause();
            // The position is taken after pausing so that onResume resumes from the same point.
            mPausePosition = mStandardVideoView.getCurrentPosition();

            // Marks that the next onPrepared should not send start tracking again for the same
            // item.
            mDontSendTrackingOnNextResume = true;
        }
    }

    public void seekTo(int pos) {
        if (mStandardVideoView != null) {
            mStandardVideoView.seekTo(pos);
        }
    }

    public void start() {
        if (mStandardVideoView != null) {
            // An explicit start by the user clears the suppression, so a following prepare reports
            // normally.
            mDontSendTrackingOnNextResume = false;
            mStandardVideoView.start();
        }
    }

    /**
     * MediaPlayer.OnPreparedListener impl.
     */
    public void onPrepared(MediaPlayer mp) {
        Log.debug(getClass(), "onPrepared(): " + mp.getVideoWidth() + "x" + mp.getVideoHeight());
        // The controller is re-enabled and told whether this slot is a post-roll. The completion
        // and skip handlers disabled it while the next slot loaded.
        mVideoController.setEnabled(true);
        mVideoController.setIsPostroll(isPostroll(mCurrentVideo));

        mLoadingSpinner.setVisibility(View.GONE);
        mVideoController.show(10);

        VideoItem item = getCurrentVideo();
        // Start tracking is suppressed once after a pause, so preparing the same item again does
        // not count as a new start.
        if (!mDontSendTrackingOnNextResume) {
            item.sendStartTracking();
        } else {
            mDontSendTrackingOnNextResume = false;
        }


        // The first midpoint check is set for half the reported duration. For example, 30000 ms
        // gives a check at 15000 ms, and MessageHandler then polls every second until
        // checkForMidpoint succeeds. An unknown duration of 0 or less falls back to a first check
        // at 5000 ms.
        int duration = mp.getDuration();
        Message msg = mHandler.obtainMessage(MIDPOINT);
        if (duration > 0) {
            Log.debug(getClass(), "onPrepared(): sendMessageDelayed after " + (duration / 2) + "ms");
            mHandler.sendMessageDelayed(msg, (duration / 2));
        } else {
            // TODO: Could make this time an ad parameter
            Log.debug(getClass(), "onPrepared(): sendMessageDelayed after 5000ms");
            mHandler.sendMessageDelayed(msg, 5000);
        }
    }

    /**
     * MediaPlayer.OnCompletionListener impl.
     */
    public void onCompletion(MediaPlayer mp) {
        Log.debug(getClass(), "onCompletion()");
        handleVideoCompleted();
    }

    /**
     * Sends completion tracking and cancels any pending midpoint check. It then shows the spinner,
     * fetches the next slot and moves on, or tells the listener once no slots remain.
     */
    private void handleVideoCompleted() {
        getCurrentVideo().sendCompleteTracking();
        mHandler.removeMessages(MIDPOINT);
        // mNextVideo was already advanced when this slot started, so it names the slot that
        // follows the finished one.
        if (mNextVideo < totalVideos()) {
            // TODO: Can this be factored out?
            // Disable the controller and show the spinner
            mVideoController.setEnabled(false);
            mLoadingSpinner.setVisibility(View.VISIBLE);

            requestNextVideo(mNextVideo);
            playStandardVideoIfNeeded();
        } else {
            mListener.onVideoFinished();
        }
    }

    /**
     * The same hand-off as completion, but without completion tracking, because skip tracking was
     * sent before this call.
     */
    private void handleVideoSkipped() {
        if (mNextVideo < totalVideos()) {
            // TODO: Can this be factored out?
            // Disable the controller and show the spinner
            mVideoController.setEnabled(false);
            mLoadingSpinner.setVisibility(View.VISIBLE);

            requestNextVideo(mNextVideo);
            playStandardVideoIfNeeded();
        } else {
            mListener.onVideoFinished();
        }
    }

    /**
     * MediaPlayer.OnErrorListener impl.
     */

    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.debug(getClass(), "onError()");
        AppAnalytics.getInstance().videoPlaybackError(what, extra);
        // The current item is marked failed and tracked as failed before the queue moves past it.
        getCurrentVideo().sendFailedTracking();
        getCurrentVideo().hasFailed = true;
        mHandler.removeMessages(MIDPOINT);

        requestNextVideo(mNextVideo);
        playStandardVideoIfNeeded();
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    /**
     * VideoControllerViewNew.VideoPlayerControl impl.
     */

    public boolean hasClickthrough() {
        VideoItem i = getCurrentVideo();
        return i != null && i.clickThruURL != null && !i.clickThruURL.isEmpty();
    }

    public boolean canSeek() {
        VideoItem i = getCurrentVideo();
        // Only non-advert items can be seeked through the controller; adverts always return false.
        return i != null && !i.isAd;
    }

    public void clickThrough() {
        VideoItem i = getCurrentVideo();
        if (i != null && i.clickThruURL != null && !i.clickThruURL.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(i.clickThruURL));
            startActivity(intent);
        }
    }

    /**
     * Returns true once the position is past half the duration, which stops the polling. Midpoint
     * tracking is sent only for adverts, and only once per item thanks to midpointSent. It returns
     * false while the duration is unknown or the position is still in the first half.
     */
    boolean checkForMidpoint() {
        if (mStandardVideoView != null) {
            int position = mStandardVideoView.getCurrentPosition();
            int duration = mStandardVideoView.getDuration();
            if (duration > 0) {
                if (position > (duration / 2)) {
                    VideoItem i = getCurrentVideo();
                    if (i != null && i.isAd && !i.midpointSent) {
                        i.sendMidpointTracking();
                    }

                    return true; // terminate the midpoint timer
                }
            }
        }

        return false; // continue the midpoint timer
    }

    private static class MessageHandler extends Handler {
        private final WeakReference<VideoNewsItemNewFragment> mFragment;

        MessageHandler(VideoNewsItemNewFragment frag) {
            mFragment = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the fragment has already been collected, the message is dropped and no new check
            // is scheduled.
            VideoNewsItemNewFragment frag = mFragment.get();
            if (frag != null) {
                switch (msg.what) {
                    case MIDPOINT:
                        if (!frag.checkForMidpoint()) {
                            Message m = obtainMessage(MIDPOINT);
                            // TODO: Calculate msg delay intelligently
                            sendMessageDelayed(m, 1000);    // Check again in 1 second
                        }
                        break;
                }
            }
        }
    }

    /**
     * GOOGLE IFRAME
     */

    @Override
    public void onDestroyView() {
        // The iframe web view is paused, detached from its parent and destroyed before the
        // superclass tears down the rest of the view.
        if (mYouTubeVideoView != null) {
            mYouTubeVideoView.onPause();

            ViewGroup vg = (ViewGroup) (mYouTubeVideoView.getParent());
            if (vg != null) {
                vg.removeView(mYouTubeVideoView);
            }
            mYouTubeVideoView.destroy();
            mYouTubeVideoView = null;
        }

        super.onDestroyView();
    }

    /**
     * Loads every link the page navigates to inside the same web view, and returning true marks
     * the navigation as handled.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Loads the configured YouTube embed HTML into the iframe web view.
     *
     * @param id the YouTube video id
     */
    private void playYouTubeVideoIfNeeded(String id) {
        // Fills the configured embed template: the first "%d" becomes "100%", every remaining "%d"
        // becomes the screen width passed through GameUtils.PxToDp, and "%@" becomes the video id.
        Log.debug(getClass(), "playYouTubeVideoIfNeeded()");

        int maxWidthInPixels = GameUtils.PxToDp(GameUtils.getScreenDimensions().x);
        String html = Config.getString("you-tube-embed-html");
        html = html.replaceFirst("%d", "100%");
        html = html.replace("%d", maxWidthInPixels + "");
        html = html.replace("%@", id);    // video id

        String mime = "text/html";
        String encoding = "UTF-8";

        mYouTubeVideoView.setWebChromeClient(new WebChromeClient() {
        });
        mYouTubeVideoView.setWebViewClient(new MyWebViewClient());

        mYouTubeVideoView.getSettings().setJavaScriptEnabled(true);
        // Plugin state is set only below API 18, where WebSettings still offers it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mYouTubeVideoView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        }

        // TODO -> This could introduce an issue
        mYouTubeVideoView.getSettings().setUseWideViewPort(true);
        mYouTubeVideoView.getSettings().setLoadWithOverviewMode(true);

        mYouTubeVideoView.setBackgroundColor(0x00000000); // set the background color of the view to transparent
        mYouTubeVideoView.loadDataWithBaseURL(null, html, mime, encoding, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mVideoController != null) {
            mVideoController.onConfigurationChanged(newConfig);
        }

        if (!Utils.isTablet()) {
            mPadding.setVisibility(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
        }

        if (mStandardVideoView != null) {
            mStandardVideoView.requestLayout();
        }

        if (!Utils.isTablet() && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mScrollview.setVisibility(View.VISIBLE);
        } else if (!Utils.isTablet() && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mScrollview.setVisibility(View.GONE);
        }
    }

    /**
     * GOOGLE
     */

    private YouTubePlayer mPlayer;
    /**
     * Holds the first rendition's url for the YouTube fragment path. It is set in
     * populateViewDetailsForYouTube and cued in onInitializationSuccess.
     */
    private String mURL;
    private final static int REQ_START_STANDALONE_PLAYER = 1;

    /**
     * Sets up and cues the video only on a fresh initialisation with a non-empty mURL. Playback
     * itself begins later, in onLoaded.
     */
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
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
        Log.debug(getClass(), "YouTube initialisation failed");
        mPlayer = null;

        // A recoverable failure shows the library's error dialog. Any other failure is reported to
        // analytics and closes the activity.
        if (error.isUserRecoverableError() && (getActivity() != null)) {
            error.getErrorDialog(getActivity(), REQ_START_STANDALONE_PLAYER).show();
        } else {
            AppAnalytics.getInstance().youTubeInitializationFailure(error.ordinal());

            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    public void onAdStarted() {
    }

    public void onError(YouTubePlayer.ErrorReason error) {
        AppAnalytics.getInstance().youTubePlaybackError(error.ordinal());
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void onLoaded(String s) {
        // Called once the cued video has loaded. Playback begins here, and the view is recorded in
        // analytics.
        mPlayer.play();

        if (mCMSItem != null) {
            AppAnalytics.getInstance().videoViewedByFilter(mCMSItem.id, mCmsItemCategory);
        }
    }

    public void onLoading() {
    }

    /**
     * On the YouTube fragment path, the end of the video closes the host activity.
     */
    public void onVideoEnded() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void onVideoStarted() {
    }

    @Override
    public void fullscreen(boolean fullscreen) {
        if (fullscreen) {
            mScrollview.setVisibility(View.GONE);
            mPadding.setVisibility(View.GONE);
        } else {
            mScrollview.setVisibility(View.VISIBLE);
            mPadding.setVisibility(View.VISIBLE);
        }
    }

}
