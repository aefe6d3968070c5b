/*
 * Registers a device to vote by posting a purchase receipt and its signature to a voting server
 * over OAuth, and reports the outcome to a TBVoteRegisterListener. postRegisterVote checks its
 * inputs, builds the URL from config and packs the receipt into a pending object. It then hands a
 * VoteRegisterServerRequest to an OAuthServerRequestTask, with the one shared handler as listener.
 * The handler counts failures in the outer mNumRequestFails and resends the same pending object
 * after a configured delay until the retry limit, then reports failure; a success resets the
 * count.
 */
package com.drarivex.inappvoting.engine.requests;

import android.os.Handler;

import com.drarivex.inappvoting.engine.types.TBVoteRegisterJson;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.util.ArrayList;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TBVoteRegisterRequest
{
	// ================================================================
	// Internal Classes
	// ================================================================
	
	@SuppressWarnings("unused")
	public class VoteRegisterPendingObject
	{
		// ================================================================
		// Fields
		// ================================================================
		
		public String mBase64;
		public String mSignature;
		public String mDeviceId;
		

		// ================================================================
		// Methods
		// ================================================================
		
	
		public BasicNameValuePair createParam() {
			// Returns null when the receipt or signature is missing, so generatePostData sends no
			// body rather than a partial JSON one.
			if ((mBase64 == null) || (mSignature == null)) {
				return null;
			}

			// The body is one form field named "json" holding platform, receipt and signature
			// keys; a failing put is only printed, so that key is left out of the string.
			JSONObject data = new JSONObject();
			try { data.put("platform", "android"); } catch (JSONException e) { e.printStackTrace(); }
			try { data.put("receipt", mBase64); } catch (JSONException e) { e.printStackTrace(); }
			try { data.put("signature", mSignature); } catch (JSONException e) { e.printStackTrace(); }
			
			return new BasicNameValuePair("json", data.toString());
		}
		
	}
	
	
	public class VoteRegisterServerRequest extends OAuthServerRequest<TBVoteRegisterJson>
	{
		/**
		 * Kept so onError can read the same device id, receipt and signature back when it
		 * schedules a retry.
		 */
		private VoteRegisterPendingObject mPostObject = null;
		
		public VoteRegisterServerRequest(
				String url,
				Http.CacheMode cacheMode,
				VoteRegisterPendingObject postObject,
				CommonsHttpOAuthConsumer consumer,
				Parser<TBVoteRegisterJson> parser,
				VoteRegisterRequestHandler listener)
		{
			super(url,cacheMode,consumer,parser,listener);
			mPostObject = postObject;
			// Runs in the constructor so the request carries its body before the task executes it;
			// a null pending object, or a null createParam result, sets null post data.
			generatePostData();
		}
		
		protected void generatePostData() {
			ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
			NameValuePair param;
			if ((mPostObject != null) && ((param = mPostObject.createParam()) != null)) {
				postData.add(param);
				super.setPostData(postData);
			}else{
				super.setPostData(null);
			}
			return;
		}
		
		public VoteRegisterPendingObject getPendingObject() {
			return mPostObject;
		}
	}
	
	public class VoteRegisterRequestHandler implements OAuthServerRequest.OAuthServerRequestListener<TBVoteRegisterJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<TBVoteRegisterJson>
	{
		/**
		 * Package-visible so postRegisterVote can report validation failures directly; when null,
		 * onCancelled and onResult report nothing.
		 */
		TBVoteRegisterListener mListener = null;
				
		public VoteRegisterRequestHandler() {
			super();
		}
		
		public void setListener(TBVoteRegisterListener listener) {
			mListener = listener;
		}
		
		@Override 
		public void onRequestStarted(OAuthServerRequest serverRequest) {
			
		};

		/**
		 * The count lives in the outer object and is shared by every request that goes through
		 * this handler. Example: with voting-retry-attempts at 3, the first two errors schedule
		 * retries and the third reports failure.
		 */
		@Override
		public void onError(OAuthServerRequest serverRequest, ErrorType errorType, Exception error) {
			// first, increment the number of tries we've done
			mNumRequestFails++;
			
			// now, if we've tried less than 'max attempts'
			if (mNumRequestFails < Config.getInteger("voting-retry-attempts")) {
				
				// The config interval is in seconds and is turned into milliseconds for
				// postDelayed, so 5 gives 5000.
				int time = Config.getInteger("voting-register-to-vote-retry-interval") * 1000;
				
				// A Handler made this way binds to the Looper of the thread running onError, so
				// the retry runs on that thread.
				Handler handler = new Handler();
								
		        handler.postDelayed(new Runnable() {
		            public void run() {
		                VoteRegisterPendingObject pending_action = ((VoteRegisterServerRequest)serverRequest).getPendingObject();
		                // Passing false keeps the failure count, so repeated retries stop once the
		                // limit is reached.
		                postRegisterVote(pending_action.mBase64, pending_action.mSignature, pending_action.mDeviceId, false);
		            }
		        }, time);
			} else {
				// HTTP status errors pass their status code and message; any other error reports
				// -1 with "unknown".
				if (error instanceof HttpResponseException) {
					mListener.handleVoteRegisterPostFailed(((HttpResponseException)error).getStatusCode(), ((HttpResponseException)error).getMessage());
				}else{
					mListener.handleVoteRegisterPostFailed(-1, "unknown");
				}
			}
		};
		
		@Override
		public void onCancelled(OAuthServerRequest serverRequest) {
			if (mListener != null) {
				mListener.handleVoteRegisterPostFailed(-1,"cancelled");
			} 
		}
		
		public void onRequestFinished(OAuthServerRequest<TBVoteRegisterJson> serverRequest, TBVoteRegisterJson o, boolean isCached){

		}

		@Override
		public void onResult(OAuthServerRequest<TBVoteRegisterJson> serverRequest,
				TBVoteRegisterJson o) {

			if ((mListener != null) && (mListener != null)) {
				mListener.handleVoteRegisterPostSuccess(o);
			}
			
			// Reset so a later run of failures gets the full number of attempts.
			mNumRequestFails = 0;
		}
	}

	// ================================================================
	// Fields
	// ================================================================
	private int mNumRequestFails = 0;
	
	/**
	 * A single handler serves every request this instance sends, so the listener and the failure
	 * count are shared across them.
	 */
	private final VoteRegisterRequestHandler mActionhandler = new VoteRegisterRequestHandler();
	

	// ================================================================
	// Constructors
	// ================================================================
	public TBVoteRegisterRequest(TBVoteRegisterListener listener) {
		mActionhandler.setListener(listener);
	}

	// ================================================================
	// Methods
	// ================================================================

	public void postRegisterVote(String base64, String signature, String id) {
		// Public entry point: resets the failure count so each caller-started post gets a full set
		// of attempts.
		postRegisterVote(base64, signature, id, true);
	}
		
	public void postRegisterVote(String base64, String signature, String id, boolean reset_attempts) {
		if (reset_attempts) { mNumRequestFails = 0; }
		
		// fail if the caller specifies a NULL license AND we aren't using the sample license
		if ((Config.getBoolean("inapp-sample-license") == false) && ((base64 == null) || (base64.length() == 0) || (signature == null) || (signature.length() == 0))) {
			if ((mActionhandler != null) && (mActionhandler.mListener != null)) {
				mActionhandler.mListener.handleVoteRegisterPostFailed(-1, "no license");
			}
			return;
		}
		
		// fail if the caller specifies a NULL deviceid
		if ((id == null) || (id.length() == 0)) {
			if ((mActionhandler != null) && (mActionhandler.mListener != null)) {
				mActionhandler.mListener.handleVoteRegisterPostFailed(-1, "no device id");
			}
			return;
		}

		// create the url
		String host = Config.getString("voting-host");
		String api = Config.getString("voting-register-to-vote-api");
		String service = Config.getString("voting-service");
		// The api config value is a format template filled with the service name and then the
		// device id, and appended to the host; host "h", api "/%s/%s", service "s" and id "d" give
		// "h/s/d".
		String url = host + String.format(api, service, id);
				
		// Without an OAuth consumer the request cannot be signed, so it fails at once with "no
		// oauth".
		CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();
		if (consumer == null) {
			if ((mActionhandler != null) && (mActionhandler.mListener != null)) {
				mActionhandler.mListener.handleVoteRegisterPostFailed(-1, "no oauth");
			}
			return;
		}
		

		VoteRegisterPendingObject pending_action = new VoteRegisterPendingObject();
		pending_action.mDeviceId = id;
		pending_action.mBase64 = base64;
		pending_action.mSignature = signature;
		
		// override with sample info
		if (Config.getBoolean("inapp-sample-license") == true) {
			pending_action.mBase64 = Config.getString("inapp-sample-license-base64_license");
			pending_action.mSignature = Config.getString("inapp-sample-license-signature");
		}
		
		// The task and the request both take mActionhandler, so every outcome comes back through
		// its callbacks and not as a return value.
		OAuthServerRequestTask<TBVoteRegisterJson> get = new OAuthServerRequestTask<TBVoteRegisterJson>(mActionhandler);
		VoteRegisterServerRequest eventRequest = new VoteRegisterServerRequest(
				url,
				Http.CacheMode.FORCE_DONT_USE,
				pending_action,
				consumer,
				new JsonParser<TBVoteRegisterJson>(TBVoteRegisterJson.class),
				mActionhandler);

		get.execute(eventRequest);
	}

	// ================================================================
	// Inner and Anonymous Classes
	// ================================================================

	// other classes must implement this to act on async results for this request
    public interface TBVoteRegisterListener
    {
        public void handleVoteRegisterPostSuccess(TBVoteRegisterJson resp);
        /**
         * code is an HTTP status, or -1 with "no license", "no device id", "no oauth", "cancelled"
         * or "unknown".
         */
        public void handleVoteRegisterPostFailed(int code, String msg);
    }
	
}
