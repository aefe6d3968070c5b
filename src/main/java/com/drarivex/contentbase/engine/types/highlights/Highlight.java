/*
 * Common model of one highlight entry: shared metadata fields plus a detail object whose subclass
 * decides how the entry is shown. getViewHolder passes the request to that detail. The Parcel
 * constructor rebuilds an instance from a parcel, reading the fields in a fixed order.
 */
package com.drarivex.contentbase.engine.types.highlights;

import android.os.Parcel;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.ui.viewholders.HighlightViewHolderBase;

import java.util.Date;

public class Highlight {
    public Long id;
    public String url;
    public String thumbnail;
    public String tags;
    public String headline;
    public String description;
    public Long content_type;
    public String content_type_str;
    public String display_type;
    public Date publication_date;
    public String show_slug;
    public String share_url;
    public Data data;
    public String link_url;

    public HighlightDetailBase detail;

    /**
     * Returns whatever the detail produces (each detail class here builds a new holder per call),
     * or null when no detail is set.
     */
    public HighlightViewHolderBase getViewHolder() {
        Meldelio.evaluateEvent(this, "getViewHolder", null);
        return detail != null ? detail.getViewHolder() : null;
    }

    public static class Data {
        public String video_url;
    }

    public Highlight(Long id, String url, String thumbnail, String tags, String headline, String description, Long content_type, String content_type_str, String display_type, Date publication_date, String show_slug, String share_url, Data data, String link_url, HighlightDetailBase detail) {
        this.id = id;
        this.url = url;
        this.thumbnail = thumbnail;
        this.tags = tags;
        this.headline = headline;
        this.description = description;
        this.content_type = content_type;
        this.content_type_str = content_type_str;
        this.display_type = display_type;
        this.publication_date = publication_date;
        this.show_slug = show_slug;
        this.share_url = share_url;
        this.data = data;
        this.link_url = link_url;
        this.detail = detail;
    }

    /**
     * Fields are read in exactly this order; any writer must match it field for field, or every
     * later field is misread.
     */
    protected Highlight(Parcel in) {
        // a leading zero byte marks a null Long
        id = in.readByte() == 0 ? null : in.readLong();
        url = in.readString();
        thumbnail = in.readString();
        tags = in.readString();
        headline = in.readString();
        description = in.readString();
        content_type = in.readByte() == 0 ? null : in.readLong();
        content_type_str = in.readString();
        display_type = in.readString();
        // -1 marks a null date
        long tmpPublication_date = in.readLong();
        // Any other value, including 0, is taken as epoch milliseconds.
        publication_date = tmpPublication_date != -1 ? new Date(tmpPublication_date) : null;
        show_slug = in.readString();
        share_url = in.readString();
        // readValue needs a class loader to rebuild custom objects, so data and detail each use
        // the loader of their own class.
        data = (Data) in.readValue(Data.class.getClassLoader());
        link_url = in.readString();
        detail = (HighlightDetailBase) in.readValue(HighlightDetailBase.class.getClassLoader());
    }

}
