/*
 * Builds HTTP connections for GET, POST and DELETE on one Apache HttpClient per instance, set up
 * with a combined user agent, 60-second timeouts and a thread-safe connection manager. A GET
 * without post data first asks CacheManager for an unexpired entry unless the cache mode forbids
 * it, and a fresh cacheable GET is executed right away so its response can be stored. A POST body
 * is sent as JSON when the first pair is named "json", otherwise as a URL-encoded form.
 * ConnectionImpl runs its request only when a status, stream or response is first asked for, and
 * unwraps gzip bodies when they are read.
 */
package com.drarivex.shared.engine.http;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.text.format.DateUtils;

import com.meldelio.Meldelio;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpImpl extends Http {
	private final HttpClient mHttpClient;
	/**
	 * Static and rewritten by every constructor that finds a context; with no context it stays
	 * empty, so the user agent is just a space followed by the system agent.
	 */
	private static String APP_USER_AGENT = "";
	
	public HttpImpl(){
		Context context = AppContextProvider.getContext();
		if(context != null){
			APP_USER_AGENT = context.getResources().getString(R.string.user_agent);
		}
		mHttpClient = new MyHttpClient(AppContextProvider.getContext(),APP_USER_AGENT + " " + System.getProperty("http.agent"));
	}
	
	@Override
	public Connection createConnection(String url, List<? extends NameValuePair> postData, CacheMode cacheMode) throws Exception {
		Meldelio.evaluateEvent(this, "createConnection", new Object[]{url, postData, cacheMode});
		HttpRequestBase httpRequest = null;
		Connection connection = null;
    	if (postData == null){
    		final CacheManager cacheManager = CacheManager.getInstance();
			
			// FORCE_DONT_USE skips both the cache lookup here and the storing below.
			if (!cacheMode.equals(CacheMode.FORCE_DONT_USE)) {
				connection = cacheManager.getCacheIfNotExpired(url);
			}
			
			if (connection == null){
				HttpGet httpGet = new HttpGet(url);
	    		connection = new ConnectionImpl(mHttpClient, httpGet);
	    		httpRequest = httpGet;
	    		
	    		// getResponse executes the request immediately, so a cacheable GET does its
	    		// network call inside createConnection and can throw IOException from here.
	    		if (cacheManager.isRequestCacheable(httpGet) && !cacheMode.equals(CacheMode.FORCE_DONT_USE)) {
					final HttpResponse httpResponse = ((ConnectionImpl) connection).getResponse();
					// FORCE_USE stores the response whatever its headers say, expiring one day
					// (86,400,000 ms) after now; otherwise it is stored only if
					// isResponseCacheable accepts it. If neither case applies, the caller keeps
					// the ConnectionImpl with its already executed response.
					if (cacheMode.equals(CacheMode.FORCE_USE)) {
						connection = cacheManager.createCache(url, httpResponse, connection.getEncoding(), System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
					} else if (cacheManager.isResponseCacheable(httpResponse)) {
						connection = cacheManager.createCache(url, httpResponse, connection.getEncoding());
					}
				}
			}
    	} else {
			HttpPost httpPost = new HttpPost(url);
			
			// Only the first pair's value becomes the body when its name is "json" in any case;
			// later pairs are ignored. An empty list takes the form branch and sends an empty
			// form.
			if (!postData.isEmpty() && postData.get(0).getName().equalsIgnoreCase("json")) {
				httpPost.setEntity(new StringEntity(postData.get(0).getValue(), "UTF8"));
				httpPost.setHeader("Content-type", "application/json");
			} else {
				UrlEncodedFormEntity postDataFormEntity = new LoggableUrlEncodedFormEntity(postData, "utf-8");
				httpPost.setEntity(postDataFormEntity);
				Log.debug(getClass(), "post Data: "+ postDataFormEntity);
			}
			httpRequest = httpPost;
    	}
    	
    	// Only the POST path reaches this still null, because the GET path always assigns a
    	// connection.
    	if(connection == null)
			connection = new ConnectionImpl(mHttpClient, httpRequest);
		
		return connection;
	}
	
	@Override
	public Http.Connection createDeleteConnection(String url, List<? extends NameValuePair> postData, CacheMode cacheMode) throws Exception {
		Meldelio.evaluateEvent(this, "createDeleteConnection", new Object[]{url, postData, cacheMode});
		HttpDelete httpDelete = new HttpDelete(url);
		HttpRequestBase httpRequest = httpDelete;
		Connection connection = new ConnectionImpl(mHttpClient, httpRequest);

		return connection;
	}
    
	/**
	 * Lets the debug log print the encoded form body as readable text instead of the default
	 * object description.
	 */
	private static final class LoggableUrlEncodedFormEntity extends UrlEncodedFormEntity {

		public LoggableUrlEncodedFormEntity(List<? extends NameValuePair> parameters, String charset) throws UnsupportedEncodingException {
			super(parameters, charset);
		}

		@Override
		public String toString() {
			Meldelio.evaluateEvent(this, "toString", null);
			String post = "";
			try {
				// content is the superclass's byte array holding the already encoded body, for
				// example a=1&b=2.
				post = new String(this.content, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				post = super.toString();
			}
			return post;
		}
	}
    
    private static class MyHttpClient extends DefaultHttpClient {

		/**
		 * Milliseconds, used for the connect timeout, the read timeout and the SSL socket factory.
		 */
		private static final int SOCKET_OPERATION_TIMEOUT = 60000;
		
		private final Context mContext; 
		private final String mUserAgent;
		
		public MyHttpClient(Context context, String userAgent) {
			mContext = context;
			mUserAgent = userAgent;
		}

		@Override
		protected HttpParams createHttpParams() {
			Meldelio.evaluateEvent(this, "createHttpParams", null);
			HttpParams params = super.createHttpParams();
			// With stale checking off, pooled connections are reused without the extra check
			// before each request.
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			HttpProtocolParams.setUserAgent(params, mUserAgent);
			return params;
		}

		@Override
		protected ClientConnectionManager createClientConnectionManager() {
			Meldelio.evaluateEvent(this, "createClientConnectionManager", null);
			// Without a context there is no session cache, so TLS sessions are not resumed across
			// new sockets.
			SSLSessionCache sessionCache = (mContext != null) ? new SSLSessionCache(mContext) : null;
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLCertificateSocketFactory.getHttpSocketFactory(SOCKET_OPERATION_TIMEOUT, sessionCache), 443));
			// The thread-safe manager lets the one client held by HttpImpl serve several
			// connections at once.
			return new ThreadSafeClientConnManager(getParams(), schemeRegistry);
		}
	}
	
	public static class ConnectionImpl extends Connection {
        private final HttpClient mHttpClient;
        private final HttpRequestBase mHttpRequest;
        private HttpResponse mHttpResponse;

        public ConnectionImpl(HttpClient httpClient, HttpRequestBase httpRequest) {
            // Every request built here asks for gzip, which is why doGetInputStream has to check
            // for and undo it.
            httpRequest.addHeader("Accept-Encoding", "gzip");
			mHttpClient = httpClient;
            mHttpRequest = httpRequest;
        }

        public HttpRequestBase getHttpRequest() {
            Meldelio.evaluateEvent(this, "getHttpRequest", null);
            return mHttpRequest;
        }

        @Override
        public int getResponseCode() throws IOException {
            Meldelio.evaluateEvent(this, "getResponseCode", null);
            executeIfNecessary();
            return mHttpResponse.getStatusLine().getStatusCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            Meldelio.evaluateEvent(this, "getResponseMessage", null);
            executeIfNecessary();
            return mHttpResponse.getStatusLine().getReasonPhrase();
        }

        @Override
        protected InputStream doGetInputStream() throws IOException {
            Meldelio.evaluateEvent(this, "doGetInputStream", null);
            executeIfNecessary();
            
            // Assumes the response has an entity; a response without one fails here with a
            // NullPointerException.
            InputStream content = mHttpResponse.getEntity().getContent();
            // The test is a substring match, so a Content-Encoding of x-gzip is unwrapped too.
            if (isGzipped()) {
				content = new GZIPInputStream(content);
			}
            
			BufferedInputStream bufferedInputStream = new BufferedInputStream(content);
			return bufferedInputStream;
        }

		@Override
		public String getEncoding() {
			Meldelio.evaluateEvent(this, "getEncoding", null);
			// Never executes the request: before a response exists, or when it has no
			// Content-Type, it returns an empty string. Otherwise the full header value, such as
			// text/html; charset=utf-8, goes to Http.getCharset.
			return (mHttpResponse != null && mHttpResponse.getEntity() != null
					&& mHttpResponse.getEntity().getContentType() != null && 
					mHttpResponse.getEntity().getContentType().getValue() != null) 
						? Http.getCharset(mHttpResponse.getEntity().getContentType().getValue()) : "";
		}
		
        public HttpResponse getResponse() throws IOException {
            Meldelio.evaluateEvent(this, "getResponse", null);
            executeIfNecessary();
            return mHttpResponse;
        }

        // Runs the request only once; later calls reuse the stored response.
        private void executeIfNecessary() throws IOException {
			Meldelio.evaluateEvent(this, "executeIfNecessary", null);
			if (mHttpResponse == null) {
				mHttpResponse = mHttpClient.execute(mHttpRequest);
			}
		}
        
        private boolean isGzipped() {
			Meldelio.evaluateEvent(this, "isGzipped", null);
			// Only called after executeIfNecessary, and like doGetInputStream it assumes the
			// entity is not null.
			Header contentEncodingHeader = mHttpResponse.getEntity().getContentEncoding();
			if (contentEncodingHeader != null) {
				String contentEncoding = contentEncodingHeader.getValue();
				if (contentEncoding != null && contentEncoding.contains("gzip")) {
					return true;
				}
			}
			return false;
		}
        
        @Override
		public synchronized void close() {
			Meldelio.evaluateEvent(this, "close", null);
			super.close();
			mHttpRequest.abort();
			if (mHttpResponse != null && mHttpResponse.getEntity() != null) {
				try {
					mHttpResponse.getEntity().consumeContent();
				} catch (IOException e) {
					Log.error(getClass(), "ConnectionImpl.close()", e);
				}
			}
		}		
    }
}
