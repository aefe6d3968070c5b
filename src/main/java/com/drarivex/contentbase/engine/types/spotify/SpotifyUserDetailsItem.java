/*
 * Holds an id and an href link, nothing else.
 */
package com.drarivex.contentbase.engine.types.spotify;

public class SpotifyUserDetailsItem {
    public String id;
    public String href;
}
