/*
 * Builds an image request from a URL, cache mode, parser and listener, handing them all to
 * ServerRequest and keeping its own copy of the URL for getUrl.
 */
package com.drarivex.shared.engine.requests;

import android.graphics.Bitmap;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;

/**
 * Represents a request to an image on the server
 *
 */
public class BitmapRequest extends ServerRequest<Bitmap> {
	/**
	 * Set once in the constructor to the same url given to ServerRequest, so getUrl returns
	 * exactly what was passed in.
	 */
	private final String mUrl;
	
	public BitmapRequest(String url, Http.CacheMode cacheMode, Parser<Bitmap> parser, ServerRequestListener<Bitmap> listener) {
		super(url, cacheMode, parser, listener);
		mUrl = url;
	}
	
	/**
	 * @return The URL
	 */
	@Override
	public String getUrl() {
        Meldelio.evaluateEvent(this, "getUrl", null);
        return mUrl;
	}
}
