/*
 * Runs a ServerRequest whose downloaded body becomes an InstagramJson: handleData reports the call
 * to Meldelio, then passes the stream and MIME type to parseData, which delegates to the parser
 * given at construction and logs before and after.
 */
package com.drarivex.contentbase.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.engine.types.InstagramJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.ServerRequest;

import java.io.InputStream;

public class InstagramRequest extends ServerRequest {

    public InstagramRequest(String server_url, Http.CacheMode cacheMode, Parser parser, ServerRequestListener request_handler) {
        super(server_url, cacheMode, parser, request_handler);
    }

    @Override
    protected Object handleData(InputStream data, String mime_type) throws Exception {
        Meldelio.evaluateEvent(this, "handleData", new Object[]{data, mime_type});
        return parseData(data, mime_type);
    }

    protected InstagramJson parseData(InputStream data, String mime_type) throws Exception {
        Log.debug(getClass(), "handleData()");
        // The cast assumes mParser was built to produce InstagramJson; any other result type
        // throws ClassCastException here. The false flag is passed through to the parser
        // unchanged.
        InstagramJson result = (InstagramJson) mParser.parse(data, mime_type, false);
        // String concatenation prints "null" for a null result, so this log line does not throw.
        Log.debug(getClass(), "result: " + result);
        return result;
    }
}
