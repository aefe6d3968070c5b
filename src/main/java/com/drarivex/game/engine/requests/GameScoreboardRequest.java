/*
 * Fetches the game leaderboard over an OAuth-signed request and reports the outcome to a
 * caller-supplied listener. getScoreboard builds the URL from three config values and takes the
 * consumer from the OAuthController singleton. It then hands a GameScoreboardServerRequest to a
 * fresh OAuthServerRequestTask. The task and the request share one GameScoreboardRequestHandler,
 * which turns their callbacks into a success or failure call on GameScoreboardListener. That
 * handler and its listener are set at construction and reused by every getScoreboard call on the
 * instance.
 */
package com.drarivex.game.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.game.engine.parsers.GameScoreboardParser;
import com.drarivex.game.engine.types.GameScoreboardJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.io.InputStream;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class GameScoreboardRequest {

    /**
     * Every request started by getScoreboard reports through this one handler, so overlapping
     * calls reach the same listener with nothing telling them apart.
     */
    private final GameScoreboardRequestHandler mActionHandler = new GameScoreboardRequestHandler();

    public GameScoreboardRequest(GameScoreboardListener gamescoreboardListener) {
        mActionHandler.setListener(gamescoreboardListener);
    }

    public void getScoreboard() {
        Meldelio.evaluateEvent(this, "getScoreboard", null);

        String serverAccessPoint = Config.getString("server-access-point");
        String serverApiPath = Config.getString("server-api-path");
        String serverAppSlug = Config.getString("server-app-slug");

        // The parts are joined with no separators, so the configured values must carry their own
        // slashes; for example "a/" + "api/" + "game/" gives "a/api/game/leaderboard".
        String url = serverAccessPoint + serverApiPath + serverAppSlug + "leaderboard";
        CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();
        // A new task and request are built on each call; the handler goes to both so it receives
        // task-level and request-level callbacks.
        OAuthServerRequestTask<GameScoreboardJson> mRegisterTask = new OAuthServerRequestTask<GameScoreboardJson>(mActionHandler);
        GameScoreboardServerRequest eventRequest = new GameScoreboardServerRequest(url, Http.CacheMode.FORCE_DONT_USE, consumer, new GameScoreboardParser(GameScoreboardJson.class), mActionHandler);
        mRegisterTask.execute(eventRequest);
    }

    public class GameScoreboardServerRequest extends OAuthServerRequest {
        public GameScoreboardServerRequest(String url, Http.CacheMode cacheMode, CommonsHttpOAuthConsumer consumer, GameScoreboardParser parser, GameScoreboardRequestHandler listener) {
            super(url, cacheMode, consumer, parser, listener);
        }

        @Override
        protected Object handleData(InputStream data, String charset) throws Exception {
            Meldelio.evaluateEvent(this, "handleData", new Object[]{data, charset});
            return handleScoreboardData(data, charset);
        }

        protected GameScoreboardJson handleScoreboardData(InputStream data, String charset) throws Exception {
            Log.debug(getClass(), "handleData()");
            // mParser is the GameScoreboardParser passed in getScoreboard; if it returned another
            // type the cast would throw ClassCastException, which leaves this method like any
            // parse exception.
            GameScoreboardJson result = (GameScoreboardJson) mParser.parse(data, charset, false);
            Log.debug(getClass(), "result: " + result);
            return result;
        }
    }

    public class GameScoreboardRequestHandler implements OAuthServerRequest.OAuthServerRequestListener<GameScoreboardJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<GameScoreboardJson> {

        /**
         * Null until setListener runs; while null, every callback below is dropped.
         */
        GameScoreboardListener mListener = null;

        public void setListener(GameScoreboardListener gamescoreboardListener){
            Meldelio.evaluateEvent(this, "setListener", new Object[]{gamescoreboardListener});
            mListener = gamescoreboardListener;
        }

        @Override
        public void onResult(OAuthServerRequest<GameScoreboardJson> serverRequest, GameScoreboardJson result){
            Meldelio.evaluateEvent(this, "onResult", new Object[]{serverRequest, result});
            if(mListener != null){
                mListener.handleGameScoreboardSuccess(result);
            }
        }

        @Override
        public void onRequestStarted(OAuthServerRequest serverRequest) {
            // work before request thread starts
            Meldelio.evaluateEvent(this, "onRequestStarted", new Object[]{serverRequest});
        }

        @Override
        public void onError(OAuthServerRequest serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e) {
            Meldelio.evaluateEvent(this, "onError", new Object[]{serverRequest, type, e});
            // Errors and cancellations both end in handleGameScoreboardFailed, so the listener
            // gets neither the error type nor the exception.
            if(mListener != null){
                mListener.handleGameScoreboardFailed();
            }
        }

        @Override
        public void onCancelled(OAuthServerRequest serverRequest) {
            Meldelio.evaluateEvent(this, "onCancelled", new Object[]{serverRequest});
            if(mListener != null){
                mListener.handleGameScoreboardFailed();
            }
        }

        @Override
        public void onRequestFinished(OAuthServerRequest<GameScoreboardJson> serverRequest, GameScoreboardJson result, boolean success) {
            // No listener call here; the listener hears only through onResult, onError or
            // onCancelled.
            Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{serverRequest, result, new Boolean(success)});
        }
    }

    public interface GameScoreboardListener{
        public void handleGameScoreboardSuccess(GameScoreboardJson gamescoreboard);
        public void handleGameScoreboardFailed();
    }
}
