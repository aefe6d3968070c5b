/*
 * Manages one shared Spotify session for the app. It swaps a login code or a stored refresh token
 * for an access token over Retrofit, and keeps the tokens, their expiry, the user ID and a target
 * playlist ID in GameUtils preferences. With those it makes authenticated calls to find or create
 * that playlist, follow playlists, and add or remove tracks. Every network call is enqueued
 * asynchronously, and most outcomes reach registered SpotifyControllerListener objects held
 * through weak references. After a login code is exchanged, getUserDetails and, if needed,
 * requestPlaylists run, so the track calls have a user and playlist ID.
 */
package com.drarivex.contentbase.engine;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.engine.rest.SpotifyService;
import com.drarivex.contentbase.engine.rest.SpotifyServiceGenerator;
import com.drarivex.contentbase.engine.types.spotify.SpotifyCreatePlaylistItem;
import com.drarivex.contentbase.engine.types.spotify.SpotifyError;
import com.drarivex.contentbase.engine.types.spotify.SpotifyOAuthItem;
import com.drarivex.contentbase.engine.types.spotify.SpotifyPlaylistsItem;
import com.drarivex.contentbase.engine.types.spotify.SpotifyRemoveTracks;
import com.drarivex.contentbase.engine.types.spotify.SpotifyUserDetailsItem;
import com.drarivex.contentbase.ui.activities.SpotifyLoginActivity;
import com.drarivex.contentbase.ui.fragments.SpotifyCreatePlaylistDialogFragment;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.utils.AppUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * Obtained only through getInstance. The private constructor restores saved state from preferences
 * on first use and may start network calls at that point.
 */
public class SpotifyController {

    private static SpotifyController sInstance = null;
    /**
     * Weak references let activities or fragments register without being kept alive. Cleared
     * entries are skipped on each notification and pruned in addListener.
     */
    private ArrayList<WeakReference<SpotifyControllerListener>> mListeners;

    private String mPendingFollowIds;
    private String mPendingFollowType;

    /**
     * Preference keys. The two prefix keys are joined with a playlist or track ID to form one
     * boolean flag per ID, e.g. spotify_added_track_ followed by the track ID.
     */
    private final String VALUE_USER_ID = "spotify_user_id";
    private final String VALUE_ACCESS_TOKEN = "spotify_access_token";
    private final String VALUE_REFRESH_TOKEN = "spotify_refresh_token";
    private final String VALUE_PLAYLIST_ID = "spotify_playlist_id";
    private final String VALUE_FOLLOWING_ARTIST_PREFIX = "spotify_following_artist_";
    private final String VALUE_TRACK_ADDED_PREFIX = "spotify_added_track_";
    private final String VALUES_TOKEN_EXPIRY = "spotify_token_expiry";

    private String mUserId;
    private String mAccessToken;
    private String mPlayListId;
    /**
     * True while a token exchange or refresh is in flight. It is set before the request is
     * enqueued and cleared in its callbacks, and isConnecting exposes it.
     */
    private boolean mConnecting;

    /**
     * Runs once, when the holder class is initialized. Because it reads preferences and may start
     * a refresh or playlist lookup, the first getInstance call has these side effects.
     */
    private SpotifyController() {
        mListeners = new ArrayList<>();
        mUserId = "";
        mAccessToken = "";
        mPlayListId = "";
        mConnecting = false;
        mPendingFollowType = "";
        mPendingFollowIds = "";

        // An access token is loaded only when its stored expiry is still in the future. Otherwise
        // a refresh starts, and the token stays empty until the refresh callback sets it.
        mUserId = GameUtils.getStringPref(VALUE_USER_ID, "");
        mPlayListId = GameUtils.getStringPref(VALUE_PLAYLIST_ID, "");

        if (tokensExpired()) {
            mAccessToken = "";
            refreshTokens();
        } else {
            mAccessToken = GameUtils.getStringPref(VALUE_ACCESS_TOKEN, "");
        }

        // The playlist lookup starts here only when a live token was loaded. In the refresh branch
        // isLoggedIn is false at this point, so no lookup runs from the constructor.
        if (isLoggedIn() && !isPlaylistReady()) {
            requestPlaylists();
        }
    }

    private boolean tokensExpired() {
        // Expiry is stored in seconds since the epoch, and a missing value reads as 0, so with no
        // saved tokens this reports expired. Example: expiry 1,003,600 and now 1,003,601 seconds
        // gives true.
        long expiry = GameUtils.getLongPref(VALUES_TOKEN_EXPIRY, 0);
        return (System.currentTimeMillis() / 1000) > expiry ? true : false;
    }

    /**
     * Trades the stored refresh token for a new access token. On success handleReturnedTokens
     * stores it and sends handleLoginSuccess. On any failure every stored token is cleared and
     * listeners get handleLoggedOut.
     */
    private void refreshTokens() {
        // Token endpoints authenticate with the app's client ID and secret as Basic credentials,
        // not with a user's access token.
        SpotifyService service =
                SpotifyServiceGenerator.createServiceWithBasicAuth(SpotifyService.class,
                        Config.getString("spotify-client-id"),
                        Config.getString("spotify-client-secret"));

        String refresh_token = GameUtils.getStringPref(VALUE_REFRESH_TOKEN, "");

        // Without a refresh token the user must log in again. Listeners are told the session is
        // gone, and no request is made.
        if (refresh_token.isEmpty()) {
            notifyLoggedOut();
        } else {
            Call<SpotifyOAuthItem> serverRequest =
                    service.spotifyRefreshToken("refresh_token", refresh_token);

            mConnecting = true;
            AppAnalytics.getInstance().onLogEvent("SpotifyController: Call token refresh started");
            serverRequest.enqueue(new Callback<SpotifyOAuthItem>() {
                @Override
                public void onResponse(Call<SpotifyOAuthItem> call, Response<SpotifyOAuthItem> response) {
                    if (response.isSuccessful()) {
                        AppAnalytics.getInstance().onLogEvent("SpotifyController: Call token completed");
                        handleReturnedTokens(response);
                        mConnecting = false;
                    } else {
                        AppAnalytics.getInstance().onLogEvent("SpotifyController: Call token refresh failed");
                        // Non-2xx replies are passed to onFailure, so an HTTP error and a network
                        // error end the same way.
                        onFailure(call, new Throwable("Error response: " + response.code() + " " + response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<SpotifyOAuthItem> call, Throwable t) {
                    AppAnalytics.getInstance().onLogEvent("SpotifyController: Call token refresh failed");
                    //Remove all authentication details
                    clearAllTokens();
                    // clearAllTokens zeroed the stored expiry, so isLoggedIn reports false even
                    // though mAccessToken in memory is not reset here.
                    notifyLoggedOut();
                    mConnecting = false;
                }
            });
        }
    }

    // Utilities
    // Check if the logging in was a success
    public boolean isLoggedIn() {
        // Both checks are needed, because a token string can still be held in memory after its
        // saved expiry has passed or been zeroed by a failed refresh.
        return !mAccessToken.isEmpty() && !tokensExpired();
    }

    /**
     * Only says that an ID is stored, not that the playlist still exists on Spotify.
     */
    public boolean isPlaylistReady() {
        return !mPlayListId.isEmpty();
    }

    /**
     * Fetches the user's playlists with the current token and looks for one named like the
     * configured spotify-playlist value, ignoring case. On a match its ID becomes mPlayListId and
     * is saved. Listeners then get handlePlaylistLookupCompleted, with whether a match was found,
     * or handlePlaylistLookupFailed on error.
     */
    public void requestPlaylists() {
        SpotifyService service =
                SpotifyServiceGenerator.createService(SpotifyService.class, mAccessToken);

        Call<SpotifyPlaylistsItem> serverRequest =
                service.spotifyPlaylists();

        AppAnalytics.getInstance().onLogEvent("SpotifyController: Call request playlists started");
        serverRequest.enqueue(new Callback<SpotifyPlaylistsItem>() {
            @Override
            public void onResponse(Call<SpotifyPlaylistsItem> call, Response<SpotifyPlaylistsItem> response) {
                if (!response.isSuccessful()) {
                    AppAnalytics.getInstance().onLogEvent("SpotifyController: Call request playlists failed");

                    // Handle failure
                    if (isAuthFailure(response.code()))
                        authenticationFailure();

                    // An auth failure has already reset the session and started re-authentication.
                    // Any non-2xx reply is still reported to listeners as a lookup failure through
                    // onFailure.
                    onFailure(call, new Throwable("Error " + response.code() + " " + response.errorBody()));
                } else {
                    // Look for the required playlist
                    boolean playlist_found = false;

                    SpotifyPlaylistsItem playlists = response.body();
                    if (playlists != null) {
                        // The loop keeps going after a match, so if several playlists match, the
                        // last one in the returned list wins. Each listed playlist ID also gets
                        // its following flag set, which isFollowingPlaylist later reads.
                        for (SpotifyPlaylistsItem.PlaylistItem item : playlists.items) {
                            if (item.name.equalsIgnoreCase(Config.getString("spotify-playlist"))) {
                                mPlayListId = item.id;
                                GameUtils.saveStringPref(VALUE_PLAYLIST_ID, mPlayListId);
                                playlist_found = true;
                            }
                            // Set every ID to true for following
                            GameUtils.saveBooleanPref(VALUE_FOLLOWING_ARTIST_PREFIX + item.id, true);
                        }
                    }

                    AppAnalytics.getInstance().onLogEvent("SpotifyController: Call request playlists completed");
                    for (WeakReference<SpotifyControllerListener> l : mListeners) {
                        if (l.get() != null) {
                            l.get().handlePlaylistLookupCompleted(playlist_found);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<SpotifyPlaylistsItem> call, Throwable t) {
                AppAnalytics.getInstance().onLogEvent("SpotifyController: Call request playlists failed");
                for (WeakReference<SpotifyControllerListener> l : mListeners) {
                    if (l.get() != null) {
                        l.get().handlePlaylistLookupFailed();
                    }
                }
            }
        });
    }

    /**
     * Sends handleLoggedOut to each live listener. Cleared references are skipped here, not
     * removed.
     */
    private void notifyLoggedOut() {
        for (WeakReference<SpotifyControllerListener> l : mListeners) {
            if (l.get() != null)
                l.get().handleLoggedOut();
        }
    }

    /**
     * Stores the new access token and its absolute expiry. The refresh token is replaced only when
     * the reply includes one, so a refresh reply without it keeps the old one. Listeners then get
     * handleLoginSuccess.
     */
    private void handleReturnedTokens(Response<SpotifyOAuthItem> response) {
        SpotifyOAuthItem tokens = response.body();
        mAccessToken = tokens.access_token;

        String refresh_token = tokens.refresh_token;

        GameUtils.saveStringPref(VALUE_ACCESS_TOKEN, mAccessToken);
        if (refresh_token != null)
            GameUtils.saveStringPref(VALUE_REFRESH_TOKEN, refresh_token);

        // Store the token expiry time in seconds
        long expiry_time = (System.currentTimeMillis() / 1000) + tokens.expires_in;
        // Example: now 1,000,000 s and expires_in 3600 gives a saved expiry of 1,003,600.
        GameUtils.saveLongPref(VALUES_TOKEN_EXPIRY, expiry_time);

        for (WeakReference<SpotifyControllerListener> l : mListeners) {
            if (l.get() != null)
                l.get().handleLoginSuccess();
        }
        mConnecting = false;
    }

    /**
     * Zeroing the expiry makes tokensExpired and isLoggedIn treat the session as ended, whatever
     * token string is still held in memory.
     */
    private void clearAllTokens() {
        GameUtils.saveLongPref(VALUES_TOKEN_EXPIRY, 0);
        GameUtils.saveStringPref(VALUE_REFRESH_TOKEN, "");
        GameUtils.saveStringPref(VALUE_ACCESS_TOKEN, "");
    }

    // Interface
    public interface SpotifyControllerListener {
        /**
         * Sent after tokens are stored from a login or refresh, or when authenticate finds a held
         * token with more than an hour left.
         */
        void handleLoginSuccess();

        void handleLoggedOut();

        void handlePlaylistCreateCompleted();

        void handlePlaylistCreateFailed();

        /**
         * playlist_found is false when the lookup succeeded but no playlist name matched the
         * configured one.
         */
        void handlePlaylistLookupCompleted(boolean playlist_found);

        void handlePlaylistLookupFailed();

        void handleFollowArtistPlaylistCompleted();

        void handleFollowArtistPlaylistFailed();

        void handleAddTrackCompleted();

        void handleAddTrackFailed();

        void handleRemoveTrackCompleted();

        void handleRemoveTrackFailed();
    }

    // Singleton object
    private static class SpotifyControllerHolder {
        /**
         * In the holder idiom, the JVM initializes this nested class, and so builds the
         * controller, once, on the first getInstance call.
         */
        static SpotifyController sInstance = new SpotifyController();
    }

    public static SpotifyController getInstance() {
        return SpotifyControllerHolder.sInstance;
    }

    /**
     * Dead references are pruned first. The listener is then added only if the same instance is
     * not already registered, so repeated calls do not duplicate notifications.
     */
    public void addListener(SpotifyControllerListener l) {
        cleanupListeners();
        for (WeakReference<SpotifyControllerListener> listener : mListeners) {
            if (listener.get() == l)
                return;
        }
        mListeners.add(new WeakReference<>(l));
    }

    private void cleanupListeners() {
        // Walks backwards so that removing an entry does not shift the indices still to be
        // visited. With three entries it checks indices 2, 1, 0.
        for (int i = mListeners.size(); i > 0; i--) {
            WeakReference<SpotifyControllerListener> l = mListeners.get(i - 1);

            if (l.get() == null) {
                mListeners.remove(i - 1);
            }
        }
    }

    public void removeListener(SpotifyControllerListener l) {
        Utils.removeWeakReference(mListeners, l);
    }

    // Log the user in
    public void loginSpotify() {
        // authenticate prefers, in this order: reusing a live token, refreshing, and opening the
        // login screen.
        authenticate();
    }

    // Log the user out and clear the access token
    public void logoutSpotify() {
        //Forget everything except the refresh token
        GameUtils.saveLongPref(VALUES_TOKEN_EXPIRY, 0);
        // The refresh token is kept, so a later authenticate can restore the session through
        // refreshTokens without showing the login screen.
        GameUtils.saveStringPref(VALUE_ACCESS_TOKEN, "");
        mAccessToken = "";
        notifyLoggedOut();
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /**
     * True once followArtistPlaylist succeeded for this ID, or once the ID appeared in a
     * requestPlaylists result.
     */
    public boolean isFollowingPlaylist(String playlist_id) {
        return GameUtils.getBooleanPref(VALUE_FOLLOWING_ARTIST_PREFIX + playlist_id, false);
    }

    /**
     * Follows the playlist owned by owner_id. On success the per-playlist flag is set so
     * isFollowingPlaylist reports true, and listeners get handleFollowArtistPlaylistCompleted.
     */
    public void followArtistPlaylist(String owner_id, final String playlist_id) {
        SpotifyService service =
                SpotifyServiceGenerator.createService(SpotifyService.class, mAccessToken);

        Call<Void> serverRequest =
                service.spotifyFollowArtistPlaylist(owner_id, playlist_id);

        serverRequest.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {

                    // Handle failure
                    if (isAuthFailure(response.code()))
                        authenticationFailure();

                    // The Spotify error body is decoded only to log its message. The failure
                    // itself is still reported through onFailure.
                    SpotifyError error = parseError(response);
                    Log.debug(SpotifyController.class, "error message : " + error.error.message);
                    onFailure(call, new Throwable("Error " + response.code() + " " + response.errorBody()));
                } else {
                    //Follow completed, set preference to true
                    GameUtils.saveBooleanPref(VALUE_FOLLOWING_ARTIST_PREFIX + playlist_id, true);
                    for (WeakReference<SpotifyControllerListener> l : mListeners) {
                        if (l.get() != null) {
                            l.get().handleFollowArtistPlaylistCompleted();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.error(SpotifyController.class, "followArtistPlaylist error : " + t.getMessage());
                for (WeakReference<SpotifyControllerListener> l : mListeners) {
                    if (l.get() != null) {
                        l.get().handleFollowArtistPlaylistFailed();
                    }
                }
            }
        });
    }

    /**
     * Opens the configured store URL from the application context. Starting an activity from a
     * non-activity context requires FLAG_ACTIVITY_NEW_TASK.
     */
    public void getSpotify() {
        Context ctx = AppContextProvider.getContext();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(Config.getString("spotify-playstore-url")));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(browserIntent);
    }

    // Simple implementation to parse the code from the URL
    public void parseNewLoginCode(String url) {
        // Unregistered parameters must be allowed, or the sanitizer would ignore the code
        // parameter, which was never registered with it.
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseUrl(url);
        String code = sanitizer.getValue("code");
        // Anything after a # is a URL fragment, not part of the code. For example, abc123#frag
        // becomes abc123 before the exchange.
        if (code != null) {
            // Remove the #
            if (code.indexOf('#') >= 0)
                code = code.substring(0, code.indexOf('#'));

            requestOAuth(code);
        } else {
            // A redirect URL without a code parameter ends the attempt as logged out.
            notifyLoggedOut();
        }
    }

    // HTTP Requests

    // Exchange the code for an access token
    private void requestOAuth(String spotify_code) {
        // Exchanges a one-time authorization code for tokens. The configured spotify-redirect
        // value is sent because the token endpoint checks it against the redirect used when the
        // code was issued.
        SpotifyService service =
                SpotifyServiceGenerator.createServiceWithBasicAuth(SpotifyService.class,
                        Config.getString("spotify-client-id"), Config.getString("spotify-client-secret"));

        Call<SpotifyOAuthItem> serverRequest =
                service.spotifyAuthenticate("authorization_code", spotify_code,
                        Config.getString("spotify-redirect"));

        mConnecting = true;
        AppAnalytics.getInstance().onLogEvent("SpotifyController: Call request oauth started");
        serverRequest.enqueue(new Callback<SpotifyOAuthItem>() {
            @Override
            public void onResponse(Call<SpotifyOAuthItem> call, Response<SpotifyOAuthItem> response) {
                if (response.isSuccessful()) {
                    AppAnalytics.getInstance().onLogEvent("SpotifyController: Call request oauth completed");
                    // Store the token in shared preferences
                    handleReturnedTokens(response);
                    mConnecting = false;

                    // Request User information
                    getUserDetails();
                    // Both follow-up calls read mAccessToken, which handleReturnedTokens has just
                    // set. The playlist lookup is skipped when a playlist ID is already saved.
                    if (!isPlaylistReady()) {
                        requestPlaylists();
                    }
                } else {
                    AppAnalytics.getInstance().onLogEvent("SpotifyController: Call request oauth failed");
                    onFailure(call, new Throwable("Error response: " + response.code() + " " + response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<SpotifyOAuthItem> call, Throwable t) {
                AppAnalytics.getInstance().onLogEvent("SpotifyController: Call request oauth failed");
                notifyLoggedOut();
                mConnecting = false;
            }
        });
    }

    // Lookup the user details (ID)
    public void getUserDetails() {
        // Stores the account's ID, which createPlaylist, addTrack and removeTracks put in their
        // request paths. Failures reach no listener; only the analytics event records them.
        SpotifyService service =
                SpotifyServiceGenerator.createService(SpotifyService.class, mAccessToken);

        Call<SpotifyUserDetailsItem> serverRequest = service.spotifyUserDetails();
        AppAnalytics.getInstance().onLogEvent("SpotifyController: Call request user details started");
        serverRequest.enqueue(new Callback<SpotifyUserDetailsItem>() {
            @Override
            public void onResponse(Call<SpotifyUserDetailsItem> call, Response<SpotifyUserDetailsItem> response) {
                if (!response.isSuccessful()) {
                    AppAnalytics.getInstance().onLogEvent("SpotifyController: Call request user details failed");
                    // Handle failure
                    if (isAuthFailure(response.code()))
                        authenticationFailure();

                    onFailure(call, new Throwable("Error " + response.code() + " " + response.errorBody()));
                } else {
                    // Store the user ID
                    SpotifyUserDetailsItem details = response.body();
                    mUserId = details.id;
                    GameUtils.saveStringPref(VALUE_USER_ID, mUserId);
                    AppAnalytics.getInstance().onLogEvent("SpotifyController: Call request user details completed");
                }
            }

            @Override
            public void onFailure(Call<SpotifyUserDetailsItem> call, Throwable t) {
                AppAnalytics.getInstance().onLogEvent("SpotifyController: Call request user details failed");
            }
        });
    }

    /**
     * 401 means the token is missing or expired, and 403 that it is refused. Callers treat both as
     * a reason to reset the session and re-authenticate.
     */
    private boolean isAuthFailure(int status) {
        return status == 401 || status == 403;
    }

    /**
     * Listeners first get handleLoggedOut. authenticate then chooses between reusing the in-memory
     * token, refreshing, or opening SpotifyLoginActivity.
     */
    private void authenticationFailure() {
        notifyLoggedOut();
        // Try to reauthenticate
        authenticate();
    }

    /**
     * Prefers, in order: a held token with more than an hour left, for which listeners just get
     * handleLoginSuccess; a refresh with the stored refresh token; and finally
     * SpotifyLoginActivity.
     */
    public void authenticate() {
        // Check if we have a valid token still
        if (!mAccessToken.isEmpty()) {
            long expiry = GameUtils.getLongPref(VALUES_TOKEN_EXPIRY, 0);

            // Check if we have a valid token (with grace of an hour)
            long curTime = System.currentTimeMillis() / 1000;
            // One hour of grace. With expiry 1,003,600 and now 1,000,000, curTime becomes
            // 1,003,600, which is not below expiry, so the token is refreshed instead of reused.
            curTime += 60 * 60;
            if (curTime < expiry) {
                notifyLogin();
                return;
            }
        }

        // If we have a refresh token, try that
        String refresh_token = GameUtils.getStringPref(VALUE_REFRESH_TOKEN, "");
        if (!refresh_token.isEmpty()) {
            refreshTokens();
        } else {
            // Get the user to login
            Context ctx = AppContextProvider.getContext();
            // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
            Intent i = new Intent(ctx, SpotifyLoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        }
    }

    /**
     * Uses the same callback as a fresh token exchange, so listeners see no difference between a
     * reused token and a new one.
     */
    private void notifyLogin() {
        for (WeakReference<SpotifyControllerListener> l : mListeners) {
            if (l.get() != null)
                l.get().handleLoginSuccess();
        }
    }

    // Create the new playlist
    public void createPlaylist(String name, boolean is_public, final SpotifyCreatePlaylistDialogFragment.SpotifyCreatePlaylistAlertListener listener, String trackUris) {
        // Creates a playlist under mUserId, so getUserDetails must have stored the ID first. On
        // success the new playlist replaces mPlayListId and is saved. All listeners get
        // handlePlaylistCreateCompleted, then the optional dialog listener gets onPlaylistCreated.
        SpotifyService service =
                SpotifyServiceGenerator.createService(SpotifyService.class, mAccessToken);

        // Build item
        SpotifyCreatePlaylistItem item = new SpotifyCreatePlaylistItem(name, is_public);
        Call<SpotifyPlaylistsItem.PlaylistItem> serverRequest =
                service.spotifyCreatePlaylist(mUserId, item);

        AppAnalytics.getInstance().onLogEvent("SpotifyController: Call create new playlist started");
        serverRequest.enqueue(new Callback<SpotifyPlaylistsItem.PlaylistItem>() {
            @Override
            public void onResponse(Call<SpotifyPlaylistsItem.PlaylistItem> call, Response<SpotifyPlaylistsItem.PlaylistItem> response) {
                if (!response.isSuccessful()) {
                    AppAnalytics.getInstance().onLogEvent("SpotifyController: Call create new playlist failed");

                    // Handle failure
                    if (isAuthFailure(response.code()))
                        authenticationFailure();

                    onFailure(call, new Throwable("Error: " + response.code() + " " + response.errorBody()));
                } else {
                    AppAnalytics.getInstance().onLogEvent("SpotifyController: Call create new playlist completed");
                    // The new playlist is the one tracks are added to from now on.
                    mPlayListId = response.body().id;
                    GameUtils.saveStringPref(VALUE_PLAYLIST_ID, mPlayListId);
                    for (WeakReference<SpotifyControllerListener> l : mListeners) {
                        if (l.get() != null) {
                            l.get().handlePlaylistCreateCompleted();
                        }
                    }

                    // The dialog listener is optional and is told only on success. Failures reach
                    // registered controller listeners alone.
                    if (listener != null)
                        listener.onPlaylistCreated();

                }
            }

            @Override
            public void onFailure(Call<SpotifyPlaylistsItem.PlaylistItem> call, Throwable t) {
                AppAnalytics.getInstance().onLogEvent("SpotifyController: Call create new playlist failed");
                for (WeakReference<SpotifyControllerListener> l : mListeners) {
                    if (l.get() != null) {
                        l.get().handlePlaylistCreateFailed();
                    }
                }
            }
        });
    }

    /**
     * Adds one track, given as a bare ID, to the saved playlist. Example: 4abc is sent as
     * spotify:track:4abc, and on success the flag spotify_added_track_4abc is set so
     * isTrackAdded("4abc") returns true.
     */
    public void addTrack(final String uris) {
        SpotifyService service =
                SpotifyServiceGenerator.createService(SpotifyService.class, mAccessToken);

        String urisWithPrefix = "spotify:track:" + uris;

        Call<ResponseBody> serverRequest =
                service.spotifyAddTrack(mUserId, mPlayListId, urisWithPrefix);

        AppAnalytics.getInstance().onLogEvent("SpotifyController: Call get followed artists started");
        serverRequest.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    AppAnalytics.getInstance().onLogEvent("SpotifyController: Call get followed artists failed");

                    // Handle failure
                    if (isAuthFailure(response.code()))
                        authenticationFailure();

                    onFailure(call, new Throwable("Error: " + response.code() + " " + response.errorBody()));
                } else {
                    AppAnalytics.getInstance().onLogEvent("SpotifyController: Call get followed artists completed");
                    GameUtils.saveBooleanPref(VALUE_TRACK_ADDED_PREFIX + uris, true);
                    for (WeakReference<SpotifyControllerListener> l : mListeners) {
                        if (l.get() != null) {
                            l.get().handleAddTrackCompleted();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                for (WeakReference<SpotifyControllerListener> l : mListeners) {
                    {
                        AppAnalytics.getInstance().onLogEvent("SpotifyController: Call get followed artists failed");
                        if (l.get() != null) {
                            l.get().handleAddTrackFailed();
                        }
                    }
                }
            }
        });
    }

    /**
     * Takes comma-separated bare track IDs. For example, a,b is sent as one request removing
     * spotify:track:a and spotify:track:b from the saved playlist. Each ID's added flag is cleared
     * only after the server accepts the request.
     */
    public void removeTracks(final String uris) {
        SpotifyRemoveTracks toRemove = new SpotifyRemoveTracks();

        // Declared final so the callback can clear the flags for exactly the IDs that were sent.
        final String urisArray[] = uris.split(",");
        for (String s : urisArray) {
            // Add a track entry with the full Spotify track URI
            SpotifyRemoveTracks.TrackId trackId = new SpotifyRemoveTracks.TrackId();
            trackId.uri = "spotify:track:" + s;
            toRemove.tracks.add(trackId);
        }

        SpotifyService service =
                SpotifyServiceGenerator.createService(SpotifyService.class, mAccessToken);

        Call<ResponseBody> serverRequest =
                service.spotifyRemoveTrack(mUserId, mPlayListId, toRemove);

        serverRequest.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    // Handle failure
                    if (isAuthFailure(response.code()))
                        authenticationFailure();

                    onFailure(call, new Throwable("Error: " + response.code() + " " + response.errorBody()));
                } else {
                    // Remove flags
                    for (String s : urisArray)
                        GameUtils.saveBooleanPref(VALUE_TRACK_ADDED_PREFIX + s, false);
                    for (WeakReference<SpotifyControllerListener> l : mListeners) {
                        if (l.get() != null) {
                            l.get().handleRemoveTrackCompleted();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                for (WeakReference<SpotifyControllerListener> l : mListeners) {
                    if (l.get() != null) {
                        l.get().handleRemoveTrackFailed();
                    }
                }
            }
        });
    }

    /**
     * Reads the flag written by addTrack and cleared by removeTracks. The key uses the bare ID,
     * not the spotify:track: form.
     */
    public boolean isTrackAdded(String uri) {
        return GameUtils.getBooleanPref(VALUE_TRACK_ADDED_PREFIX + uri, false);
    }

    /**
     * Shows the create-playlist dialog on the current activity, which must be a FragmentActivity.
     * With no current activity, or one of another type, it returns without showing anything.
     */
    public static void showSpotifyCreatePlaylistAlert(final String title, final SpotifyCreatePlaylistDialogFragment.SpotifyCreatePlaylistAlertListener listener) {
        FragmentActivity curAct;
        try {
            curAct = (FragmentActivity) AppUtils.getCurrentActivity();
            if (curAct == null)
                return;
        } catch (ClassCastException castException) {
            Log.error(SpotifyController.class, "Activity wasn't FragmentActivity");
            return;
        }

        final FragmentActivity finalCurAct = curAct;
        // Fragment transactions must run on the main thread, so the work is posted to the
        // activity's UI thread, whatever thread calls this.
        curAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = finalCurAct.getSupportFragmentManager();

                // DialogFragment.show() will take care of adding the fragment
                // in a transaction. We also want to remove any currently showing
                // dialog, so make our own transaction and take care of that here.
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("SPOTIFY_DIALOG_FRAG");
                if (prev != null) {
                    ft.remove(prev);
                }
                // Adding the transaction to the back stack means the back button pops it, along
                // with the dialog it shows.
                ft.addToBackStack(null);

                // Create and show the dialog.
                SpotifyCreatePlaylistDialogFragment spotifyDialogFrag = SpotifyCreatePlaylistDialogFragment.newInstance(title);
                spotifyDialogFrag.setListener(listener);

                try {
                    // show commits the transaction. Committing after the activity has saved its
                    // state throws IllegalStateException, which is caught and logged, so the
                    // dialog is skipped.
                    if (!spotifyDialogFrag.isAdded() && !(spotifyDialogFrag.getDialog() != null && spotifyDialogFrag.getDialog().isShowing())) {
                        spotifyDialogFrag.show(ft, "SPOTIFY_DIALOG_FRAG");
                    }
                } catch (IllegalStateException e) {
                    Log.error(SpotifyController.class, "couldn't show spotify dialog" + e.getMessage());
                }
            }
        });
    }

    /**
     * Tries the Spotify app first by fixing the intent's package. If it is not installed,
     * startActivity throws ActivityNotFoundException and the same URI is opened without a package
     * by whatever app handles it.
     */
    public static void openInSpotifyApp(String external_url) {
        Activity curAct = AppUtils.getCurrentActivity();
        if (curAct != null && external_url != null && !external_url.isEmpty()) {
            // Spotify tracking
            String postfix = Config.getString("spotify-tracking");

            // The configured spotify-tracking text is appended to the URL as is, so it must carry
            // its own separator, such as ? or &.
            Uri uri = Uri.parse(external_url + postfix);
            Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
            likeIng.setPackage("com.spotify.music");

            try {
                curAct.startActivity(likeIng);
            } catch (ActivityNotFoundException e) {
                // Continue with web
                curAct.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(external_url + postfix)));
            }
        }
    }

    /**
     * Decodes a failed response's error body into SpotifyError with Retrofit's converter for that
     * type. If reading the body throws IOException, an empty SpotifyError is returned instead.
     */
    public static SpotifyError parseError(Response<?> response) {
        SpotifyError e;
        if (SpotifyServiceGenerator.retrofit() == null) {
            Log.debug(SpotifyController.class, "Could not parse error as retrofit is null");
        }
        Converter<ResponseBody, SpotifyError> converter =
                SpotifyServiceGenerator.retrofit()
                        .responseBodyConverter(SpotifyError.class, new Annotation[0]);

        try {
            e = converter.convert(response.errorBody());
        } catch (IOException ioException) {
            e = new SpotifyError();
        }
        return e;
    }
}
