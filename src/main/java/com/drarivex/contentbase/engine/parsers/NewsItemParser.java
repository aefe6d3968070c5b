package com.drarivex.contentbase.engine.parsers;

import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.shared.engine.parsers.JsonParser;

/**
 * Parses one NewsItem object.
 */
public class NewsItemParser extends JsonParser<NewsItem> {

    public NewsItemParser() {
        super(NewsItem.class);
    }
}
