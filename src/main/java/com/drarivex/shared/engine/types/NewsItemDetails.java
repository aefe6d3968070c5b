/*
 * Describes a news item's detail payload parsed by JsonParser: body and description text, a target
 * URL, an optional script and style injector, gallery photos and a set of video renditions.
 * renditionForQuality picks a rendition by the caller's order of preferred VideoQuality values,
 * matching each against a NewsVideo's rendition string. The nested types implement Serializable as
 * well, so the arrays and injector held here can be serialized along with the item.
 */
package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

import java.io.Serializable;

public class NewsItemDetails extends NewsItemBase implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Script and style snippets tied to a slug and site; every field is marked optional in its
     * annotation.
     */
    public static class Injector implements Serializable
    {
        private static final long serialVersionUID = 1L;
        /**
         * The no-argument form leaves the fields at their defaults; the other constructor fills
         * all five.
         */
        public Injector()
        {
            super();
        }

        public Injector(int id, String slug, String javascript, String css, int site) {
            this.id = id;
            this.slug = slug;
            this.javascript = javascript;
            this.css = css;
            this.site = site;
        }

        @JsonParser.JsonParsableAttribute(name="id",required = false) public int id;
        @JsonParser.JsonParsableAttribute(name="slug",required = false)  public String slug;
        @JsonParser.JsonParsableAttribute(name="javascript",required = false)  public String javascript;
        @JsonParser.JsonParsableAttribute(name="css",required = false)  public String css;
        @JsonParser.JsonParsableAttribute(name="site",required = false)  public int site;
    }

    @JsonParser.JsonParsableAttribute(required = false)
    public boolean block_adverts;

    @JsonParser.JsonParsableAttribute(name="body",required=false)
    public String body_html;

    @JsonParser.JsonParsableAttribute(name="description",required=false)
    public String description;

    @JsonParser.JsonParsableAttribute(name = "target_url",required=false)
    public String target_url;

    // -- Embeddable video details
    @JsonParser.JsonParsableAttribute(required=false)
    public NewsVideo[] renditions;

    // -- Full screen video url
    @JsonParser.JsonParsableAttribute(required=false)
    public String video_url;

    /**
     * Each constant matches the rendition string of the same name, compared ignoring case in
     * renditionForQuality.
     */
    public enum VideoQuality {LOW, HIGH, HLS, YOUTUBE, MP4}

    @JsonParser.JsonParsableAttribute(name = "photos",required = false)
    public GalleryImage[] gallery_images;

    @JsonParser.JsonParsableAttribute(name = "injector",required = false)
    public Injector injector;

    /**
     * The outer loop walks the qualities, so the caller's argument order sets the priority. With
     * renditions ["high", "hls"] and a call of (HLS, HIGH), the "hls" entry wins because HLS is
     * tried first against every rendition. Returns null when renditions is null, when no qualities
     * are passed, or when nothing matches.
     */
    public NewsVideo renditionForQuality(VideoQuality... qualities)
    {
        if(renditions == null)
            return null;
        for(VideoQuality q : qualities)
        for(NewsVideo video : renditions)
        {
            if((q == VideoQuality.LOW && video.rendition.equalsIgnoreCase("low")) ||
                    (q == VideoQuality.HIGH && video.rendition.equalsIgnoreCase("high")) ||
                    (q == VideoQuality.HLS && video.rendition.equalsIgnoreCase("hls")) ||
                    (q == VideoQuality.YOUTUBE && video.rendition.equalsIgnoreCase("youtube")) ||
                    (q == VideoQuality.MP4 && video.rendition.equalsIgnoreCase("mp4")))
            {
                return video;
            }
        }

        // Reached when no requested quality matched any rendition.
        return null;
    }

    public static class NewsVideo implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public NewsVideo(String rendition, String url)
        {
            super();

            this.rendition = rendition;
            this.url = url;
        }

        public NewsVideo()
        {
            super();
        }

        /**
         * Both fields are marked required for parsing.
         */
        @JsonParser.JsonParsableAttribute(name="rendition",required=true) public String rendition;
        @JsonParser.JsonParsableAttribute(name="url",required=true) public String url;
    }

    public static class GalleryImage implements Serializable
    {
        private static final long serialVersionUID = 1L;

        @JsonParser.JsonParsableAttribute(name="image",required=true) public String param_image;
        /**
         * Not annotated, so it is not one of the parsed attributes; it starts as a non-null
         * string.
         */
        public String cached_image_url = "";

        @JsonParser.JsonParsableAttribute(name="description",required=true) public String desc;
        @JsonParser.JsonParsableAttribute(name = "link_url") public String link_url;
        @JsonParser.JsonParsableAttribute(name = "share_url") public String share_url;
        @JsonParser.JsonParsableAttribute(name = "gallery") public String gallery;
    }
}
