package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

/**
 * Stand-in for Twitter's sign-in (OAuth 1.0a) and REST API 1.1, which the app reaches through
 * twitter4j. Served under /twitter-api/ of the stand-in backend; configure(base) points twitter4j
 * there through its system properties. One user signs in ("standin_user"); the statuses it knows
 * are those of backend/tweets.json plus those the user posts. It keeps what the user does: posted
 * tweets, retweets, favourites and follows.
 */
public class TwitterStandIn implements HttpHandler {

    public static final String PREFIX = "/twitter-api/";
    public static final long USER_ID = 1000;
    public static final String SCREEN_NAME = "standin_user";

    private static final Map<Long, JSONObject> sStatuses = new LinkedHashMap<>();
    private static final Map<String, String> sCallbacks = new HashMap<>();
    private static final Map<String, String> sVerifiers = new HashMap<>();
    private static final Set<String> sAccessTokens = new LinkedHashSet<>();
    private static final List<JSONObject> sPosted = new ArrayList<>();
    private static final Set<Long> sRetweeted = new LinkedHashSet<>();
    private static final Set<Long> sFavourites = new LinkedHashSet<>();
    private static final Set<Long> sFriends = new LinkedHashSet<>();
    private static long sNextId = 9000000;

    /**
     * Points twitter4j at this stand-in: through its system properties for the configuration it
     * reads once per class loader, and on that configuration itself when an earlier test has
     * already made it.
     */
    public static void configure(String base) {
        String[][] urls = {{"restBaseURL", "RestBaseURL", "1.1/"}, {"oauth.requestTokenURL", "OAuthRequestTokenURL", "oauth/request_token"},
                {"oauth.authorizationURL", "OAuthAuthorizationURL", "oauth/authorize"}, {"oauth.accessTokenURL", "OAuthAccessTokenURL", "oauth/access_token"},
                {"oauth.authenticationURL", "OAuthAuthenticationURL", "oauth/authenticate"}};
        for (String[] url : urls) {
            System.setProperty("twitter4j." + url[0], base + PREFIX + url[2]);
        }
        Configuration conf = ConfigurationContext.getInstance();
        try {
            for (String[] url : urls) {
                Method set = Class.forName("twitter4j.conf.ConfigurationBase").getDeclaredMethod("set" + url[1], String.class);
                set.setAccessible(true);
                set.invoke(conf, base + PREFIX + url[2]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets everything the app has done. */
    public static synchronized void reset() {
        for (Map<?, ?> m : new Map<?, ?>[]{sStatuses, sCallbacks, sVerifiers}) {
            m.clear();
        }
        for (java.util.Collection<?> c : new java.util.Collection<?>[]{sAccessTokens, sPosted, sRetweeted, sFavourites, sFriends}) {
            c.clear();
        }
    }

    // ---- For tests: a signed-in user's token, and what the user has done ----

    /** An access token and its secret, as the sign-in hands them to the app. */
    public static synchronized String[] issueAccessToken() {
        String access = "access-" + (++sNextId);
        sAccessTokens.add(access);
        return new String[]{access, "secret-" + access};
    }

    public static synchronized List<JSONObject> posted() {
        return new ArrayList<>(sPosted);
    }

    public static synchronized Set<Long> retweeted() {
        return new LinkedHashSet<>(sRetweeted);
    }

    public static synchronized Set<Long> favourites() {
        return new LinkedHashSet<>(sFavourites);
    }

    public static synchronized Set<Long> friends() {
        return new LinkedHashSet<>(sFriends);
    }

    private static final Pattern ID_PATH = Pattern.compile("statuses/(show|retweet|destroy)/(\\d+)\\.json");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> params = Backend.form(ex.getRequestURI().getRawQuery());
        params.putAll(Backend.form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        // OAuth parameters come in the Authorization header or, as twitter4j sends the callback and
        // the verifier, among the form parameters.
        Map<String, String> oauth = oauthParams(ex.getRequestHeaders().getFirst("Authorization"));
        for (Map.Entry<String, String> e : params.entrySet()) {
            oauth.putIfAbsent(e.getKey(), e.getValue());
        }
        try {
            synchronized (TwitterStandIn.class) {
                loadStatuses("http://" + ex.getRequestHeaders().getFirst("Host"));
                if (path.equals("oauth/request_token")) {
                    String token = "request-" + (++sNextId);
                    sCallbacks.put(token, oauth.get("oauth_callback"));
                    send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&oauth_callback_confirmed=true");
                } else if (path.equals("oauth/authenticate") || path.equals("oauth/authorize")) {
                    // The user always allows: back to the app's callback with a verifier.
                    String token = params.get("oauth_token");
                    String verifier = "verifier-" + (++sNextId);
                    sVerifiers.put(verifier, token);
                    ex.getResponseHeaders().set("Location", sCallbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
                    send(ex, 302, "text/plain", "");
                } else if (path.equals("oauth/access_token")) {
                    String token = sVerifiers.remove(oauth.get("oauth_verifier"));
                    if (token == null || !token.equals(oauth.get("oauth_token"))) {
                        throw new Failure(401, 32, "Could not authenticate you.");
                    }
                    String[] access = issueAccessToken();
                    send(ex, 200, "text/plain", "oauth_token=" + access[0] + "&oauth_token_secret=" + access[1]
                            + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
                } else {
                    if (!sAccessTokens.contains(oauth.get("oauth_token"))) {
                        throw new Failure(401, 89, "Invalid or expired token.");
                    }
                    send(ex, 200, "application/json", api(path.substring("1.1/".length()), params).toString());
                }
            }
        } catch (Failure f) {
            send(ex, f.status, "application/json", "{\"errors\":[{\"code\":" + f.code + ",\"message\":" + JSONObject.quote(f.getMessage()) + "}]}");
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private static Object api(String path, Map<String, String> params) throws Exception {
        Matcher m = ID_PATH.matcher(path);
        switch (path) {
            case "account/verify_credentials.json":
                return me();
            case "friends/ids.json":
                return new JSONObject().put("ids", new JSONArray(sFriends)).put("next_cursor", 0).put("previous_cursor", 0);
            case "statuses/home_timeline.json":
                return timeline(null);
            case "favorites/list.json":
                return timeline(sFavourites);
            case "statuses/update.json": {
                JSONObject status = status(++sNextId, params.get("status"), me());
                if (params.containsKey("in_reply_to_status_id")) {
                    status.put("in_reply_to_status_id", Long.parseLong(params.get("in_reply_to_status_id")));
                }
                sPosted.add(status);
                sStatuses.put(sNextId, status);
                return status;
            }
            case "favorites/create.json":
            case "favorites/destroy.json": {
                long id = Long.parseLong(params.get("id"));
                JSONObject status = find(id);
                boolean create = path.startsWith("favorites/create");
                if (create != sFavourites.contains(id)) {
                    if (create) {
                        sFavourites.add(id);
                    } else {
                        sFavourites.remove(id);
                    }
                    return new JSONObject(status.toString()).put("favorited", create);
                }
                throw create ? new Failure(403, 139, "You have already favorited this status.")
                        : new Failure(404, 144, "No status found with that ID.");
            }
            case "friendships/create.json":
            case "friendships/destroy.json": {
                long id = Long.parseLong(params.get("user_id"));
                JSONObject user = null;
                for (JSONObject status : sStatuses.values()) {
                    if (status.getJSONObject("user").getLong("id") == id) {
                        user = new JSONObject(status.getJSONObject("user").toString());
                    }
                }
                if (user == null) {
                    throw new Failure(404, 50, "User not found.");
                }
                if (path.startsWith("friendships/create")) {
                    sFriends.add(id);
                } else {
                    sFriends.remove(id);
                }
                return user.put("following", sFriends.contains(id));
            }
            default:
                if (m.matches()) {
                    long id = Long.parseLong(m.group(2));
                    JSONObject status = find(id);
                    if (m.group(1).equals("retweet")) {
                        JSONObject retweet = status(++sNextId, "RT " + status.getString("text"), me()).put("retweeted_status", status);
                        sRetweeted.add(id);
                        sStatuses.put(sNextId, retweet);
                        return retweet;
                    } else if (m.group(1).equals("destroy")) {
                        if (status.getJSONObject("user").getLong("id") != USER_ID) {
                            throw new Failure(403, 183, "You may not delete another user's status.");
                        }
                        sStatuses.remove(id);
                        if (status.has("retweeted_status")) {
                            sRetweeted.remove(status.getJSONObject("retweeted_status").getLong("id"));
                        }
                    }
                    return status;
                }
                throw new Failure(404, 34, "Sorry, that page does not exist.");
        }
    }

    private static JSONArray timeline(Set<Long> only) {
        List<JSONObject> statuses = new ArrayList<>(sStatuses.values());
        statuses.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        JSONArray result = new JSONArray();
        for (JSONObject status : statuses) {
            if (only == null || only.contains(status.optLong("id"))) {
                result.put(status);
            }
        }
        return result;
    }

    private static JSONObject find(long id) throws Failure {
        JSONObject status = sStatuses.get(id);
        if (status == null) {
            throw new Failure(404, 144, "No status found with that ID.");
        }
        return status;
    }

    private static JSONObject me() throws Exception {
        return new JSONObject().put("id", USER_ID).put("id_str", String.valueOf(USER_ID)).put("name", "Stand-in User")
                .put("screen_name", SCREEN_NAME).put("profile_image_url", "").put("protected", false);
    }

    private static JSONObject status(long id, String text, JSONObject user) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text)
                .put("created_at", format.format(new Date())).put("user", user);
    }

    /** The statuses the twitter proxy serves (backend/tweets.json) are the ones this API knows. */
    private static void loadStatuses(String base) throws Exception {
        if (sStatuses.isEmpty()) {
            try (InputStream in = TwitterStandIn.class.getResourceAsStream("/backend/tweets.json")) {
                JSONArray tweets = new JSONArray(new String(readAll(in), StandardCharsets.UTF_8).replace("{base}", base));
                for (int i = 0; i < tweets.length(); i++) {
                    sStatuses.put(tweets.getJSONObject(i).getLong("id"), tweets.getJSONObject(i));
                }
            }
        }
    }

    private static Map<String, String> oauthParams(String header) {
        Map<String, String> params = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
        while (m.find()) {
            params.put(m.group(1), Backend.decode(m.group(2)));
        }
        return params;
    }


    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An API error, answered the way Twitter answers one. */
    private static class Failure extends Exception {
        final int status;
        final int code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
