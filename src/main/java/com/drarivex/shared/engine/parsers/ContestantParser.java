package com.drarivex.shared.engine.parsers;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.types.ContestantJson;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class that is responsible for parsing Json from a input stream into ContestantJson objects
 */
public class ContestantParser extends JsonParser<ContestantJson[]> {

    public ContestantParser(Class<ContestantJson[]> clazz) {
        super(clazz);
    }

    /**
     * Overridden because the base version returns null. Contestant data arrives as a bare
     * top-level array, and parse needs it to size and fill the result.
     */
    @Override
    public JSONArray getParsableArray(JSONArray topLevelObject) throws JSONException {
        Meldelio.evaluateEvent(this, "getParsableArray", new Object[]{topLevelObject});
        // The top level array is itself the array to populate
        return topLevelObject;
    }

}
