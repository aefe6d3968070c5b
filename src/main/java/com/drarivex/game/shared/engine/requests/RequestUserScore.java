/*
 * Fetches one user's score as a UserScoreJson over an OAuth request. It builds the URL from three
 * config strings plus the user id. Each instance owns one handler, wired to the listener at
 * construction, and every getUserScore call reuses it. Results go to doUserScoreUpdate, while
 * errors and cancellations both go to doUserScoreError.
 */
package com.drarivex.game.shared.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.game.shared.engine.types.UserScoreJson;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class RequestUserScore {

	/**
	 * Field initializers run before the constructor body, so this handler exists by the time the
	 * constructor sets its listener.
	 */
	private final RequestUserScoreHandler mRegisterHandler = new RequestUserScoreHandler();
	

	public class RequestUserScoreHandler implements OAuthServerRequest.OAuthServerRequestListener<UserScoreJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<UserScoreJson>  {
	
		public void setListener(RequestUserScoreListener listener) {
			Meldelio.evaluateEvent(this, "setListener", new Object[]{listener});
			mListener = listener;
		}
	
		/**
		 * Package-private; while it is null, results and failures are silently dropped.
		 */
		RequestUserScoreListener mListener = null;
	
		@Override
		public void onResult(OAuthServerRequest<UserScoreJson> eventRequest, UserScoreJson result) {
			Meldelio.evaluateEvent(this, "onResult", new Object[]{eventRequest, result});
			if (mListener != null)
				mListener.doUserScoreUpdate(result);
		}
	
		@Override
		public void onError(OAuthServerRequest eventRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception e) {
			Meldelio.evaluateEvent(this, "onError", new Object[]{eventRequest, errorType, e});
			// No error type or exception is passed on, so the listener cannot tell a network
			// failure from a parse or HTTP failure.
			if (mListener != null)
				mListener.doUserScoreError();
		}

		@Override
		public void onCancelled(OAuthServerRequest eventRequest) {
			Meldelio.evaluateEvent(this, "onCancelled", new Object[]{eventRequest});
			// A cancellation is reported the same way as an error.
			if (mListener != null)
				mListener.doUserScoreError();
		}


		@Override
		public void onRequestStarted(OAuthServerRequest eventRequest) {
			Meldelio.evaluateEvent(this, "onRequestStarted", new Object[]{eventRequest});
		}


		@Override
		public void onRequestFinished(OAuthServerRequest<UserScoreJson> eventRequest, UserScoreJson result, boolean timedOut) {		
			Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{eventRequest, result, new Boolean(timedOut)});
		}


		
	}
	
	/**
	 * The listener is fixed here; every later getUserScore on this instance reports to it.
	 */
	public RequestUserScore(RequestUserScoreListener listener) {
		mRegisterHandler.setListener(listener);
	}
	
	public void getUserScore(String userid, CommonsHttpOAuthConsumer consumer)
	{
		Meldelio.evaluateEvent(this, "getUserScore", new Object[]{userid, consumer});
		// The parts are joined with no separators added, so each config value must carry its own
		// slashes. For example, "H" + "/api/" + "app/" + "score/" + "42" + "/" gives
		// "H/api/app/score/42/".
		String serverAccesspoint = Config.getString("server-access-point");
		String serverApiPath = Config.getString("server-api-path");
		String serverSlug = Config.getString("server-app-slug");
		// The userid is inserted as-is with no encoding, so characters such as "/" in it would
		// change the path.
		String url =  serverAccesspoint + serverApiPath + serverSlug + "score/" + userid + "/";      
        
		OAuthServerRequestTask<UserScoreJson> task = new OAuthServerRequestTask<UserScoreJson>(mRegisterHandler);
		OAuthServerRequest<UserScoreJson> eventRequest = new OAuthServerRequest<UserScoreJson>(url, Http.CacheMode.FORCE_DONT_USE, consumer, new JsonParser<UserScoreJson>(UserScoreJson.class),  mRegisterHandler);		 
		task.execute(eventRequest);
	}
	
	
}
