/*
 * Holds a playlist name and a visibility flag, serialized with Moshi.
 */
package com.drarivex.contentbase.engine.types.spotify;

import com.squareup.moshi.Json;

public class SpotifyCreatePlaylistItem {
    public String name;
    /**
     * Maps to the JSON key public, which is a reserved Java word.
     */
    @Json(name = "public")
    public boolean is_public;

    public SpotifyCreatePlaylistItem(String name, boolean is_public) {
        this.name = name;
        this.is_public = is_public;
    }
}
