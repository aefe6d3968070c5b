/*
 * Frame view that shows an adsync either as an MP4 in a VideoView or as a web page in a
 * FragmentGameAdsync added to its adsync_container. onFinishInflate wires the children, so
 * setListener, showAdsync, hideAdsync and onAdsyncDestroy must come after inflation finishes,
 * since they use the child views without null checks. showAdsync picks the child by URL and
 * remembers that URL for getUrl, and hideAdsync hides both children and clears it. The view acts
 * as its own MediaPlayer listener and relays video setup and completion to the GameAdsyncListener.
 */
package com.drarivex.game.shared.playalong.adsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.meldelio.Meldelio;
import com.drarivex.game.shared.R;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.game.shared.playalong.listeners.GameAdsyncListener;

public class FragmentVoteAdsync extends FrameLayout implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	
	private FrameLayout mAdsyncContainer;
	private VideoView mVideoView;
	/**
	 * Last URL given to showAdsync; hideAdsync resets it to empty.
	 */
	private String mUrl = "";
	private CommonGameListener mGameListener = null;

	private final Context mContext;
	
	private FragmentGameAdsync mAdsyncView;
	private GameAdsyncListener mListener;

	public FragmentVoteAdsync(Context context) {
		this(context, null);
	}
	
	public FragmentVoteAdsync(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FragmentVoteAdsync(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}
	
	public void setCommonGameListener(CommonGameListener l)
	{
		Meldelio.evaluateEvent(this, "setCommonGameListener", new Object[]{l});
		this.mGameListener = l;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onFinishInflate() {
		Meldelio.evaluateEvent(this, "onFinishInflate", null);
		super.onFinishInflate();
		
		// Layout previews skip this wiring, so the child fields stay unset there.
		if (!isInEditMode()) {
			LayoutInflater inflater = LayoutInflater.from(this.mContext);
			
			mAdsyncContainer = (FrameLayout)findViewById(R.id.adsync_container);
			mVideoView = (VideoView)findViewById(R.id.adsync_videoview);
			mVideoView.setVisibility(View.GONE);
			
			// Inflated with this view as parent so it gets layout params, but not attached; it is
			// added to the container explicitly below.
			mAdsyncView = (FragmentGameAdsync)inflater.inflate(R.layout.game_frag_adsync, this, false);
			// The listener is copied at inflate time; setListener hands later ones on to the web view.
			mAdsyncView.setListener(mListener);
			
			mAdsyncContainer.addView(mAdsyncView);
		
		}
		
	}
	
	public void setListener(GameAdsyncListener l)
	{
		Meldelio.evaluateEvent(this, "setListener", new Object[]{l});
		this.mListener = l;
		// Also stored here so the video callbacks report to the same listener as the web view.
		mAdsyncView.setListener(l);
	}
	
	public void showAdsync(String url, boolean is_blocking, String title, String left_back_button_text) {
		Meldelio.evaluateEvent(this, "showAdsync", new Object[]{url, Boolean.valueOf(is_blocking), title, left_back_button_text});
		this.mUrl = url;
		
		// MP4 links play in the video view, anything else goes to the web adsync view
		if (url.toLowerCase().contains(".mp4")) {
			// The test is a case-insensitive substring check, so "clip.MP4?t=1" also plays as
			// video.
			setVisibility(View.VISIBLE);
			prepareVideoView(url);
		}
		else {
			setVisibility(View.VISIBLE);
			// Any playing video is stopped and hidden before the web view takes over.
			mVideoView.stopPlayback();
			mVideoView.setVisibility(View.GONE);
			mAdsyncView.showAdsync(url, is_blocking, title, left_back_button_text, false);
		}
	
	};

	public void hideAdsync() {
		Meldelio.evaluateEvent(this, "hideAdsync", null);
		
		this.setVisibility(View.GONE);
		this.mUrl = "";
		
		mVideoView.stopPlayback();
		mVideoView.setVisibility(View.GONE);
		mAdsyncView.hideAdsync();
	};
	
	public String getUrl() {
		Meldelio.evaluateEvent(this, "getUrl", null);
		return this.mUrl;
	};
	
	public void onAdsyncDestroy() {
		Meldelio.evaluateEvent(this, "onAdsyncDestroy", null);
		mAdsyncView.onAdsyncDestroy();
	};
	
	private void prepareVideoView(String url) {
		Meldelio.evaluateEvent(this, "prepareVideoView", new Object[]{url});
		
		// Returns quietly if inflation never found the video view.
		if (mVideoView == null) {
			return;
		}
		
		mVideoView.setOnPreparedListener(this);
		
		// The listener is told about preparation here, at setup time, and not from onPrepared,
		// which only logs.
		if (mListener != null)
		{mListener.onAdsyncVideoPrepared();}
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              Meldelio.evaluateEvent(this, "onTouch", new Object[]{v, event});
              if (event.getAction() == MotionEvent.ACTION_DOWN) {
              }
              // Returning false leaves the touch unconsumed, so VideoView's own touch handling
              // still runs.
              return false;
            }});
        mVideoView.setVideoURI(Uri.parse(url));
        mVideoView.requestFocus();
        Meldelio.evaluateEvent(mVideoView, "start", null);
        // start is requested before the media is prepared; VideoView holds playback until
        // preparation completes.
        mVideoView.start();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Meldelio.evaluateEvent(this, "onPrepared", new Object[]{mp});
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Meldelio.evaluateEvent(this, "onCompletion", new Object[]{mp});
		if (mListener != null)
		{mListener.onAdsyncVideoCompleted();}

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Meldelio.evaluateEvent(this, "onError", new Object[]{mp, Integer.valueOf(what), Integer.valueOf(extra)});
		
		// Returning false reports the error as unhandled, which leaves VideoView's default error
		// handling in place; the listener gets no error call.
		return false;
	}
};
