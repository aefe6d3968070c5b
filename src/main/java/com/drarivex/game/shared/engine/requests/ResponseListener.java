package com.drarivex.game.shared.engine.requests;

import org.json.JSONObject;

/**
 * Receives what JSONObjectHandler gets back, with the UUID of the request it answers.
 */
public interface ResponseListener {

	public void doResponseReceived(JSONObject jsonObject, String uuid);

	/**
	 * @param statusCode the HTTP status, 0 when no response came, 422 when it could not be parsed
	 */
	public void doError(String uuid, int statusCode);
}
