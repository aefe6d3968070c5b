/*
 * Holds an OAuth token response: an access token, its lifetime and a refresh token.
 */
package com.drarivex.contentbase.engine.types.spotify;

public class SpotifyOAuthItem {
    public String access_token;
    public Integer expires_in;
    public String refresh_token;
}
