/*
 * Holds the metadata for one cached response: its URL, expiry time and encodings. It opens the
 * cached body from the file CacheManager finds for this item, decompressing the body when it is
 * gzip-encoded.
 */
package com.drarivex.shared.engine.http;

import com.meldelio.Meldelio;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.zip.GZIPInputStream;

class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long expires;
	private final String url;
	private final String encoding;
	private final String contentEncoding;

	public CacheItem(String url,long expires, String encoding, String contentEncoding){
		this.url = url;
		this.expires = expires;
		this.encoding = encoding;
		this.contentEncoding = contentEncoding;
	}
	
	public String getUrl(){
		Meldelio.evaluateEvent(this, "getUrl", null);
		return url;
	}
	
	public long getExpires(){
		Meldelio.evaluateEvent(this, "getExpires", null);
		return expires;
	}
	
	public boolean hasExpired(){
		Meldelio.evaluateEvent(this, "hasExpired", null);
		// Expiry is in epoch milliseconds and the bound is inclusive, so an item whose expires
		// equals the current millisecond already counts as expired.
		return expires <= new Date().getTime(); 
	}

	public InputStream getInputStream() throws IOException{
		Meldelio.evaluateEvent(this, "getInputStream", null);
		InputStream fis = new FileInputStream(CacheManager.getInstance().getFile(this, true));
        // gzip-encoded items are decompressed on read
        if (contentEncoding != null && contentEncoding.contains("gzip")) {
            try {
                // The test is a case-sensitive substring match, so "x-gzip" also triggers it. The
                // constructor reads the gzip header and throws on a bad one, and the file stream
                // is closed first so its handle is not left open.
                fis = new GZIPInputStream(fis);
            } catch (IOException e) {
                fis.close();
                throw e;
            }
        }

        // The caller must close the returned stream, which also closes the streams beneath it.
        return new BufferedInputStream(fis);
	}
	
	/**
	 * Returns the character encoding of the cached item.
	 * May be null.
	 */
	public String getEncoding(){
		Meldelio.evaluateEvent(this, "getEncoding", null);
		return encoding;
	}

    public String getContentEncoding() {
        Meldelio.evaluateEvent(this, "getContentEncoding", null);
        return contentEncoding;
    }
}
