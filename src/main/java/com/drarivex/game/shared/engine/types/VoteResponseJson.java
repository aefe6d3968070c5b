package com.drarivex.game.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

/**
 * The server's reply to a game vote: the poll voted on and the user's new score.
 */
public class VoteResponseJson {
	@JsonParsableAttribute(required = false)
	public EventPollJson poll;

	@JsonParsableAttribute(required = false)
	public EventPollJson.UserData user;
}
