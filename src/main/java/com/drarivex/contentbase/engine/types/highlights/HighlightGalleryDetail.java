/*
 * Gallery highlight detail: the shared highlight metadata plus an array of photos, each with its
 * own image, gallery, description and share link. It is shown by a new HighlightGalleryViewHolder
 * on each call.
 */
package com.drarivex.contentbase.engine.types.highlights;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.ui.viewholders.HighlightGalleryViewHolder;
import com.drarivex.contentbase.ui.viewholders.HighlightViewHolderBase;

import java.util.Date;

public class HighlightGalleryDetail extends HighlightDetailBase {
    public static final String DISPLAY_TYPE = "gallery";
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
    public GalleryData data;
    public String link_url;
    /**
     * Stays null until set, so callers must handle a missing array as well as an empty one.
     */
    public Photo[] photos;
    public String content_type_str;

    /**
     * Has no fields, so any properties under data are not kept.
     */
    public static class GalleryData {
    }

    public static class Photo {
        public String image;
        public String gallery;
        public String description;
        public String share_url;
    }

    @Override
    public HighlightViewHolderBase getViewHolder() {
        Meldelio.evaluateEvent(this, "getViewHolder", null);
        return new HighlightGalleryViewHolder();
    }

}
