package com.drarivex.shared.engine.parsers;

import java.io.InputStream;

/**
 * Turns a response stream into a result. JsonParser, MyRawJSONObjectParser and the bitmap parser
 * of RemoteImageView implement it; ServerRequest and OAuthServerRequest hand their response to it.
 */
public interface Parser<Result> {

    /**
     * @param encoding   the stream's character set, or null for UTF-8
     * @param json_array true when the top level of the data is an array
     */
    Result parse(InputStream inputStream, String encoding, boolean json_array) throws ParseException;

    /**
     * Any failure to turn the data into a result.
     */
    class ParseException extends Exception {
        public ParseException(Throwable cause) {
            super(cause);
        }
    }
}
