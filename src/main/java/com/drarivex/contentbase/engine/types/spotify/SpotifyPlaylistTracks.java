/*
 * Models one page of a playlist's tracks, with paging fields at the top. Each item pairs who added
 * the track and when with the track itself, its album, artists, images and link objects. The
 * nested types are plain public fields with no behavior.
 */
package com.drarivex.contentbase.engine.types.spotify;

import java.util.ArrayList;
import java.util.List;

public class SpotifyPlaylistTracks {
    public String href;
    public Integer total;
    public Integer limit;
    /**
     * next and previous are typed Object, so they accept a string link or null without a fixed
     * type.
     */
    public Object next;
    public Integer offset;
    public Object previous;
    /**
     * Starts empty, so a freshly built page iterates as zero items.
     */
    public List<Item> items = new ArrayList<>();

    public static class AddedBy {
        public String href;
        public String uri;
        public ExternalUrls externalUrls;
        public String id;
        public String type;
    }

    public static class Album {
        public String albumType;
        /**
         * The qualified name resolves to this class's own nested Image, the same type the simple
         * name would name.
         */
        public List<com.drarivex.contentbase.engine.types.spotify.SpotifyPlaylistTracks.Image> images = new ArrayList<>();
        public String type;
        public String href;
        public String uri;
        public ExternalUrls externalUrls;
        public List<String> availableMarkets = new ArrayList<>();
        public String id;
        public String name;
    }

    public static class Image {
        public Integer width;
        public Integer height;
        public String url;
    }

    public static class ExternalIds {
        public String isrc;
    }

    public static class Artist {
        public String name;
        public String type;
        public String href;
        public ExternalUrls externalUrls;
        public String id;
        public String uri;
    }

    public static class Track {
        public com.drarivex.contentbase.engine.types.spotify.SpotifyPlaylistTracks.Album album;
        public ExternalIds externalIds;
        public String uri;
        public String previewUrl;
        public String href;
        public String id;
        public String type;
        public Integer durationMs;
        public ExternalUrls externalUrls;
        public Integer popularity;
        public List<Artist> artists = new ArrayList<>();
        public Integer trackNumber;
        public Boolean explicit;
        public String name;
        public List<String> availableMarkets = new ArrayList<>();
        public Integer discNumber;
    }

    public static class ExternalUrls {
        public String spotify;
    }

    public static class Item {
        public AddedBy addedBy;
        /**
         * Kept as raw text; no date parsing happens here.
         */
        public String addedAt;
        public Boolean isLocal;
        public com.drarivex.contentbase.engine.types.spotify.SpotifyPlaylistTracks.Track track;
    }
}
