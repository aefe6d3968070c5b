/*
 * Activity that shows one web page inside a FragmentGameAdsync added to its adsync_container,
 * taking the URL from the HTML5_URL intent extra or else the "sponsor-link" config value. It
 * passes itself to the view as the GameAdsyncListener and forwards resume, pause and destroy to
 * the view, so the web view follows the activity lifecycle. Close requests, close responses and
 * page errors all finish the activity, while the back and home buttons first let the web view
 * handle navigation. onActivityResult also routes Facebook results and file-chooser results.
 */
package com.drarivex.game.shared.playalong.adsync;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.meldelio.Meldelio;
import com.drarivex.game.shared.R;
import com.drarivex.game.shared.playalong.listeners.GameAdsyncListener;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;
import com.drarivex.shared.ui.utils.AppUtils;

public class Html5Activity extends SponsoredAnalyticsActivity implements GameAdsyncListener {

	private ImageView mAlertsButton;
	
	private ValueCallback<Uri> mUploadMessage;
    /**
     * Request code that the file-chooser branch of onActivityResult answers to.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    private final Uri mCapturedImageURI = null;
	
	private FragmentGameAdsync mAdsyncView ;
	/**
	 * Intent extra key that callers use for the page URL; onCreate reads the same literal key.
	 */
	public static final String EXTRA_URL = "HTML5_URL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
		super.onCreate(savedInstanceState);
		
		String url = this.getIntent().getStringExtra("HTML5_URL");
		
		if (url == null) {
			url = Config.getString("sponsor-link");
		}
		
		setTitle("");
		
		// Tablets are locked to landscape and phones to portrait, and either way the screen still
		// follows the sensor between the two directions of that orientation.
		if (Utils.isTablet()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		this.setContentView(R.layout.activity_html5);

		ActionBar actionbar = this.getSupportActionBar();
		
		if (actionbar != null) {
			actionbar.setHomeButtonEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
		}
		
		LayoutInflater inflater = LayoutInflater.from(Html5Activity.this);
		// The decor view is passed only so the inflater can build layout params; attachToRoot is
		// false, and the view is added to the container below.
		mAdsyncView = (FragmentGameAdsync)inflater.inflate(R.layout.game_frag_adsync, (ViewGroup) Html5Activity.this.getWindow().getDecorView(), false);
		mAdsyncView.setListener(Html5Activity.this);
		FrameLayout con = (FrameLayout) this.findViewById(R.id.adsync_container);
		con.addView(mAdsyncView);
		// showAdsync runs only when isNewUrl accepts the URL; otherwise nothing is loaded here.
		if (mAdsyncView.isNewUrl(url)) {
			mAdsyncView.showAdsync(url, false, "", "", true);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Meldelio.evaluateEvent(this, "onActivityResult", new Object[]{Integer.valueOf(requestCode), Integer.valueOf(resultCode), intent});
		
		// Results for request FACEBOOK_REQUEST_CODE are forwarded to the fragment tagged
		// FACEBOOK_FRAG, if it is attached.
		if (requestCode == FacebookHelper.FACEBOOK_REQUEST_CODE) {
			FacebookHelper facebookHelper = (FacebookHelper)getSupportFragmentManager().findFragmentByTag("FACEBOOK_FRAG");
			if (facebookHelper != null)
			{facebookHelper.onActivityResult(requestCode, resultCode, intent);}
		}
		
		if(requestCode == FILECHOOSER_RESULTCODE)
        {
            // Nothing is pending, so there is no callback to answer.
            if (null == this.mUploadMessage) return;
            Uri result=null;
            try{
                // A cancelled or failed pick is answered with null.
                if (resultCode != RESULT_OK) {
                    result = null;
                } else {
                    // retrieve from the private variable if the intent is null
                    result = intent == null ? mCapturedImageURI : intent.getData();
                }
            }
            catch(Exception e)
            {
            }
            // The pending callback is answered once and then cleared, so a later result with the
            // same code finds nothing to answer.
            mUploadMessage.onReceiveValue(result);
            mUploadMessage=null;
        }
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});
        int id = item.getItemId();
        
        // For the home (up) button the view gets the first chance, and the activity finishes only
        // when the view does not consume it. super is still called for every item.
        if (id == android.R.id.home) {
			
			if (mAdsyncView != null) {
				if (!mAdsyncView.onAdsyncOptionsItemSelected(item)) {
					finish();
				}
			}
			
        }

        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onBackPressed() {
		Meldelio.evaluateEvent(this, "onBackPressed", null);
		// Back steps through the web history while there is any and leaves the activity only at
		// the first page.
		if (mAdsyncView != null && mAdsyncView.webViewCanGoBack()) {
			mAdsyncView.onAdsyncBackPressed();
		}
		else {
			super.onBackPressed(); // finishes
		}
	}
	
	@Override
    protected void onDestroy() {
		Meldelio.evaluateEvent(this, "onDestroy", null);
    	if (mAdsyncView != null)
		{mAdsyncView.onAdsyncDestroy();}
    	// Cleared after destroying, so no later callback reaches a destroyed view.
    	mAdsyncView = null;
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	Meldelio.evaluateEvent(this, "onResume", null);
    	super.onResume();
    	
    	// Registers this activity with the shared OAuthController each time it comes to the front.
    	OAuthController.getInstance().setActiveActivity(this);
    	if (mAdsyncView != null)
		{mAdsyncView.onAdsyncResume();}
    }
    
    @Override
    protected void onPause() {
    	Meldelio.evaluateEvent(this, "onPause", null);
    	super.onPause();
    	
    	if (mAdsyncView != null)
		{mAdsyncView.onAdsyncPause();}
    }

	@Override
	public FragmentActivity parentActivity() {
		Meldelio.evaluateEvent(this, "parentActivity", null);
		// Lets the adsync view reach this activity as its host.
		return this;
	}

	@Override
	public void closeAdsyncPressed() {
		Meldelio.evaluateEvent(this, "closeAdsyncPressed", null);
		finish();
	}

	@Override
	public void requestStartActivity(Intent i) {
		Meldelio.evaluateEvent(this, "requestStartActivity", new Object[]{i});
		startActivity(i);
	}

	@Override
	public void receivedCloseAdsyncResponse() {
		Meldelio.evaluateEvent(this, "receivedCloseAdsyncResponse", null);
		finish();
	}
	
	@Override
	public void receivedVoteUnlockResponse(String response_uuid) {
		Meldelio.evaluateEvent(this, "receivedVoteUnlockResponse", new Object[]{response_uuid});
		// Not used here		
	}

	@Override
	public void receivedShowScoreboardResponse() {
		Meldelio.evaluateEvent(this, "receivedShowScoreboardResponse", null);
		// A scoreboard response opens the playalong scoreboard without closing this page.
		AppUtils.launchPlayalongScoreboard(this);
	}

	@Override
	public void receivedPageErrorResponse(int errorCode, String description,
										  String failingUrl) {
		Meldelio.evaluateEvent(this, "receivedPageErrorResponse", new Object[]{Integer.valueOf(errorCode), description, failingUrl});
		// A page load error closes the activity without showing the error.
		finish();
	}

	@Override
	public void onAdsyncVideoPrepared() {
		// The video callbacks need no action here beyond the event call.
		Meldelio.evaluateEvent(this, "onAdsyncVideoPrepared", null);
	}

	@Override
	public void onAdsyncVideoCompleted() {
		Meldelio.evaluateEvent(this, "onAdsyncVideoCompleted", null);
	}

}
