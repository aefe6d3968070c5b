/*
 * Lists track URIs, each wrapped in its own object under tracks.
 */
package com.drarivex.contentbase.engine.types.spotify;

import java.util.ArrayList;
import java.util.List;

public class SpotifyRemoveTracks {
    public List<TrackId> tracks = new ArrayList<>();
    public static class TrackId {
        public String uri;
    }
}
