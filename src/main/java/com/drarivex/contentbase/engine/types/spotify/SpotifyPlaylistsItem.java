/*
 * Holds a list of playlists, each with an id, a name, a link and a public flag.
 */
package com.drarivex.contentbase.engine.types.spotify;

import com.squareup.moshi.Json;

import java.util.ArrayList;
import java.util.List;

public class SpotifyPlaylistsItem {
    public List<PlaylistItem> items = new ArrayList<>();

    public static class PlaylistItem {
        public String href;
        public String id;
        /**
         * Reads the JSON key public into a legal Java field name.
         */
        @Json(name = "public")
        public boolean is_public;
        public String name;
    }
}
