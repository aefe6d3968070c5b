/*
 * Sends a request flagged as a delete to a caller-given URL, using a signpost OAuth consumer. The
 * body is parsed into a raw JSONObject by MyRawJSONObjectParser, and the outcome reaches the given
 * JSONObjectHandler through both task and request callbacks.
 */
package com.drarivex.game.shared.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.MyRawJSONObjectParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONObject;

public class DeleteRequest {

	public void requestDelete(String url, CommonsHttpOAuthConsumer secret, JSONObjectHandler handler) {
		Meldelio.evaluateEvent(this, "requestDelete", new Object[]{url, secret, handler});
		OAuthServerRequestTask<JSONObject> task = new OAuthServerRequestTask<JSONObject>(handler);
		MyRawJSONObjectParser parser = new MyRawJSONObjectParser();
		OAuthServerRequest<JSONObject> authRequest = new OAuthServerRequest<JSONObject>(url, Http.CacheMode.FORCE_DONT_USE, secret, parser, handler);
		// The flag goes on before task.execute, so the request already carries it when the task
		// runs it.
		authRequest.setDeleteRequestMethod(true);
		task.execute(authRequest);
	}	
	
	
	
}
