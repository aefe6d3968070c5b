package com.drarivex.shared.engine.parsers;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.types.TweetJson;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class that is responsible for parsing Json from a input stream into TweetJson objects
 */
public class TwitProxyParser extends JsonParser<TweetJson[]> {

    public TwitProxyParser(Class<TweetJson[]> clazz) {
        super(clazz);
    }

    /**
     * Overridden because the base version returns null. Tweets arrive as a bare top-level array,
     * and parse needs it to size and fill the result.
     */
    @Override
    public JSONArray getParsableArray(JSONArray topLevelObject) throws JSONException {
        Meldelio.evaluateEvent(this, "getParsableArray", new Object[]{topLevelObject});
        // The top level array is itself the array to populate
        return topLevelObject;
    }
}
