/*
 * Reads a stream into a JSONObject, and when the text is a top-level JSON array it wraps it under
 * the key "array", so callers always get an object back; the json_array flag is not consulted.
 */
package com.drarivex.shared.engine.parsers;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Utils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyRawJSONObjectParser implements Parser {

    @Override
    public Object parse(InputStream inputStream, String encoding, boolean json_array) throws ParseException {
        Meldelio.evaluateEvent(this, "parse", new Object[]{inputStream, encoding, json_array});
        return parseResult(inputStream, encoding, json_array);
    }

    public JSONObject parseResult(InputStream inputStream, String encoding, boolean json_array) throws ParseException {
        // Starts empty so that the fallback has text even when draining fails; parsing that empty
        // text as an array then fails, and the ParseException carries that second error.
        String json_data = "";
        JSONObject result;
        try {
            json_data = Utils.drainInputStream(inputStream, encoding);
            result = new JSONObject(json_data);
        } catch (Exception e) {
            // Not a JSON object: wrap a top level array under the "array" key
            try {
                JSONArray array = new JSONArray(json_data);
                result = new JSONObject();
                result.put("array", array);
            } catch (Exception e2) {
                throw new ParseException(e2);
            }
        }
        return result;
    }
}
