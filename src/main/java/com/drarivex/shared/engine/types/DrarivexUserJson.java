package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

/**
 * The user that the own server answers with when a social account is linked or unlinked.
 */
public class DrarivexUserJson
{
    public static class DrarivexUser
    {
        @JsonParser.JsonParsableAttribute
        public String id;
        @JsonParser.JsonParsableAttribute
        public String name;
        @JsonParser.JsonParsableAttribute
        public String profile_image_url;
    }

    @JsonParser.JsonParsableAttribute
    public DrarivexUser user;
}
