/*
 * Posts a user report (name, email, phone, message, log file) for a device to the voting server as
 * an OAuth-signed request, and passes the outcome to a TBVoteReportListener. postSendReport builds
 * the URL from config and stores the fields in a VoteReportPendingObject. It then wraps that
 * object in a VoteReportServerRequest, whose post body is a single "json" parameter, and runs it
 * through an OAuthServerRequestTask with the shared VoteReportRequestHandler. The handler and the
 * outer class share mNumRequestFails. Each error increments it and schedules a delayed resend
 * until the configured attempt limit, and a success resets it. Only the last failure, a cancel or
 * a missing OAuth consumer reaches the listener's failure callback.
 */
package com.drarivex.inappvoting.engine.requests;

import android.os.Handler;

import com.meldelio.Meldelio;
import com.drarivex.inappvoting.engine.types.TBVoteReportJson;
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

public class TBVoteReportRequest {

    /**
     * Counts consecutive failures and is also read and written by the inner handler. Every request
     * this object starts shares the count, so one success resets it for all of them.
     */
    private int mNumRequestFails;

    /**
     * Receives the final outcome. A failure carries the HTTP status and message, or -1 with
     * "unknown", "cancelled" or "no oauth" when there is no HTTP status.
     */
    public interface TBVoteReportListener {
    	void handleVoteReportPostSuccess(TBVoteReportJson voteReportJson);
        void handleVoteReportPostFailed(int statusCode, String statusMessage);
    };
    
    /**
     * Holds one report's fields so that a failed request can be rebuilt for a retry after the
     * original request has finished.
     */
    public class VoteReportPendingObject{
    	public String mName;
		public String mEmail;
		public String mPhone;
		public String mMessage;
		public String mLogfile;
		public String mDeviceId;
		
        /**
         * Returns the single "json" form parameter for the post body, or null when no device id is
         * set, in which case generatePostData sends no body. Null fields are left out of the JSON,
         * because org.json's put removes a key whose value is null.
         */
        public BasicNameValuePair createParam() {
            BasicNameValuePair result = null;
            Meldelio.evaluateEvent(this, "createParam", null);
            if (mDeviceId == null) {
                return result;
            }

            JSONObject data = new JSONObject();
			try {
				data.put("name", mName);
				data.put("email", mEmail);
				data.put("phone", mPhone);
				data.put("message", mMessage);
				data.put("logfile", mLogfile);
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
            return new BasicNameValuePair("json", data.toString());
        }

    }
	
    /**
     * Receives the lifecycle callbacks for every request this object sends, and chooses between
     * scheduling a retry and notifying the listener.
     */
    public class VoteReportRequestHandler implements OAuthServerRequest.OAuthServerRequestListener<TBVoteReportJson>,
            OAuthServerRequestTask.OAuthServerRequestTaskListener<TBVoteReportJson> {
    	
    	TBVoteReportListener mListener;
    	
    	public VoteReportRequestHandler() {
    		mListener = null;
    	}
    	
    	public void setListener(TBVoteReportListener l){
    		Meldelio.evaluateEvent(this, "setListener", new Object[]{l});
    		mListener = l;
    	}
    	
        @Override
        public void onRequestStarted(OAuthServerRequest<TBVoteReportJson> serverRequest) {
        	Meldelio.evaluateEvent(this, "onRequestStarted", new Object[]{serverRequest});
        }

        @Override
        public void onResult(OAuthServerRequest<TBVoteReportJson> serverRequest, TBVoteReportJson result) {
        	Meldelio.evaluateEvent(this, "onResult", new Object[]{serverRequest, result});
        	
        	if ( mListener != null ) {

        		if (mListener != null) {
        			mListener.handleVoteReportPostSuccess(result);
        		}
        	}

        	// A success ends the run of failures, so the next error starts counting from one
        	// again.
        	mNumRequestFails = 0;
        	
        }

        @Override
        public void onRequestFinished(OAuthServerRequest<TBVoteReportJson> serverRequest, TBVoteReportJson result,
                boolean didError) {
        	Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{serverRequest, result, didError});
        }

        @Override
        public void onError(final OAuthServerRequest<TBVoteReportJson> serverRequest, ErrorType type, Exception e) {
        	Meldelio.evaluateEvent(this, "onError", new Object[]{serverRequest, type, e});
        	// Example: with voting-retry-attempts at 3, the first and second errors (count 1 and
        	// 2) schedule resends and the third (count 3) goes to the listener, so one report is
        	// tried three times in all. A limit of 1 or less sends the first error straight to the
        	// listener.
        	mNumRequestFails++;
        	
        	if ( mNumRequestFails < Config.getInteger("voting-retry-attempts") )
        	{
	            // The config value is in seconds, so 5 becomes 5000 ms for postDelayed.
	            int interval = Config.getInteger("voting-send-report-retry-interval")*1000;
	        	// A Handler built without a Looper argument posts to the calling thread's Looper,
	        	// so this callback must run on a thread that has one.
	        	Handler handler = new Handler();
	        	handler.postDelayed(new Runnable() {
	        	  @Override
	        	  public void run() {
	        		  Meldelio.evaluateEvent(this, "run", null);
	        		  // The cast holds because postSendReport only passes this object's handler
	        		  // VoteReportServerRequest instances.
	        		  VoteReportServerRequest newserverRequest = ((VoteReportServerRequest) serverRequest);
	                  VoteReportPendingObject pending_action = newserverRequest.getPendingObject();
	  
	                  // clear_fails is false so the resend keeps the running failure count instead
	                  // of starting over at zero.
	                  postSendReport(pending_action.mName, pending_action.mEmail, pending_action.mPhone, pending_action.mMessage, "", pending_action.mDeviceId, false);
	        	  }
	        	}, interval);
        	}
        	else if ( mListener != null )
        	{
        		// An HTTP error status is passed through. Any other exception has no status, so -1
        		// is used instead.
        		if ( e instanceof HttpResponseException ) 
        		{
        			mListener.handleVoteReportPostFailed(((HttpResponseException) e).getStatusCode(), ((HttpResponseException) e).getMessage());
        		}
        		else
        		{
        			mListener.handleVoteReportPostFailed(-1, "unknown");
        		}
        	}
        }

        @Override
        public void onCancelled(OAuthServerRequest<TBVoteReportJson> serverRequest) {
        	Meldelio.evaluateEvent(this, "onCancelled", new Object[]{serverRequest});
        	if ( mListener != null ) {
        		// A cancel is reported at once, with no retry and no change to the failure count.
        		mListener.handleVoteReportPostFailed(-1, "cancelled");
        	}        	
        }
    }
    
    public class VoteReportServerRequest extends OAuthServerRequest<TBVoteReportJson> {

        private VoteReportPendingObject mPostObject;

        public VoteReportServerRequest(String url, Http.CacheMode cacheMode, VoteReportPendingObject postObject,
                CommonsHttpOAuthConsumer consumer, Parser<TBVoteReportJson> parser,
                VoteReportRequestHandler listener) {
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

        public VoteReportPendingObject getPendingObject()
        {
            Meldelio.evaluateEvent(this, "getPendingObject", null);
            return mPostObject;
        }

    }
	

	
	/**
	 * One handler per instance, so every request shares the same listener and the failure count
	 * above.
	 */
	private final VoteReportRequestHandler mActionhandler = new VoteReportRequestHandler();
	
	public TBVoteReportRequest (TBVoteReportListener l)
	{
		mNumRequestFails = 0; 
		mActionhandler.setListener(l);
	}
	
    /**
     * Entry point for callers: starts a fresh report with the failure count cleared.
     */
    public void postSendReport(String name, String email, String phone, String message, String logfile, String device_id) {   
    	Meldelio.evaluateEvent(this, "postSendReport", new Object[]{name, email, phone, message, logfile, device_id});
    	postSendReport(name, email, phone, message, logfile, device_id, true);
    }

    public void postSendReport(String name, String email, String phone, String message, String logfile, String device_id, boolean clear_fails) {     	
    	Meldelio.evaluateEvent(this, "postSendReport", new Object[]{name, email, phone, message, logfile, device_id, clear_fails});
    	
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
    	String votingAPI = Config.getString("voting-send-report-api");
    	String votingService = Config.getString("voting-service");
    	
    	//generate URL for server
    	String url = hostBase + String.format(votingAPI, votingService,device_id);
    	
    	CommonsHttpOAuthConsumer  consumer = OAuthController.getInstance().Consumer();

    	
        // Without an OAuth consumer nothing is sent and the listener is told at once with -1 and
        // "no oauth". This path does not count as a failure.
        if (consumer != null ) {

        	VoteReportPendingObject pending_action = new VoteReportPendingObject();
        	pending_action.mName = name;
        	pending_action.mEmail = email;
        	pending_action.mPhone = phone;
        	pending_action.mMessage = message;
        	pending_action.mLogfile = logfile;
        	pending_action.mDeviceId = device_id;
        
	        OAuthServerRequestTask<TBVoteReportJson> get = new OAuthServerRequestTask<TBVoteReportJson>(mActionhandler);
	        
	        JsonParser<TBVoteReportJson> parser = new JsonParser<TBVoteReportJson>(TBVoteReportJson.class);
	        
	        VoteReportServerRequest eventRequest = new VoteReportServerRequest(url, Http.CacheMode.FORCE_DONT_USE, pending_action, consumer, parser,
	                mActionhandler);
	        // The outcome comes back through mActionhandler's callbacks, not as a return value.
	        get.execute(eventRequest);
        }
        else
        {
        	if ( mActionhandler != null && mActionhandler.mListener != null ) {
        		mActionhandler.mListener.handleVoteReportPostFailed(-1, "no oauth");
        	}
        }
    }
	
	
}
