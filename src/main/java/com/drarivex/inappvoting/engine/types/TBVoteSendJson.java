package com.drarivex.inappvoting.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

/**
 * Place-vote response whose state field is parsed as a TBVoteStateJson.
 */
public class TBVoteSendJson {

    @JsonParser.JsonParsableAttribute
    public TBVoteStateJson state;
}
