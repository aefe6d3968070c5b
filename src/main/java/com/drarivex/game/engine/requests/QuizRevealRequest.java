/*
 * Fetches a quiz reveal from a caller-given URL with a caller-given OAuth consumer, parses the
 * JSON into QuizRevealJson and passes the outcome to a RequestQuizRevealListener. getQuizReveal
 * creates a new task and request on each call, both wired to the one RequestQuizRevealHandler
 * created with the instance. The handler forwards a result to doQuizRevealUpdate and sends both
 * errors and cancellation to doQuizRevealError.
 */
package com.drarivex.game.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.game.engine.types.QuizRevealJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class QuizRevealRequest {

    /**
     * Shared by every getQuizReveal call on this instance, so overlapping calls report to the same
     * listener without saying which request finished.
     */
    private final RequestQuizRevealHandler mRegisterHandler = new RequestQuizRevealHandler();

    public QuizRevealRequest(RequestQuizRevealListener stateListener) {
        mRegisterHandler.setListener(stateListener);
    }

    public void getQuizReveal(CommonsHttpOAuthConsumer consumer, String quizRevealUrl) {
        Meldelio.evaluateEvent(this, "getQuizReveal", new Object[]{consumer, quizRevealUrl});
        OAuthServerRequestTask<QuizRevealJson> mRegisterTask = new OAuthServerRequestTask<QuizRevealJson>(mRegisterHandler);
        // The generic JsonParser is used directly with no parsing override, so the body must map
        // onto QuizRevealJson.
        OAuthServerRequest<QuizRevealJson> eventRequest = new OAuthServerRequest<QuizRevealJson>(quizRevealUrl, Http.CacheMode.FORCE_DONT_USE, consumer, new JsonParser<QuizRevealJson>(QuizRevealJson.class), mRegisterHandler);
        mRegisterTask.execute(eventRequest);
    }

    public class RequestQuizRevealHandler implements OAuthServerRequest.OAuthServerRequestListener<QuizRevealJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<QuizRevealJson> {

        /**
         * Stays null until setListener; while null, results and errors are dropped.
         */
        RequestQuizRevealListener mListener = null;

        public void setListener(RequestQuizRevealListener stateListener){
            Meldelio.evaluateEvent(this, "setListener", new Object[]{stateListener});
            mListener = stateListener;
        }

        @Override
        public void onResult(OAuthServerRequest<QuizRevealJson> serverRequest, QuizRevealJson result){
            Meldelio.evaluateEvent(this, "onResult", new Object[]{serverRequest, result});
            if(mListener != null){
                mListener.doQuizRevealUpdate(result);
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
            // The error type and exception are not passed on; the listener only learns that the
            // request failed.
            if(mListener != null){
                mListener.doQuizRevealError();
            }
        }

        @Override
        public void onCancelled(OAuthServerRequest serverRequest) {
            Meldelio.evaluateEvent(this, "onCancelled", new Object[]{serverRequest});
            if(mListener != null){
                // Cancellation is reported through the same error callback as a failure.
                mListener.doQuizRevealError();
            }
        }

        @Override
        public void onRequestFinished(OAuthServerRequest<QuizRevealJson> serverRequest, QuizRevealJson result, boolean success) {
            // Nothing reaches the listener from this callback; the result and success flag are not
            // forwarded.
            Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{serverRequest, result, new Boolean(success)});
        }
    }

    public interface RequestQuizRevealListener {
        public void doQuizRevealUpdate(QuizRevealJson result);
        public void doQuizRevealError();
    }
}
