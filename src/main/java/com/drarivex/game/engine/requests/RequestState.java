/*
 * Fetches game state from a caller-given URL as an EventJson through an OAuth-signed request and
 * notifies a RequestStateListener. Each getState call builds a fresh task and request, both wired
 * to the single RequestStateHandler created with the instance. A parsed result goes to
 * doStateUpdate; an error or a cancellation goes to doStateError.
 */
package com.drarivex.game.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class RequestState {

    /**
     * Created once and reused, so repeated getState calls, even overlapping ones, all report to
     * the same listener.
     */
    private final RequestStateHandler mStateHandler = new RequestStateHandler();

    public RequestState(RequestStateListener stateListener) {
        mStateHandler.setListener(stateListener);
    }

    public void getState(CommonsHttpOAuthConsumer consumer, String stateUrl) {
        Meldelio.evaluateEvent(this, "getState", new Object[]{consumer, stateUrl});
        OAuthServerRequestTask<EventJson> mRegisterTask = new OAuthServerRequestTask<EventJson>(mStateHandler);
        // The same handler is given to the task and the request, so it sees both sets of
        // callbacks.
        OAuthServerRequest<EventJson> eventRequest = new OAuthServerRequest<EventJson>(stateUrl, Http.CacheMode.FORCE_DONT_USE, consumer, new JsonParser<EventJson>(EventJson.class), mStateHandler);
        mRegisterTask.execute(eventRequest);
    }

    public class RequestStateHandler implements OAuthServerRequest.OAuthServerRequestListener<EventJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<EventJson> {

        /**
         * Set from the constructor; a null listener passed there turns every callback into a
         * no-op.
         */
        RequestStateListener mListener = null;

        public void setListener(RequestStateListener stateListener){
            Meldelio.evaluateEvent(this, "setListener", new Object[]{stateListener});
            mListener = stateListener;
        }

        @Override
        public void onResult(OAuthServerRequest<EventJson> serverRequest, EventJson result){
            Meldelio.evaluateEvent(this, "onResult", new Object[]{serverRequest, result});
            if(mListener != null){
                mListener.doStateUpdate(result);
            }
        }

        @Override
        public void onRequestStarted(OAuthServerRequest serverRequest) {
            // work before request thread starts
           // nothing to do here
            Meldelio.evaluateEvent(this, "onRequestStarted", new Object[]{serverRequest});
        }

        @Override
        public void onError(OAuthServerRequest serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e) {
            Meldelio.evaluateEvent(this, "onError", new Object[]{serverRequest, type, e});
            if(mListener != null){
                // Error type and exception are dropped here; only the fact of failure reaches the
                // listener.
                mListener.doStateError();
            }
        }

        @Override
        public void onCancelled(OAuthServerRequest serverRequest) {
            Meldelio.evaluateEvent(this, "onCancelled", new Object[]{serverRequest});
            if(mListener != null){
                // Cancellation is reported exactly like an error.
                mListener.doStateError();
            }
        }

        @Override
        public void onRequestFinished(OAuthServerRequest<EventJson> serverRequest, EventJson result, boolean success) {
            // The result and success flag are not forwarded to the listener.
            Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{serverRequest, result, new Boolean(success)});
        }
    }

    public interface RequestStateListener {
        public void doStateUpdate(EventJson result);
        public void doStateError();
    }
}
