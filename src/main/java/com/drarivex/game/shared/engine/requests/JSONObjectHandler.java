/*
 * Receives the outcome of JSONObject requests such as DeleteRequest's. It keeps the last result
 * and forwards results and errors, keyed by the request's UUID, to an optional ResponseListener.
 */
package com.drarivex.game.shared.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import org.apache.http.client.HttpResponseException;
import org.json.JSONObject;

@SuppressWarnings({ "rawtypes", "unchecked" }) 
public class JSONObjectHandler implements OAuthServerRequestTask.OAuthServerRequestTaskListener<JSONObject>, OAuthServerRequest.OAuthServerRequestListener<JSONObject> {

	// Set only by onResult and never cleared by errors, so after a failure it still holds the
	// previous result, or null if none arrived yet.
	private JSONObject mLastResponse;
	
	public void setListener(ResponseListener listener) {
		Meldelio.evaluateEvent(this, "setListener", new Object[]{listener});
		this.mListener = listener;
	}
	
	public JSONObject getLastResponse() {
		Meldelio.evaluateEvent(this, "getLastResponse", null);
		return mLastResponse;
	}
	
	// Optional; while null, results are only stored and errors are dropped.
	private ResponseListener mListener = null;
	
	@Override
	public void onResult(OAuthServerRequest<JSONObject> serverRequest, JSONObject result) {
		Meldelio.evaluateEvent(this, "onResult", new Object[]{serverRequest, result});
		this.mLastResponse = result;
		// The request UUID lets one listener tell apart several requests that share this handler.
		if (mListener != null)
			mListener.doResponseReceived(result, serverRequest.getUUID());
	}
		
	@Override
	public void onRequestStarted(OAuthServerRequest serverRequest) {
		Meldelio.evaluateEvent(this, "onRequestStarted", new Object[]{serverRequest});
	}

	// Errors become a single integer code for the listener: COMMS gives 0, HTTP gives the
	// response's status code (a 404 reply gives 404), PARSE gives 422, and any other type gives
	// 500.
	@Override
	public void onError(OAuthServerRequest serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception e) {
		Meldelio.evaluateEvent(this, "onError", new Object[]{serverRequest, errorType, e});
		int errorCode;
		switch (errorType) {
		case COMMS:
			errorCode = 0;	
			break;
		case HTTP:
			// The HTTP case relies on the exception being an HttpResponseException; any other type
			// would make this cast throw ClassCastException.
			HttpResponseException httpError = (HttpResponseException)e;	
			errorCode = httpError.getStatusCode();
			break;
		case PARSE:
			errorCode = 422;
			break;
		default:
			errorCode = 500;
			break;
		}
		if (mListener != null)
			mListener.doError(serverRequest.getUUID(), errorCode);
		
	}

	@Override
	public void onCancelled(OAuthServerRequest serverRequest) {	
		Meldelio.evaluateEvent(this, "onCancelled", new Object[]{serverRequest});
	}

	@Override
	public void onRequestFinished(OAuthServerRequest<JSONObject> serverRequest, JSONObject result, boolean success) {
		Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{serverRequest, result, new Boolean(success)});
	}
	
}
