/*
 * Performs one blocking HTTP GET or POST and turns a 2xx response into a typed result through a
 * pluggable parser, reporting each stage to a weakly held listener. execute drives the whole run:
 * it checks the shared active flag between blocking steps, opens the connection through
 * createConnection, parses the body through handleData and sends each failure to a handler chosen
 * by exception type. cancel may be called from another thread; it clears the active flag and
 * disconnects the shared connection, and execute's checks and finally block then turn the run into
 * a cancellation. Every run that gets past the HTTP cache check ends with onRequestFinished.
 */
package com.drarivex.shared.engine.requests;

import android.content.Context;

import com.meldelio.Meldelio;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * HTTP request and processing of response.
 * <p/>
 * Should use inside {@link AsyncTask}, since AsyncTask is used for basic action and for communication between {@link ServerRequest} and {@link ServerRequestListener}.
 */
@SuppressWarnings("deprecation")
public class ServerRequest<Result> {
    /**
     * Cache lifetime in seconds sent in DEFAULT mode: 60*60*24*7 = 604800, one week.
     */
    private static final int MAX_AGE = 60 * 60 * 24 * 7;

    /**
     * Held weakly so a pending request does not keep its listener alive; every notification checks
     * for null because the listener may already have been collected.
     */
    private WeakReference<ServerRequestListener<Result>> mListener;

    /**
     * When null, handleData returns null, so even a successful response yields a null result and
     * success false.
     */
    protected Parser<Result> mParser = null;

    /**
     * Stored once the connection is fully open and cleared by safeCloseHttpConnection; accessed
     * only through the synchronized getter and setter because cancel may run on another thread.
     */
    private HttpURLConnection mHttpConnection;

    /**
     * True from construction until cancel or the normal end of execute clears it, so an instance
     * runs only once: a second execute fails at the first checkCancelled and ends as cancelled.
     */
    private boolean mIsActive = false;

    private String mUrl = "";
    /**
     * Static and shared by all requests; each constructor overwrites it from the app resources
     * when a context is available, otherwise the value stored by an earlier request stays in use.
     */
    private static String APP_USER_AGENT = "";

    private Http.CacheMode mCacheMode = Http.CacheMode.DEFAULT;
    /**
     * Null means GET; a non-null list makes createConnection send a POST body and ignore the cache
     * mode.
     */
    private List<? extends NameValuePair> mPostData = null;

    /**
     * Create request
     *
     * @param url      url to fetch
     * @param cacheMode cache mode to use
     * @param parser   parser used to parse remote data
     * @param listener listener for notifications
     */
    public ServerRequest(String url, Http.CacheMode cacheMode, Parser<Result> parser, ServerRequestListener<Result> listener) {
        setListener(listener);
        mIsActive = true;
        mParser = parser;
        mUrl = url;
        mCacheMode = cacheMode;
        Context appCon = AppContextProvider.getContext();
        if (appCon != null) {
            APP_USER_AGENT = appCon.getResources().getString(R.string.user_agent);
        }
    }

    public String getUrl() {
        Meldelio.evaluateEvent(this, "getUrl", null);
        return mUrl;
    }

    public WeakReference<ServerRequestListener<Result>> getListener() {
        Meldelio.evaluateEvent(this, "getListener", null);
        return mListener;
    }

    void setListener(ServerRequestListener<Result> listener) {
        Meldelio.evaluateEvent(this, "setListener", new Object[]{listener});
        mListener = new WeakReference<ServerRequestListener<Result>>(listener);
    }

    /**
     * Runs synchronously on the calling thread and returns the parsed result, or null on any
     * error, on cancellation or when there is no parser; all listener callbacks fire from this
     * same thread.
     */
    public Result execute() {
        Meldelio.evaluateEvent(this, "execute", null);
        // When the HTTP cache is meant to be used but is not installed, the run is reported only
        // as cancelled and returns at once, so neither onRequestStarted nor onRequestFinished is
        // sent.
        if (Utils.useHttpCache() && !Utils.isHttpCacheInstalled()) {
            Exception exception = new Exception("HttpResponseCache closed, cancelling request");
            Log.error(Utils.class, exception.getLocalizedMessage());
            AppAnalytics.getInstance().onHandledException(exception);
            handleCancelled();
            return null;
        }

        Result result = null;
        try {
            // checkCancelled throws a plain Exception labelled with the stage; because the flag is
            // already false, the general catch only logs it and the finally block sends
            // onCancelled.
            checkCancelled("before it started");

            handleRequestStarted();

            String url = mUrl;

            if (url == null) {
                throw new Exception("getUrl() returned null");
            } else {
                List<? extends NameValuePair> postData = getPostData();

                Log.debug(getClass(), "Getting url: " + url);

                // createConnection disconnects by itself when it fails, so a connection is stored
                // for cancel and the finally block only once it is fully set up.
                HttpURLConnection httpConnection = createConnection(url, postData);

                setHttpConnection(httpConnection);

                checkCancelled("after createConnection");

                // Blocks until the server answers; if cancel disconnects meanwhile, whatever
                // exception follows is only logged because the flag is then false.
                final int responseCode = getHttpConnection().getResponseCode();

                Log.debug(getClass(), "HTTP response: " + responseCode + " " + getHttpConnection().getResponseMessage());

                checkCancelled("after getResponseCode");

                // Only 2xx counts as success: for example 404 becomes HttpResponseException(404,
                // message), which handleHttpError handles while the connection is still open so
                // its error body can be read.
                if (responseCode >= 200 && responseCode < 300) {
                    InputStream responseStream = getHttpConnection().getInputStream();

                    checkCancelled("after getInputStream");

                    checkCancelled("before handleData");
                    result = handleData(responseStream, getHttpConnection().getContentEncoding());
                } else {
                    throw new HttpResponseException(responseCode, getHttpConnection().getResponseMessage());
                }
            }
        } catch (HttpResponseException e) {
            AppAnalytics.getInstance().onHandledException(e);
            if (isActive()) {
                handleHttpError(e);
            } else {
                Log.error(getClass(), "HttpResponseException when not active", e);
            }
        } catch (Parser.ParseException e) {
            AppAnalytics.getInstance().onHandledException(e);
            if (isActive()) {
                handleParseError(e);
            } else {
                Log.error(getClass(), "Cancelled while parsing", e);
            }
        } catch (IOException e) {
            AppAnalytics.getInstance().onHandledException(e);
            if (isActive()) {
                handleCommsError(e);
            } else {
                Log.error(getClass(), "Cancelled", e);
            }
        } catch (Exception e) {
            AppAnalytics.getInstance().onHandledException(e);
            if (isActive()) {
                handleError(e);
            } else {
                Log.error(getClass(), "Cancelled", e);
            }
        } finally {
            // The connection is closed before the final callbacks. A flag that is still set means
            // the run ended on its own and is now marked done; a cleared flag means cancel ran, so
            // onCancelled is sent instead.
            try {
                safeCloseHttpConnection();

                if (isActive()) {
                    setIsActive(false);
                } else {
                    handleCancelled();
                }
            } finally {
                // The inner finally makes onRequestFinished fire even if closing or onCancelled
                // throws.
                handleRequestFinished(result);
            }
        }

        return result;
    }

    /**
     * Opens the connection and writes the body for POST, returning it connected so execute can
     * read the response code next.
     */
    HttpURLConnection createConnection(String url, List<? extends NameValuePair> postData) throws Exception {
        Meldelio.evaluateEvent(this, "createConnection", new Object[]{url, postData});
        URL urlObject = new URL(url);

        HttpURLConnection httpConnection = (HttpURLConnection) urlObject.openConnection();
        // Proper user agent string on all platforms
        httpConnection.addRequestProperty("User-Agent", APP_USER_AGENT + " " + System.getProperty("http.agent"));
        // Cache mode shapes GET only: DEFAULT allows cached copies up to MAX_AGE old, FORCE_USE
        // asks to be served only from cache, FORCE_DONT_USE skips the cache and asks for a fresh
        // response.
        if (postData == null) {
            switch (mCacheMode) {
                case DEFAULT:
                    httpConnection.setUseCaches(true);
                    httpConnection.addRequestProperty("Cache-Control", "max-age=" + MAX_AGE);
                    break;
                case FORCE_USE:
                    httpConnection.setUseCaches(true);
                    httpConnection.addRequestProperty("Cache-Control", "only-if-cached");
                    break;
                case FORCE_DONT_USE:
                    httpConnection.setUseCaches(false);
                    httpConnection.addRequestProperty("Cache-Control", "no-cache");
                    break;
            }
        } else {
            // Output has to be enabled before the connection is made
            httpConnection.setDoOutput(true);
        }

        try {
            httpConnection.connect();

            if (postData != null) {
                // POST the postData passed in
                DataOutputStream dataOutputStream = new DataOutputStream(httpConnection.getOutputStream());
                try {
                    // The pairs are form-url-encoded in UTF-8, for example [q=abc, n=2] is sent as
                    // q=abc&n=2.
                    dataOutputStream.write(URLEncodedUtils.format(postData, "UTF-8").getBytes("UTF-8"));
                    dataOutputStream.flush();
                } finally {
                    dataOutputStream.close();
                }
            }
        } catch (Exception e) {
            // Needed because the connection is not yet stored in mHttpConnection, so nothing else
            // would close it.
            httpConnection.disconnect();
            throw e;
        }

        return httpConnection;
    }

    /**
     * execute calls this between its blocking steps so that a cancel stops the run at the next
     * checkpoint.
     */
    void checkCancelled(String when) throws Exception {
        Meldelio.evaluateEvent(this, "checkCancelled", new Object[]{when});
        if (!isActive()) {
            throw new Exception(when);
        }
    }

    /**
     * This accessor and the three that follow share the object lock so a cancel on another thread
     * sees the current connection and flag.
     */
    synchronized private HttpURLConnection getHttpConnection() {
        Meldelio.evaluateEvent(this, "getHttpConnection", null);
        return mHttpConnection;
    }

    synchronized private void setHttpConnection(HttpURLConnection httpConnection) {
        Meldelio.evaluateEvent(this, "setHttpConnection", new Object[]{httpConnection});
        mHttpConnection = httpConnection;
    }

    synchronized private boolean isActive() {
        Meldelio.evaluateEvent(this, "isActive", null);
        return mIsActive;
    }

    synchronized private void setIsActive(boolean isActive) {
        Meldelio.evaluateEvent(this, "setIsActive", new Object[]{isActive});
        mIsActive = isActive;
    }

    /**
     * Cancel the request and stop notifying
     *
     * @return true if the request was active and therefore cancelled as a result of this call
     */
    public boolean cancel() {
        // May be called from another thread while execute is blocked: clearing the flag silences
        // its error callbacks, and disconnecting makes its pending I/O fail. A second call returns
        // false.
        Meldelio.evaluateEvent(this, "cancel", null);
        boolean wasActive = isActive();

        if (wasActive) {
            setIsActive(false);
        }

        safeCloseHttpConnection();

        return wasActive;
    }

    // Should be called from cancel() or execute() only
    private void safeCloseHttpConnection() {
        // Locks on the connection itself so cancel and execute's finally block do not disconnect
        // and clear it at the same time.
        Meldelio.evaluateEvent(this, "safeCloseHttpConnection", null);
        HttpURLConnection httpConnection = getHttpConnection();
        if (httpConnection != null) {
            synchronized (httpConnection) {
                httpConnection.disconnect();
                setHttpConnection(null);
            }
        }
    }

    List<? extends NameValuePair> getPostData() {
        Meldelio.evaluateEvent(this, "getPostData", null);
        return mPostData;
    }

    /**
     * Must be set before execute; a non-null list turns the request into a POST.
     */
    public void setPostData(List<? extends NameValuePair> postData) {
        Meldelio.evaluateEvent(this, "setPostData", new Object[]{postData});
        mPostData = postData;
    }

    private void handleRequestStarted() {
        Meldelio.evaluateEvent(this, "handleRequestStarted", null);
        Log.debug(getClass(), "handleRequestStarted()");
        ServerRequestListener<Result> listener = mListener.get();
        if (listener != null) {
            listener.onRequestStarted(this);
        }
    }

    /**
     * Receives the 2xx body together with the Content-Encoding header. A Parser.ParseException
     * thrown here reaches execute and is reported as PARSE, and other exceptions as GENERAL.
     */
    protected Result handleData(InputStream result, String contentEncoding) throws Exception {
        Meldelio.evaluateEvent(this, "handleData", new Object[]{result, contentEncoding});
        Result output = null;

        if (mParser != null) {
            Log.debug(getClass(), "handleData()");
            output = mParser.parse(result, contentEncoding, false);

            Log.debug(getClass(), "result: " + output);
        }

        return output;
    }

    /**
     * For error statuses the body is read from the error stream. Any failure reading it is only
     * recorded, and onError is still delivered.
     */
    void handleHttpError(HttpResponseException e) {
        Meldelio.evaluateEvent(this, "handleHttpError", new Object[]{e});
        Log.error(getClass(), "handleHttpError(): " + e.getLocalizedMessage());
        try {
            Log.error(getClass(), "HTTP response body: ");

            // The connection is still open here because execute calls this handler before its
            // finally block closes it.
            HttpURLConnection httpConnection = getHttpConnection();
            Log.error(getClass(), Utils.drainInputStream(httpConnection.getErrorStream(), httpConnection.getContentEncoding()));
        } catch (Exception e1) {
            // For the case no input stream is available
            AppAnalytics.getInstance().onHandledException(e1);
        }

        ServerRequestListener<Result> listener = mListener.get();
        if (listener != null) {
            listener.onError(this, ServerRequestListener.ErrorType.HTTP, e);
        }
    }

    void handleCommsError(IOException e) {
        // Covers IOExceptions other than HTTP status errors, such as failures while connecting or
        // reading.
        Meldelio.evaluateEvent(this, "handleCommsError", new Object[]{e});
        Log.error(getClass(), "Comms error", e);
        ServerRequestListener<Result> listener = mListener.get();
        if (listener != null) {
            listener.onError(this, ServerRequestListener.ErrorType.COMMS, e);
        }
    }

    void handleError(Exception e) {
        // Catch-all for everything else, including a null url and the stage exceptions from
        // checkCancelled while still active.
        Meldelio.evaluateEvent(this, "handleError", new Object[]{e});
        Log.error(getClass(), "General error", e);
        ServerRequestListener<Result> listener = mListener.get();
        if (listener != null) {
            listener.onError(this, ServerRequestListener.ErrorType.GENERAL, e);
        }
    }

    void handleParseError(Parser.ParseException e) {
        Meldelio.evaluateEvent(this, "handleParseError", new Object[]{e});
        Log.error(getClass(), "Parse error", e);
        ServerRequestListener<Result> listener = mListener.get();
        if (listener != null) {
            listener.onError(this, ServerRequestListener.ErrorType.PARSE, e);
        }
    }

    void handleCancelled() {
        // Sent from execute's finally block after a cancel, or at once when the HTTP cache check
        // rejects the run.
        Meldelio.evaluateEvent(this, "handleCancelled", null);
        Log.debug(getClass(), "Cancelled");
        ServerRequestListener<Result> listener = mListener.get();
        if (listener != null) {
            listener.onCancelled(this);
        }
    }

    private void handleRequestFinished(Result result) {
        Meldelio.evaluateEvent(this, "handleRequestFinished", new Object[]{result});
        Log.debug(getClass(), "Finished");
        // success only records whether a result was produced, so it is false for every error and
        // for parser-less requests.
        boolean success = result != null;
        ServerRequestListener<Result> listener = mListener.get();
        if (listener != null) {
            listener.onRequestFinished(this, result, success);
        }
    }

    /**
     * Listens for events relating to the server activity.
     */
    public interface ServerRequestListener<T> {
        /**
         * HTTP for non-2xx statuses, COMMS for other IOExceptions, PARSE for Parser.ParseException
         * and GENERAL for anything else.
         */
        public enum ErrorType {HTTP, COMMS, PARSE, GENERAL}

        public void onRequestStarted(ServerRequest<T> request);

        public void onError(ServerRequest<T> request, ErrorType errorType, Exception e);

        public void onCancelled(ServerRequest<T> request);

        /**
         * result is null and success false whenever the run failed; after a late cancel a parsed
         * result can still arrive here.
         */
        public void onRequestFinished(ServerRequest<T> request, T result, boolean success);
    }
}
