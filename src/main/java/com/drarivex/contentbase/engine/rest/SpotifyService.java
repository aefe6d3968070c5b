/*
 * Retrofit interface for Spotify's account and Web API calls: obtaining and refreshing tokens,
 * reading the user's profile and playlists, creating playlists, paging, adding and removing
 * tracks, following and unfollowing playlists, and fetching a feed. Relative paths resolve against
 * the Retrofit base URL, while the token calls use absolute URLs that override it.
 */
package com.drarivex.contentbase.engine.rest;

import com.drarivex.contentbase.engine.types.spotify.SpotifyCreatePlaylistItem;
import com.drarivex.contentbase.engine.types.spotify.SpotifyOAuthItem;
import com.drarivex.contentbase.engine.types.spotify.SpotifyPlaylistTracks;
import com.drarivex.contentbase.engine.types.spotify.SpotifyPlaylistsItem;
import com.drarivex.contentbase.engine.types.spotify.SpotifyRemoveTracks;
import com.drarivex.contentbase.engine.types.spotify.SpotifyTracksItem;
import com.drarivex.contentbase.engine.types.spotify.SpotifyUserDetailsItem;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface SpotifyService {


    /**
     * Form-encoded POST exchanging an authorization code for tokens; grant_type, code and
     * redirect_uri are sent as form fields.
     */
    @FormUrlEncoded
    @POST("https://accounts.spotify.com/api/token")
    Call<SpotifyOAuthItem> spotifyAuthenticate(@Field("grant_type") String grant_type,
                                               @Field("code") String code,
                                               @Field("redirect_uri") String uri);


    /**
     * Same token endpoint, sending a refresh_token field with the given grant_type to obtain a new
     * access token.
     */
    @FormUrlEncoded
    @POST("https://accounts.spotify.com/api/token")
    Call<SpotifyOAuthItem> spotifyRefreshToken(@Field("grant_type") String grant_type,
                                               @Field("refresh_token") String token);

    /**
     * The limit of 50 is fixed in the path, so only the first 50 playlists come back from one
     * call.
     */
    @GET("me/playlists?limit=50")
    Call<SpotifyPlaylistsItem> spotifyPlaylists();


    /**
     * Serializes the SpotifyCreatePlaylistItem as the JSON body and substitutes the user id into
     * the path.
     */
    @Headers("Content-Type: application/json")
    @POST("users/{id}/playlists")
    Call<SpotifyPlaylistsItem.PlaylistItem> spotifyCreatePlaylist(@Path("id") String id,
                                      @Body SpotifyCreatePlaylistItem item);


    /**
     * Pages through a playlist's tracks; limit and offset are sent as query strings, so limit "50"
     * with offset "100" asks for items 101 to 150.
     */
    @GET("users/{user_id}/playlists/{playlist_id}/tracks")
    Call<SpotifyPlaylistTracks> spotifyGetTracks(@Path("user_id") String user_id,
                        @Path("playlist_id") String playlist_id,
                        @Query("limit") String limit,
                        @Query("offset") String offset);

    /**
     * Track URIs travel in the uris query parameter instead of a request body.
     */
    @POST("users/{user_id}/playlists/{playlist_id}/tracks")
    Call<ResponseBody> spotifyAddTrack(@Path("user_id") String user_id,
                                       @Path("playlist_id") String playlist_id,
                                       @Query("uris") String uris);

    @Headers("Content-Type: application/json")
    @HTTP(method = "DELETE", path = "users/{user_id}/playlists/{playlist_id}/tracks", hasBody = true)
    Call<ResponseBody> spotifyRemoveTrack(@Path("user_id") String user_id,
                                       @Path("playlist_id") String playlist_id,
                                       @Body SpotifyRemoveTracks body);

    /**
     * Call<Void> discards any response body; success shows only in the HTTP status.
     */
    @PUT("users/{owner_id}/playlists/{playlist_id}/followers")
    Call<Void> spotifyFollowArtistPlaylist(@Path("owner_id") String owner_id,
                                         @Path("playlist_id") String playlist_id);

    /**
     * A DELETE on the followers path removes the current user as follower of the given playlist.
     */
    @DELETE("users/{owner_id}/playlists/{playlist_id}/followers")
    Call<ResponseBody> spotifyUnfollowPlaylist(@Path("owner_id") String owner_id,
                                      @Path("playlist_id") String playlist_id);

    /**
     * GETs the authenticated user's profile from the relative path me.
     */
    @GET("me")
    Call<SpotifyUserDetailsItem> spotifyUserDetails();

    @GET
    Call<SpotifyTracksItem> spotifyFeed(@Url String url);
}
