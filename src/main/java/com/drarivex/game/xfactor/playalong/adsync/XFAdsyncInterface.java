package com.drarivex.game.xfactor.playalong.adsync;

import com.meldelio.Meldelio;
import com.drarivex.game.shared.playalong.PlayalongGameController;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.ui.utils.JavaScriptApiInternalUri;

import org.json.JSONObject;

public class XFAdsyncInterface implements PlayalongGameController.AdsyncInterface {

	/**
	 * Compared with the lower-cased URL, so this prefix must stay lower case or no URL could
	 * match.
	 */
	private static final String ADSYNC_SCHEME_INTERNAL = "talent://";
	/**
	 * makeApiResponse fills this with the JSON payload first and the call id second; the status
	 * slot is fixed at '200'.
	 */
	private static final String API_RESPONSE = "javascript:apiResponse('%s','%s', '200')";

	private static final String PARAM_CALL_ID = "id";

	private static final String CMD_IS_BUZZER_UNLOCKED = "buzzerunlocked";

	private static final String BUZZER_ACTIVATE_RESPONSE = "{\"activated\":%s}";
	private static final String BUZZER_UNLOCKED_RESPONSE = "{\"unlocked\":%s}";

	private static final String JS_TRUE = "true";
	private static final String JS_FALSE = "false";

	@Override
	public boolean canHandleAdsyncUrlScheme(String urlScheme) {
		Meldelio.evaluateEvent(this, "canHandleAdsyncUrlScheme", new Object[] {urlScheme});
		urlScheme = urlScheme.toLowerCase();
		if (urlScheme.startsWith(ADSYNC_SCHEME_INTERNAL) == true) {
			return true;
		}
		return false;
	}

	@Override
	public void handleAdsyncPostApiData(PlayalongGameController.AdsyncCallbackInterface webView, String urlScheme, String postData) {
		Meldelio.evaluateEvent(this, "handleAdsyncPostApiData", new Object[] {webView, urlScheme, postData});
		if (urlScheme.toLowerCase().startsWith(ADSYNC_SCHEME_INTERNAL) == true) {
			try {
				// Validates the URI and the posted JSON; failures are only logged
				JavaScriptApiInternalUri.parse(urlScheme);
				new JSONObject(postData);
			} catch (Exception e) {
				Log.error(this.getClass(), "postApiData(): " + e.getLocalizedMessage());
				AppAnalytics.getInstance().onHandledException(e);
			}
		}
	}

	private String makeApiResponse(String jsonResponse, String response_id) {
		Meldelio.evaluateEvent(this, "makeApiResponse", new Object[] {jsonResponse, response_id});
		// For jsonResponse {"unlocked":true} and id 7 this yields
		// javascript:apiResponse('{"unlocked":true}','7', '200').
		return String.format(API_RESPONSE, new Object[] { jsonResponse, response_id });
	}
}
