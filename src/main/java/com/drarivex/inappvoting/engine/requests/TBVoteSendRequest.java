/*
 * Places a vote for a contestant by posting an OAuth-signed request to the voting server,
 * optionally with order data, a signature and a currency code, and passes the outcome to a
 * TBVoteSendListener. postSendVote reads the URL parts from config and stores the vote in a
 * VoteSendPendingObject. It then runs a VoteSendServerRequest, whose body is a single "json"
 * parameter, through an OAuthServerRequestTask wired to the shared VoteSendRequestHandler. Every
 * listener callback fed from the handler returns the contestant id, contestant name and order id
 * from the pending object, so the caller can match replies to votes. Errors retry after a
 * configured delay until the attempt limit tracked in mNumRequestFails, and a success resets that
 * count.
 */
package com.drarivex.inappvoting.engine.requests;

import android.os.Handler;

import com.meldelio.Meldelio;
import com.drarivex.inappvoting.engine.types.TBVoteSendJson;
import com.drarivex.inappvoting.engine.types.TBVoteStateJson;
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

public class TBVoteSendRequest {

    /**
     * Counts consecutive failures and is also updated by the inner handler. Every vote this object
     * sends shares the count, so a success on one resets it for all.
     */
    private int mNumRequestFails;

    /**
     * Both callbacks carry the contestant id, name and order id of the vote they answer. A failure
     * uses -1 with "unknown", "cancelled" or "no oauth" when there is no HTTP status.
     */
    public interface TBVoteSendListener {
    	void handleVoteSendPostSuccess(TBVoteStateJson voteStateJson, int contestant_id, String contestant_name, String iab_order_id);
        void handleVoteSendPostFailed(int statusCode, String statusMessage, int contestant_id, String contestant_name, String iab_order_id);
    };
    
    /**
     * Keeps everything needed to rebuild the vote request for a retry and to label the callbacks
     * that answer it.
     */
    public class VoteSendPendingObject{
    	public int mContestantId;
    	public String mContestantName;
		public String mDeviceId;
		public String mIABOrderId;
		public String mIABOrderData;
		public String mIABOrderSignature;
		public String mIABCurrencyCode;
		
        /**
         * Builds the body parameter, or returns null when there is no device id. contestant_id is
         * written first, and locale, platform, receipt and signature are added only when order
         * data is non-empty. For example, a plain vote for contestant 7 gives {"contestant_id":7}.
         * Null string values are dropped, because org.json's put removes a key whose value is
         * null.
         */
        public BasicNameValuePair createParam() {
            BasicNameValuePair result = null;
            Meldelio.evaluateEvent(this, "createParam", null);
            if (mDeviceId == null) {
                return result;
            }

            JSONObject data = new JSONObject();
			try {
				data.put("contestant_id", mContestantId);

				if ( mIABOrderData != null && ( ! mIABOrderData.isEmpty() ) ) {
					// The currency code is sent under the key "locale".
					data.put("locale", mIABCurrencyCode);
					data.put("platform", "android");
					data.put("receipt", mIABOrderData);
					data.put("signature", mIABOrderSignature);
				}
			} catch (JSONException e) {
				// A failed put is only printed, and the partial JSON is still sent.
				e.printStackTrace();
			}
            
            return new BasicNameValuePair("json", data.toString());
        }

    }
	
    /**
     * Handles the lifecycle callbacks for every vote request this object sends, and chooses
     * between scheduling a retry and notifying the listener.
     */
    public class VoteSendRequestHandler implements OAuthServerRequest.OAuthServerRequestListener<TBVoteSendJson>,
            OAuthServerRequestTask.OAuthServerRequestTaskListener<TBVoteSendJson> {
    	
    	TBVoteSendListener mListener;
    	
    	public VoteSendRequestHandler() {
    		mListener = null;
    	}
    	
    	public void setListener(TBVoteSendListener l) {
    		Meldelio.evaluateEvent(this, "setListener", new Object[]{l});
    		mListener = l;
    	}
    	
        @Override
        public void onRequestStarted(OAuthServerRequest<TBVoteSendJson> serverRequest) {
        	Meldelio.evaluateEvent(this, "onRequestStarted", new Object[]{serverRequest});
        }

        @Override
        public void onResult(OAuthServerRequest<TBVoteSendJson> serverRequest, TBVoteSendJson result) {
        	Meldelio.evaluateEvent(this, "onResult", new Object[]{serverRequest, result});
        	
        	if ( mListener != null ) {

            	// The pending object supplies the ids returned to the listener. The cast holds
            	// because postSendVote only passes this object's handler VoteSendServerRequest
            	// instances.
            	VoteSendServerRequest newserverRequest = ((VoteSendServerRequest) serverRequest);
        		VoteSendPendingObject pending_action = newserverRequest.getPendingObject();
        		
        		// A reply with no state still counts as a success, and null is passed as the
        		// state.
        		if ( result != null && result.state != null ) {
        			mListener.handleVoteSendPostSuccess(result.state, pending_action.mContestantId, pending_action.mContestantName, pending_action.mIABOrderId);
        		} else {
        			mListener.handleVoteSendPostSuccess(null, pending_action.mContestantId, pending_action.mContestantName, pending_action.mIABOrderId);
        		} 
        	}

        	// A success ends the run of failures, so the next error counts from one again.
        	mNumRequestFails = 0;
        	
        }

        @Override
        public void onRequestFinished(OAuthServerRequest<TBVoteSendJson> serverRequest, TBVoteSendJson result,
                boolean didError) {
        	Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{serverRequest, result, didError});
        }

        @Override
        public void onError(final OAuthServerRequest<TBVoteSendJson> serverRequest, ErrorType type, Exception e) {
        	Meldelio.evaluateEvent(this, "onError", new Object[]{serverRequest, type, e});
        	// Example: with voting-retry-attempts at 3 and a retry interval of 2, errors 1 and 2
        	// each resend after 2000 ms and error 3 goes to the listener, so a vote is tried three
        	// times in all. A limit of 1 or less fails on the first error.
        	mNumRequestFails++;

        	if ( mNumRequestFails < Config.getInteger("voting-retry-attempts") )
        	{
	            // The config value is in seconds and is converted to milliseconds for postDelayed.
	            int interval = Config.getInteger("voting-place-vote-retry-interval")*1000;
	        	// A Handler built without a Looper argument posts to the calling thread's Looper,
	        	// so this callback must run on a thread that has one.
	        	Handler handler = new Handler();
	        	handler.postDelayed(new Runnable() {
	        	  @Override
	        	  public void run() {
	        		  Meldelio.evaluateEvent(this, "run", null);
	                  VoteSendServerRequest newserverRequest = ((VoteSendServerRequest) serverRequest);
	                  VoteSendPendingObject pending_action = newserverRequest.getPendingObject();
	                  
	                  // Resends from the stored fields with clear_fails false so the count carries
	                  // over. Each resend builds a new request and a new pending object.
	                  postSendVote(pending_action.mContestantId, pending_action.mContestantName, pending_action.mDeviceId, pending_action.mIABOrderId, pending_action.mIABOrderData, pending_action.mIABOrderSignature, pending_action.mIABCurrencyCode, false);
	        	  }
	        	}, interval);
        	}
        	else {
        		// Retries are used up. If no listener is set, the failure is dropped without any
        		// callback.
        		VoteSendServerRequest newserverRequest = ((VoteSendServerRequest) serverRequest);
                VoteSendPendingObject pending_action = newserverRequest.getPendingObject();

                if ( mListener == null ) {
                	return;
                }

                // An HTTP error passes its status code and message. Any other exception is
                // reported as -1 with "unknown".
                if ( e instanceof HttpResponseException ) {
        			mListener.handleVoteSendPostFailed(((HttpResponseException) e).getStatusCode(), ((HttpResponseException) e).getMessage(), pending_action.mContestantId, pending_action.mContestantName, pending_action.mIABOrderId);
        		} else {
        			mListener.handleVoteSendPostFailed(-1, "unknown", pending_action.mContestantId, pending_action.mContestantName, pending_action.mIABOrderId);
        		}
        	}
        	
        }

        @Override
        public void onCancelled(OAuthServerRequest<TBVoteSendJson> serverRequest) {
        	Meldelio.evaluateEvent(this, "onCancelled", new Object[]{serverRequest});
        	    
        	// A cancel is reported at once, with no retry and no change to the failure count. The
        	// cast and lookup run even when no listener is set.
        	VoteSendServerRequest newserverRequest = ((VoteSendServerRequest) serverRequest);
    		VoteSendPendingObject pending_action = newserverRequest.getPendingObject();

	    	if ( mListener != null ) {
	        	mListener.handleVoteSendPostFailed(-1, "cancelled", pending_action.mContestantId, pending_action.mContestantName, pending_action.mIABOrderId);    		
	        }
        	
        }
    }
    
    public class VoteSendServerRequest extends OAuthServerRequest<TBVoteSendJson> {

        private VoteSendPendingObject mPostObject;

        public VoteSendServerRequest(String url, Http.CacheMode cacheMode, VoteSendPendingObject postObject,
                CommonsHttpOAuthConsumer consumer, Parser<TBVoteSendJson> parser,
                VoteSendRequestHandler listener) {
            super(url, cacheMode, consumer, parser, listener);
            mPostObject = postObject;
            // Runs after mPostObject is assigned. Calling it earlier would find null and send no
            // body.
            generatePostData();
        }

        protected void generatePostData() {
            Meldelio.evaluateEvent(this, "generatePostData", null);

            // any post data will go here
            ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();

            // With no pending object, or one without a device id, the post data is set to null
            // rather than to an empty list.
            if( mPostObject != null) {
                BasicNameValuePair param = mPostObject.createParam();
                if( param != null) {
                    postData.add(param);
                    super.setPostData(postData);
                    return;
                }
            }

            //otherwise
            super.setPostData(null);
        }

        public VoteSendPendingObject getPendingObject()
        {
            Meldelio.evaluateEvent(this, "getPendingObject", null);
            return mPostObject;
        }

    }
	

	
	/**
	 * One handler per instance, so every vote shares the same listener and the failure count.
	 */
	private final VoteSendRequestHandler mActionhandler = new VoteSendRequestHandler();

	
	public TBVoteSendRequest (TBVoteSendListener l)
	{
		mNumRequestFails = 0;

		mActionhandler.setListener(l);
	}
	
    /**
     * Entry point for callers: sends a fresh vote with the failure count cleared.
     */
    public void postSendVote(int contestant_id, String contestant_name, String device_id, String iab_order_id, String iab_order_data, String iab_order_signature, String iab_currency_code) {    	
		Meldelio.evaluateEvent(this, "postSendVote", new Object[]{contestant_id, contestant_name, device_id, iab_order_id, iab_order_data, iab_order_signature, iab_currency_code});
		postSendVote(contestant_id, contestant_name, device_id, iab_order_id, iab_order_data, iab_order_signature, iab_currency_code, true);
    }

    public void postSendVote(int contestant_id, String contestant_name, String device_id, String iab_order_id, String iab_order_data, String iab_order_signature, String iab_currency_code, boolean clear_fails) {    	
    	Meldelio.evaluateEvent(this, "postSendVote", new Object[]{contestant_id, contestant_name, device_id, iab_order_id, iab_order_data, iab_order_signature, iab_currency_code, clear_fails});
    	
    	// Only external calls clear the count. Retries from onError pass false so that attempts
    	// add up.
    	if ( clear_fails)
    	{
    		mNumRequestFails = 0; //clear this always from initial value	
    		
    	}
    	
    	// A missing or empty device id returns without sending anything and without calling the
    	// listener.
    	if( device_id == null || device_id.length() == 0 ) {
    		return;
    	}

        // The API config string is a format pattern. The service fills its first placeholder and
        // the device id its second, and the host is put in front.
        String hostBase = Config.getString("voting-host");
    	String votingAPI = Config.getString("voting-place-vote-api");
    	String votingService = Config.getString("voting-service");
    	
    	//generate URL for server
    	String url = hostBase + String.format(votingAPI, votingService,device_id);
    	
    	CommonsHttpOAuthConsumer  consumer = OAuthController.getInstance().Consumer();

    	
        // Without an OAuth consumer nothing is sent and the listener gets -1 and "no oauth" with
        // the vote's ids. This path does not count as a failure.
        if (consumer != null ) {
        	
        	VoteSendPendingObject pending_action = new VoteSendPendingObject();
        	pending_action.mContestantId = contestant_id;
        	pending_action.mContestantName = contestant_name;
        	pending_action.mDeviceId = device_id;
        	pending_action.mIABOrderId = iab_order_id;
        	pending_action.mIABOrderData = iab_order_data;
        	pending_action.mIABOrderSignature = iab_order_signature;
        	pending_action.mIABCurrencyCode = iab_currency_code;
        
	        OAuthServerRequestTask<TBVoteSendJson> get = new OAuthServerRequestTask<TBVoteSendJson>(mActionhandler);
	        
	        JsonParser<TBVoteSendJson> parser = new JsonParser<TBVoteSendJson>(TBVoteSendJson.class);
	        
	        VoteSendServerRequest eventRequest = new VoteSendServerRequest(url, Http.CacheMode.FORCE_DONT_USE, pending_action, consumer, parser,
	                mActionhandler);
	        // The outcome comes back through mActionhandler's callbacks, not as a return value.
	        get.execute(eventRequest);
        }
        else
        {
        	if ( mActionhandler != null && mActionhandler.mListener != null ) {
        		mActionhandler.mListener.handleVoteSendPostFailed(-1, "no oauth", contestant_id, contestant_name, iab_order_id);
        	}
        }
    }
	
	
}
