/*
 * JSON model of the vote state the server returns, filled by JsonParser through the
 * JsonParsableAttribute annotations on its public fields. The top level holds vote limits and the
 * window number, two flags, and two optional nested blocks: one for contestants and one for the
 * calling device. Where an annotation gives a name, that JSON key maps to a differently named
 * field.
 */
package com.drarivex.inappvoting.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.HashMap;

public class TBVoteStateJson {
    /**
     * Nested contestants block, carrying a version field and an optional array of contestant
     * entries.
     */
    public static class ContestantsBlock {
        @JsonParser.JsonParsableAttribute
        public String ast_modified;
        @JsonParser.JsonParsableAttribute
        public int version;
        @JsonParser.JsonParsableAttribute(required = false)
        public ContestantJson[] items;
    }

    /**
     * Per-entry vote counts used as map values in Device.
     */
    public static class ContestantVotes {
        @JsonParser.JsonParsableAttribute
        public Integer votes_left;
        @JsonParser.JsonParsableAttribute
        public Integer votes;
    }

    /**
     * The device's own registration state, its per-key vote counts and an optional list of ids it
     * voted for.
     */
    public static class Device {
        @JsonParser.JsonParsableAttribute
        public String registration_state;
        /**
         * hashMapValueType tells the parser the map's value class, because Java erases the generic
         * type arguments at runtime.
         */
        @JsonParser.JsonParsableAttribute(hashMapValueType = ContestantVotes.class)
        public HashMap<Integer, ContestantVotes> contestant_votes;
        @JsonParser.JsonParsableAttribute(required = false)
        public Integer[] voted_for;
    }

    @JsonParser.JsonParsableAttribute
    public Integer maximum_votes;
    @JsonParser.JsonParsableAttribute
    public Integer votes_per_contestant;
    @JsonParser.JsonParsableAttribute
    public Integer window_number;
    /**
     * Maps the key visible_on_client to voteVisible; the annotation lists "false" as its default
     * value.
     */
    @JsonParser.JsonParsableAttribute(name="visible_on_client", defaultValue="false", required=false)
    public Boolean voteVisible;

    /**
     * Maps the key server_accepts_votes to voteEnabled, with "false" listed as the default in the
     * same way.
     */
    @JsonParser.JsonParsableAttribute(name="server_accepts_votes", defaultValue="false", required=false)
    public Boolean voteEnabled;

    @JsonParser.JsonParsableAttribute(name = "contestants", required = false)
    public ContestantsBlock contestants_block;

    @JsonParser.JsonParsableAttribute(name = "device", required = false)
    public Device device;

}
