/*
 * Holds a scoreboard payload as two optional arrays of score entries, everyone and friends, plus
 * the current user's id, rank and score. Each entry's accessors read their value from its first
 * player.
 */
package com.drarivex.game.engine.types;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

public class ScoreboardJson {

	@JsonParsableAttribute(required = false)
	public ScoreEntryJson[] everyone;
	
	@JsonParsableAttribute(required = false)
	public ScoreEntryJson[] friends;
	
	@JsonParsableAttribute(required = false)
	public ScoreUserJson user;

	public static class ScoreEntryJson {
		@JsonParsableAttribute(required = false)
		public Integer rank;
		
		@JsonParsableAttribute(required = false)
		public Integer score;
		
		@JsonParsableAttribute(required = false)
		public ScorePlayerJson[] players;
		
		/**
		 * Passes the call to Meldelio.evaluateEvent, then returns the id of players[0], or "" when
		 * players is null or empty; with players [{id "p1"}, {id "p2"}] it returns "p1", and a
		 * first player whose id is null yields null rather than "".
		 */
		public String playerId(){
			Meldelio.evaluateEvent(this, "playerId", null);
			return (players != null && players.length > 0) ? players[0].id : "";
		}
		
		public String playerAvatarUrl(){
			// Uses the same first-player rule as playerId, returning avatar_url.
			Meldelio.evaluateEvent(this, "playerAvatarUrl", null);
			return (players != null && players.length > 0) ? players[0].avatar_url : "";
		}
		
		public String playerName(){
			Meldelio.evaluateEvent(this, "playerName", null);
			// Uses the same first-player rule as playerId, returning name.
			return (players != null && players.length > 0) ? players[0].name : "";
		}

	}

	public static class ScorePlayerJson {
		@JsonParsableAttribute(required = false)
		public String id;
		
		@JsonParsableAttribute(required = false)
		public String name;
		
		@JsonParsableAttribute(required = false)
		public String avatar_url;
		
		@JsonParsableAttribute(defaultValue = "false", required = false)
		public Boolean me;
	}

	
	public static class ScoreUserJson {
		@JsonParsableAttribute(required = false)
		public String id;
		
		@JsonParsableAttribute(required = false)
		public Integer rank;
		
		@JsonParsableAttribute(required = false)
		public Integer score;
	}
}
