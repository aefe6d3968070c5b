package com.drarivex.game.engine.types;

/**
 * One scoreboard row: a player with the score and rank of the entry it came from.
 */
public class GameUser {
	public String id;
	public String name;
	public String avatar_url;
	public Integer score;
	public Integer rank;
}
