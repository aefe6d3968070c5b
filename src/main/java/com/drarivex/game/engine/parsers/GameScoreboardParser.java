package com.drarivex.game.engine.parsers;

import com.meldelio.Meldelio;
import com.drarivex.game.engine.types.GameScoreboardJson;
import com.drarivex.shared.engine.parsers.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;

/*
 ***************************************************************************************************
 ***************************************************************************************************
 * GameScoreboardParser
 *
 * Concrete parser class to process the game scoreboard JSON result into GameScoreboardJson
 * object.
 ***************************************************************************************************
 ***************************************************************************************************
 */
public class GameScoreboardParser extends JsonParser<GameScoreboardJson> {
  /*
   ***************************
  
        Lifecycle
  
     ***************************
   */

  public GameScoreboardParser(Class<GameScoreboardJson> rootObject) {
    // rootObject is the class each parsed element becomes; the parsing itself is done by
    // JsonParser.
    super(rootObject);
  }

  /*
   ***************************
  
        Methods
  
     ***************************
   */

  /**
   * Returns the JSON array that should be parsed. The scoreboard JSON is itself the array to
   * parse, so the top level array is returned unchanged.
   * 
   * @param topLevelArray The top level JSON array.
   * @return The JSON array which should be parsed.
   * @throws org.json.JSONException If cannot find the parsable array from the top level array.
   */
  @Override
  public JSONArray getParsableArray(JSONArray topLevelArray) throws JSONException {
    // Returning the same instance means every element of the top level array is parsed.
    Meldelio.evaluateEvent(this, "getParsableArray", new Object[]{topLevelArray});
    return topLevelArray;
  }
}
