/*
 * Hands the shared JsonParser the top-level JSON array unchanged as the array to parse, with
 * InstagramJson as the result type.
 */
package com.drarivex.contentbase.engine.parsers;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.engine.types.InstagramJson;
import com.drarivex.shared.engine.parsers.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;

public class InstagramParser extends JsonParser<InstagramJson> {

    public InstagramParser(Class<InstagramJson> data_type) {
        super(data_type);
    }

    @Override
    public JSONArray getParsableArray(JSONArray top_level_object) throws JSONException {
        // Meldelio.evaluateEvent receives this parser, the method name and the argument before the
        // array is returned as is.
        Meldelio.evaluateEvent(this, "getParsableArray", new Object[]{top_level_object});
        return top_level_object;
    }

}
