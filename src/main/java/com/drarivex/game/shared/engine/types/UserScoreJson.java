package com.drarivex.game.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

/**
 * One user's score and rank; either is null when the server leaves it out.
 */
public class UserScoreJson {
	@JsonParsableAttribute(required = false)
	public Integer score;

	@JsonParsableAttribute(required = false)
	public Integer rank;
}
