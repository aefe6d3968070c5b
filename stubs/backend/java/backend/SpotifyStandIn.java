package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Spotify's accounts service (sign-in page and token endpoint) and the parts of its Web
 * API the app calls, served under /spotify-api/ of the stand-in backend: the config's
 * spotify-accounts-url is {base}/spotify-api/accounts/ and spotify-api-url {base}/spotify-api/v1/.
 * One user ("standin_spotify_user") signs in. It keeps the playlists the user makes, their tracks and
 * the playlists the user follows.
 */
public class SpotifyStandIn implements HttpHandler {

    public static final String PREFIX = "/spotify-api/";
    public static final String USER_ID = "standin_spotify_user";

    private static final Set<String> sCodes = new HashSet<>();
    private static final Set<String> sTokens = new HashSet<>();
    private static final Map<String, JSONObject> sPlaylists = new LinkedHashMap<>();
    private static final Map<String, List<String>> sTracks = new LinkedHashMap<>();
    private static final Set<String> sFollowed = new HashSet<>();
    private static int sNext = 1;

    public static synchronized void reset() {
        sCodes.clear();
        sTokens.clear();
        sPlaylists.clear();
        sTracks.clear();
        sFollowed.clear();
    }

    /** The track URIs of each playlist tracks have been added to. */
    public static synchronized Map<String, List<String>> tracks() {
        Map<String, List<String>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : sTracks.entrySet()) {
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return copy;
    }

    public static synchronized Set<String> followed() {
        return new HashSet<>(sFollowed);
    }

    private static final Pattern TRACKS = Pattern.compile("v1/users/[^/]+/playlists/([^/]+)/tracks");
    private static final Pattern FOLLOWERS = Pattern.compile("v1/users/[^/]+/playlists/([^/]+)/followers");
    private static final Pattern PLAYLISTS = Pattern.compile("v1/users/([^/]+)/playlists");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        String method = ex.getRequestMethod();
        String body = new String(TwitterStandIn.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        Matcher m;
        try {
            synchronized (SpotifyStandIn.class) {
                if (path.equals("accounts/authorize")) {
                    // The user always agrees: back to the app's redirect with a new code.
                    String code = "code-" + sNext++;
                    sCodes.add(code);
                    ex.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code);
                    TwitterStandIn.send(ex, 302, "text/plain", "");
                    return;
                }
                if (path.equals("accounts/api/token")) {
                    Map<String, String> f = form(body);
                    String client = auth.startsWith("Basic ")
                            ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) : "";
                    boolean granted = client.contains(":") && ("refresh_token".equals(f.get("grant_type"))
                            ? String.valueOf(f.get("refresh_token")).startsWith("refresh-") : sCodes.remove(f.get("code")));
                    if (!granted) {
                        TwitterStandIn.send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                        return;
                    }
                    String token = "token-" + sNext++;
                    sTokens.add(token);
                    TwitterStandIn.send(ex, 200, "application/json", new JSONObject().put("access_token", token)
                            .put("token_type", "Bearer").put("expires_in", 3600 * 24).put("refresh_token", "refresh-" + token).toString());
                    return;
                }
                if (!auth.startsWith("Bearer ") || !sTokens.contains(auth.substring(7))) {
                    TwitterStandIn.send(ex, 401, "application/json", new JSONObject().put("error",
                            new JSONObject().put("status", 401).put("message", "Invalid access token")).toString());
                    return;
                }
                Object answer;
                if (path.equals("v1/me")) {
                    answer = new JSONObject().put("id", USER_ID).put("href", PREFIX + "v1/users/" + USER_ID);
                } else if (path.equals("v1/me/playlists")) {
                    answer = new JSONObject().put("items", new JSONArray(sPlaylists.values()));
                } else if ((m = TRACKS.matcher(path)).matches()) {
                    List<String> tracks = sTracks.computeIfAbsent(m.group(1), k -> new ArrayList<>());
                    if (method.equals("POST")) {
                        for (String uri : query.get("uris").split(",")) {
                            tracks.add(uri);
                        }
                    } else {
                        JSONArray removed = new JSONObject(body).getJSONArray("tracks");
                        for (int i = 0; i < removed.length(); i++) {
                            tracks.remove(removed.getJSONObject(i).getString("uri"));
                        }
                    }
                    answer = new JSONObject().put("snapshot_id", "snapshot-" + sNext++);
                } else if ((m = FOLLOWERS.matcher(path)).matches()) {
                    if (method.equals("PUT")) {
                        sFollowed.add(m.group(1));
                    } else {
                        sFollowed.remove(m.group(1));
                    }
                    answer = "";
                } else if ((m = PLAYLISTS.matcher(path)).matches() && method.equals("POST")) {
                    JSONObject asked = new JSONObject(body);
                    String id = "playlist-" + sNext++;
                    JSONObject playlist = new JSONObject().put("id", id).put("name", asked.getString("name"))
                            .put("public", asked.optBoolean("public")).put("href", PREFIX + "v1/playlists/" + id);
                    sPlaylists.put(id, playlist);
                    answer = playlist;
                } else {
                    TwitterStandIn.send(ex, 404, "application/json", "{\"error\":{\"status\":404,\"message\":\"Not found\"}}");
                    return;
                }
                TwitterStandIn.send(ex, 200, "application/json", answer.toString());
            }
        } catch (Exception e) {
            TwitterStandIn.send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
