/*
 * Runs a ServerRequest whose body becomes a NewsItemPageJson: handleData reports the call to
 * Meldelio and defers to parseData, which runs the stream through the parser given at
 * construction, logs the result and returns it.
 */
package com.drarivex.contentbase.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.engine.parsers.NewsItemPageParser;
import com.drarivex.contentbase.engine.types.NewsItemPageJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.ServerRequest;

import java.io.InputStream;

public class NewsItemPageRequest extends ServerRequest {


    /**
     * Typing the parser as NewsItemPageParser and the listener as
     * ServerRequestListener<NewsItemPageJson> keeps the cast in parseData consistent with what
     * callers receive.
     */
    public NewsItemPageRequest(String server_url, Http.CacheMode cacheMode, NewsItemPageParser parser, ServerRequestListener<NewsItemPageJson> request_handler) {
        super(server_url, cacheMode, parser, request_handler);
    }

    @Override
    protected Object handleData(InputStream data, String mime_type) throws Exception {
        Meldelio.evaluateEvent(this, "handleData", new Object[]{data, mime_type});
        return parseData(data, mime_type);
    }

    protected NewsItemPageJson parseData(InputStream data, String mime_type) throws Exception {
        Log.debug(getClass(), "handleData()");

        NewsItemPageJson result = (NewsItemPageJson)mParser.parse(data, mime_type, false);

        // Calls toString() directly, so a null result from the parser ends here with a
        // NullPointerException before reaching the caller.
        Log.debug(getClass(), "result: " + result.toString());

        return result;
    }

}
