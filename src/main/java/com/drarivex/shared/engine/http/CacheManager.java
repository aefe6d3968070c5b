/*
 * Keeps a disk-backed cache of HTTP GET responses behind a lazily created singleton. createCache
 * streams a response body to a .data file, serializes its CacheItem to a matching .metadata file
 * and records the item in an in-memory table keyed by URL. The cacheability checks
 * isRequestCacheable and isResponseCacheable are separate public methods, and createCache does not
 * call them. getCacheIfNotExpired drops expired or orphaned entries, then wraps a live item in a
 * connection that reports 200 OK. On construction the directory is created and the table is
 * rebuilt from the metadata files, so entries survive restarts.
 */
package com.drarivex.shared.engine.http;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class CacheManager {
  private static CacheManager sInstance;
  private static final String CACHE_SUBDIR = "http_cache";
  private static final String METADATA_EXT = ".metadata";
  private static final String DATA_EXT = ".data";
  private static final int BUFFER_SIZE = 4096;
  /**
   * Default lifetime in seconds (30 days = 2,592,000 s), used when a response has neither a usable
   * Expires header nor a max-age; calculateCacheExpires converts it to milliseconds with a long
   * multiply.
   */
  private static final int MAX_STANDARD_CACHE_AGE = 30 * 24 * 60 * 60;
  /**
   * Maps each request URL to its CacheItem; an entry counts as present for hasCache only while its
   * data file also exists.
   */
  private final Hashtable<String, CacheItem> mCacheTable =
      new Hashtable<String, CacheItem>();
  /**
   * Evaluated at construction, so AppContextProvider must already hold a context when getInstance
   * first runs.
   */
  private final File mBaseDir = new File(AppContextProvider.getContext().getCacheDir(), CACHE_SUBDIR);

  /**
   * The directory is created before restore so that listing it can succeed on the first run.
   */
  private CacheManager() {
    createDirectory();
    restore();
  }

  /**
   * Synchronized so concurrent first calls build and restore the cache only once.
   */
  public static synchronized CacheManager getInstance() {
    Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.http.CacheManager", "getInstance", null);
    if (sInstance == null) {
      sInstance = new CacheManager();
    }
    return sInstance;
  }

  private static String removeSpace(String string) {
    Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.http.CacheManager", "removeSpace", new Object[]{string});
    // Strips all whitespace so that values such as "max-age = 60" match the "max-age=" and
    // directive checks.
    return string.replaceAll("\\s", "");
  }

  /**
   * Both files of one entry share a stem taken from the URL's hashCode, e.g. hash 0x1a2b gives
   * 00001a2b.data and 00001a2b.metadata.
   */
  private static String getFileName(CacheItem cacheItem, boolean data) {
    Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.http.CacheManager", "getFileName",
        new Object[]{cacheItem, Boolean.valueOf(data)});
    StringBuffer fileName = new StringBuffer();
    appendAsHex(cacheItem.getUrl().hashCode(), fileName);
    if (data) {
      fileName.append(DATA_EXT);
    } else {
      fileName.append(METADATA_EXT);
    }
    return fileName.toString();
  }

  // Appends the value as an eight digit, zero padded hex string
  private static void appendAsHex(int i, StringBuffer buf) {
    Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.http.CacheManager", "appendAsHex",
        new Object[]{Integer.valueOf(i), buf});
    String str = Integer.toHexString(i);
    // Integer.toHexString drops leading zeros and treats negatives as unsigned, so negative values
    // already have eight digits and fall to default; 0x1a2b has length 4 and gets four zeros.
    switch (str.length()) {
      default:
        break;
      case 7:
        buf.append('0');
        break;

      case 6:
        buf.append('0');
        buf.append('0');
        break;

      case 5:
        buf.append('0');
        buf.append('0');
        buf.append('0');
        break;

      case 4:
        buf.append('0');
        buf.append('0');
        buf.append('0');
        buf.append('0');
        break;

      case 3:
        buf.append('0');
        buf.append('0');
        buf.append('0');
        buf.append('0');
        buf.append('0');
        break;

      case 2:
        buf.append('0');
        buf.append('0');
        buf.append('0');
        buf.append('0');
        buf.append('0');
        buf.append('0');
        break;

      case 1:
        buf.append('0');
        buf.append('0');
        buf.append('0');
        buf.append('0');
        buf.append('0');
        buf.append('0');
        buf.append('0');
        break;
    }
    buf.append(str);
  }

  private void createDirectory() {
    Meldelio.evaluateEvent(this, "createDirectory", null);
    if (!mBaseDir.exists()) {
      // The result of mkdirs is ignored; a failure shows up later as an IOException when a cache
      // file is opened.
      mBaseDir.mkdirs();
    }
  }

  /**
   * Only plain http URIs without an Authorization header qualify, so https and authenticated
   * requests are never cached.
   */
  public boolean isRequestCacheable(HttpGet httpget) {
    Meldelio.evaluateEvent(this, "isRequestCacheable", new Object[]{httpget});
    RequestLine requestLine = httpget.getRequestLine();
    if (!requestLine.getUri().startsWith("http://")) {
      return false;
    }
    return !httpget.containsHeader("Authorization");
  }

  public boolean isResponseCacheable(HttpResponse response) {
    boolean cacheable = false;
    Meldelio.evaluateEvent(this, "isResponseCacheable", new Object[]{response});
    try {
      int statusCode = response.getStatusLine().getStatusCode();
      if (statusCode == HttpStatus.SC_OK &&
          !containsPragmaNoCache(response) &&
          !isExpired(response) &&
          !containsCacheControlNoCache(response)) {
        cacheable = true;
      }
    } catch (Exception e) {
    }
    return cacheable;
  }

  private boolean isExpired(HttpResponse response) {
    // Starts as expired, so an unparseable Expires counts as expired, while a missing header
    // yields 0 and counts as not expired.
    boolean expired = true;
    Meldelio.evaluateEvent(this, "isExpired", new Object[]{response});
    try {
      long d = getDateFromHeader(response, "Expires");
      if (d <= 0 || d > (new Date().getTime())) {
        expired = false;
      }
    } catch (Exception e) {
    }
    return expired;
  }

  /**
   * Returns the first matching header's date in epoch milliseconds, or 0 when the header is
   * absent; an unparseable value throws DateParseException.
   */
  long getDateFromHeader(HttpResponse response, String headerName)
      throws DateParseException {
    Meldelio.evaluateEvent(this, "getDateFromHeader", new Object[]{response, headerName});
    long d = 0;
    Header[] h = response.getHeaders(headerName);
    if (h != null && h.length > 0) {
      String value = h[0].getValue();
      d = DateUtils.parseDate(value).getTime();
    }
    return d;
  }

  private boolean containsPragmaNoCache(HttpResponse response) {
    // Defaults to true so that an exception while reading the headers is treated as no-cache.
    boolean containsNoCache = true;
    Meldelio.evaluateEvent(this, "containsPragmaNoCache", new Object[]{response});
    try {
      Header[] h = response.getHeaders("pragma");
      if (h != null) {
        for (Header pragmaHeader : h) {
          String value = pragmaHeader.getValue().toLowerCase();
          if (value.contains("no-cache")) {
            containsNoCache = true;
            return containsNoCache;
          }
        }
      }
      containsNoCache = false;
    } catch (Exception e) {
    }
    return containsNoCache;
  }

  private boolean containsCacheControlNoCache(HttpResponse response) {
    Meldelio.evaluateEvent(this, "containsCacheControlNoCache", new Object[]{response});
    boolean containsNoCache = true;
    try {
      Header[] h = response.getHeaders("cache-control");
      if (h != null) {
        // Read once so each max-age is measured from the server's Date; if Date fails to parse,
        // the whole check goes to the catch and returns true.
        long responseDate = getDateFromHeader(response, "Date");
        for (Header cacheControlHeader : h) {
          String value = cacheControlHeader.getValue();
          if(value!=null) {
            value = value.toLowerCase();
            value = removeSpace(value);
            if (value.contains("no-cache") ||
                value.contains("no-store") ||
                value.contains("private") || 
                value.contains("max-age=0")) {
              containsNoCache = true;
              return containsNoCache;
            }
            
            // A max-age that has already run out also blocks caching: with Date at 10:00 and
            // max-age=60, a check at 10:02 finds now past Date + 60000 ms and returns true.
            long cacheControlExpires = parseMaxAge(value);
            if (cacheControlExpires > 0 && responseDate > 0) {
              long calculatedExpires = responseDate + cacheControlExpires;
              long now = (new Date()).getTime();
              if (now > calculatedExpires) {
                return true;
              }
            }
          }
        }
      }
      containsNoCache = false;
    } catch (Exception e) {
    }
    return containsNoCache;
  }

  /**
   * The expiry comes from Expires, then from max-age, then from the 30-day default.
   */
  public Http.Connection createCache(String url, HttpResponse response, String charset) {
    Meldelio.evaluateEvent(this, "createCache", new Object[]{url, response, charset});
    long expires = calculateCacheExpires(response);
    return createCache(url, response, charset, expires);
  }

  public Http.Connection createCache(String url, HttpResponse response, String charset, long expires) {
    Meldelio.evaluateEvent(this, "createCache", new Object[]{url, response, charset, Long.valueOf(expires)});
    HttpEntity entity = response.getEntity();
    InputStream is = null;
    CacheItem cacheItem = null;
    File dataFile = null;
    OutputStream os = null;
    File metaDataFile = null;
    ObjectOutputStream oos = null;
    boolean success = false;

    try {
      is = new BufferedInputStream(entity.getContent());

      Header contentEncodingHeader = response.getEntity().getContentEncoding();
      String contentEncoding = contentEncodingHeader == null ? null : contentEncodingHeader.getValue();
      cacheItem = new CacheItem(url, expires, charset, contentEncoding);

      // Create and write contents to file
      dataFile = getFile(cacheItem, true);
      // The body is copied in 4096-byte chunks and is fully written before the metadata; restore
      // keeps only entries whose data file exists.
      os = new BufferedOutputStream(new FileOutputStream(dataFile));
      byte buf[] = new byte[BUFFER_SIZE];
      int len;
      while ((len = is.read(buf)) != -1) {
        os.write(buf, 0, len);
      }

      // Create and write meta data to file
      metaDataFile = getFile(cacheItem, false);
      oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(metaDataFile)));
      // CacheItem is stored with Java serialization, which restore reads back with readObject.
      oos.writeObject(cacheItem);

      // Put entry in map
      mCacheTable.put(url, cacheItem);

      success = true;
      Log.debug(getClass(), "Cache entry created for: " + url + ", expires: " + new Date(expires));
    } catch (IOException e) {
      Log.error(getClass(), "creating cache file for: " + url, e);
    } finally {
      // Runs on every path: the streams are closed, the entity is consumed to release any
      // remaining content, and on failure each partial file is deleted after its stream is closed.
      Utils.safeClose(is);
      try {
        if (entity != null) {
          entity.consumeContent();
        }
      } catch (IOException e) {
      }
      Utils.safeClose(os);
      if (!success && dataFile != null) {
        dataFile.delete();
      }
      Utils.safeClose(oos);
      if (!success && metaDataFile != null) {
        metaDataFile.delete();
      }
    }
    // Null means nothing was cached; the table is updated only on the success path.
    return !success ? null : new CachedConnection(cacheItem);
  }

  /**
   * Uses the server's Date as the base and falls back to local time when Date is absent or
   * unparseable; e.g. Date T with no Expires or max-age gives T + 2,592,000,000 ms.
   */
  private long calculateCacheExpires(HttpResponse response) {
    Meldelio.evaluateEvent(this, "calculateCacheExpires", new Object[]{response});
    long now = 0;
    try {
      now = getDateFromHeader(response, "Date");
    } catch (Exception e) {
    }
    if (now == 0) {
      now = (new Date()).getTime();
    }

    long expires = getResponseExpires(response);
    if (expires == 0) {
      expires = now + (MAX_STANDARD_CACHE_AGE * 1000L);
    }
    return expires;
  }

  /**
   * Returns an absolute expiry in ms: a positive Expires date wins, otherwise the first
   * Cache-Control max-age added to Date; 0 means neither applies, including when Date is missing.
   */
  private long getResponseExpires(HttpResponse response) {
    Meldelio.evaluateEvent(this, "getResponseExpires", new Object[]{response});
    // Check for the expires header
    try {
      long expiresLong = getDateFromHeader(response, "expires");
      if (expiresLong > 0) {
        return expiresLong;
      }
    } catch (Exception e) {
    }

    // Check the max-age of the cache control header
    try {
      Header[] h = response.getHeaders("cache-control");
      long now = getDateFromHeader(response, "Date");
      if (h != null) {
        for (Header ch : h) {
          String value = ch.getValue().toLowerCase();
          value = removeSpace(value);
          long cacheControlExpires = parseMaxAge(value);
          if (cacheControlExpires > 0 && now > 0) {
            return now + cacheControlExpires;
          }
        }
      }
    } catch (Exception e) {
    }
    return 0;
  }
  
  /**
   * Returns max-age in milliseconds, or 0 when it is absent or not numeric; callers strip
   * whitespace first, e.g. "public,max-age=3600" gives 3600000.
   */
  private long parseMaxAge(String value) {
    Meldelio.evaluateEvent(this, "parseMaxAge", new Object[]{value});
    long parsedValue = 0;
    if(value==null) {
      return 0;
    }
    if(value.contains("max-age=")) {
      int startOfMaxAge = value.indexOf("max-age=");
      int valueAsStart = startOfMaxAge + "max-age=".length();
      // The value ends at the next comma, or at the end of the string if there is none.
      int endOfMaxAge = value.indexOf(',',valueAsStart);
      if(endOfMaxAge<0) {
        endOfMaxAge = value.length();
      }
      try {
        parsedValue=Long.parseLong(value.substring(valueAsStart, endOfMaxAge));
      } catch (NumberFormatException e) {
      }
    }
    return parsedValue * 1000;
  }

  /**
   * Replays a stored entry as a connection that always reports 200 OK and takes its body and
   * encoding from the CacheItem.
   */
  private static class CachedConnection extends Http.Connection {
    private final CacheItem mCacheItem;

    public CachedConnection(CacheItem cacheItem) {
      mCacheItem = cacheItem;
    }

    @Override
    public int getResponseCode() throws IOException {
      Meldelio.evaluateEvent(this, "getResponseCode", null);
      return HttpStatus.SC_OK;
    }

    @Override
    public String getResponseMessage() throws IOException {
      Meldelio.evaluateEvent(this, "getResponseMessage", null);
      return "OK";
    }

    @Override
    protected InputStream doGetInputStream() throws IOException {
      Meldelio.evaluateEvent(this, "doGetInputStream", null);
      return mCacheItem.getInputStream();
    }

    @Override
    public String getEncoding() {
      Meldelio.evaluateEvent(this, "getEncoding", null);
      return mCacheItem.getEncoding();
    }
  }

  /**
   * Needs both a table entry and the data file; expiry is not checked here.
   */
  public boolean hasCache(String url) {
    Meldelio.evaluateEvent(this, "hasCache", new Object[]{url});
    CacheItem cacheItem = mCacheTable.get(url);
    return cacheItem != null && getFile(cacheItem, true).exists();
  }

  /**
   * Returns true for unknown URLs, and removes any entry that has expired or lost its data file,
   * so a true result leaves no entry behind.
   */
  boolean hasCacheExpired(String url) {
    boolean expired = true;
    Meldelio.evaluateEvent(this, "hasCacheExpired", new Object[]{url});
    CacheItem ci = mCacheTable.get(url);
    if (ci != null) {
      if (!ci.hasExpired() && getFile(ci, true).exists()) {
        return false;
      }
      Log.debug(getClass(), "Expired cache item found for: " + url + ", expired: " + new Date(ci.getExpires()));
      clearCache(url);
    }
    return expired;
  }

  /**
   * Removes the table entry and both of its files; does nothing on disk if the URL has no entry.
   */
  void clearCache(String url) {
    Meldelio.evaluateEvent(this, "clearCache", new Object[]{url});
    CacheItem cacheItem = mCacheTable.remove(url);
    if (cacheItem != null) {
      getFile(cacheItem, true).delete();
      getFile(cacheItem, false).delete();
    }
  }

  /**
   * The expiry check runs first and clears stale entries, so getCache is reached only for a live
   * entry.
   */
  public Http.Connection getCacheIfNotExpired(String url) {
    Meldelio.evaluateEvent(this, "getCacheIfNotExpired", new Object[]{url});
    if (!hasCacheExpired(url)) {
      return getCache(url);
    } else {
      return null;
    }
  }

  /**
   * Unlike getCacheIfNotExpired, this ignores both expiry and whether the data file exists.
   */
  Http.Connection getCache(String url) {
    Meldelio.evaluateEvent(this, "getCache", new Object[]{url});
    CacheItem ci = mCacheTable.get(url);
    CachedConnection cachedConnection = null;
    if (ci != null) {
      Log.debug(getClass(), "Cache used for: " + url + ", expires: " + new Date(ci.getExpires()));
      cachedConnection = new CachedConnection(ci);
    }
    return cachedConnection;
  }

  /**
   * Deletes every file in the cache directory, not just those that have table entries.
   */
  public void clear() {
    Meldelio.evaluateEvent(this, "clear", null);
    mCacheTable.clear();
    File[] files = mBaseDir.listFiles();
    if (files == null) {
      return;
    }
    for (File f : files) {
      f.delete();
    }
  }

  /**
   * Recreates the directory on each call, so writes still work if it was removed after
   * construction.
   */
  public File getFile(CacheItem cacheItem, boolean data) {
    Meldelio.evaluateEvent(this, "getFile", new Object[]{cacheItem, Boolean.valueOf(data)});
    createDirectory();
    return new File(mBaseDir, getFileName(cacheItem, data));
  }
  
  private void restore() {
    Meldelio.evaluateEvent(this, "restore", null);
    Log.debug(getClass(), "restoring cache");
    int numCleared = 0;
    if(mBaseDir.listFiles()==null) { // directory missing or unreadable
      return;
    }
    for (File metaData : mBaseDir.listFiles()) {
      if (metaData.getName().endsWith(METADATA_EXT)) {
        ObjectInputStream inputStream = null;
        FileInputStream fileStream = null;
        try {
          // Read meta data
          fileStream = new FileInputStream(metaData);
          inputStream = new ObjectInputStream(fileStream);
          // A read or cast failure is logged and that file is left on disk; the remaining files
          // are still processed.
          CacheItem cacheItem = (CacheItem) inputStream.readObject();

          // Only keep entries that still have associated data file
          File datafile = getFile(cacheItem, true);
          if (datafile.exists()) {
            // Add to map
            mCacheTable.put(cacheItem.getUrl(), cacheItem);

            // Clear if expired
            if (cacheItem.hasExpired()) {
              // Expired entries are added and then cleared at once, which deletes both of their
              // files.
              clearCache(cacheItem.getUrl());
              ++numCleared;
            }
          } else {
            // Clear just meta data file
            clearCache(cacheItem.getUrl());
            // Without a data file, clearCache finds no entry for this URL unless one was already
            // restored, so the metadata file is deleted explicitly.
            metaData.delete();
          }
        } catch (Exception e) {
          Log.error(getClass(), "restoring cache for file: " + metaData.getName(), e);
        } finally {
          Utils.safeClose(inputStream);
          Utils.safeClose(fileStream);
        }
      }
    }
    Log.debug(getClass(), "done restoring cache - num entries: " + mCacheTable.size() + ", num cleared: " + numCleared);
  }
}
