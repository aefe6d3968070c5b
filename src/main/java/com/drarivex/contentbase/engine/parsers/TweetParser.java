/*
 * Parses a JSON object into TweetJson[] by pointing the shared JsonParser at the array stored
 * under the object's itemCollection key rather than at the object itself.
 */
package com.drarivex.contentbase.engine.parsers;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.types.TweetJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetParser extends JsonParser<TweetJson[]> {

    /**
     * Parser constructor.
     *
     * @param data_type The class representing the parsed data type.
     */
    public TweetParser(Class<TweetJson[]> data_type) {
        super(data_type);
    }

    @Override
    public JSONArray getParsableArray(JSONObject top_level_object) throws JSONException {
        Meldelio.evaluateEvent(this, "getParsableArray", new Object[]{top_level_object});
        // org.json's getJSONArray throws JSONException when itemCollection is missing or is not an
        // array, so such a response fails parsing instead of yielding an empty array.
        return top_level_object.getJSONArray("itemCollection");
    }
}
