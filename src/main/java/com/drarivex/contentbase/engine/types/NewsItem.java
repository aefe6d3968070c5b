package com.drarivex.contentbase.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;
import com.drarivex.shared.engine.types.NewsItemBase;

import java.io.Serializable;

/**
 * One item of a CMS news list. Its full details are fetched from detail_url.
 */
public class NewsItem extends NewsItemBase implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static class Data implements Serializable
    {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = false) public String guidance_warning;
    }

    @JsonParsableAttribute(required = false) public String detail_url;
    @JsonParsableAttribute(required = false) public String category;
    @JsonParsableAttribute(required = false) public Data data;

    /**
     * Items are the same when their ids are, so a page fetched again replaces its old copies.
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof NewsItem && ((NewsItem) o).id == id;
    }

    @Override
    public int hashCode()
    {
        return Long.valueOf(id).hashCode();
    }
}
