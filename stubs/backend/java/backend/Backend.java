package backend;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own servers (remote config, CMS, contestants, voting, play-along games,
 * scoreboards, alerts, account linking, GCM registration, tracking pixels and the social feed
 * proxies), which do not exist. A plain com.sun.net.httpserver server on 127.0.0.1 that serves the
 * data files in stubs/backend/data (on the test class path under "backend/") and keeps what the app
 * sends (votes, reports, deletions, scores) in memory. "{base}" in a data file becomes the URL the
 * request came in on. The Twitter and Spotify web APIs are served beside it by TwitterStandIn and
 * SpotifyStandIn. Start it with main (port argument, default 8089, the port the shipped config
 * names) or with start(port) from a test; start(0) takes a free port.
 */
public class Backend {

    public static final int DEFAULT_PORT = 8089;

    private static HttpServer sServer;
    private static int sFreePort = DEFAULT_PORT;
    private static final Map<String, Object> sData = new HashMap<>();

    // What the app has sent
    private static final Set<String> sRegistered = new HashSet<>();
    private static final Set<String> sTokens = new HashSet<>();
    private static final Map<String, Map<Integer, Integer>> sDeviceVotes = new HashMap<>();
    private static final Map<Integer, Integer> sContestantTally = new HashMap<>();
    private static final List<JSONObject> sReports = new ArrayList<>();
    private static final List<String> sTracking = new ArrayList<>();
    private static final Map<String, String> sGcm = new HashMap<>();
    private static final Map<Long, Integer> sChoiceTally = new HashMap<>();
    private static final Map<String, Map<Long, JSONObject>> sUserChoices = new HashMap<>();
    private static final Map<String, Map<Long, Long>> sUserPredictions = new HashMap<>();
    private static final Map<String, Integer> sScores = new HashMap<>();
    private static final Map<String, String> sNames = new HashMap<>();
    private static final Map<String, Set<String>> sDeletedAlerts = new HashMap<>();
    private static final Map<String, List<String>> sClaimedAlerts = new HashMap<>();
    private static final Map<String, Object> sConfigOverrides = new LinkedHashMap<>();
    private static String sEventState;

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in backend on http://localhost:" + port);
    }

    /**
     * Starts a fresh server (empty state) on the port and returns the port. 0 takes the port the
     * shipped config names if it is free, else any free port, and later calls with 0 in this JVM
     * take that same port again while it is free.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        for (String name : new String[]{"config", "sponsor_vote", "categories", "news", "highlights", "contestants",
                "spotify_tracks", "vote_state", "players", "alerts", "tweets", "instagram", "events"}) {
            sData.put(name, parse(read(name + ".json")));
        }
        sEventState = ((JSONObject) sData.get("events")).keys().next();
        try {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port == 0 ? sFreePort : port), 0);
        } catch (IOException e) {
            if (port != 0) {
                throw e;
            }
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        }
        if (port == 0) {
            sFreePort = sServer.getAddress().getPort();
        }
        sServer.setExecutor(Executors.newCachedThreadPool());
        // Every answer closes its connection, so no client keeps one to a server a test has stopped.
        Filter close = new Filter() {
            @Override
            public void doFilter(HttpExchange ex, Chain chain) throws IOException {
                ex.getResponseHeaders().set("Connection", "close");
                chain.doFilter(ex);
            }

            @Override
            public String description() {
                return "Connection: close";
            }
        };
        sServer.createContext("/", Backend::handle).getFilters().add(close);
        sServer.createContext(TwitterStandIn.PREFIX, new TwitterStandIn()).getFilters().add(close);
        sServer.createContext(SpotifyStandIn.PREFIX, new SpotifyStandIn()).getFilters().add(close);
        sServer.start();
        TwitterStandIn.configure(baseUrl());
        return sServer.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
        for (Map<?, ?> m : new Map<?, ?>[]{sDeviceVotes, sContestantTally, sGcm, sChoiceTally, sUserChoices,
                sUserPredictions, sScores, sNames, sDeletedAlerts, sClaimedAlerts, sConfigOverrides}) {
            m.clear();
        }
        TwitterStandIn.reset();
        SpotifyStandIn.reset();
        sRegistered.clear();
        sTokens.clear();
        sReports.clear();
        sTracking.clear();
    }

    /** "http://localhost:port": the value for the config's server-access-point. */
    public static String baseUrl() {
        return "http://localhost:" + sServer.getAddress().getPort();
    }

    // ---- For tests only: the one way to register a device, and views on what was sent ----

    public static synchronized void registerDevice(String deviceId) {
        sRegistered.add(deviceId);
    }

    /** The votes the devices have cast for a contestant. */
    public static synchronized int votes(int contestantId) {
        return sContestantTally.getOrDefault(contestantId, 0);
    }

    public static synchronized List<JSONObject> reports() {
        return new ArrayList<>(sReports);
    }

    public static synchronized List<String> trackingHits() {
        return new ArrayList<>(sTracking);
    }

    public static synchronized Map<String, String> gcmRegistrations() {
        return new HashMap<>(sGcm);
    }

    public static synchronized int score(String user) {
        return sScores.getOrDefault(user, 0);
    }

    /** The play-along state that the event poll answers with; one of the keys of events.json. */
    public static synchronized void setEventState(String state) {
        sEventState = state;
    }

    /** A value the remote config (R.string.config_url) answers with, beside those in config.json. */
    public static synchronized void setConfigValue(String key, Object value) {
        sConfigOverrides.put(key, value);
    }

    /** Puts a new article with this title at the top of the news, as the CMS publishes one. */
    public static synchronized void publishArticle(String title) throws JSONException {
        JSONArray news = (JSONArray) data("news");
        JSONArray published = new JSONArray().put(new JSONObject(news.getJSONObject(0).toString())
                .put("id", 1000 + news.length()).put("title", title));
        for (int i = 0; i < news.length(); i++) {
            published.put(news.get(i));
        }
        sData.put("news", published);
    }

    // ---- Routing ----

    private static final Pattern CMS_ITEMS = Pattern.compile("/cms/[^/]+/items/?");
    private static final Pattern CMS_DETAIL = Pattern.compile("/cms/([^/]+)/detail/[^/]+/(\\d+)/?");
    private static final Pattern SPOTIFY = Pattern.compile("/spotify/[^/]+/([^/]+)/tracks/?");
    private static final Pattern VOTING = Pattern.compile("/voting/[^/]+/device/([^/]+)/(state|register|vote|report)/?");
    private static final Pattern EVENT = Pattern.compile("/api/[^/]+/event(?:/([^/]+))?/?");
    private static final Pattern POLL_VOTE = Pattern.compile("/api/[^/]+/vote/(\\d+)(?:/(\\d+))?/?");
    private static final Pattern PREDICT = Pattern.compile("/api/[^/]+/predict/(\\d+)/(\\d+)/?");
    private static final Pattern QUIZ_REVEAL = Pattern.compile("/api/[^/]+/quiz/(\\d+)/reveal/?");
    private static final Pattern LEADERBOARD = Pattern.compile("/api/[^/]+/leaderboard/?");
    private static final Pattern SCORE = Pattern.compile("/api/[^/]+/score/([^/]+)/?");
    private static final Pattern ALERTS = Pattern.compile("/api/alerts/([^/]+)/?");
    private static final Pattern ALERT = Pattern.compile("/api/alerts/([^/]+)/([^/]+)/?");
    private static final Pattern CLAIM = Pattern.compile("/api/alerts/([^/]+)/claim/([^/]+)/?");
    private static final Pattern LINK = Pattern.compile("/api/2/oauth/(?:[^/]+/(facebook)/[^/]+|[^/]+/(twitter)|(facebook|twitter)/[^/]+/logout)/?");
    private static final Pattern GCM = Pattern.compile("/api/gcm/([^/]+)/([^/]+)/?");
    private static final Pattern IMAGE = Pattern.compile("/img/([^/]+)\\.png");

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String method = ex.getRequestMethod();
            Matcher m;
            Object answer;
            synchronized (Backend.class) {
                if (path.startsWith("/track/")) {
                    sTracking.add(ex.getRequestURI().toString());
                    answer = new JSONObject();
                } else if ((m = IMAGE.matcher(path)).matches()) {
                    send(ex, 200, "image/png", image(m.group(1), query));
                    return;
                } else if (path.startsWith("/pages/") || path.startsWith("/media/")) {
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    send(ex, 200, "text/html", ("<html><head><title>" + name + "</title></head><body><h1>" + name
                            + "</h1><p>A page of the stand-in backend.</p></body></html>").getBytes(StandardCharsets.UTF_8));
                    return;
                } else if (path.equals("/ads/vast")) {
                    send(ex, 200, "text/xml", read("vast.xml").replace("{base}", base).getBytes(StandardCharsets.UTF_8));
                    return;
                } else if (path.equals("/config")) {
                    JSONObject config = new JSONObject(data("config").toString());
                    for (Map.Entry<String, Object> e : sConfigOverrides.entrySet()) {
                        config.getJSONObject("config").put(e.getKey(), e.getValue());
                    }
                    answer = config;
                } else if (path.equals("/sponsor-vote")) {
                    answer = data("sponsor_vote");
                } else if (path.equals("/cms/categories")) {
                    answer = data("categories");
                } else if (path.equals("/cms/highlights")) {
                    answer = data("highlights");
                } else if (path.equals("/cms/contestants")) {
                    answer = data("contestants");
                } else if ((m = CMS_ITEMS.matcher(path)).matches()) {
                    answer = newsPage(base + path, query);
                } else if ((m = CMS_DETAIL.matcher(path)).matches()) {
                    answer = newsItem(Long.parseLong(m.group(2)), base, m.group(1));
                } else if ((m = SPOTIFY.matcher(path)).matches()) {
                    answer = spotify(m.group(1));
                } else if ((m = VOTING.matcher(path)).matches()) {
                    answer = voting(ex, m.group(1), m.group(2), body);
                } else if ((m = EVENT.matcher(path)).matches()) {
                    answer = event(m.group(1) != null ? m.group(1) : sEventState, user(ex, query));
                } else if ((m = POLL_VOTE.matcher(path)).matches() && method.equals("POST")) {
                    Map<String, String> f = form(body);
                    answer = vote(user(ex, f), Long.parseLong(m.group(1)), m.group(2) != null ? Long.parseLong(m.group(2)) : -1, f);
                } else if ((m = PREDICT.matcher(path)).matches() && method.equals("POST")) {
                    answer = predict(user(ex, form(body)), Long.parseLong(m.group(1)), Long.parseLong(m.group(2)));
                } else if ((m = QUIZ_REVEAL.matcher(path)).matches()) {
                    answer = quizReveal(user(ex, query), Long.parseLong(m.group(1)));
                } else if (LEADERBOARD.matcher(path).matches()) {
                    answer = leaderboard(user(ex, query));
                } else if ((m = SCORE.matcher(path)).matches()) {
                    String user = m.group(1);
                    answer = new JSONObject().put("score", score(user)).put("rank", rank(user));
                } else if ((m = CLAIM.matcher(path)).matches() && method.equals("POST")) {
                    list(sClaimedAlerts, m.group(1)).add(m.group(2));
                    answer = new JSONObject().put("claimed", m.group(2));
                } else if ((m = ALERT.matcher(path)).matches() && method.equals("DELETE")) {
                    sDeletedAlerts.computeIfAbsent(m.group(1), k -> new HashSet<>()).add(m.group(2));
                    answer = new JSONObject().put("deleted", m.group(2));
                } else if ((m = ALERTS.matcher(path)).matches()) {
                    answer = alerts(m.group(1));
                } else if (path.equals("/api/2/oauth/request_token") || path.equals("/api/2/oauth/access_token")) {
                    // OAuth 1.0a token steps: a request token, then an access token that names the user.
                    String token = "t" + (sTokens.size() + 1);
                    sTokens.add(token);
                    boolean access = path.endsWith("access_token");
                    send(ex, 200, "application/x-www-form-urlencoded", ("oauth_token=" + token + "&oauth_token_secret=s" + token
                            + (access ? "&user_id=" + token : "&oauth_callback_confirmed=true")).getBytes(StandardCharsets.UTF_8));
                    return;
                } else if ((m = LINK.matcher(path)).matches() && method.equals("POST")) {
                    answer = link(user(ex, query), m);
                } else if ((m = GCM.matcher(path)).matches() && method.equals("POST")) {
                    sGcm.put(m.group(2), m.group(1));
                    answer = new JSONObject().put("stored", true);
                } else if (path.equals("/social/twitproxy") || path.equals("/social/twitter-feed")) {
                    answer = data("tweets");
                } else if (path.startsWith("/social/twitproxy/lists/")) {
                    answer = tweets(path.substring("/social/twitproxy/lists/".length()));
                } else if (path.equals("/social/instagram")) {
                    answer = instagram(query.get("user"));
                } else {
                    throw new Refusal(404, "no such call");
                }
            }
            send(ex, 200, "application/json; charset=utf-8", answer.toString().replace("{base}", base).getBytes(StandardCharsets.UTF_8));
        } catch (Refusal r) {
            send(ex, r.code, "application/json; charset=utf-8", ("{\"error\":" + JSONObject.quote(r.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- CMS ----

    private static JSONObject newsPage(String url, Map<String, String> query) throws JSONException {
        int limit = parseInt(query.get("limit"), 10);
        int offset = parseInt(query.get("offset"), 0);
        String tags = query.get("tags");
        String type = query.get("type");
        JSONArray matching = new JSONArray();
        JSONArray news = (JSONArray) data("news");
        for (int i = 0; i < news.length(); i++) {
            JSONObject item = news.getJSONObject(i);
            boolean tagged = tags == null || tags.isEmpty() || ("," + item.optString("tags").replace(" ", "") + ",").contains("," + tags + ",");
            if (tagged && (type == null || type.equals(item.optString("display_type")))) {
                matching.put(withDetailUrl(item, url.replaceAll(".*/cms/([^/]+)/.*", "$1")));
            }
        }
        JSONArray results = new JSONArray();
        for (int i = offset; i < Math.min(matching.length(), offset + limit); i++) {
            results.put(matching.get(i));
        }
        Object next = JSONObject.NULL;
        if (offset + limit < matching.length()) {
            Map<String, String> q = new LinkedHashMap<>(query);
            q.put("limit", String.valueOf(limit));
            q.put("offset", String.valueOf(offset + limit));
            StringBuilder s = new StringBuilder(url).append('?');
            for (Map.Entry<String, String> e : q.entrySet()) {
                s.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
            next = s.substring(0, s.length() - 1);
        }
        return new JSONObject().put("count", matching.length()).put("next", next).put("results", results);
    }

    private static JSONObject newsItem(long id, String base, String slug) throws Exception {
        JSONArray news = (JSONArray) data("news");
        for (int i = 0; i < news.length(); i++) {
            if (news.getJSONObject(i).getLong("id") == id) {
                return withDetailUrl(news.getJSONObject(i), slug);
            }
        }
        throw new Refusal(404, "no such item");
    }

    private static JSONObject withDetailUrl(JSONObject item, String slug) throws JSONException {
        JSONObject copy = new JSONObject(item.toString());
        return copy.put("detail_url", "{base}/cms/" + slug + "/detail/" + item.getString("display_type") + "/" + item.getLong("id"));
    }

    private static JSONObject spotify(String playlist) throws JSONException {
        JSONObject all = (JSONObject) data("spotify_tracks");
        if (!all.has(playlist)) {
            throw new Refusal(404, "no such playlist");
        }
        return all.getJSONObject(playlist);
    }

    // ---- Voting ----

    private static JSONObject voting(HttpExchange ex, String device, String call, String body) throws JSONException {
        JSONObject sent = call.equals("state") || body.isEmpty() ? new JSONObject() : new JSONObject(body);
        JSONObject template = (JSONObject) data("vote_state");
        switch (call) {
            case "register":
                if (!sRegistered.contains(device)) {
                    // The stand-in holds no licensing key, so no receipt it is sent can be shown valid.
                    throw new Refusal(sent.optString("receipt").isEmpty() || sent.optString("signature").isEmpty() ? 400 : 403,
                            "licence not valid");
                }
                return new JSONObject().put("state", voteState(device));
            case "vote":
                if (!sRegistered.contains(device)) {
                    throw new Refusal(403, "device not registered");
                }
                if (!template.getBoolean("server_accepts_votes")) {
                    throw new Refusal(403, "voting closed");
                }
                int contestant = sent.getInt("contestant_id");
                if (contestant(contestant) == null || !contestant(contestant).optBoolean("voteable")) {
                    throw new Refusal(400, "no such contestant");
                }
                Map<Integer, Integer> votes = sDeviceVotes.computeIfAbsent(device, k -> new HashMap<>());
                int total = 0;
                for (int v : votes.values()) {
                    total += v;
                }
                if (votes.getOrDefault(contestant, 0) >= template.getInt("votes_per_contestant")
                        || total >= template.getInt("maximum_votes")) {
                    throw new Refusal(403, "no votes left");
                }
                votes.merge(contestant, 1, Integer::sum);
                sContestantTally.merge(contestant, 1, Integer::sum);
                return new JSONObject().put("state", voteState(device));
            case "report":
                sReports.add(sent.put("device", device));
                return new JSONObject().put("id", sReports.size()).put("received", true);
            default:
                return voteState(device);
        }
    }

    private static JSONObject voteState(String device) throws JSONException {
        JSONObject state = new JSONObject(data("vote_state").toString());
        JSONArray contestants = (JSONArray) data("contestants");
        state.getJSONObject("contestants").put("items", contestants);
        Map<Integer, Integer> votes = sDeviceVotes.getOrDefault(device, Collections.emptyMap());
        int left = state.getInt("maximum_votes");
        for (int v : votes.values()) {
            left -= v;
        }
        JSONObject perContestant = new JSONObject();
        JSONArray votedFor = new JSONArray();
        for (int i = 0; i < contestants.length(); i++) {
            int id = contestants.getJSONObject(i).getInt("id");
            int cast = votes.getOrDefault(id, 0);
            perContestant.put(String.valueOf(id), new JSONObject()
                    .put("votes", cast)
                    .put("votes_left", Math.min(left, state.getInt("votes_per_contestant") - cast)));
            if (cast > 0) {
                votedFor.put(id);
            }
        }
        return state.put("device", new JSONObject()
                .put("registration_state", sRegistered.contains(device) ? "registered" : "unregistered")
                .put("contestant_votes", perContestant)
                .put("voted_for", votedFor));
    }

    private static JSONObject contestant(int id) throws JSONException {
        JSONArray contestants = (JSONArray) data("contestants");
        for (int i = 0; i < contestants.length(); i++) {
            if (contestants.getJSONObject(i).getInt("id") == id) {
                return contestants.getJSONObject(i);
            }
        }
        return null;
    }

    // ---- Play-along ----

    private static JSONObject event(String state, String user) throws JSONException {
        JSONObject events = (JSONObject) data("events");
        if (!events.has(state)) {
            throw new Refusal(404, "no such state");
        }
        JSONObject event = new JSONObject(events.getJSONObject(state).toString());
        JSONObject data = event.getJSONObject("data");
        for (JSONObject poll : polls(data)) {
            count(poll);
        }
        if (data.has("results")) {
            for (int i = 0; i < data.getJSONArray("results").length(); i++) {
                count(data.getJSONArray("results").getJSONObject(i));
            }
        }
        if (data.has("predictor")) {
            JSONObject predictor = data.getJSONObject("predictor");
            JSONArray prediction = new JSONArray();
            Long choice = sUserPredictions.getOrDefault(user, Collections.emptyMap()).get(predictor.getLong("id"));
            if (choice != null) {
                prediction.put(choice);
            }
            predictor.put("user", new JSONObject().put("user", user).put("prediction", prediction));
        }
        JSONObject me = player(user).put("me", true);
        JSONObject users = new JSONObject();
        for (String other : players()) {
            if (!other.equals(user)) {
                users.put(other, player(other));
            }
        }
        return event.put("user", user).put("data", data.put("user", me).put("friends", new JSONObject().put(user, me)).put("users", users));
    }

    /** Sets each choice's votes, result (what a reveal reads) and percentage, and the poll's total, from the votes sent so far. */
    private static void count(JSONObject poll) throws JSONException {
        JSONArray choices = poll.optJSONArray("choice_set");
        if (choices == null) {
            return;
        }
        int total = 0;
        for (int i = 0; i < choices.length(); i++) {
            total += sChoiceTally.getOrDefault(choices.getJSONObject(i).getLong("id"), 0);
        }
        for (int i = 0; i < choices.length(); i++) {
            int votes = sChoiceTally.getOrDefault(choices.getJSONObject(i).getLong("id"), 0);
            choices.getJSONObject(i).put("votes", votes).put("result", votes).put("percentage", total == 0 ? 0 : votes * 100 / total);
        }
        poll.put("total_votes", total);
    }

    private static JSONObject vote(String user, long pollId, long choiceId, Map<String, String> form) throws JSONException {
        JSONObject poll = findPoll(pollId);
        int count = parseInt(form.get("count"), 1);
        JSONObject choice = null;
        JSONArray choices = poll.optJSONArray("choice_set");
        for (int i = 0; choices != null && i < choices.length(); i++) {
            if (choices.getJSONObject(i).getLong("id") == choiceId) {
                choice = choices.getJSONObject(i);
            }
        }
        if (choiceId >= 0 && choice == null) {
            throw new Refusal(404, "no such choice");
        }
        Map<Long, JSONObject> mine = sUserChoices.computeIfAbsent(user, k -> new HashMap<>());
        boolean first = !mine.containsKey(pollId);
        if (choice != null) {
            sChoiceTally.merge(choiceId, count, Integer::sum);
            // A numeric poll's kept choice carries its number as the value, as the app reads it.
            mine.put(pollId, new JSONObject().put("choice_id", choiceId).put("choice", choice.getString("choice"))
                    .put("votes", count + (first ? 0 : mine.get(pollId).optInt("votes")))
                    .putOpt("value", "NumericPoll".equals(poll.optString("obj_type")) ? choice.getInt("choice") : null));
        } else {
            mine.put(pollId, new JSONObject().put("value", count).put("votes", 1));
        }
        // A poll with a right answer scores its points for that answer; any other poll for taking part.
        if (first && (choice == null || choice.optBoolean("is_correct") || !hasCorrectChoice(poll))) {
            sScores.merge(user, poll.optInt("points"), Integer::sum);
        }
        JSONObject answer = new JSONObject(poll.toString());
        count(answer);
        return new JSONObject().put("poll", answer).put("user", new JSONObject().put("id", user).put("score", score(user)));
    }

    private static JSONObject predict(String user, long predictorId, long choiceId) throws JSONException {
        sUserPredictions.computeIfAbsent(user, k -> new HashMap<>()).put(predictorId, choiceId);
        return new JSONObject().put("user", new JSONObject().put("id", user).put("score", score(user)));
    }

    private static JSONObject quizReveal(String user, long eventId) throws JSONException {
        int questions = 0, correct = 0, points = 0;
        Set<Long> seen = new HashSet<>();
        JSONObject events = (JSONObject) data("events");
        for (Iterator<String> it = events.keys(); it.hasNext(); ) {
            JSONObject event = events.getJSONObject(it.next());
            if (event.getLong("event") != eventId) {
                continue;
            }
            for (JSONObject poll : polls(event.getJSONObject("data"))) {
                if (!hasCorrectChoice(poll) || !seen.add(poll.getLong("id"))) {
                    continue;
                }
                questions++;
                JSONObject mine = sUserChoices.getOrDefault(user, Collections.emptyMap()).get(poll.getLong("id"));
                JSONArray choices = poll.getJSONArray("choice_set");
                for (int i = 0; mine != null && i < choices.length(); i++) {
                    if (choices.getJSONObject(i).getLong("id") == mine.optLong("choice_id") && choices.getJSONObject(i).optBoolean("is_correct")) {
                        correct++;
                        points += poll.optInt("points");
                    }
                }
            }
        }
        return new JSONObject().put("quiz_trivia_correct", correct).put("quiz_trivia_questions", questions).put("quiz_trivia_score", points);
    }

    private static JSONObject leaderboard(String user) throws JSONException {
        List<String> ranked = players();
        ranked.sort((a, b) -> score(b) - score(a));
        JSONArray everyone = new JSONArray();
        JSONArray friends = new JSONArray();
        for (String id : ranked) {
            JSONObject player = player(id).put("me", id.equals(user));
            JSONObject entry = new JSONObject().put("rank", rank(id)).put("score", score(id)).put("count", 1)
                    .put("players", new JSONArray().put(player));
            everyone.put(entry);
            if (id.equals(user) || player(id).optBoolean("friend")) {
                friends.put(entry);
            }
        }
        // A player not yet on the board (no game vote sent) gets no "user" entry.
        return new JSONObject().putOpt("user", ranked.contains(user) ? player(user).put("rank", rank(user)).put("me", true) : null)
                .put("everyone", everyone).put("friends", friends);
    }

    private static int rank(String user) {
        int rank = 1;
        for (String other : players()) {
            if (score(other) > score(user)) {
                rank++;
            }
        }
        return rank;
    }

    /** The players the leaderboard seeds (players.json) and everyone who has sent a game vote. */
    private static List<String> players() {
        Set<String> ids = new HashSet<>(sScores.keySet());
        ids.addAll(sUserChoices.keySet());
        JSONArray seeded = (JSONArray) data("players");
        for (int i = 0; i < seeded.length(); i++) {
            String id = seeded.optJSONObject(i).optString("id");
            ids.add(id);
            sScores.putIfAbsent(id, seeded.optJSONObject(i).optInt("score"));
        }
        return new ArrayList<>(ids);
    }

    private static JSONObject player(String user) throws JSONException {
        JSONObject player = new JSONObject().put("id", user).put("name", sNames.getOrDefault(user, "Player " + user))
                .put("avatar_url", "{base}/img/avatar.png").put("score", score(user));
        JSONArray seeded = (JSONArray) data("players");
        for (int i = 0; i < seeded.length(); i++) {
            if (seeded.getJSONObject(i).getString("id").equals(user)) {
                player = new JSONObject(seeded.getJSONObject(i).toString()).put("score", score(user));
            }
        }
        JSONObject choices = new JSONObject();
        for (Map.Entry<Long, JSONObject> e : sUserChoices.getOrDefault(user, Collections.emptyMap()).entrySet()) {
            choices.put(String.valueOf(e.getKey()), e.getValue());
        }
        return player.put("choice_set", choices);
    }

    private static List<JSONObject> polls(JSONObject data) throws JSONException {
        List<JSONObject> polls = new ArrayList<>();
        if (data.has("poll")) {
            polls.add(data.getJSONObject("poll"));
        }
        for (int i = 0; data.has("polls") && i < data.getJSONArray("polls").length(); i++) {
            polls.add(data.getJSONArray("polls").getJSONObject(i));
        }
        return polls;
    }

    private static JSONObject findPoll(long pollId) throws JSONException {
        JSONObject events = (JSONObject) data("events");
        for (Iterator<String> it = events.keys(); it.hasNext(); ) {
            for (JSONObject poll : polls(events.getJSONObject(it.next()).getJSONObject("data"))) {
                if (poll.getLong("id") == pollId) {
                    return poll;
                }
            }
        }
        throw new Refusal(404, "no such poll");
    }

    private static boolean hasCorrectChoice(JSONObject poll) throws JSONException {
        JSONArray choices = poll.optJSONArray("choice_set");
        for (int i = 0; choices != null && i < choices.length(); i++) {
            if (choices.getJSONObject(i).optBoolean("is_correct")) {
                return true;
            }
        }
        return false;
    }

    // ---- Alerts, accounts ----

    private static JSONObject alerts(String user) throws JSONException {
        JSONArray all = (JSONArray) data("alerts");
        JSONArray listed = new JSONArray();
        Set<String> deleted = sDeletedAlerts.getOrDefault(user, Collections.emptySet());
        for (int i = 0; i < all.length(); i++) {
            JSONObject alert = new JSONObject(all.getJSONObject(i).toString());
            String id = alert.getJSONObject("data").getString("alert_id");
            boolean claimOnly = alert.optBoolean("claim_only");
            alert.remove("claim_only");
            if (!deleted.contains(id) && (!claimOnly || list(sClaimedAlerts, user).contains(id))) {
                alert.getJSONObject("data").put("delete_url", "/api/alerts/" + user + "/" + id + "/");
                listed.put(alert);
            }
        }
        return new JSONObject().put("user_id", user).put("alerts", listed);
    }

    private static JSONObject link(String user, Matcher m) throws JSONException {
        boolean logout = m.group(3) != null;
        String network = logout ? m.group(3) : m.group(1) != null ? m.group(1) : m.group(2);
        if (logout) {
            sNames.remove(user);
        } else {
            sNames.put(user, network.equals("facebook") ? "Facebook player" : "Twitter player");
        }
        return new JSONObject().put("user", new JSONObject().put("id", user)
                .put("name", sNames.getOrDefault(user, "Player " + user)).put("profile_image_url", "{base}/img/avatar.png"));
    }

    // ---- Social ----

    private static JSONArray tweets(String list) throws JSONException {
        JSONArray all = (JSONArray) data("tweets");
        JSONArray listed = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (list.equalsIgnoreCase(all.getJSONObject(i).getJSONObject("user").getString("screen_name"))) {
                listed.put(all.get(i));
            }
        }
        return listed;
    }

    private static JSONObject instagram(String user) throws JSONException {
        JSONObject feed = new JSONObject(data("instagram").toString());
        JSONArray items = feed.getJSONArray("data");
        JSONArray mine = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getJSONObject("user").getString("username").equalsIgnoreCase(user)) {
                mine.put(items.get(i));
            }
        }
        return mine.length() > 0 ? feed.put("data", mine) : feed;
    }

    // ---- Plumbing ----

    /** Who sent a request: the OAuth token it was signed with, else the device's idtoken. */
    private static String user(HttpExchange ex, Map<String, String> form) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = Pattern.compile("oauth_token=\"([^\"]+)\"").matcher(auth == null ? "" : auth);
        if (m.find()) {
            return decode(m.group(1));
        }
        String idtoken = form.get("idtoken");
        return idtoken != null ? idtoken.replace("android:", "") : "guest";
    }

    private static byte[] image(String name, Map<String, String> query) throws IOException {
        int width = Math.max(1, Math.min(512, parseInt(query.get("width"), 64)));
        int height = Math.max(1, Math.min(512, parseInt(query.get("height"), width)));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (name.hashCode() & 0x7f7f7f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Object data(String name) {
        return sData.get(name);
    }

    private static List<String> list(Map<String, List<String>> map, String key) {
        return map.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static String read(String file) throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/" + file)) {
            if (in == null) {
                throw new IOException("missing data file backend/" + file);
            }
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static Object parse(String json) throws IOException {
        try {
            return json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty() && !encoded.trim().startsWith("{")) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return form;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A call the server turns down, answered with its status code. */
    private static class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
