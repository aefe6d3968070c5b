package com.drarivex.shared.engine.types;

/**
 * One tweet from the twitter proxy. JsonParser puts the whole object's text into rawjson, from
 * which twitter4j makes the Status.
 */
public class TweetJson
{
    public String rawjson;
}
