/*
 * Singleton hub for signing in to the Drarivex server, Facebook and Twitter. It listens to the
 * DrarivexOAuth, TellyToFacebookOAuth, TellyToTwitterOAuth and TwitterFragment callbacks and
 * relays each event to every registered OAuthControllerListener through weak references.
 * setActiveActivity must come first: it binds the helpers and a headless TwitterFragment to that
 * activity and, on its first call only, starts Drarivex setup and restores saved Facebook and
 * Twitter users. The consumer from Drarivex or Facebook completion is kept in mConsumer and feeds
 * isFBConnected. Failure callbacks show an error dialog where relevant, clear stored tokens and
 * then notify listeners, while the do* methods record an analytics event and start sign-in or
 * log-out.
 */
package com.drarivex.shared.engine;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.oAuth.TellyToFacebookOAuth;
import com.drarivex.shared.engine.oAuth.TellyToTwitterOAuth;
import com.drarivex.shared.engine.oAuth.DrarivexOAuth;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.ui.fragments.ErrorDialogFragment;
import com.drarivex.shared.ui.fragments.TwitterFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 *  Acts as a OAuth controller for this application,
 *  handles OAuthing with DrariVex, Facebook and Twitter.
 *  Also manages notifying other objects on the status of
 *  OAuth events.
 */
public class OAuthController implements DrarivexOAuth.DrariVexOAuthListener, TellyToFacebookOAuth.TellyToFacebookListener, TellyToTwitterOAuth.TellyToTwitterListener, TwitterFragment.TwitterFragmentListener {
	/**
	 * Last consumer handed over by a Drarivex access-token callback or a Facebook completion; it
	 * stays null until one arrives and nothing in this class sets it back to null.
	 */
	private CommonsHttpOAuthConsumer mConsumer = null;

	/**
	 * Weak references let registered objects, such as activities, be garbage-collected without
	 * unregistering; collected entries stay in the list and every dispatch loop skips them by
	 * checking get() for null.
	 */
	private final ArrayList<WeakReference<OAuthControllerListener>> mOAuthControllerListeners = new ArrayList<WeakReference<OAuthControllerListener>>();
	private AppCompatActivity mActivity = null;
	private TwitterFragment mTwitterFragment;
	/**
	 * Makes performPostSetup run once per process, on the first setActiveActivity call, since this
	 * singleton outlives the activities passed to it.
	 */
	private boolean mPostSetupPerformed = false;
	
	// SINGLETON
	public static OAuthController getInstance() { 
	    // The holder class is loaded, and the instance built, only on the first getInstance call;
	    // JVM class initialization makes that creation happen once even across threads.
	    return OAuthControllerHolder.sInstance; 
	}
	private static class OAuthControllerHolder {
		 final static OAuthController sInstance = new OAuthController();
	}
	private OAuthController() { } 

	// LISTENING INTERFACE
	public void addOAuthListener(OAuthControllerListener listener){
		// Matches by identity, so adding the same object twice leaves a single entry.
		for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) {
			if(l.get()==listener)
				return;
		}
		mOAuthControllerListeners.add(new WeakReference<OAuthControllerListener>(listener));
	}
	
	public void removeOAuthListener(OAuthControllerListener listener){
		if(mOAuthControllerListeners.isEmpty()) 
			return;
		// Removes only the first entry referring to the listener; the break ends the loop right
		// after the removal shifts later entries down.
		for(int i = 0; i<mOAuthControllerListeners.size(); i++){ 
			WeakReference<OAuthControllerListener> l = mOAuthControllerListeners.get(i);
			if(l.get() == listener) 
			{
				mOAuthControllerListeners.remove(i);
				break;
			}
		}
	}
	
	// OAUTH STATE
	public CommonsHttpOAuthConsumer Consumer() {
		return mConsumer;
	}
	
	// AUTH LIFECYCLE
	public void reauthenticateToDrarivex() {
		// Resetting the consumer first makes setupWithDrariVex start from an empty token instead
		// of the saved one.
		DrarivexOAuth.getInstance().resetOAuthConsumer();
		DrarivexOAuth.getInstance().setupWithDrariVex(this);
	}
	
	/**
	 * Call for each activity that becomes active: it rebinds the Facebook and Twitter helpers to
	 * it, attaches the Twitter fragment, and on the very first call starts post setup.
	 */
	public void setActiveActivity(AppCompatActivity activity) {
		this.mActivity = activity;
		TellyToFacebookOAuth.getInstance().setListener(activity, this);
		TellyToTwitterOAuth.getInstance().addListener(activity, this);
		// TWITTER Setup
		mTwitterFragment = (TwitterFragment) mActivity.getSupportFragmentManager().findFragmentByTag("TwitterFragment");
		if ( mTwitterFragment == null ) {
			mTwitterFragment = new TwitterFragment();
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.add(mTwitterFragment, "TwitterFragment");
			// commitAllowingStateLoss avoids the exception a plain commit throws after the
			// activity has saved its state; when the activity is finishing the fragment is never
			// committed, so the reference is dropped and Twitter sign-in falls back to a tag
			// lookup.
			if(activity!=null && !activity.isFinishing())
				ft.commitAllowingStateLoss();
			else
				mTwitterFragment = null;
		}
		if (mTwitterFragment != null)
			mTwitterFragment.setListener(this);
		
		// Wait until an activity has been defined before performing post setup
		if(!mPostSetupPerformed) {
			mPostSetupPerformed = true;
			performPostSetup();
		}
	}
	
	private void performPostSetup() {
		// Drarivex setup is started before the Facebook and Twitter restores, which send the saved
		// social users to the Drarivex server.
		DrarivexOAuth.getInstance().setupWithDrariVex(this);
		TellyToFacebookOAuth.getInstance().restoreFacebookUserToDrariVexServer();
		TellyToTwitterOAuth.getInstance().restoreTwitterUserToDrariVexServer();
	}
	
	// INTERNAL LISTENING METHODS
	@Override
	public void onTBFacebookComplete(CommonsHttpOAuthConsumer consumer, boolean isRestore) {
		// A Facebook login yields a consumer that replaces the stored one before listeners hear of
		// it, which also makes isFBConnected depend on it.
		mConsumer = consumer;
		for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) {
			if(l.get()!=null) l.get().onTBFacebookComplete(consumer, isRestore);
		}
	}
	@Override
	public void onTBFacebookFail() {
        // The dialog is shown and the Facebook tokens cleared quietly before any listener is
        // notified.
        showFacebookError(Config.getString("general__social_network_login_failed"));
        TellyToFacebookOAuth.getInstance().clearAllTokensQuietly();

		for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) {
			if(l.get()!=null) l.get().onTBFacebookFail();
		}
	}
	@Override
	public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
		// runOnUiThread puts the toast on the UI thread whatever thread delivers this callback;
		// with no active activity the toast is skipped but listeners are still notified.
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Generic Logged Out toast
					Toast.makeText(mActivity, Config.getString("general__logged_out"), Toast.LENGTH_SHORT).show();
				}
			});			
		}

		for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) {
			if(l.get()!=null) l.get().onTBFacebookLogoutSuccess(consumer);
		}
	}
	@Override
	public void onTBFacebookLogoutFail() {
        showFacebookError(Config.getString("facebook__logout_error"));
        TellyToFacebookOAuth.getInstance().clearAllTokensQuietly();

		for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) {
			if(l.get()!=null) l.get().onTBFacebookLogoutFail();
		}
	}
	@Override
	public void onTBFacebookCancelled() {
		for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) {
			if(l.get()!=null) l.get().onTBFacebookCancelled();
		}
	}

	@Override
	public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, boolean isRestore) {
		// Twitter completion only relays; unlike the Facebook path it leaves mConsumer unchanged.
		for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) {
			if(l.get()!=null) l.get().onTBTwitterComplete(consumer, isRestore);
		}
	}
	@Override
	public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception e) {
		Log.debug(getClass(), "onTBTwitterFail ErrorType:"+errorType+" Exception:"+e.getLocalizedMessage());
		// Uses the active activity's fragment manager, so setActiveActivity must have run before a
		// Twitter failure arrives; the dialog body is the exception's localized message.
		ErrorDialogFragment.show(mActivity.getSupportFragmentManager(), Config.getString("twitter__error_title"), e.getLocalizedMessage(), "TWITTER_ERROR");
		// After the dialog, the TweetStore account is signed out and reset and the saved Twitter
		// tokens cleared, all before listeners are told.
		TweetStore.getInstance().getAccount().signOut();
        TweetStore.getInstance().reset();
        TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
		for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) {
			if(l.get()!=null) l.get().onTBTwitterFail(errorType, e);
		}
	}
	@Override
	public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
		for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) {
			if(l.get()!=null) l.get().onTBTwitterLogoutSuccess(consumer);
		}
	}
	@Override
	public void onTBTwitterLogoutFail() {
        // Only the failed logout clears Twitter tokens here; a successful logout only relays, and
        // doLogOutTwitter clears tokens before calling logOut.
        TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
		for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) {
			if(l.get()!=null) l.get().onTBTwitterLogoutFail();
		}
	}
	@Override
	public void onTBTwitterCancelled() {
		for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) {
			if(l.get()!=null) l.get().onTBTwitterCancelled();
		}
	}

	// MAIN METHODS
	/**
	 * The Access Token Retrieved Override for DrarivexOAuthListener
	 */
	@Override
	public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer) {
		Log.debug(getClass(), "DrarivexOAuth accessTokenRetrieved");
		// The Drarivex consumer becomes the shared one returned by Consumer().
		mConsumer = consumer;
		for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) {
			if(l.get()!=null) l.get().accessTokenRetrieved(consumer);
		}
	}

	/**
	 * The Access Token Failed Override for DrarivexOAuthListener,
	 * resets the consumer and saves the cleared token and secret
	 * 
	 * @param failStep The step at which the failure occurred
	 */
	@Override
	public void accessTokenRetrievalFailed(int failStep) {
		Log.debug(getClass(), "DrarivexOAuth accessTokenRetrievalFailed");
		// Resetting and then saving writes the emptied token and secret over the stored ones, so
		// the saved copy is cleared as well.
		DrarivexOAuth.getInstance().resetOAuthConsumer();
		DrarivexOAuth.getInstance().saveAccessTokenAndSecret();
		for (WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) {
			if(l.get()!=null) l.get().accessTokenRetrievalFailed(failStep);
		}
	}

    /**
     * Does nothing without an active activity; any fragment tagged "dialog" is removed in the same
     * transaction that adds the new error dialog.
     */
    private void showFacebookError(String error) {
        if ( mActivity != null ) {
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

            // Remove existing - if it exists
            Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
	        // Adding to the back stack lets the Back key reverse this transaction and take the
	        // dialog away.
	        ft.addToBackStack(null);

            // Create and show the dialog.
            if(!Utils.hasInternet()) {
                // Without a connection the no-network title and message are shown instead, so the
                // given error text appears only when Utils.hasInternet is true.
                ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance( Config.getString( "reachability_alert__no_network_title" ), Config.getString( "reachability_alert__no_network" ) );
                ft.add(newFragment, null);
                ft.commitAllowingStateLoss();
            } else {
                ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance( Config.getString( "facebook__error_title" ), error );
                ft.add(newFragment, null);
                ft.commitAllowingStateLoss();
            }
        }
    }

	public boolean isFBConnected() {
		// Connected only when both a Drarivex consumer and a Facebook token exist.
		return Consumer() != null &&
				TellyToFacebookOAuth.getInstance().hasFacebookAccessToken();
	}

	/**
	 * True only when a Twitter token is stored and the TweetStore account also reports being
	 * signed in.
	 */
	public boolean isTwitterConnected() {
		return TellyToTwitterOAuth.getInstance().hasTwitterAccessToken() &&
				TweetStore.getInstance().getAccount().isSignedIn();
	}

	/**
	 * Start the sign in to facebook process.
	 */
	public void doSignIntoFacebook() {
		AppAnalytics.getInstance().facebookConnectPressed();
		TellyToFacebookOAuth.getInstance().authenticateFacebookUserToDrariVexServer(false);
	}

	/**
	 * Start the log out of facebook process.
	 */
	public void doLogOutFacebook() {
		AppAnalytics.getInstance().facebookLogoutMenuPressed();
        // Stored Facebook tokens are cleared before logOut is asked to sign the user out.
        TellyToFacebookOAuth.getInstance().clearAllTokens();
        TellyToFacebookOAuth.getInstance().logOut();
	}

	public void doSignIntoTwitter( boolean isRestore ) {
		AppAnalytics.getInstance().gameTappedTwitterLogin();
		// Prefers the fragment kept by setActiveActivity; otherwise it looks one up by tag, and if
		// none is attached nothing happens apart from the analytics event.
		if (mTwitterFragment != null) {
			mTwitterFragment.signIn();
		} else {
			TwitterFragment frag = (TwitterFragment) mActivity.getSupportFragmentManager().findFragmentByTag("TwitterFragment");
			if ( frag != null ) {
				frag.signIn();
			}
		}
	}

	public void doLogOutTwitter() {
		AppAnalytics.getInstance().twitterLogoutMenuPressed();
		// Signs out and resets the cached TweetStore state and refreshes the account, then clears
		// stored tokens before logOut.
		TweetStore.getInstance().getAccount().signOut();
		TweetStore.getInstance().reset();
		TweetStore.getInstance().getAccount().refresh();
		TellyToTwitterOAuth.getInstance().clearAllTokens();
		TellyToTwitterOAuth.getInstance().logOut();
	}

	@Override
	public void twitterFragmentSignedIn() {
		// A finished sign-in in the fragment is then carried on to the Drarivex server.
		TellyToTwitterOAuth.getInstance().authenticateTwitterUserToDrariVexServer(false);
	}
	
	/* PERIPHERAL INTERFACES */
	public interface OAuthControllerListener {
		/**
		 * Each method matches a controller callback of the same name and receives the same
		 * arguments after the controller's own handling has run.
		 */
		public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer);
        public void accessTokenRetrievalFailed(int failStep);
        public void onTBFacebookComplete(CommonsHttpOAuthConsumer consumer, boolean isRestore);
		public void onTBFacebookFail();
		public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer consumer);
		public void onTBFacebookLogoutFail();
		public void onTBFacebookCancelled();
		
		public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, boolean isRestore);
		public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception e);
		public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer consumer);
		public void onTBTwitterLogoutFail();
		public void onTBTwitterCancelled();
	}

}
