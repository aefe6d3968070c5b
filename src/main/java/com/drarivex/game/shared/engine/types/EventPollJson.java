/*
 * Holds one poll as read from JSON, with nested types for its choices, the poll's user, its
 * presentation data and factoids. Polls and their choices both sort by their integer order field,
 * each through a raw Comparable overload that casts and delegates to a typed compareTo. Choices
 * also carry two unannotated fields, selected and placement, that start at false and 0.
 * isNumericPoll tells numeric polls apart by obj_type, and PredictorJson reuses EventChoiceSet for
 * its own choices.
 */
package com.drarivex.game.shared.engine.types;

import android.support.annotation.NonNull;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;

/**
 * Simple structure for poll objects
 *
 */
public class EventPollJson implements Comparable, Serializable {
	/**
	 * Kept fixed because Java serialization rejects a stream whose stored UID differs from the
	 * class's; each nested class here does the same.
	 */
	private static final long serialVersionUID = 1L;
	@JsonParsableAttribute(required=false)
	public long id;
	@JsonParsableAttribute(required=false)
	public String obj_type;
	@JsonParsableAttribute(required=false)
	public EventPollData data;
	@JsonParsableAttribute(required=false)
	public EventChoiceSet[] choice_set;
	@JsonParsableAttribute(required=false)
	public long event_id;
	@JsonParsableAttribute(required=false)
	public String question;
	@JsonParsableAttribute(required=false)
	public int order;
	@JsonParsableAttribute(required=false)
	public int points;
	@JsonParsableAttribute(required=false)
	public int score;
	@JsonParsableAttribute(required=false)
	public int max_value;
	@JsonParsableAttribute(required=false)
	public int min_value;
	@JsonParsableAttribute(required=false)
	public int show_result;
	@JsonParsableAttribute(required=false)
	public UserData user;
	@JsonParsableAttribute(required=false)
	public String vote_url;
	@JsonParsableAttribute(required=false)
	public String event_url;
	@JsonParsableAttribute(required=false)
	public String poll_share_url;
	@JsonParsableAttribute(defaultValue="0", required=false)
	public Integer total_votes;

    @JsonParsableAttribute(required=false)
    public boolean display_result;
    @JsonParsableAttribute(required=false)
    public int display_count;

	/**
	 * One answer option of a poll, and also the element type of PredictorJson.choice_set.
	 */
	public static class EventChoiceSet implements Comparable, Serializable {

		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required=false)
		public long id;
		@JsonParsableAttribute(required=false)
		public String choice;
		/**
		 * Its initializer sets 0 at construction, while the annotation names -1 as its default;
		 * result and votes below carry the same -1 default.
		 */
		@JsonParsableAttribute(defaultValue="-1", required=false)
		public Integer percentage=0;
		@JsonParsableAttribute(required=false)
		public int order;
		@JsonParsableAttribute(defaultValue="-1", required=false)
		public int result;
		@JsonParsableAttribute(defaultValue="-1", required=false)
		public int votes;
		@JsonParsableAttribute(required=false)
		public String vote_url;
		@JsonParsableAttribute(required=false)
		public ChoiceData data;
		
		// Used by the predictor json, which reuses this choice structure
		@JsonParsableAttribute
		public long predictor;	
		
		/**
		 * Like predictor, this sets no required value, so it takes whatever the annotation
		 * declares by default.
		 */
		@JsonParsableAttribute
		public String prediction_url;
		
		@JsonParsableAttribute(required=false)
		public boolean is_correct;
		
		/**
		 * Carries no JsonParsableAttribute, unlike the fields above, and starts false for each new
		 * choice; placement below is likewise unannotated.
		 */
		public boolean selected = false;
		/**
		 * Used to support when this choice ends up in a 1st, 2nd, 3rd place etc place; 
		 * 0 means this was not a winner at all, other values as above
		 */
		public int placement = 0;
		
		/**
		 * Backs the raw Comparable interface: the cast means comparing against anything that is
		 * not an EventChoiceSet throws ClassCastException.
		 */
		@Override
		public int compareTo(@NonNull Object compareChoice) {
			Meldelio.evaluateEvent(this, "compareTo", new Object[]{compareChoice});
			return compareTo((EventChoiceSet) compareChoice);
		}
		
		/**
		 * Used for sorting the poll choices retrieved, by order;
		 */
		public int compareTo(@NonNull EventChoiceSet compareChoice) {
			Meldelio.evaluateEvent(this, "compareTo", new Object[]{compareChoice});
			// Ascending by order: a choice with order 3 against one with order 1 gives 2, so it
			// sorts after; equal orders give 0.
			return order - compareChoice.order;
		}
		
		/**
		 * Returns the field directly, with no recount from result or percentage.
		 */
		public int getVotes() {
			Meldelio.evaluateEvent(this, "getVotes", null);
			return votes;
		}
		
		public long getChoiceID()
		{
			Meldelio.evaluateEvent(this, "getChoiceID", null);
			return id;
		}
	}//end EventChoiceSet

	/**
	 * Media for one choice, reached through EventChoiceSet.data.
	 */
	public static class ChoiceData implements Serializable {
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required=false)
		public String sfx;
		@JsonParsableAttribute(required=false)
		public String image;
		@JsonParsableAttribute(required=false)
		public Integer image_id;
	}//end poll choice data
	
	public static class UserData implements Serializable {
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required=false)
		public String id;
		/**
		 * Names its key explicitly as score, the same as the field name, with a default of 0.
		 */
		@JsonParsableAttribute(name="score",defaultValue="0",required=false)
		public int score;
	}//end userdata
	
	/**
	 * Title and body pair; EventPollData holds an array of these in factoids.
	 */
	public static class Factoid implements Serializable {
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required=false)
		public String title;
		@JsonParsableAttribute(required=false)
		public String body;
	}//end poll factoid
	
	/**
	 * Presentation and timing data for a poll, reached through EventPollJson.data; boxed numbers
	 * such as decay_rate can be null, while primitive ones such as time start at 0.
	 */
	public static class EventPollData implements Serializable {
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required=false)
		public Long playlist_index;
		@JsonParsableAttribute(required=false)
		public Long id;
		@JsonParsableAttribute(required=false)
		public float time;
		@JsonParsableAttribute(required=false)
		public String sound;
		@JsonParsableAttribute(required=false)
		public String image;
		@JsonParsableAttribute(required=false)
		public String spritesheet;
		@JsonParsableAttribute(required=false)
		public String sfx[];
		@JsonParsableAttribute(required=false)
		public String[] choices;
		@JsonParsableAttribute(required=false)
		public String reveal_text;
		@JsonParsableAttribute(required=false)
		public String title;
		@JsonParsableAttribute(required=false)
		public String subtitle;
		@JsonParsableAttribute(required=false)
		public int buzzer_explode;
		@JsonParsableAttribute(required=false)
		public int buzzer_wobble;
		@JsonParsableAttribute(required=false)
		public String button_up;
		@JsonParsableAttribute(required=false)
		public String up_sfx;
		@JsonParsableAttribute(required=false)
		public String button_down;
		@JsonParsableAttribute(required=false)
		public BlingJson force_buzzer;
		@JsonParsableAttribute(required=false)
		public String agree;
		@JsonParsableAttribute(required=false)
		public String disagree;
		@JsonParsableAttribute(required=false)
		public String neutral;
		@JsonParsableAttribute(required=false)
		public int score;
		@JsonParsableAttribute(required=false)
		public String poll_type;
		@JsonParsableAttribute(required=false)
		public Long image_id;
		@JsonParsableAttribute(required=false)
		public Float decay_rate;
		@JsonParsableAttribute(required=false)
		public Float decay_delay;
		@JsonParsableAttribute(required=false)
		public Float send_rate;
		@JsonParsableAttribute(required=false)
		public Factoid[] factoids;
        @JsonParsableAttribute(required=false)
        public String buzzer_style;
		/**
		 * A boolean here, while EventPollJson.show_result is an int.
		 */
		@JsonParsableAttribute(required=false)
		public boolean show_result;
        @JsonParsableAttribute(required=false)
        public Long releaser_id;
        @JsonParsableAttribute(required=false)
        public Integer exponent;
        @JsonParsableAttribute(required=false)
        public Integer num_choices;
	}//end EventPollData

	/**
	 * Raw Comparable entry point: casts and delegates to the typed overload, throwing
	 * ClassCastException for any argument that is not an EventPollJson.
	 */
	@Override
	public int compareTo(@NonNull Object comparePoll) {
		Meldelio.evaluateEvent(this, "compareTo", new Object[]{comparePoll});
		return compareTo((EventPollJson) comparePoll);
	}
	
	/**
	 * Used for sorting polls by order;
	 */
	public int compareTo(@NonNull EventPollJson comparePoll) {
		Meldelio.evaluateEvent(this, "compareTo", new Object[]{comparePoll});
		// Ascending by order: polls with orders 5 and 2 give 3, so the first sorts after the
		// second.
		return order - comparePoll.order;
	}
	
	/**
	 * Are we a numeric poll? (obj_type is "NumericPoll")
	 */
	public boolean isNumericPoll()
	{
		Meldelio.evaluateEvent(this, "isNumericPoll", null);
		// Checks null first so a poll without obj_type returns false instead of throwing; the
		// match is exact and case-sensitive, so "numericpoll" gives false.
		return (obj_type != null && obj_type.equals("NumericPoll"));
	}
}//end EventPollJson
