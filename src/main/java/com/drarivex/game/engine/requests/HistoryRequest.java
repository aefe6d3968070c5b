/*
 * Starts an OAuth-signed fetch of a history document from a caller-given URL, parsing the JSON
 * into HistoryJson. The class holds no state: the caller supplies URL, consumer and a
 * HistoryRequestHandler, and a new task is built for each call.
 */
package com.drarivex.game.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.game.engine.types.HistoryJson;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

class HistoryRequest {
    public HistoryRequest() {

    }

    /**
     * Joins both listener interfaces so one object can be passed to the task and to the request,
     * as requestHistory does.
     */
    public interface HistoryRequestHandler extends OAuthServerRequest.OAuthServerRequestListener<HistoryJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<HistoryJson> {

    }

    public void requestHistory(String historyUrl, CommonsHttpOAuthConsumer consumer, HistoryRequestHandler listener) {
        Meldelio.evaluateEvent(this, "requestHistory", new Object[]{historyUrl, consumer, listener});
        OAuthServerRequestTask<HistoryJson> mRegisterTask = new OAuthServerRequestTask<HistoryJson>(listener);
        OAuthServerRequest<HistoryJson> eventRequest = new OAuthServerRequest<HistoryJson>(historyUrl, Http.CacheMode.FORCE_DONT_USE, consumer, new JsonParser<HistoryJson>(HistoryJson.class), listener);
        mRegisterTask.execute(eventRequest);
    }
}
