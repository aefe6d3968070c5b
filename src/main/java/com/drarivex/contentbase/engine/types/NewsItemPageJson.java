package com.drarivex.contentbase.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;

/**
 * One page of a CMS news list: the feed's total count, the next page's url (null on the last
 * page) and this page's items.
 */
public class NewsItemPageJson implements Serializable
{
    private static final long serialVersionUID = 1L;

    @JsonParsableAttribute(required = false) public int count;
    @JsonParsableAttribute(required = false) public String next;
    @JsonParsableAttribute(required = false) public NewsItem[] results;
}
