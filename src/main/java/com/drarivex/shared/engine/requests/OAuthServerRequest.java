package com.drarivex.shared.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.http.HttpImpl;
import com.drarivex.shared.engine.parsers.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;

/**
 * Runs one HTTP request on the calling thread, optionally signed with OAuth, and reports its
 * progress to a weakly held listener. A request is active from construction until execute finishes
 * or cancel is called. Once inactive, errors are only logged and the listener gets onCancelled.
 */
public class OAuthServerRequest<Result> {
	public Parser<Result> mParser = null;
	private boolean mIsActive = false;
	private String mUrl = "";
	private String mUUID = "";	
	private Http.CacheMode mCacheMode = Http.CacheMode.DEFAULT;
	private List<? extends NameValuePair> mPostData = null;
	private boolean mDeleteRequestMethod = false;
	/**
	 * Weak, so the request does not keep its listener alive. The caller must hold a strong
	 * reference elsewhere, or callbacks silently stop.
	 */
	private WeakReference<OAuthServerRequestListener<Result>> mListener;
	
	private Http.Connection mHttpConnection;	
	
	private final CommonsHttpOAuthConsumer mConsumer;

	/**
	 * A listener for receiving request status callbacks.<br>
	 * <br>
	 * Thread: Callbacks are called on the same worker thread that the connection was made on.
	 * 
	 */
	public static interface OAuthServerRequestListener<Result> {
		/**
		 * Called on the worker thread when the request starts execution
		 * 
		 * @param serverRequest
		 *            The ServerRequest that has started
		 */
		public void onRequestStarted(OAuthServerRequest<Result> serverRequest);

		/**
		 * Called on the worker thread when an error occurs while executing the request
		 * 
		 * @param serverRequest
		 *            The ServerRequest object for the request
		 * @param errorType
		 *            The type of error that occurred with the request
		 * @param exception
		 *            The exception that triggered the problem
		 */
		public void onError(OAuthServerRequest<Result> serverRequest, ErrorType errorType, Exception exception);

		/**
		 * Called on the worker thread when the request is cancelled during operation
		 * 
		 * @param serverRequest
		 *            The ServerRequest that has been cancelled
		 */
		public void onCancelled(OAuthServerRequest<Result> serverRequest);

		/**
		 * Called on the worker thread when the request finishes, whether on success, error or cancellation
		 * 
		 * @param serverRequest
		 *            The ServerRequest being run
		 * @param result
		 *            The result of the request - this will be null if onRequestFinished was called as a result of a failure
		 * @param success
		 *            True if the finish is due to a success, false if at an error
		 */
		public void onRequestFinished(OAuthServerRequest<Result> serverRequest, Result result, boolean success);

		/**
		 * Represents a type of error that occurred during the ServerRequest
		 * 
		 */
		public enum ErrorType {
			/**
			 * The server returned an erroneous response
			 */
			HTTP,

			/**
			 * A communications error occurred whilst talking to the server
			 */
			COMMS,

			/**
			 * A parsing error occurred when handling the data
			 */
			PARSE,

			/**
			 * A general error occurred
			 */
			GENERAL
		}
	}

	/**
	 * Sets a UUID on the request
	 * 
	 * @param uuid
	 *            A String id
	 */
	public void setUUID(String uuid) {
        Meldelio.evaluateEvent(this, "setUUID", new Object[] { uuid });
		
        mUUID = uuid;
	}

	/**
	 * @return The id
	 */
	public String getUUID() {
        Meldelio.evaluateEvent(this, "getUUID", null);
		
        return mUUID;
	}

	/**
	 * @return The listener
	 */
	public WeakReference<OAuthServerRequestListener<Result>> getListener() {
        Meldelio.evaluateEvent(this, "getListener", null);
        return mListener;
	}

	/**
	 * @param listener
	 *            The listener this request should use. This can be null, in which case no callbacks are made.
	 */
	void setListener(OAuthServerRequestListener<Result> listener) {
		// Set this property, using a WeakReference
        Meldelio.evaluateEvent(this, "setListener", new Object[] { listener });
        // A null listener still gets a WeakReference, whose get() returns null, so mListener
        // itself is never null after construction and every callback is skipped.
        mListener = new WeakReference<OAuthServerRequestListener<Result>>(listener);
	}

	/**
	 * @param url
	 *            The URL this request should use
	 * @param cacheMode
	 *            The cache mode to use for the connection
	 * @param consumer
	 *            The OAuth consumer used to sign the request, or null
	 * @param parser
	 *            The parser to convert the returned data to the result
	 * @param listener
	 *            The request's result listener
	 */
	public OAuthServerRequest(String url, Http.CacheMode cacheMode, CommonsHttpOAuthConsumer consumer, Parser<Result> parser, OAuthServerRequestListener<Result> listener) {
		// Set the listener
		setListener(listener);
		// Set the active flag
		mIsActive = true;
		// Set this property
		mParser = parser;
		// Set this property
		mUrl = url;
		// Set this property
		mCacheMode = cacheMode;
		
		mConsumer = consumer;
	}

	/**
	 * @return The URL
	 */
	public String getUrl() {
        Meldelio.evaluateEvent(this, "getUrl", null);
        return mUrl;
	}

	/**
	 * Executes the request on the calling thread. This just calls the relevant methods which can be optionally overridden, rather than
	 * evaluating code within this method.<br>
	 * <br/>
	 * This is blocking, so should be called on a background thread (not the UI thread), e.g. inside an AsyncTask.
	 * <br/>
	 * The listener methods (onRequestStarted, onError etc) will be called on the background thread - if the operation is being used on a
	 * UI element, then remember that calls must be made on the UI thread!
	 * <br/>
	 * 
	 * @return The result from the request, or null on error
	 */
	public Result execute() {
        Meldelio.evaluateEvent(this, "execute", null);
		
        Result result = null;

		// Callbacks always end with onRequestFinished, which the nested finally below guarantees
		// even when closing the connection or onCancelled throws. A result of null means failure.
		try {
			// Check if we are still active
			checkCancelled("before it started");

			// Notify the listener of start
			handleRequestStarted();

			// Check and grab the url
			if (mUrl == null) {
				// This is a plain Exception, so it goes to the general-error branch and onError
				// with GENERAL.
				throw new Exception("getUrl() returned null");
			}

			// Get any postdata
			List<? extends NameValuePair> postData = getPostData();
			
			Log.debug(getClass(), "Getting url: " + mUrl);
			// Get the connection
            Http.Connection httpConnection = createConnection(mUrl, postData);
			// Set this property
			setHttpConnection(httpConnection);
			
			// Check if we are still active
			checkCancelled("after createConnection");

			// Try and retrieve the result
			int httpResponse = httpConnection.getResponseCode();
			Log.debug(getClass(), "HTTP response: " + httpResponse + " " + httpConnection.getResponseMessage());
			// Check if we are still active
			checkCancelled("after getResponseCode");

			// Check for a 2xx response
			if (httpResponse < 200 || httpResponse >= 300) {
				// It wasnt a 2xx response!
				throw new HttpResponseException(httpResponse, httpConnection.getResponseMessage() + ": " + mUrl);
			}

			// Grab the input stream
			InputStream inputStream = httpConnection.getInputStream();
			// Check if we are still active
			checkCancelled("after getInputStream, before handleData");
			
			// Try and handle the incoming data
			result = handleData(inputStream, httpConnection.getEncoding());
		} catch (final HttpResponseException exception) {					
			if ( exception.getStatusCode() != 200 ) {
				AppAnalytics.getInstance().onHandledException(exception);
			}
			// Check if we are still active
			if (isActive()) {
				// Handle the error
				handleHttpError(exception);
			} else {
				Log.error(getClass(), "HttpResponseException when not active", exception);
			}
		} catch (final Parser.ParseException exception) {
			AppAnalytics.getInstance().onHandledException(exception);
			// Check if we are still active
			if (isActive()) {
				// Handle the error
				handleParseError(exception);
			} else {
				Log.error(getClass(), "Cancelled while parsing", exception);
			}
		} catch (final IOException exception) {
			AppAnalytics.getInstance().onHandledException(exception);
			// Check if we are still active
			if (isActive()) {
				// Handle the error
				handleCommsError(exception);
			} else {
				Log.error(getClass(), "Cancelled:", exception);
			}
		} catch (final RuntimeException exception) {
			// Runtime exceptions skip analytics and onError and reach the caller. The finally
			// block still closes the connection and sends onRequestFinished with a null result.
			throw exception;
		} catch (final Exception exception) {
			// checkCancelled's exception also lands here. It is reported to analytics even though
			// the listener only hears of the cancellation.
			AppAnalytics.getInstance().onHandledException(exception);
			// Check if we are still active
			if (isActive()) {
				// Handle the error
				handleError(exception);
			} else {
				Log.error(getClass(), "Cancelled", exception);
			}
		} finally {
			try {
				// Close the connection
				safeCloseHttpConnection();

				// Clearing the flag on normal completion makes a later cancel() return false. Only
				// a request that was already inactive here counts as cancelled.
				if (isActive()) {
					// Set the active flag to false
					setIsActive(false);
				} else {
					// Notify the listener of cancellation
					handleCancelled();
				}
			} finally {
				// Notify the listener of completion
				handleRequestFinished(result);
			}
		}

		// Return the result
		return result;
	}

	/**
	 * Precondition: Http.getInstance() must return HttpImpl.ConnectionImpl instances, or the cast
	 * throws ClassCastException, which execute rethrows. mDeleteRequestMethod picks DELETE;
	 * otherwise the parent chooses from params.
	 */
	protected Http.Connection createConnection(String urlString, List<? extends NameValuePair> params) throws Exception {
        Meldelio.evaluateEvent(this, "createConnection", new Object[] { urlString, params });

		HttpImpl.ConnectionImpl connection = null;
		
		if ( mDeleteRequestMethod ) {
			connection = (HttpImpl.ConnectionImpl) Http.getInstance().createDeleteConnection(urlString, params, mCacheMode);
		}
		else {
			connection = (HttpImpl.ConnectionImpl) Http.getInstance().createConnection(urlString, params, mCacheMode);
		}
		
		// Signed here, before execute first asks for the response code. A null consumer sends the
		// request unsigned.
		if ( mConsumer != null ) {
			mConsumer.sign(connection.getHttpRequest());
		}
		
        return connection;
    }

	/**
	 * Checks whether the active flag is still true and throws an exception if not
	 * 
	 * @param message The message to pass to the exception if the flag has been cancelled
	 * 
	 * @throws Exception If the active flag is false
	 */
	void checkCancelled(String message) throws Exception {
		Meldelio.evaluateEvent(this, "checkCancelled", new Object[] { message });
		
        if (!isActive()) {
			throw new Exception(message);
		}
	}
	
	/**
	 * Returns mHttpConnection
	 * @return The current connection, or null
	 */
	private synchronized Http.Connection getHttpConnection() {
		Meldelio.evaluateEvent(this, "getHttpConnection", null);
		
        return mHttpConnection;
	}

	private synchronized void setHttpConnection(Http.Connection httpConnection) {
		Meldelio.evaluateEvent(this, "setHttpConnection", new Object[] { httpConnection });
		
        mHttpConnection = httpConnection;
	}
	
	/**
	 * Returns whether the request is still active - i.e. cancel() hasnt been called
	 * @return True if the request is still active
	 */
	private synchronized boolean isActive() {
		Meldelio.evaluateEvent(this, "isActive", null);
		
        return mIsActive;
	}
	
	/**
	 * Sets isActive
	 * @param isActive
	 *            The new value of the active flag
	 */
	private synchronized void setIsActive(boolean isActive) {
		Meldelio.evaluateEvent(this, "setIsActive", new Object[] { new Boolean(isActive) });
		
        mIsActive = isActive;
	}
	
	/**
	 * Cancels the operation if it is active
	 * 
	 * @return True if the operation is cancelled, false if it was not cancellable
	 */
	public boolean cancel() {
		Meldelio.evaluateEvent(this, "cancel", null);
		
		boolean result = false;
		// Get the sate of the active flag
		result = isActive();
		if (result) {
			// Set the active state to false
			setIsActive(false);
		}
		// Call method to close off any open connection
		safeCloseHttpConnection();
		// Return the result
		return result;
	}

	/**
	 * Closes the mHttpConnection if it is open and sets the mHttpConnection to null
	 */
	private void safeCloseHttpConnection() {
		Meldelio.evaluateEvent(this, "safeCloseHttpConnection", null);

		Http.Connection httpConnection = getHttpConnection();
        if (httpConnection != null) {
            // Synchronise on the connection to close it
            synchronized (httpConnection) {
                // Close it
                httpConnection.close();
            	// Clear the reference
                setHttpConnection(null);
            }
        }
    }

    /**
	 * Override this method to return new value if postdata is to be sent
	 * 
	 * @return The parameters to be posted to the server or null if this is a standard HTTP GET request
	 */
    protected List<? extends NameValuePair> getPostData() {
    	Meldelio.evaluateEvent(this, "getPostData", null);
		
    	return mPostData;
    }
    
    public void setPostData(List<? extends NameValuePair> postData) {
    	Meldelio.evaluateEvent(this, "setPostData", new Object[] { postData });
		
    	mPostData = postData;
    }
    
    /**
     * Sets that the request method should be set to DELETE
     * 
     * @param deleteMethod
     *            True to use the DELETE request method
     */
    public void setDeleteRequestMethod(boolean deleteMethod) {
    	Meldelio.evaluateEvent(this, "setDeleteRequestMethod", new Object[] { new Boolean(deleteMethod) });
		
    	mDeleteRequestMethod = deleteMethod;
    }

	/**
	 * Called when the request starts
	 */
	private void handleRequestStarted() {
		Meldelio.evaluateEvent(this, "handleRequestStarted", null);
		
        Log.debug(getClass(), "handleRequestStarted()");
		// Notify the listener
		OAuthServerRequestListener<Result> listener = mListener.get();

		if (listener != null) {
            listener.onRequestStarted(this);
		}
	}

	/**
	 * Called to handle the received data. Override this for an entirely new method of data handling, e.g. not a standard http
	 * request/response - return the result of the operation
	 * 
	 * @param inputStream The opened inputstream to read from
	 * @param encoding The encoding to use for the data
	 * @throws Exception If any problem occurs in reading, or the data is wrong
	 * @return The result of the operation, or null if there is no parser
	 */
	@SuppressWarnings("unchecked")
	protected Result handleData(InputStream inputStream, String encoding) throws Exception {
		// With no parser the result stays null, which execute then reports as an unsuccessful
		// finish. The third argument to parse is false here.
		Meldelio.evaluateEvent(this, "handleData", new Object[] { inputStream, encoding });
		Result result = null;

		// Reset the result
		result = null;

		// Check the parser is valid
		if (mParser != null) {
			Log.debug(getClass(), "handleData()");
			// Parse and grab the result
			result = (Result) mParser.parse(inputStream, encoding, false);
			// Log the result
			Log.debug(getClass(), "Result: " + result);
		}

		// Return whatever currently exists
		return (Result) result;
	}
	
	/**
	 * Called when an HTTP error occurs
	 * 
	 * @param exception
	 *            The exception that triggered the callback
	 */
	void handleHttpError(HttpResponseException exception) {
		Meldelio.evaluateEvent(this, "handleHttpError", new Object[] { exception });
		
        Log.error(getClass(), "HTTP response type: " + exception.getLocalizedMessage());
		// Reading the body is best effort. Any failure, including a connection already cleared by
		// cancel(), is only sent to analytics and onError still follows.
		try {
			Log.error(getClass(), "HTTP response body: ");
			// Grab the data and emit it to the error log
			Http.Connection httpConnection = getHttpConnection();
			Log.error(getClass(), Utils.drainInputStream(httpConnection.getInputStream(), httpConnection.getEncoding()));
		} catch (Exception e) {
			AppAnalytics.getInstance().onHandledException(e);
		}
		
		// Notify the callback listener
        OAuthServerRequestListener<Result> listener = mListener.get();
        if (listener != null) {
            listener.onError(this, OAuthServerRequestListener.ErrorType.HTTP, exception);
		}
	}

	/**
	 * Called when an Comms error occurs
	 * 
	 * @param exception
	 *            The exception that triggered the callback
	 */
	void handleCommsError(IOException exception) {
		Meldelio.evaluateEvent(this, "handleCommsError", new Object[] { exception });
		
        Log.error(getClass(), "Comms error", exception);
		// Notify the callback listener
        OAuthServerRequestListener<Result> listener = mListener.get();
        if (listener != null) {
            listener.onError(this, OAuthServerRequestListener.ErrorType.COMMS, exception);
		}
	}

	/**
	 * Called when a general error occurs
	 * 
	 * @param exception
	 *            The exception that triggered the callback
	 */
	void handleError(Exception exception) {
		Meldelio.evaluateEvent(this, "handleError", new Object[] { exception });
		
        Log.error(getClass(), "General error", exception);
		// Notify the callback listener
        OAuthServerRequestListener<Result> listener = mListener.get();
        if (listener != null) {
            listener.onError(this, OAuthServerRequestListener.ErrorType.GENERAL, exception);
		}
	}

	/**
	 * Called when a parse error occurs
	 * 
	 * @param exception
	 *            The exception that triggered the callback
	 */
	void handleParseError(Parser.ParseException exception) {
		Meldelio.evaluateEvent(this, "handleParseError", new Object[] { exception });
		
        Log.error(getClass(), "Parse error:", exception);
		// Notify the callback listener
        OAuthServerRequestListener<Result> listener = mListener.get();
        if (listener != null) {
            listener.onError(this, OAuthServerRequestListener.ErrorType.PARSE, exception);
		}
	}

	/**
	 * Called when the request is cancelled early
	 */
	void handleCancelled() {
		Meldelio.evaluateEvent(this, "handleCancelled", null);
		
        Log.debug(getClass(), "Cancelled");
		// Notify the listener
		OAuthServerRequestListener<Result> listener = mListener.get();

		if (listener != null) {
            listener.onCancelled(this);
		}
	}

	/**
	 * Called when the request finishes, whether on success, fail or cancellation
	 * 
	 * @param result
	 *            The result of the task - this will be null if onError was called
	 */
	private void handleRequestFinished(Result result) {
		Meldelio.evaluateEvent(this, "handleRequestFinished", new Object[] { result });
		
        Log.debug(getClass(), "Finished");
		// Notify the listener
		boolean success = (result != null ? true : false);
		
        OAuthServerRequestListener<Result> listener = mListener.get();
        if (listener != null) {
            listener.onRequestFinished(this, result, success);
		}
	}
}
