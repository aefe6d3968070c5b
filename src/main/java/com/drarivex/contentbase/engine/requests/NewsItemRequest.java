/*
 * Runs a ServerRequest whose body becomes a single NewsItem: handleData reports the call to
 * Meldelio and defers to parseData, which runs the stream through the parser given at
 * construction, logs the result and returns it.
 */
package com.drarivex.contentbase.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.engine.parsers.NewsItemParser;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.ServerRequest;

import java.io.InputStream;

public class NewsItemRequest extends ServerRequest {


    /**
     * The NewsItemParser and ServerRequestListener<NewsItem> types tie the constructor to the
     * NewsItem cast made in parseData.
     */
    public NewsItemRequest(String server_url, Http.CacheMode cacheMode, NewsItemParser parser, ServerRequestListener<NewsItem> request_handler) {
        super(server_url, cacheMode, parser, request_handler);
    }

    @Override
    protected Object handleData(InputStream data, String mime_type) throws Exception {
        Meldelio.evaluateEvent(this, "handleData", new Object[]{data, mime_type});
        return parseData(data, mime_type);
    }

    protected NewsItem parseData(InputStream data, String mime_type) throws Exception {
        Log.debug(getClass(), "handleData()");

        NewsItem result = (NewsItem)mParser.parse(data, mime_type, false);

        // toString() is called directly, so a null parse result raises NullPointerException here.
        Log.debug(getClass(), "result: " + result.toString());

        return result;
    }

}
