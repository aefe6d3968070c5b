/*
 * Builds and starts a request that fetches a caller-given URL with a signpost OAuth consumer and
 * parses the JSON body into an AlertsJson through a JsonParser bound to that class. The one
 * handler is given both to the task and to the request, so it receives both sets of listener
 * callbacks.
 */
package com.drarivex.game.shared.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.game.shared.engine.types.AlertsJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

@SuppressWarnings("unused")
public class AlertsRequest {

	/**
	 * Joins the two listener interfaces so that requestAlerts can hand a single object to both the
	 * task and the request.
	 */
	public interface AlertsRequestHandler extends OAuthServerRequest.OAuthServerRequestListener<AlertsJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<AlertsJson > {
	}
	
	public void requestAlerts(String url, CommonsHttpOAuthConsumer secret, AlertsRequestHandler handler) {
		Meldelio.evaluateEvent(this, "requestAlerts", new Object[]{url, secret, handler});
		OAuthServerRequestTask<AlertsJson> task = new OAuthServerRequestTask<AlertsJson>(handler);
		// The cache mode is FORCE_DONT_USE, so alert fetches are not set up to use Http's cache.
		OAuthServerRequest<AlertsJson> eventRequest = new OAuthServerRequest<AlertsJson>(url, Http.CacheMode.FORCE_DONT_USE, secret, new JsonParser<AlertsJson>(AlertsJson.class), handler);
		task.execute(eventRequest);
	}
			
}
