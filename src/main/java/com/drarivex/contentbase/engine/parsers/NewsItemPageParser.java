package com.drarivex.contentbase.engine.parsers;

import com.drarivex.contentbase.engine.types.NewsItemPageJson;
import com.drarivex.shared.engine.parsers.JsonParser;

/**
 * Parses one page of a news list.
 */
public class NewsItemPageParser extends JsonParser<NewsItemPageJson> {

    public NewsItemPageParser() {
        super(NewsItemPageJson.class);
    }
}
