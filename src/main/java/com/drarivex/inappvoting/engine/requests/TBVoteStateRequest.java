/*
 * Fetches the server's vote state for one device over an OAuth-signed HTTP request and passes the
 * parsed result to one listener. getVoteState builds the URL from configuration, then runs a
 * VoteStateServerRequest on an OAuthServerRequestTask. The request and the task share one
 * VoteStateRequestHandler, which relays success, error and cancellation to the TBVoteStateListener
 * given to the constructor. The flag mRequestInProgress is set when a request starts and cleared
 * on a result, an error or a cancel, so at most one request is in flight unless a caller passes
 * forceUpdate.
 */
package com.drarivex.inappvoting.engine.requests;

import com.drarivex.inappvoting.engine.types.TBVoteStateJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.io.InputStream;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.client.HttpResponseException;

public class TBVoteStateRequest {


    /**
     * A failure carries the HTTP status code and message when one exists; otherwise the code is -1
     * with a short reason text.
     */
    public interface TBVoteStateListener {
        void handleVoteStateUpdated(final TBVoteStateJson vote);
        void handleVoteStateUpdateFailed(final int statusCode, final String error);
    }

    /**
     * A non-static inner class, so its callbacks can clear the enclosing instance's
     * mRequestInProgress before notifying the listener.
     */
    public class VoteStateRequestHandler implements OAuthServerRequest.OAuthServerRequestListener<TBVoteStateJson>,
            OAuthServerRequestTask.OAuthServerRequestTaskListener<TBVoteStateJson> {

        TBVoteStateListener mListener = null;

        public void setListener(TBVoteStateListener listener) {
            mListener = listener;
        }

        /**
         * The flag is cleared before the callback, so a listener may call getVoteState again from
         * inside handleVoteStateUpdated and start a fresh request.
         */
        public void onResult(OAuthServerRequest<TBVoteStateJson> serverRequest, TBVoteStateJson TBVote) {
            mRequestInProgress = false;
            if (mListener != null) {
                mListener.handleVoteStateUpdated(TBVote);
            }
        }

        public void onRequestStarted(OAuthServerRequest serverRequest) {
            // nothing for now
        }

        public void onRequestFinished(OAuthServerRequest<TBVoteStateJson> serverRequest, TBVoteStateJson result, boolean resultCame) {
            // nothing for now
        }

        /**
         * Only an HttpResponseException supplies a status code and message. Any other exception,
         * or a null one, is reported as -1 with "unknown".
         */
        public void onError(OAuthServerRequest serverRequest, ErrorType errorType, Exception e) {
            mRequestInProgress = false;
            if (mListener != null) {

                if (e instanceof HttpResponseException) {
                    mListener.handleVoteStateUpdateFailed(((HttpResponseException) e).getStatusCode(),((HttpResponseException) e).getMessage());
                } else {
                    mListener.handleVoteStateUpdateFailed(-1, "unknown");
                }
            }
        }

        /**
         * Cancellation goes through the failure callback with -1, so a listener handles it like
         * any other error.
         */
        public void onCancelled(OAuthServerRequest serverRequest) {
            mRequestInProgress = false;
            if (mListener != null) {
                mListener.handleVoteStateUpdateFailed(-1,"cancelled");
            }
        }
    }

    public class VoteStateServerRequest extends OAuthServerRequest<TBVoteStateJson> {

        /**
         * This is the hook that turns the response body into the result object; it delegates to
         * parseVoteState.
         */
        @Override
        protected TBVoteStateJson handleData(InputStream data, String encoding) throws Exception {
            return parseVoteState(data, encoding);
        }

        public VoteStateServerRequest(String url, Http.CacheMode cacheMode, CommonsHttpOAuthConsumer consumer, Parser<TBVoteStateJson> parser,
                                    VoteStateRequestHandler listener) {
            super(url, cacheMode, consumer, parser, listener);
        }

        /**
         * Parses the body with the inherited mParser and logs the parsed object. An exception
         * thrown here propagates out of handleData.
         */
        protected TBVoteStateJson parseVoteState(InputStream data, String encoding) throws Exception {
            Log.debug(this.getClass(), "handleData()");
            TBVoteStateJson result = mParser.parse(data, encoding, false);
            Log.debug(this.getClass(), "result: " + result);
            return result;
        }
    }

    /**
     * One handler serves every request from this instance, so the listener set in the constructor
     * receives all outcomes.
     */
    private final VoteStateRequestHandler mRegisterHandler = new VoteStateRequestHandler();
    private boolean mRequestInProgress = false;

    public TBVoteStateRequest(TBVoteStateListener listener) {
        mRegisterHandler.setListener(listener);
    }

    /**
     * Example: while a request is pending, a call with forceUpdate false does nothing. With true,
     * the flag is reset and a second request starts, so the listener can be called once for each
     * request.
     */
    public void getVoteState(String deviceId, boolean forceUpdate) {
        if (forceUpdate) {
            mRequestInProgress = false;
        }
        // A null or empty deviceId skips the request silently, and the listener is not called.
        if ((!mRequestInProgress) && (deviceId != null)&&(deviceId.length() != 0)) {
            String host = Config.getString("voting-host");
            String api = Config.getString("voting-vote-state-api");
            String serviceId = Config.getString("voting-service");
            // The configured api string is a format that takes the service id and then the device
            // id; the host is prepended as-is, with no separator added.
            String url = host + String.format(api, serviceId, deviceId);
            CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();
            // Without an OAuth consumer nothing is sent, the flag stays false and no callback
            // fires.
            if (consumer != null) {
                mRequestInProgress = true;
                // The flag is set only once a consumer exists, just before the task is created, so
                // a skipped call never leaves it stuck at true.
                OAuthServerRequestTask<TBVoteStateJson> task = new OAuthServerRequestTask<TBVoteStateJson>(mRegisterHandler);
                VoteStateServerRequest request = new VoteStateServerRequest(url, Http.CacheMode.FORCE_DONT_USE, consumer,
                        new JsonParser<TBVoteStateJson>(TBVoteStateJson.class), mRegisterHandler);
                task.execute(request);
            }
        }
    }
}
