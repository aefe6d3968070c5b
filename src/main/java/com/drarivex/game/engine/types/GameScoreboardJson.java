package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

/**
 * The leaderboard: the user's own standing and the everyone and friends lists.
 */
public class GameScoreboardJson {
	@JsonParsableAttribute(required = false)
	public GameFilterJson user;

	@JsonParsableAttribute(required = false)
	public GameFilterJson[] everyone;

	@JsonParsableAttribute(required = false)
	public GameFilterJson[] friends;
}
