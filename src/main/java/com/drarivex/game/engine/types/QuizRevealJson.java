package com.drarivex.game.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

/**
 * The user's result at the end of a trivia quiz.
 */
public class QuizRevealJson {
	@JsonParsableAttribute(required = false)
	public int quiz_trivia_correct;

	@JsonParsableAttribute(required = false)
	public int quiz_trivia_questions;

	@JsonParsableAttribute(required = false)
	public int quiz_trivia_score;
}
