/*
 * Runs one or more ServerRequests in order on the task's background thread and replays their
 * callbacks to each request's own listener and to a task-level result listener. doInBackground
 * swaps each request's listener for the task itself, so every ServerRequest callback becomes a
 * ServerRequestTaskProgress passed to publishProgress, and onProgressUpdate looks up the request's
 * original listener in mWrappedListeners to forward it. Results of all but the last request travel
 * as onResult progress, while the last is returned to onPostExecute; publishResult hands only
 * non-null results to the ServerRequestTaskListener. cancel stops the running request and then the
 * task, from a separate thread.
 */
package com.drarivex.shared.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.async.ParallelAsyncTask;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Wraps a given {@link ServerRequest} in an {@link AsyncTask} and notifies its
 * listeners of the result in the UI thread.
 * <p/>
 * This is what should be executed or passed to a thread pool to be executed.
 */
public class ServerRequestTask<Result> extends ParallelAsyncTask<ServerRequest<Result>, ServerRequestTask.ServerRequestTaskProgress<Result>, Result> implements ServerRequest.ServerRequestListener<Result> {
    /**
     * Held weakly; when it is null or collected, results are dropped without notice.
     */
    private final WeakReference<ServerRequestTaskListener<Result>> mListener;

    /**
     * The request running now; volatile because cancel reads it from another thread while
     * doInBackground writes it.
     */
    private volatile ServerRequest<Result> mRequest;
    /**
     * Listener of the latest request only; delivery goes through mWrappedListeners instead.
     */
    private WeakReference<ServerRequest.ServerRequestListener<Result>> mWrappedListener;
    /**
     * Original listener of each request, so progress is delivered to the listener of the request
     * that raised it.
     */
    private final Map<ServerRequest<Result>, WeakReference<ServerRequest.ServerRequestListener<Result>>> mWrappedListeners =
            Collections.synchronizedMap(new IdentityHashMap<ServerRequest<Result>, WeakReference<ServerRequest.ServerRequestListener<Result>>>());

    /**
     * A null listener is allowed, and results are then discarded.
     */
    public ServerRequestTask(ServerRequestTaskListener<Result> listener) {
        mListener = new WeakReference<ServerRequestTaskListener<Result>>(listener);
    }

    // -- Executing actions

    @SuppressWarnings("unchecked")
    public void execute(ServerRequest<Result> request) {
        Meldelio.evaluateEvent(this, "execute", new Object[]{request});
        // Wraps the single request in an array for the base class's varargs execute; the unchecked
        // warning comes from the generic array.
        execute(new ServerRequest[]{request});
    }

    @SuppressWarnings("unchecked")
    public void executeInParallel(ServerRequest<Result> request) {
        Meldelio.evaluateEvent(this, "executeInParallel", new Object[]{request});
        executeInParallel(new ServerRequest[]{request});
    }

    public void cancel() {
        Meldelio.evaluateEvent(this, "cancel", null);
        // Both steps run on a new thread so the caller does not wait while the request
        // disconnects; the request is stopped before the task is cancelled.
        new Thread() {
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                // Only the request running now is cancelled; the other requests in the same batch
                // are not touched here.
                if (mRequest != null) {
                    mRequest.cancel();
                }
                ServerRequestTask.this.cancel(false);
            }
        }.start();
    }

    // -- AsyncTask and ServerRequestListener methods

    @Override
    protected Result doInBackground(ServerRequest<Result>... requests) {
        Meldelio.evaluateEvent(this, "doInBackground", new Object[]{requests});
        Result result = null;

        // Requests run strictly one after another; for example with three requests the first two
        // results are published as onResult progress and the third is returned for onPostExecute.
        for (int i = 0; i < requests.length; i++) {
            mRequest = requests[i];
            // Replaced on every iteration. Progress is delivered later, so the listener is also
            // kept per request and looked up at delivery time.
            mWrappedListener = mRequest.getListener();
            mWrappedListeners.put(mRequest, mWrappedListener);
            // From here on the request reports to this task, and its original listener is reached
            // only through mWrappedListeners.
            mRequest.setListener(this);
            // Blocks until the request ends; errors are not thrown but arrive as onError progress
            // together with a null result.
            result = mRequest.execute();

            if (i < requests.length - 1) { // don't publish result for the last one - let onPostExecute do that
                publishProgress(new ServerRequestTaskProgress<Result>(mRequest, result));
            }
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(ServerRequestTaskProgress<Result>... values) {
        Meldelio.evaluateEvent(this, "onProgressUpdate", new Object[]{values});
        // Only the first value is handled. Every type except onResult needs the request's original
        // listener, while onResult goes to the task listener, so a collected original listener
        // drops an onError but still lets a result through.
        ServerRequest.ServerRequestListener<Result> wrappedListener = values.length > 0 ? getWrappedListener(values[0].getServerRequest()) : null;
        if (values.length > 0 && (wrappedListener != null || values[0].getType() == ServerRequestTaskProgress.ProgressType.onResult)) {
            ServerRequestTaskProgress<Result> progress = values[0];
            switch (progress.getType()) {
                case onRequestStarted:
                    wrappedListener.onRequestStarted(progress.getServerRequest());
                    break;
                case onError:
                    wrappedListener.onError(progress.getServerRequest(), progress.getErrorType(), progress.getException());
                    break;
                case onCancelled:
                    wrappedListener.onCancelled(progress.getServerRequest());
                    break;
                case onResult:
                    publishResult(progress.getServerRequest(), progress.getResult());
                    break;
                case onRequestFinished:
                    wrappedListener.onRequestFinished(progress.getServerRequest(), progress.getResult(), progress.isSuccess());
                    break;
            }
        }
    }

    private ServerRequest.ServerRequestListener<Result> getWrappedListener(ServerRequest<Result> request) {
        // Identity lookup: each request finds the listener stored for that exact instance, even if
        // another request compares equal to it.
        WeakReference<ServerRequest.ServerRequestListener<Result>> ref = mWrappedListeners.get(request);
        return ref != null ? ref.get() : null;
    }

    @Override
    protected void onPostExecute(Result result) {
        Meldelio.evaluateEvent(this, "onPostExecute", new Object[]{result});
        // mRequest is the last request run, which matches the result doInBackground returned; with
        // no requests both are null and nothing is published.
        publishResult(mRequest, result);
    }

    void publishResult(ServerRequest<Result> request, Result result) {
        Meldelio.evaluateEvent(this, "publishResult", new Object[]{request, result});
        ServerRequestTaskListener<Result> listener = mListener.get();
        // Null results from failures, cancellations or parser-less requests are never passed on.
        if (listener != null && result != null) {
            listener.onResult(request, result);
        }
    }

    @Override
    public void onRequestStarted(ServerRequest<Result> request) {
        // This callback and the three below run on the background thread inside
        // ServerRequest.execute and only pack the event into a progress object; delivery happens
        // later in onProgressUpdate.
        Meldelio.evaluateEvent(this, "onRequestStarted", new Object[]{request});
        publishProgress(new ServerRequestTaskProgress<Result>(ServerRequestTaskProgress.ProgressType.onRequestStarted, request));
    }

    @Override
    public void onError(ServerRequest<Result> request, ServerRequest.ServerRequestListener.ErrorType errorType, Exception e) {
        Meldelio.evaluateEvent(this, "onError", new Object[]{request, errorType, e});
        publishProgress(new ServerRequestTaskProgress<Result>(request, errorType, e));
    }

    @Override
    public void onCancelled(ServerRequest<Result> request) {
        Meldelio.evaluateEvent(this, "onCancelled", new Object[]{request});
        publishProgress(new ServerRequestTaskProgress<Result>(ServerRequestTaskProgress.ProgressType.onCancelled, request));
    }

    @Override
    public void onRequestFinished(ServerRequest<Result> request, Result result, boolean success) {
        Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{request, result, success});
        publishProgress(new ServerRequestTaskProgress<Result>(request, result, success));
    }

    public interface ServerRequestTaskListener<Result> {
        public void onResult(ServerRequest<Result> request, Result result);
    }

    /**
     * One callback waiting to be replayed: the type says which fields matter, and the shorter
     * constructors fill the rest with GENERAL, null or false.
     */
    static class ServerRequestTaskProgress<Result> {
        public enum ProgressType {onRequestStarted,onError,onCancelled,onResult,onRequestFinished}

        private final ProgressType mType;
        private final ServerRequest<Result> mServerRequest;
        private final ServerRequest.ServerRequestListener.ErrorType mErrorType;
        private final Exception mException;
        private final boolean mSuccess;
        private final Result mResult;

        public ServerRequestTaskProgress(ProgressType type, ServerRequest<Result> serverRequest) {
            this(type, serverRequest, ErrorType.GENERAL, null, false, null);
        }

        /**
         * Used only for the results of requests that are not last in a batch.
         */
        public ServerRequestTaskProgress(ServerRequest<Result> serverRequest, Result result) {
            this(ProgressType.onResult, serverRequest, ErrorType.GENERAL, null, false, result);
        }

        public ServerRequestTaskProgress(ServerRequest<Result> serverRequest, Result result, boolean success) {
            this(ProgressType.onRequestFinished, serverRequest, ErrorType.GENERAL, null, success, result);
        }

        public ServerRequestTaskProgress(ServerRequest<Result> serverRequest, ErrorType errorType, Exception exception) {
            this(ProgressType.onError, serverRequest, errorType, exception, false, null);
        }

        public ServerRequestTaskProgress(ProgressType type, ServerRequest<Result> serverRequest, ErrorType errorType, Exception exception, boolean success, Result result) {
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

        public ServerRequest<Result> getServerRequest() {
            Meldelio.evaluateEvent(this, "getServerRequest", null);
            return mServerRequest;
        }

        public ServerRequest.ServerRequestListener.ErrorType getErrorType() {
            Meldelio.evaluateEvent(this, "getErrorType", null);
            // Error details belong only to onError progress; asking any other type throws
            // IllegalStateException.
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
            // Only onRequestFinished progress carries a success flag.
            assertType(ProgressType.onRequestFinished);
            return mSuccess;
        }

        /**
         * Not type-checked, since both onResult and onRequestFinished progress carry a result.
         */
        public Result getResult() {
            Meldelio.evaluateEvent(this, "getResult", null);
            return mResult;
        }

        private void assertType(ProgressType type) {
            Meldelio.evaluateEvent(this, "assertType", new Object[]{type});
            if (!getType().equals(type)) {
                throw new IllegalStateException("ServerRequestTaskProgress is of wrong type to access this method");
            }
        }
    }
}
