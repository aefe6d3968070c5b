/*
 * Starts an OAuth-signed fetch of a scoreboard from a caller-given URL, parsing the JSON into
 * ScoreboardJson. No state is kept: the caller's ScoreboardRequestHandler gets both the task and
 * the request callbacks, and each call builds its own task and request.
 */
package com.drarivex.game.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.game.engine.types.ScoreboardJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

class ScoreboardRequest {
    public ScoreboardRequest() {

    }

    /**
     * Lets one object serve as both request listener and task listener, as requestScoreboard
     * needs.
     */
    public interface ScoreboardRequestHandler extends OAuthServerRequest.OAuthServerRequestListener<ScoreboardJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<ScoreboardJson> {

    }

    public void requestScoreboard(String scoreboardUrl, CommonsHttpOAuthConsumer consumer, ScoreboardRequestHandler listener) {
        Meldelio.evaluateEvent(this, "requestScoreboard", new Object[]{scoreboardUrl, consumer, listener});
        OAuthServerRequestTask<ScoreboardJson> mRegisterTask = new OAuthServerRequestTask<ScoreboardJson>(listener);
        // The cache mode is fixed to FORCE_DONT_USE for every call; callers cannot choose another.
        OAuthServerRequest<ScoreboardJson> eventRequest = new OAuthServerRequest<ScoreboardJson>(scoreboardUrl, Http.CacheMode.FORCE_DONT_USE, consumer, new JsonParser<ScoreboardJson>(ScoreboardJson.class), listener);
        mRegisterTask.execute(eventRequest);
    }
}
