/*
 * Declares the HTTP client entry point: a lazily created HttpImpl singleton whose get and
 * two-argument createConnection overloads all pass into the abstract three-argument
 * createConnection with a CacheMode. Results are Connection objects that expose a status, an
 * encoding and a body stream; CacheManager's cached connection is one such subclass. Helpers also
 * read and append the charset parameter of Content-Type values.
 */
package com.drarivex.shared.engine.http;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.NameValuePair;

public abstract class Http implements Closeable {
  static final String POST_DATA_CHARSET = "utf-8";
  /**
   * One day in milliseconds (86,400,000).
   */
  static final long FORCE_CACHE_EXPIRY = 24 * 60 * 60 * 1000;
  private static Http sInstance = null;

  public static enum CacheMode {
    DEFAULT, FORCE_USE, FORCE_DONT_USE
  }

  public static synchronized Http getInstance() {
    Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.http.Http", "getInstance", null);
    if(sInstance==null) {
      sInstance = new HttpImpl();
    }
    return sInstance;
  }

  /**
   * Returns the text after "charset=" up to the next semicolon or the end, e.g. "text/html;
   * charset=utf-8" gives "utf-8"; returns null for a null type or when there is no charset.
   */
  static String getCharset(String contentType) {
    Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.http.Http", "getCharset", new Object[]{contentType});
    String charset = null;
    if (contentType != null) {
      int charsetOffset = contentType.indexOf("charset=");
      if (charsetOffset > -1) {
        int end = contentType.indexOf(';', charsetOffset);
        if (end == -1) {
          end = contentType.length();
        }
        charset = contentType.substring(charsetOffset + "charset=".length(), end);
      }
    }
    return charset;
  }

  public static String addCharset(String contentType, String charset) {
    Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.http.Http", "addCharset",
        new Object[]{contentType, charset});
    return contentType + "; charset=" + charset;
  }

  @Override
  public void close() {
    Meldelio.evaluateEvent(this, "close", null);
    // Only drops the singleton reference, so the next getInstance builds a fresh HttpImpl.
    sInstance = null;
  }

  public static abstract class Connection {
    /**
     * The last stream handed out, kept so that close or the next getInputStream can close it.
     */
    InputStream mInputStream;

    public abstract String getEncoding();

    public abstract int getResponseCode() throws IOException;

    public abstract String getResponseMessage() throws IOException;

    protected abstract InputStream doGetInputStream() throws IOException;

    /**
     * Each call opens a fresh stream through doGetInputStream after closing the previous one, so
     * at most one stream from a connection is held at a time.
     */
    public InputStream getInputStream() throws IOException {
      Meldelio.evaluateEvent(this, "getInputStream", null);
      // Prevent leak
      Utils.safeClose(mInputStream);
      mInputStream = null;

      mInputStream = doGetInputStream();
      return mInputStream;
    }

    /**
     * Closes the current stream but keeps the reference; a later getInputStream still replaces it.
     */
    public synchronized void close() {
      Meldelio.evaluateEvent(this, "close", null);
      Utils.safeClose(mInputStream);
    }
  }

  Connection get(String url, CacheMode cacheMode) throws Exception {
    Meldelio.evaluateEvent(this, "get", new Object[]{url, cacheMode});
    return createConnection(url, null, cacheMode);
  }

  public Connection get(String url) throws Exception {
    Meldelio.evaluateEvent(this, "get", new Object[]{url});
    return get(url, CacheMode.DEFAULT);
  }

  public Connection createConnection(String url, List<? extends NameValuePair> postData) throws Exception {
    Meldelio.evaluateEvent(this, "createConnection", new Object[]{url, postData});
    return createConnection(url, postData, CacheMode.DEFAULT);
  }

  public abstract Connection createConnection(String url, List<? extends NameValuePair> postData, CacheMode cacheMode) throws Exception;
  
  public abstract Connection createDeleteConnection(String url, List<? extends NameValuePair> postData, CacheMode cacheMode) throws Exception;

}
