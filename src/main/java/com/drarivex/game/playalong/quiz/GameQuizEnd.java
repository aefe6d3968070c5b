/*
 * Drives the quiz end screen. It shows either a web page or a standard layout with configured
 * title, subtitle and button text. safeServerUpdate picks between them from the latest event and
 * runs its body once per setup cycle, guarded by mViewSetup. A global-layout listener clears that
 * flag when the view first gets a width, so the update reruns and can request the reveal. Reveal
 * results then replace the title and subtitle text. The header image loads sized to the measured
 * ImageView width.
 */
package com.drarivex.game.playalong.quiz;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.engine.requests.QuizRevealRequest;
import com.drarivex.game.engine.types.QuizRevealJson;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.GameSubViewBase;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;

public class GameQuizEnd extends GameSubViewBase {
	
	// Request of data from the server
	private QuizRevealRequest.RequestQuizRevealListener mRequestHandler;
	private QuizRevealRequest mRequest;	
	// The summary reveal URL passed to us from the server
	private String mQuizRevealUrl = "";	
	/**
	 * Both are checked before a reveal request is sent. mRevealed becomes true once reveal data
	 * arrives, so a finished reveal is not requested again by later updates.
	 */
	private boolean mWaiting = false;
	private boolean mRevealed = false;
	// Views
	private ImageView mImageView;
	private LinearLayout mLayoutStandard;
	private TextView mTextTitle;
	private TextView mTextSubtitle;
	private TextView mTextClickToReveal;
	private FrameLayout mLayoutTapHere;
	private WebView mWebView;
	
	// Width used to ensure the view has loaded before redrawing the text
	private int mViewWidth = 0;
	/**
	 * Gates safeServerUpdate so its body runs once until cleared. It is cleared by the first
	 * layout that yields a width and by a failed reveal request.
	 */
	private boolean mViewSetup = false;

	@Override
	protected int getLayoutResID() {
		return R.layout.game_quiz_end;
	}
	
	private void setupLoadImage(final String imageUrl)
	{
		if (mImageView != null) {			
			// A measured width of zero means layout has not happened yet, so loading waits for a
			// layout pass that reports a real width.
			int width = mImageView.getMeasuredWidth();
			if (width >  0) {
				loadImage(width, imageUrl);				
			} else {				
				ViewTreeObserver vto = mImageView.getViewTreeObserver();				
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {					
					@Override
					public void onGlobalLayout() {						
						// The listener stays attached until these hold and the width is known, then
						// removes itself so the image loads at most once from here.
						if (	(mImageView != null) &&
								(getParent() != null) &&
								(getLastEvent().data.quiz_end_image != null) && 
								(!getLastEvent().data.quiz_end_image.isEmpty()))
						{
							int width = mImageView.getMeasuredWidth();
							if (width > 0) {
								// Now remove the listener
								mImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);							
								loadImage(width, imageUrl);								
							}
						}
					}
				});					
			}			
		}		
	}	
	private void loadImage(final int width, final String imageUrl)
	{	
		// The requested image size comes from the view width and a 16:9 ratio. The same
		// placeholder is shown while loading and if loading fails.
		String modUrl = ParamStringUtils.createParamUrl(imageUrl, width, ParamStringUtils.ImageRatio.RATIO_16BY9);
		Picasso.with(AppContextProvider.getContext())
										.load(modUrl)
										.placeholder(R.drawable.placeholder_16x9)
										.error(R.drawable.placeholder_16x9)
										.into(mImageView);
	}
	
	@Override
	public void attachView(final View view) {
		
		// Set the default text - replaced later once the reveal data arrives
		mLayoutStandard = (LinearLayout)view.findViewById(R.id.layout_end_trivia);
		mImageView = (ImageView)view.findViewById(R.id.midweek_quiz_header);
		mTextTitle = (TextView)view.findViewById(R.id.text_quiz_title);
		mTextSubtitle = (TextView)view.findViewById(R.id.text_quiz_subtitle);
		mTextClickToReveal = (TextView)view.findViewById(R.id.text_quiz_tap_here);
		
		// Without an end_screen config entry, the texts from the layout file stay as they are.
		Config.ConfigPlaylongQuizEnd end = Config.getConfigurationObject("end_screen", Config.ConfigPlaylongQuizEnd.class);
		if (end != null) {
			mTextTitle.setText(Config.getString(end.title));
			mTextSubtitle.setText(Config.getString(end.loading));			
			// The cast throws if the parent is not a GameQuizController. Song-choice polls get
			// their own button text.
			GameQuizController controller = (GameQuizController)mParent;						
			if (controller.getPollType() == GameQuizController.PollType.SONGS) {
				mTextClickToReveal.setText(Config.getString(end.button_songchoice));
			} else {
				mTextClickToReveal.setText(Config.getString(end.button));
			}
		}
		
		mWebView = (WebView)view.findViewById(R.id.web_view);
		WebSettings webSettings = mWebView.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    mWebView.setBackgroundColor(Color.TRANSPARENT);
	    // Returning true after loading the URL in this same view keeps every followed link inside
	    // the WebView.
	    mWebView.setWebViewClient(new WebViewClient(){
	    	   @Override
	    	   public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	      view.loadUrl(url);
	    	      return true;
	    	   }
	    	   @Override
	    	   public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	       super.onPageStarted(view, url, favicon);
	    	   }
	    	   @Override
	    	   public void onPageFinished(WebView view, String url) {
	    	       super.onPageFinished(view, url);
	    	   }			
	    	});
	    
	    mLayoutTapHere = (FrameLayout)view.findViewById(R.id.layout_quiz_tap_here);	 
	    // The tap area does nothing unless the game listener reports the URL as overridden.
	    mLayoutTapHere.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {				
				userPressedBack();
			}
		});	    
	    // Once the view has a width, re-run the server update so the reveal can be requested
		ViewTreeObserver vto = view.getViewTreeObserver();				
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {					
			@Override
			public void onGlobalLayout() {
				// The listener is never removed, so this check limits the work to one capture. If
				// a layout reports width 0, mViewWidth stays 0 and the next layout tries again.
				// For example, widths 0 then 1080 record 1080 on the second pass, and later
				// layouts are skipped.
				if (mViewWidth == 0) {
					mViewWidth = view.getWidth();								
					if (getLastEvent() != null) {
						// Without clearing the flag, an update made before the width was known
						// would block this rerun, and the reveal would never be requested.
						mViewSetup = false;
						safeServerUpdate(getLastEvent());
					}
				}
			}
		});	    

	}

	@Override
	public void onDestroyView(){
		mLayoutTapHere = null;		
	}	
		
	@Override
	public void safeServerUpdate(EventJson result) {		
		if (!mViewSetup) {
			mViewSetup = true;
			// The web variant needs both the tablet and phone URLs to be non-empty. If either one
			// is missing, the standard layout is used.
			if (	(result.data.quiz_end_atablet != null) && 
					(!result.data.quiz_end_atablet.isEmpty()) && 
					(result.data.quiz_end_aphone != null) && 
					(!result.data.quiz_end_aphone.isEmpty())) 
			{				
				mLayoutStandard.setVisibility(View.GONE);
				mWebView.setVisibility(View.VISIBLE);						
				if (Utils.isTablet()){
					mWebView.loadUrl(result.data.quiz_end_atablet);
				} else {
					mWebView.loadUrl(result.data.quiz_end_aphone);
				}
			} else {
				mLayoutStandard.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
				// A reveal URL is stored and requested only once a width is known. A later event
				// without a reveal URL keeps the previously stored one.
				if (mViewWidth > 0) {
					if (result.data.quiz_reveal_url != null){
						mQuizRevealUrl = result.data.quiz_reveal_url;
					}
		 		    if (!mQuizRevealUrl.isEmpty()) {
		 		    	if (!mWaiting && !mRevealed) {
		 		    		callRevealTriviaQuizUrl();
		 		    	}
		 		    }	
				}
				// The image load does not depend on mViewWidth, because setupLoadImage waits for
				// its own measurement.
				if ((mImageView != null) && (result.data.quiz_end_image != null) && (!result.data.quiz_end_image.isEmpty())) {
					setupLoadImage(result.data.quiz_end_image);
				}
			}
		}
	}
	
	@Override
	public void doAnimateViewIn() {
		// No animation required
	}			
 
	private void callRevealTriviaQuizUrl()
	{
		// Create new request
		mRequestHandler = new QuizRevealRequest.RequestQuizRevealListener() {			
			@Override
			public void doQuizRevealUpdate(final QuizRevealJson result) {
				// Where we get the resulting reveal data				
				Config.ConfigPlaylongQuizEnd end = Config.getConfigurationObject("end_screen", Config.ConfigPlaylongQuizEnd.class);
				// The correct count and question count fill the title format as strings, for
				// example 7 and 10. The score fills the subtitle format.
				mRevealed = true;
				String correct="", score = "";
				if (end != null) {
					correct = end.correct;
					score = end.score;
				}
				mTextTitle.setText(String.format(Config.getString(correct), String.valueOf(result.quiz_trivia_correct), String.valueOf(result.quiz_trivia_questions)));
				mTextSubtitle.setText(String.format(Config.getString(score), result.quiz_trivia_score));				
			}			
			@Override
			public void doQuizRevealError() {
				// Allow the next server update to request the reveal again
				mViewSetup = false;
			}
		};
		// Create a new request to get the quiz reveal
		mRequest = new QuizRevealRequest(mRequestHandler);
		// The request carries the OAuth consumer along with the reveal URL stored by
		// safeServerUpdate. Its result arrives through mRequestHandler.
		mRequest.getQuizReveal(OAuthController.getInstance().Consumer(),mQuizRevealUrl);		
	}	
		
	// Close the game activity when the URL is overridden
	private void userPressedBack() {		
		if (mParent.getGameListener().isUrlOverridden()) {
			if (mParent.getGameListener().getGameActivity() != null) {
				mParent.getGameListener().getGameActivity().finish();
			}
		}
	}	
	
}
