package com.drarivex.shared.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.requests.OAuthServerRequest.OAuthServerRequestListener;
import com.drarivex.shared.engine.requests.OAuthServerRequest.OAuthServerRequestListener.ErrorType;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * An AsyncTask "wrapper" for an OAuthServerRequest. This means that an OAuth request implementation can be performed using the AsyncTask
 * paradigm
 * 
 * @param <Result>
 *            The type of the request's result
 */
public class OAuthServerRequestTask<Result> extends ParallelAsyncTask<OAuthServerRequest<Result>, OAuthServerRequestTask.OAuthServerRequestTaskProgress<Result>, Result> implements
        OAuthServerRequestListener<Result> {
    /** The listener for the results of the tasks */
    private final WeakReference<OAuthServerRequestTaskListener<Result>> mListener;
    /** The listener of the server request wrapped by this class */
    private WeakReference<OAuthServerRequestListener<Result>> mWrappedListener;
    /** The wrapped listener of each request, so progress reaches the listener of the request that raised it */
    private final Map<OAuthServerRequest<Result>, WeakReference<OAuthServerRequestListener<Result>>> mWrappedListeners =
            Collections.synchronizedMap(new IdentityHashMap<OAuthServerRequest<Result>, WeakReference<OAuthServerRequestListener<Result>>>());

    /** The current request being executed */
    private volatile OAuthServerRequest<Result> mRequest;

    /**
     * Receives only non-null results. publishResult drops null ones, so failures reach only the
     * wrapped request listener.
     */
    public static interface OAuthServerRequestTaskListener<Result> {
        /**
         * Callback method for the caller to pass the result parsed by the parser to
         * 
         * @param serverRequest
         *            The ServerRequest that was being executed when the result was received
         * @param result
         *            The result of the request - this is never null
         */
        public void onResult(OAuthServerRequest<Result> serverRequest, Result result);
    }

    /**
     * Holds data to be passed to onProgressUpdate from the worker thread
     * 
     */
    static class OAuthServerRequestTaskProgress<Result> {

        /**
         * Represents the different types of actions the progress is describing
         * 
         */
        public enum ProgressType {
            /**
             * The names match the OAuthServerRequestListener methods, plus onResult, which is used
             * for the results of every request but the last.
             */
            onRequestStarted, onError, onCancelled, onResult, onRequestFinished
        };

        private final ProgressType mType;
        private final OAuthServerRequest<Result> mServerRequest;
        private final ErrorType mErrorType;
        private final Exception mException;
        private final boolean mSuccess;
        private final Result mResult;

        public OAuthServerRequestTaskProgress(ProgressType type, OAuthServerRequest<Result> serverRequest) {
            // GENERAL and null are placeholders. assertType stops them from being read for any
            // type but onError.
            this(type, serverRequest, ErrorType.GENERAL, null, false, null);
        }

        public OAuthServerRequestTaskProgress(OAuthServerRequest<Result> serverRequest, Result result) {
            this(ProgressType.onResult, serverRequest, ErrorType.GENERAL, null, false, result);
        }

        public OAuthServerRequestTaskProgress(OAuthServerRequest<Result> serverRequest, Result result, boolean success) {
            this(ProgressType.onRequestFinished, serverRequest, ErrorType.GENERAL, null, success, result);
        }

        public OAuthServerRequestTaskProgress(OAuthServerRequest<Result> serverRequest, ErrorType errorType, Exception exception) {
            this(ProgressType.onError, serverRequest, errorType, exception, false, null);
        }

        public OAuthServerRequestTaskProgress(ProgressType type, OAuthServerRequest<Result> serverRequest, ErrorType errorType, Exception exception, boolean success, Result result) {
            mType = type;
            mServerRequest = serverRequest;
            mErrorType = errorType;
            mException = exception;
            mSuccess = success;
            mResult = result;
        }

        public ProgressType getType() {
            Meldelio.evaluateEvent(this, "getType", null);
            return mType;
        }

        public OAuthServerRequest<Result> getServerRequest() {
            Meldelio.evaluateEvent(this, "getServerRequest", null);
            return mServerRequest;
        }

        public ErrorType getErrorType() {
            Meldelio.evaluateEvent(this, "getErrorType", null);
            assertType(ProgressType.onError);
            return mErrorType;
        }

        public Exception getException() {
            Meldelio.evaluateEvent(this, "getException", null);
            assertType(ProgressType.onError);
            return mException;
        }

        public boolean isSuccess() {
            Meldelio.evaluateEvent(this, "isSuccess", null);
            assertType(ProgressType.onRequestFinished);
            return mSuccess;
        }

        public Result getResult() {
            Meldelio.evaluateEvent(this, "getResult", null);
            return mResult;
        }

        /**
         * getErrorType and getException need onError, and isSuccess needs onRequestFinished. Any
         * other type throws IllegalStateException. getResult is not checked and returns null for
         * types that carry no result.
         */
        private void assertType(ProgressType type) {
            Meldelio.evaluateEvent(this, "assertType", new Object[] { type });
            if (!getType().equals(type))
                throw new IllegalStateException("OAuthServerRequestTaskProgress is of wrong type to access this method");
        }
    };

    /**
     * @param listener
     *            The listener to which to pass the results of the operation
     */
    public OAuthServerRequestTask(OAuthServerRequestTaskListener<Result> listener) {
        mListener = new WeakReference<OAuthServerRequestTaskListener<Result>>(listener);
    }

    /**
     * Executes a single request on this task
     * 
     * @param serverRequest
     *            The ServerRequest to execute
     */
    public void execute(OAuthServerRequest<Result> serverRequest) {
        Meldelio.evaluateEvent(this, "execute", new Object[] { serverRequest });
        // Wraps the request in a one-element array for the varargs execute of the parent.
        execute(new OAuthServerRequest[] { serverRequest });
    }

    /**
     * Executes a single request on this task, in parallel
     * 
     * @param serverRequest
     *            The ServerRequest to execute
     */
    public void executeInParallel(OAuthServerRequest<Result> serverRequest) {
        Meldelio.evaluateEvent(this, "executeInParallel", new Object[] { serverRequest });
        executeInParallel(new OAuthServerRequest[] { serverRequest });
    }

    /**
     * Cancels the task
     */
    public void cancel() {
        // Runs on a new thread because OAuthServerRequest.cancel closes the connection, which may
        // block the caller. Closing makes any blocked read in execute fail so doInBackground can
        // return. mRequest is volatile so this thread sees the request the worker set.
        Meldelio.evaluateEvent(this, "cancel", null);
    	// Start a new thread to stop the blocking of the UI thread
    	new Thread() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void run() {
				Meldelio.evaluateEvent(this, "run", null);
				// Cancel the mRequest first - this closes the underlying httpclient connection in order to prematurely end any blocked reading
            	if (mRequest != null) {
            		mRequest.cancel();
            	}
            	// Now cancel the task
            	OAuthServerRequestTask.this.cancel(false);
			}
		}.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Result doInBackground(OAuthServerRequest<Result>... params) {
        Meldelio.evaluateEvent(this, "doInBackground", new Object[] { params  });
    	
    	Result result = null;
        int count = params.length;

        // Requests run one after another on this worker. Each one's listener is swapped for this
        // task, and the original is kept in mWrappedListener, so its callbacks go through
        // publishProgress instead of being made on the worker thread.
        for (int c = 0; c < count; c++) {
            // Get the request
            mRequest = params[c];
            // Set the listener
            mWrappedListener = mRequest.getListener();
            mWrappedListeners.put(mRequest, mWrappedListener);
            mRequest.setListener(this);

            // Execute the request
			result = mRequest.execute();

            // Check if it was the final task - if not, then publish result
            if (c < (count - 1)) {
                publishProgress(new OAuthServerRequestTaskProgress<Result>(mRequest, result));
            }
        }

        // Return the final result
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onProgressUpdate(OAuthServerRequestTaskProgress<Result>... values) {
        Meldelio.evaluateEvent(this, "onProgressUpdate", new Object[] { values });

        // mWrappedListeners is filled in doInBackground before any progress is published. Only
        // values[0] is handled, as every publishProgress call here passes exactly one item.
        WeakReference<OAuthServerRequestListener<Result>> wrappedRef = values.length > 0 ? mWrappedListeners.get(values[0].getServerRequest()) : null;
        OAuthServerRequestListener<Result> wrappedListener = wrappedRef != null ? wrappedRef.get() : null;
        if ((values.length > 0) && ((wrappedListener != null) || (values[0].getType() == OAuthServerRequestTaskProgress.ProgressType.onResult))) {
            // Grab the progress
            OAuthServerRequestTaskProgress<Result> progress = values[0];

            // Work out which method of UI to execute
            switch (progress.getType()) {
                case onRequestStarted:
                    // Pass on to the wrapped listener
                    wrappedListener.onRequestStarted(progress.getServerRequest());
                    break;

                case onError:
                    // Pass on to the wrapped listener
                    wrappedListener.onError(progress.getServerRequest(), progress.getErrorType(), progress.getException());
                    break;

                case onCancelled:
                    // Pass on to the wrapped listener
                    wrappedListener.onCancelled(progress.getServerRequest());
                    break;

                case onResult:
                    publishResult(progress.getServerRequest(), progress.getResult());
                    break;

                case onRequestFinished:
                    // Pass on to the wrapped listener
                    wrappedListener.onRequestFinished(progress.getServerRequest(), progress.getResult(), progress.isSuccess());
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostExecute(Result result) {
        Meldelio.evaluateEvent(this, "onPostExecute", new Object[] { result });
        // mRequest is the last request run, so the final result is paired with it.
        publishResult(mRequest, result);
    }

    void publishResult(OAuthServerRequest<Result> serverRequest, Result result) {
        Meldelio.evaluateEvent(this, "publishResult", new Object[] { serverRequest, result });

        OAuthServerRequestTaskListener<Result> listener = mListener.get();
        if ((listener != null) && (result != null)) {
            // Pass the result to the listener
            listener.onResult(serverRequest, result);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestStarted(OAuthServerRequest<Result> serverRequest) {
        Meldelio.evaluateEvent(this, "onRequestStarted", new Object[] { serverRequest });
        publishProgress(new OAuthServerRequestTaskProgress<Result>(OAuthServerRequestTaskProgress.ProgressType.onRequestStarted, serverRequest));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onError(OAuthServerRequest<Result> serverRequest, ErrorType errorType, Exception exception) {
        Meldelio.evaluateEvent(this, "onError", new Object[] { serverRequest, errorType, exception });
        publishProgress(new OAuthServerRequestTaskProgress<Result>(serverRequest, errorType, exception));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCancelled(OAuthServerRequest<Result> serverRequest) {
        Meldelio.evaluateEvent(this, "onCancelled", new Object[] { serverRequest });
        publishProgress(new OAuthServerRequestTaskProgress<Result>(OAuthServerRequestTaskProgress.ProgressType.onCancelled, serverRequest));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestFinished(OAuthServerRequest<Result> serverRequest, Result result, boolean success) {
        Meldelio.evaluateEvent(this, "onRequestFinished", new Object[] { serverRequest, result, new Boolean(success)  });
        publishProgress(new OAuthServerRequestTaskProgress<Result>(serverRequest, result, success));
    }
}
