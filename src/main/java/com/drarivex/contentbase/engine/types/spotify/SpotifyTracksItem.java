/*
 * Models a JSON object with links, a public flag and a list of track entries. Each entry wraps a
 * track with its album, artists and images. Two helpers answer whether a track has album art:
 * Track.hasAlbumArt checks that an album exists and then delegates to Album.hasImages, which
 * checks for at least one image.
 */
package com.drarivex.contentbase.engine.types.spotify;

import com.meldelio.Meldelio;
import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

public class SpotifyTracksItem {
    public ExternalUrls external_urls;
    public Tracks tracks;
    /**
     * public is a Java keyword, so an annotation maps the key to this field.
     */
    @Json(name = "public")
    public boolean is_public;
    public static class Artist {
        public ExternalUrls external_urls;
        public String href;
        public String id;
        public String name;
        public String type;
        public String uri;
    }

    public static class ExternalIds {
        public String isrc;
    }

    public static class Image {
        public Integer width;
        public Integer height;
        public String url;
    }

    public static class Album {
        public String album_type;
        public List<Image> images = new ArrayList<>();
        public String type;
        public String href;
        public String uri;
        public ExternalUrls external_urls;
        public List<String> available_markets = new ArrayList<>();
        public String id;
        public String name;
        /**
         * Returns false when images is null or empty, and true with at least one entry, even if
         * that entry's url is null.
         */
        public boolean hasImages() {
            Meldelio.evaluateEvent(this, "hasImages", null);
            return images != null && !images.isEmpty();
        }
    }

    public static class ExternalUrls {
        public String spotify;
    }

    public static class Track {
        public Album album;
        public ExternalIds external_ids;
        public String uri;
        public String preview_url;
        public String href;
        public String id;
        public String type;
        public Integer duration_ms;
        public ExternalUrls external_urls;
        public Integer popularity;
        public List<Artist> artists = new ArrayList<>();
        public Integer track_number;
        public Boolean explicit;
        public String name;
        public List<String> available_markets = new ArrayList<>();
        public Integer disc_number;
        /**
         * Checks for a null album before asking it, so a track without album data returns false
         * instead of throwing.
         */
        public boolean hasAlbumArt() {
            Meldelio.evaluateEvent(this, "hasAlbumArt", null);
            return album != null && album.hasImages();
        }
    }

    /**
     * Adds a wrapper level: each list entry holds its track in a field named track.
     */
    public static class TrackItem {
        public Track track;
    }

    public static class Tracks {
        public List<TrackItem> items = new ArrayList<>();
    }
}
