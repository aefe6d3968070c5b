/*
 * Holds one predictor as read from JSON, with its contestants, the user's predictions, results and
 * display text in nested types. Its choices reuse EventPollJson.EventChoiceSet, and getEntries is
 * the accessor for the contestant array.
 */
package com.drarivex.game.shared.engine.types;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;

public class PredictorJson implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * event, id, name and question are the fields marked required=true; the rest use the
	 * annotation's defaults or say required=false.
	 */
	@JsonParsableAttribute(required=true)
	public long event;

	@JsonParsableAttribute(required=true)
	public long id;

	@JsonParsableAttribute
	public User user;

	@JsonParsableAttribute
	public long number;

	@JsonParsableAttribute(required=true)
	public String name;
	
	@JsonParsableAttribute(required=true)
	public String question;
	
	@JsonParsableAttribute
	public String vote_url;

	/**
	 * Same element type as EventPollJson.choice_set, so these choices sort by order and carry
	 * predictor and prediction_url.
	 */
	@JsonParsableAttribute
	public EventPollJson.EventChoiceSet[] choice_set;

	@JsonParsableAttribute
	public int order;

	@JsonParsableAttribute
	public PredictorData data;
	
	@JsonParsableAttribute
	public ContestantEntry[] contestants;
	
	@JsonParsableAttribute
	public String selected;
	
	@JsonParsableAttribute
	public String selected_result;
	
	@JsonParsableAttribute
	public String non_selected_result;
	
	@JsonParsableAttribute
	public String image;
	
	@JsonParsableAttribute
	public String closed;
	
	@JsonParsableAttribute
	public String last_modified;
	
	@JsonParsableAttribute
	public String created;
	
	@JsonParsableAttribute
	public ResultsEntry results;
	
	/**
	 * Returns the contestants array itself, not a copy, so changes made by the caller show here;
	 * null when never assigned.
	 */
	public ContestantEntry[] getEntries() {
		Meldelio.evaluateEvent(this, "getEntries", null);
		return contestants;
	}
	
	public static class ContestantEntry implements Serializable {
		private static final long serialVersionUID = 1L;
		
		@JsonParsableAttribute(required=true)
		public long id;
		
		@JsonParsableAttribute(required=true)
		public String name;
		
		@JsonParsableAttribute(required=true)
		public String category;
		
		@JsonParsableAttribute(required=true)
		public String predictor_image;
	}
	
	/**
	 * Its only field is the optional long array through.
	 */
	public static class ResultsEntry implements Serializable {
		private static final long serialVersionUID = 1L;
		
		@JsonParsableAttribute(required=false)
		public long[] through;
	}
	
	public static class PredictorData implements Serializable {
		private static final long serialVersionUID = 1L;
		
		@JsonParsableAttribute(required=false)
		public int score;
		
		@JsonParsableAttribute(required=false)
		public String buzz_display_text;
		
		@JsonParsableAttribute(required=false)
		public String no_buzz_display_text;
		
		@JsonParsableAttribute(required=false)
		public String name;
	}
	
	/**
	 * Pairs a user string with the long array prediction.
	 */
	public static class User implements Serializable {
		private static final long serialVersionUID = 1L;
		
		@JsonParsableAttribute
		public String user;
		
		@JsonParsableAttribute
		public long[] prediction;
	}
}
