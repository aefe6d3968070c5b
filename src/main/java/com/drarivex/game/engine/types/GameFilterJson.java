/*
 * Declares the optional JSON fields of one filtered game entry: a count, the entry's own id, name,
 * avatar URL, me flag, rank and score, plus an array of nested player records, with every
 * attribute annotated required = false.
 */
package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;

public class GameFilterJson implements Serializable {
	@JsonParsableAttribute(required = false)
	public Integer count;
	
	@JsonParsableAttribute(required = false)
	public String id;
	
	@JsonParsableAttribute(required = false)
	public String name;
	
	@JsonParsableAttribute(required = false)
	public String avatar_url; 
	
	/**
	 * Annotated with defaultValue "false", as is the me field of each nested player.
	 */
	@JsonParsableAttribute(defaultValue = "false", required = false)
	public Boolean me;
	
	@JsonParsableAttribute(name = "rank", required = false)
	public Integer rank;
	
	@JsonParsableAttribute(required = false)
	public Integer score;
	
	@JsonParsableAttribute(required = false)
	public GamePlayerJson[] players;
	
	/**
	 * Player records repeat the outer entry's id, name, avatar_url and me fields.
	 */
	public static class GamePlayerJson implements Serializable {
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required = false)
		public String id;
		@JsonParsableAttribute(required = false)
		public String name;
		@JsonParsableAttribute(required = false)
		public String avatar_url;
		@JsonParsableAttribute(defaultValue = "false", required = false)
		public Boolean me;
	}
}
