/*
 * Builds an image request whose fetched URL is produced by ParamStringUtils.createParamUrl from a
 * param URL, a width and a ratio. The unconverted param URL and the width are kept so callers can
 * read them back.
 */
package com.drarivex.shared.engine.requests;

import android.graphics.Bitmap;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;

/**
 * Represents a request to an image from the server via the CMS
 * 
 */
class CmsBitmapRequest extends BitmapRequest {
	private final String mParamUrl;
	private final int mWidth;

	public CmsBitmapRequest(String paramUrl, int width, ParamStringUtils.ImageRatio ratio, Parser<Bitmap> parser,
			ServerRequestListener<Bitmap> listener, Http.CacheMode cacheMode) {
		// BitmapRequest, and so getUrl, gets the created URL rather than paramUrl; the ratio is
		// used only here and is not stored.
		super(ParamStringUtils.createParamUrl(paramUrl, width, ratio), cacheMode, parser, listener);
		mParamUrl = paramUrl;
		mWidth = width;
	}

	/**
	 * @return The param URL
	 */
	public String getParamUrl() {
        Meldelio.evaluateEvent(this, "getParamUrl", null);
        return mParamUrl;
	}

	/**
	 * @return The width
	 */
	public int getWidth() {
        Meldelio.evaluateEvent(this, "getWidth", null);
        return mWidth;
	}
}
