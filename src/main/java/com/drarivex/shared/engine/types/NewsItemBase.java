package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

import java.io.Serializable;
import java.util.Date;

/**
 * The fields that a CMS list item and its details share. type is the CMS content type: 1 news,
 * 2 gallery, 3 video, 6 news as well.
 */
public class NewsItemBase implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonParser.JsonParsableAttribute
    public long id;

    @JsonParser.JsonParsableAttribute
    public String title;

    @JsonParser.JsonParsableAttribute(name = "content_type")
    public int type;

    @JsonParser.JsonParsableAttribute
    public String display_type;

    @JsonParser.JsonParsableAttribute(name = "image")
    public String param_image;

    @JsonParser.JsonParsableAttribute
    public String tags;

    @JsonParser.JsonParsableAttribute(name = "publication_date")
    public Date pubdateUtc;

    @JsonParser.JsonParsableAttribute
    public String link_url;

    @JsonParser.JsonParsableAttribute
    public String share_url;

    /**
     * Not in the JSON: the sized image URL once a screen has loaded it.
     */
    public String cached_image_url;
}
