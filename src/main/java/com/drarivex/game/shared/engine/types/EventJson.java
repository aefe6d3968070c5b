/*
 * Holds one parsed event message from the server and answers UI queries about it. The top-level
 * fields and nested static classes mirror the JSON layout: each field is bound to a key by
 * JsonParsableAttribute, and name gives the key where it differs from the field name. The instance
 * methods read through data. getPoll resolves a poll index against data.polls and falls back to
 * the single data.poll, and most poll helpers (choice counts, answers, vote URLs, IDs) go through
 * getPoll and hasChoiceSet. Vote and choice URLs are relative paths joined to the configured
 * server-access-point string. The comparison methods take a previous EventJson and decide whether
 * the poll, vote endpoint or advert changed.
 */
package com.drarivex.game.shared.engine.types;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

public class EventJson implements Serializable {
	
	private static final long serialVersionUID = 1L;
	@JsonParsableAttribute(required = false)
	public String party_id;
	@JsonParsableAttribute(required = false)
	public String state;
	@JsonParsableAttribute(required = false)
	public String event_name;
	@JsonParsableAttribute(required = false)
	public EventData data;
	@JsonParsableAttribute(required = false)
	public String user;
	@JsonParsableAttribute(required = false)
	public String url;
	/**
	 * The "event" key is read here into a primitive long. PreviousEventJson maps the same key name
	 * to a String.
	 */
	@JsonParsableAttribute(name = "event", required = false)
	public long eventid;
	

	
	/**
	 * Display colours and tracking strings for an alert; the annotation names map the snake_case
	 * JSON keys to camel-case fields.
	 */
	public static class EventsDataAlertData implements Serializable {
		
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(name = "background_color")
		public String backgroundColour;
		@JsonParsableAttribute(name = "title_color")
		public String titleColour;
		@JsonParsableAttribute(name = "ends_in_color")
		public String endsInColour;
		@JsonParsableAttribute(name = "text_color")
		public String textColour;
		@JsonParsableAttribute(name = "offer_time_color")
		public String offerTimeColour;
		@JsonParsableAttribute(name = "open_arrow_color")
		public String openArrowColour;
		@JsonParsableAttribute(name = "tracking_shown")
		public String trackingShown;
		@JsonParsableAttribute(name = "tracking_click")
		public String trackingClickUrl;
	}
	
	public static class EventsDataAlert implements Serializable {
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute
		public int id;
		@JsonParsableAttribute
		public String title_text;
		@JsonParsableAttribute
		public String description_text;
		@JsonParsableAttribute
		public String terms_text;
		@JsonParsableAttribute
		public String terms_url;
		@JsonParsableAttribute
		public String image;
		@JsonParsableAttribute
		public String thumbnail;
		@JsonParsableAttribute
		public String url;
		@JsonParsableAttribute
		public int live_duration;
		@JsonParsableAttribute
		public String live_from;
		@JsonParsableAttribute
		public String list_display_url;
		@JsonParsableAttribute
		public EventsDataAlertData data;
	}
	
	public static class PredictorCorrectDataJson implements Serializable {
		@JsonParsableAttribute(required = false)
		public String response;
	}
	
	public static class PredictorCorrectJson implements Serializable {
		@JsonParsableAttribute(required = false)
		public long id;
		@JsonParsableAttribute(required = false)
		public PredictorCorrectDataJson data;
	}
	
	public static class PreviousEventData implements Serializable {
		
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute
		public int score;
		@JsonParsableAttribute
		public int points;
		/**
		 * Optional list of entries, each pairing an id with a data object that holds a response
		 * string.
		 */
		@JsonParsableAttribute(required = false)
		public PredictorCorrectJson[] correct;
		@JsonParsableAttribute
		public PredictorJson predictor;
		@JsonParsableAttribute
		public EventsDataAlert alert;
	}
	
	public static class PreviousEventJson implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Here the "event" key is kept as a String, unlike the long read into EventJson.eventid.
		 */
		@JsonParsableAttribute(name = "event", required = true)
		public String event_uuid;
		@JsonParsableAttribute(required = true)
		public String type;
		@JsonParsableAttribute(required = true)
		public PreviousEventData data;
	}
	
	/**
	 * One participant entry, held as a value in the users and friends maps of EventData.
	 */
	public static class EventFriends implements Serializable {
		
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required = false)
		public String id;
		@JsonParsableAttribute(required = false)
		public String name;
		@JsonParsableAttribute(required = false)
		public String avatar_url;
		/**
		 * Boxed Integer, so a participant without a score can be told apart from a score of 0.
		 */
		@JsonParsableAttribute(required = false)
		public Integer score;
		/**
		 * The three getters below read only one value from this map, whatever its keys are.
		 */
		@JsonParsableAttribute(hashMapValueType = EventJson.FriendEventChoiceSet.class, required = false)
		public HashMap<String, EventJson.FriendEventChoiceSet> choice_set;
		@JsonParsableAttribute(required = false)
		public boolean me;
		/**
		 * Unlike the other fields, this one carries no parsing annotation.
		 */
		public boolean friend;

		/**
		 * Takes the first value in the HashMap's iteration order, which is unspecified, so with
		 * several entries any one of them may be returned. An empty map throws
		 * NoSuchElementException and a null map throws NullPointerException.
		 */
		public String getChoice() {
			Meldelio.evaluateEvent(this, "getChoice", null);
			return choice_set.values().iterator().next().choice;
		}

		/**
		 * Reads the same first map value as getChoice; choice_id is a Long unboxed to long, so a
		 * null choice_id throws NullPointerException.
		 */
		public long getChoiceID() {
			Meldelio.evaluateEvent(this, "getChoiceID", null);
			return choice_set.values().iterator().next().choice_id;
		}

		/**
		 * The Integer votes is unboxed; it is initialised to -1, so an entry whose votes was never
		 * assigned reads as -1.
		 */
		public long getChoiceVotes() {
			Meldelio.evaluateEvent(this, "getChoiceVotes", null);
			return choice_set.values().iterator().next().votes;
		}
	}
	
	/**
	 * Payload of an event. A poll may arrive as the single poll field or as the polls array, and
	 * getPoll checks the array first.
	 */
	public static class EventData implements Serializable {
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required = false)
		public String title;
		@JsonParsableAttribute(required = false)
		public EventPollJson poll;
		@JsonParsableAttribute(required = false)
		public EventPollJson[] polls;
		@JsonParsableAttribute(required = false)
		public String position;
		@JsonParsableAttribute(required = false)
		public String message;
		@JsonParsableAttribute(name = "results", required = false)
		public EventJson.EventResult[] results;
		@JsonParsableAttribute(required = false)
		public Integer stars;
		@JsonParsableAttribute(required = false)
		public String image_url;
		@JsonParsableAttribute(required = false)
		public String results_url;
		/**
		 * Primitive, so it is false unless set, while numeric_closed and ending_soon are boxed and
		 * stay null when unset.
		 */
		@JsonParsableAttribute(required = false)
		public boolean user_close;
		@JsonParsableAttribute(required = false)
		public Boolean numeric_closed;
		@JsonParsableAttribute(required = false)
		public Boolean ending_soon;
		@JsonParsableAttribute(required = false)
		public String close_text;
		@JsonParsableAttribute(required = false)
		public EventFriends user;
		@JsonParsableAttribute(hashMapValueType = EventFriends.class, required = false)
		public HashMap<String, EventFriends> users;
		@JsonParsableAttribute(hashMapValueType = EventFriends.class, required = false)
		public HashMap<String, EventFriends> friends;
		@JsonParsableAttribute(required = false)
		public String invite_url;
		@JsonParsableAttribute(required = false)
		public String invite_text;
		@JsonParsableAttribute(required = false)
		public int score;
		@JsonParsableAttribute(required = false)
		public String quiz_intro;
		@JsonParsableAttribute(required = false)
		public String quiz_info;
		@JsonParsableAttribute(required = false)
		public String quiz_title;
		@JsonParsableAttribute(name = "end_aphone")
		public String quiz_end_aphone;
		@JsonParsableAttribute(name = "title_aphone")
		public String quiz_title_aphone;
		@JsonParsableAttribute(name = "end_atablet")
		public String quiz_end_atablet;
		@JsonParsableAttribute(name = "title_atablet")
		public String quiz_title_atablet;
		@JsonParsableAttribute(required = false)
		public String quiz_wait_for_reveal_image;
		@JsonParsableAttribute(required = false)
		public String quiz_header_image;
		@JsonParsableAttribute(required = false)
		public String quiz_header_image_tablet;
		@JsonParsableAttribute(name = "quiz_reveal", required = false)
		public String quiz_reveal_url;
		@JsonParsableAttribute(name = "quiz_reveal_text", required = false)
		public String quiz_reveal_button_text;
		@JsonParsableAttribute(required = false)
		public String tablet_image;
		@JsonParsableAttribute(required = false)
		public String phone_image;
		@JsonParsableAttribute(required = false)
		public String show_type;
		@JsonParsableAttribute(name = "items", required = false)
		public ItemJson[] items;
		@JsonParsableAttribute(required = false)
		public PredictorJson predictor;
		@JsonParsableAttribute(required = false)
		public String next_show;
		@JsonParsableAttribute(required = false)
		public double buzzed_percentage;
		@JsonParsableAttribute(hashMapValueType = String.class, required = false)
		public HashMap<String, String> results_percentage;
		@JsonParsableAttribute(required = false)
		public String result_label;
		@JsonParsableAttribute(name = "latest", required = false)
		public FreetextJson[] freetext_latest;
		@JsonParsableAttribute(name = "top", required = false)
		public FreetextJson[] freetext_top;
		@JsonParsableAttribute
		public String subtitle_text;
		@JsonParsableAttribute
		public String title_text;
		@JsonParsableAttribute(required = false)
		public EventJson.PreviousEventJson[] events;
		/**
		 * The JSON keys contain hyphens, which cannot appear in Java identifiers, so they are
		 * given through name.
		 */
		@JsonParsableAttribute(name = "adurl-android", required = false)
		public String adurl_android;
		@JsonParsableAttribute(name = "adurl-android-tablet", required = false)
		public String adurl_android_tablet;
		@JsonParsableAttribute(name = "start_image", required = false)
		public String quiz_start_image;
		@JsonParsableAttribute(name = "end_image", required = false)
		public String quiz_end_image;
	}

	public static class FriendEventChoiceSet implements Serializable {
		
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required = false)
		public Long choice_id;
		@JsonParsableAttribute(required = false)
		public String choice;
		/**
		 * Initialised to -1 rather than null, so getChoiceVotes can unbox it even when no count
		 * was assigned.
		 */
		@JsonParsableAttribute(required = false)
		public Integer votes = -1;
		@JsonParsableAttribute(required = false)
		public Integer value;
	}

	/**
	 * All fields are boxed and can be null when unset, except value, which defaults to 0.
	 */
	public static class EventPollResult implements Serializable {
		
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required = false)
		public String winner;
		@JsonParsableAttribute(required = false)
		public String choice;
		@JsonParsableAttribute(required = false)
		public Integer correct;
		@JsonParsableAttribute(required = false)
		public Integer contestant;
		@JsonParsableAttribute(required = false)
		public Integer audience;
		@JsonParsableAttribute(required = false)
		public int value;
	}

	/**
	 * One result per poll; it reuses the poll's own choice and data types, so result choices share
	 * their shape with live choices.
	 */
	public static class EventResult implements Serializable {
				
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required = false)
		public EventPollJson.EventPollData data;
		@JsonParsableAttribute(required = false)
		public Integer total_votes;
		@JsonParsableAttribute(required = false)
		public long id;
		@JsonParsableAttribute(required = false)
		public String question;
		@JsonParsableAttribute(required = false)
		public String obj_type;
		@JsonParsableAttribute(required = false)
		public EventPollJson.EventChoiceSet[] choice_set;
		@JsonParsableAttribute(required = false)
		public EventPollResult result;
		@JsonParsableAttribute(required = false)
		public int max_value;
		@JsonParsableAttribute(required = false)
		public int min_value;
	}
	
	public static class ItemPartyDataJson implements Serializable {

		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required = false)
		public String title;
		@JsonParsableAttribute(required = false)
		public String subtitle;
		/**
		 * defaultValue supplies "0" for this key when the JSON gives none.
		 */
		@JsonParsableAttribute(defaultValue = "0", required = false)
		public Integer percentage;
		@JsonParsableAttribute(required = false)
		public String url;
		@JsonParsableAttribute(required = false)
		public Boolean locked;
	}
	
	public static class ItemPartyJson implements Serializable {

		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required = false)
		public long id;
		@JsonParsableAttribute(required = false)
		public String type;
		@JsonParsableAttribute(required = false)
		public String image;
		@JsonParsableAttribute(required = false)
		public String url;
		@JsonParsableAttribute(required = false)
		public ItemPartyDataJson data;
	}
	
	public static class ItemSessionJson implements Serializable {

		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required = false)
		public String title;
		@JsonParsableAttribute(required = false)
		public String description;
		@JsonParsableAttribute(required = false)
		public String speaker;
		@JsonParsableAttribute(required = false)
		public String location;
	}
	
	/**
	 * A listed item; next_party_item nests an ItemPartyJson, which carries its own
	 * ItemPartyDataJson.
	 */
	public static class ItemJson implements Serializable {

		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required = false)
		public long id;
		@JsonParsableAttribute(required = false)
		public String party_id;
		@JsonParsableAttribute(required = false)
		public String type;
		@JsonParsableAttribute(required = false)
		public String url;
		@JsonParsableAttribute(required = false)
		public String image;
		@JsonParsableAttribute(required = false)
		public String phone_image;
		@JsonParsableAttribute(required = false)
		public String tablet_image;
		@JsonParsableAttribute(required = false)
		public ItemPartyDataJson data;
		@JsonParsableAttribute(required = false)
		public ItemPartyJson next_party_item;
		@JsonParsableAttribute(required = false)
		public ItemSessionJson session_info;
	}
	
	/**
	 * Sorts the polls, then each poll's choices, in natural order. Arrays.sort needs both element
	 * types to be Comparable, or it throws ClassCastException, and the polls array must not hold
	 * null entries. Afterwards every index-based getter sees the sorted order, so indices taken
	 * before sorting may name different polls.
	 */
	public void sortPolls() {
		Meldelio.evaluateEvent(this, "sortPolls", null);
		if (data != null && data.polls != null) {
			Arrays.sort(data.polls);
			for (EventPollJson poll : data.polls) {
				if (poll.choice_set != null) {
					Arrays.sort(poll.choice_set);
				}
			}
		}
	}
	
	/**
	 * Replaces data with a fresh EventData, so any title, results or friends held before are lost.
	 * The array always gets two slots. For example, i = 1 fills slot 1 and leaves slot 0 null, and
	 * i = 2 stores nothing. Only the upper bound is checked, so a negative i throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setPoll(EventPollJson poll, int i) {
		Meldelio.evaluateEvent(this, "setPoll", new Object[]{poll, i});
		data = new EventData();
		data.polls = new EventPollJson[2];
		if (i < data.polls.length) {
			data.polls[i] = poll;
		}
	}
	
	/**
	 * Uses choice position 0 of the resolved poll; getClapURL below uses position 1.
	 */
	public String getBooURL(int pollindex) {
		Meldelio.evaluateEvent(this, "getBooURL", new Object[]{pollindex});
		return Config.getString("server-access-point") + this.getChoiceVoteURL(pollindex, 0);
	}

	public String getClapURL(int pollindex) {
		Meldelio.evaluateEvent(this, "getClapURL", new Object[]{pollindex});
		return Config.getString("server-access-point") + this.getChoiceVoteURL(pollindex, 1);
	}

	/**
	 * Returns null when there is no choice set. Otherwise i must lie within choice_set, or the
	 * array access throws. Being private, it is still callable on lastEvent in sameVoteEndPoint
	 * because that code is in the same class.
	 */
	private String getChoiceVoteURL(int pollindex, int i) {
		Meldelio.evaluateEvent(this, "getChoiceVoteURL", new Object[]{pollindex, i});
		return hasChoiceSet(pollindex) ? getPoll(pollindex).choice_set[i].vote_url : null;
	}
	
	/**
	 * Uses polls[pollindex] only when the index is in range and the slot is filled; otherwise it
	 * falls back to the single poll. For example, with two polls and pollindex 5, it returns
	 * data.poll if that is set, else null.
	 */
	public EventPollJson getPoll(int pollindex) {
		Meldelio.evaluateEvent(this, "getPoll", new Object[]{pollindex});
		if (data != null && data.polls != null && pollindex < data.polls.length && pollindex > -1 && data.polls[pollindex] != null) {
			return data.polls[pollindex];
		} else if (data != null && data.poll != null) {
			return data.poll;
		} else {
			return null;
		}
	}

	/**
	 * Unlike getPoll, this has no fallback, so a missing or out-of-range result gives null.
	 */
	public EventResult getResultPoll(int pollindex) {
		Meldelio.evaluateEvent(this, "getResultPoll", new Object[]{pollindex});
		if (data != null && data.results != null && pollindex < data.results.length && pollindex > -1 && data.results[pollindex] != null) {
			return data.results[pollindex];
		} else {
			return null;
		}
	}
	
	/**
	 * Resolves the poll twice; a poll without vote_url yields null just as a missing poll does.
	 */
	public String getPollVoteURL(int pollIndex) {
		Meldelio.evaluateEvent(this, "getPollVoteURL", new Object[]{pollIndex});
		return getPoll(pollIndex) != null ? getPoll(pollIndex).vote_url : null;
	}

	/**
	 * Gives an empty string instead of null when no poll resolves, so callers can display it
	 * directly.
	 */
	public String getPollQuestion(int pollindex) {
		Meldelio.evaluateEvent(this, "getPollQuestion", new Object[]{pollindex});
		EventPollJson poll = getPoll(pollindex);
		return poll != null ? poll.question : "";
	}
	
	/**
	 * The empty string covers only a missing data object; a data object without result_label still
	 * returns null.
	 */
	public String getPollResult() {
		Meldelio.evaluateEvent(this, "getPollResult", null);
		return data != null ? data.result_label : "";
	}

	/**
	 * True only when both events resolve a non-null vote URL at the same poll and choice positions
	 * and the two strings are equal. A null lastEvent gives false.
	 */
	public boolean sameVoteEndPoint(EventJson lastEvent, int pollindex, int choiceindex) {
		Meldelio.evaluateEvent(this, "sameVoteEndPoint", new Object[]{lastEvent, pollindex, choiceindex});
		return lastEvent != null && this.getChoiceVoteURL(pollindex, choiceindex) != null
				&& this.getChoiceVoteURL(pollindex, choiceindex).equals(
					lastEvent.getChoiceVoteURL(pollindex, choiceindex));
	}

	/**
	 * Requires data and data.friends to be non-null. It returns the first entry flagged me in
	 * HashMap iteration order, or null when none is.
	 */
	public EventFriends getMe() {
		Meldelio.evaluateEvent(this, "getMe", null);
		for (EventFriends user : data.friends.values())
			if (user.me)
				return user;
		return null;
	}

	/**
	 * Returns the map held by data itself, so changes made through it alter this event; the same
	 * holds for getUsers.
	 */
	public HashMap<String, EventFriends> getFriends() {
		Meldelio.evaluateEvent(this, "getFriends", null);
		return data.friends;
	}

	public HashMap<String, EventFriends> getUsers() {
		Meldelio.evaluateEvent(this, "getUsers", null);
		return data.users;
	}

	/**
	 * Zero when no choice set resolves, so loops over getAnswer run no times in that case.
	 */
	public int getChoiceCount(int pollindex) {
		Meldelio.evaluateEvent(this, "getChoiceCount", new Object[]{pollindex});
		return hasChoiceSet(pollindex) ? getPoll(pollindex).choice_set.length : 0;
	}

	public String getAnswer(int pollindex, int i) {
		Meldelio.evaluateEvent(this, "getAnswer", new Object[]{pollindex, i});
		return hasChoiceSet(pollindex) ? getPoll(pollindex).choice_set[i].choice : null;
	}
	
	/**
	 * Also requires poll 0 to resolve through hasPolls. For example, after setPoll(p, 1) slot 0
	 * and data.poll are null, so this returns false for index 1 even though getPoll(1) returns p.
	 */
	boolean hasChoiceSet(int pollindex) {
		Meldelio.evaluateEvent(this, "hasChoiceSet", new Object[]{pollindex});
		return hasPolls() && getPoll(pollindex) != null && getPoll(pollindex).choice_set != null;
	}

	boolean hasPolls() {
		Meldelio.evaluateEvent(this, "hasPolls", null);
		return getPoll(0) != null;
	}
	
	/**
	 * Counts array slots, including null ones, so after setPoll this is always 2. A lone poll
	 * counts as 1, and no data counts as 0.
	 */
	public int numPolls() {
		Meldelio.evaluateEvent(this, "numPolls", null);
		return data != null && data.polls != null ? data.polls.length : 
			data != null && data.poll != null ? 1 : 0;
	}
	
	/**
	 * The choiceID argument is used as a position in choice_set, not matched against choice IDs.
	 * With no choice set this returns an empty string rather than null.
	 */
	public String getChoiceURL(int pollindex, int choiceID) {
		Meldelio.evaluateEvent(this, "getChoiceURL", new Object[]{pollindex, choiceID});
		return hasChoiceSet(pollindex) ? Config.getString("server-access-point") +
				getChoiceVoteURL(pollindex, choiceID) : "";
	}

	/**
	 * Only null values are checked, so the caller must pass an index within data.results; the same
	 * precondition applies to getResultChoices and hasResultChoiceSet.
	 */
	public String getResultQuestion(int pollindex) {
		Meldelio.evaluateEvent(this, "getResultQuestion", new Object[]{pollindex});
		return data != null && data.results != null && data.results[pollindex] != null ?
				data.results[pollindex].question : "";
	}
	
	public EventPollJson.EventChoiceSet[] getResultChoices(int pollindex) {
		Meldelio.evaluateEvent(this, "getResultChoices", new Object[]{pollindex});
		return data != null && data.results != null && data.results[pollindex] != null ?
					data.results[pollindex].choice_set : null;
	}
	
	public boolean hasResultChoiceSet(int pollindex) {
		Meldelio.evaluateEvent(this, "hasResultChoiceSet", new Object[]{pollindex});
		return data != null && data.results != null && data.results[pollindex] != null &&
				data.results[pollindex].choice_set != null;
	}

	public EventPollJson.EventChoiceSet[] getChoices(int pollindex) {
		Meldelio.evaluateEvent(this, "getChoices", new Object[]{pollindex});
		return hasChoiceSet(pollindex) ? getPoll(pollindex).choice_set : null;
	}
	
	/**
	 * Returns the poll's data.choices whatever the poll type; getNumericChoices returns them only
	 * when isNumericPoll holds.
	 */
	public String[] getNumericPollLabels(int pollindex) {
		Meldelio.evaluateEvent(this, "getNumericPollLabels", new Object[]{pollindex});
		return getPoll(pollindex) != null && getPoll(pollindex).data != null ? 
				getPoll(pollindex).data.choices : null;
	}

	public String[] getNumericChoices(int pollindex) {
		Meldelio.evaluateEvent(this, "getNumericChoices", new Object[]{pollindex});
		return getPoll(pollindex) != null && getPoll(pollindex).isNumericPoll() ? 
				getPoll(pollindex).data.choices : null;
	}
	
	/**
	 * Returns -1 when no poll resolves, including when poll 0 is missing, because hasPolls is
	 * checked first.
	 */
	public long getPollID(int index) {
		Meldelio.evaluateEvent(this, "getPollID", new Object[]{index});
		return hasPolls() && getPoll(index) != null ? getPoll(index).id : -1;
	}
	
	/**
	 * A null previous event always counts as new. Two events with no polls both give -1 and so
	 * count as the same poll.
	 */
	public boolean isNewPoll(EventJson result, int index) {
		Meldelio.evaluateEvent(this, "isNewPoll", new Object[]{result, index});
		return result == null || getPollID(index) != result.getPollID(index);
	}

	/**
	 * On a tablet, the tablet URL wins only if it is non-empty; otherwise the phone URL is used
	 * even if empty. The result is never null, with an empty string when neither URL applies.
	 */
	public String getAdvertURL() {
		Meldelio.evaluateEvent(this, "getAdvertURL", null);
		if (Utils.isTablet() && data != null && data.adurl_android_tablet != null && !data.adurl_android_tablet.isEmpty()) {
			return data.adurl_android_tablet;
		} else {
			return data != null && data.adurl_android != null ? data.adurl_android : "";
		}
	}

	/**
	 * getAdvertURL never returns null, so calling equals on the previous event's URL cannot fail;
	 * a null previous event counts as a new advert.
	 */
	public boolean isNewAdURL(EventJson result) {
		Meldelio.evaluateEvent(this, "isNewAdURL", new Object[]{result});
		return result == null || !result.getAdvertURL().equals(getAdvertURL());
	}

}
