/*
 * JSON wrapper whose single parsed field is a nested vote state.
 */
package com.drarivex.inappvoting.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

public class TBVoteRegisterJson {

    @JsonParser.JsonParsableAttribute
    public TBVoteStateJson state;
}
