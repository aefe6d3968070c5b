/*
 * Video highlight detail with the shared metadata, a flag for blocking adverts and a list of
 * renditions, each pairing a rendition label with its URL. It is shown by a new
 * HighlightVideoViewHolder on each call.
 */
package com.drarivex.contentbase.engine.types.highlights;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.ui.viewholders.HighlightVideoViewHolder;
import com.drarivex.contentbase.ui.viewholders.HighlightViewHolderBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HighlightVideoDetail extends HighlightDetailBase {

    public static final String DISPLAY_TYPE = "video";
    public Long id;
    public String url;
    public String thumbnail;
    public String tags;
    public String headline;
    public String description;
    public Long content_type;
    public String display_type;
    public Date publication_date;
    public String show_slug;
    public String share_url;
    /**
     * A boxed Boolean, so it is null when never set; unboxing it without a null check throws.
     */
    public Boolean block_adverts;
    public VideoData data;
    public String link_url;
    /**
     * Starts as an empty list, so a freshly built instance gives no entries rather than null; a
     * parser may still replace it.
     */
    public List<Rendition> renditions = new ArrayList<>();
    public String content_type_str;

    public static class VideoData {

    }

    public static class Rendition {
        public String rendition;
        public String url;
    }

    @Override
    public HighlightViewHolderBase getViewHolder() {
        Meldelio.evaluateEvent(this, "getViewHolder", null);
        return new HighlightVideoViewHolder();
    }
}
