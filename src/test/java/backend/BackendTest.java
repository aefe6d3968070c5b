package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarivex.contentbase.engine.categories.Categories;
import com.drarivex.contentbase.engine.jsonadapters.DateAdapter;
import com.drarivex.contentbase.engine.jsonadapters.JsonHighlightAdapter;
import com.drarivex.contentbase.engine.parsers.NewsItemPageParser;
import com.drarivex.contentbase.engine.requests.NewsItemPageRequest;
import com.drarivex.contentbase.engine.rest.HighlightsService;
import com.drarivex.contentbase.engine.types.NewsItemPageJson;
import com.drarivex.contentbase.engine.types.highlights.Highlight;
import com.drarivex.contentbase.engine.types.highlights.HighlightGalleryDetail;
import com.drarivex.game.engine.requests.EventPostPendingObject;
import com.drarivex.game.engine.requests.EventPostRequest;
import com.drarivex.game.shared.engine.types.AlertsJson;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.UserScoreJson;
import com.drarivex.game.shared.engine.types.VoteResponseJson;
import com.drarivex.inappvoting.engine.types.TBVoteSendJson;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.ContestantParser;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.MyRawJSONObjectParser;
import com.drarivex.shared.engine.requests.ContestantsRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.squareup.moshi.Moshi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/** The stand-in backend answers the app's own request classes with what their parsers read. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    @Before
    public void startBackend() throws Exception {
        Backend.start(0);
        Config.addUserConfigEntry("server-access-point", Backend.baseUrl());
    }

    @After
    public void stopBackend() {
        Config.removeUserConfigEntry("server-access-point");
        Backend.stop();
    }

    private static CommonsHttpOAuthConsumer signedAs(String user) {
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
                Config.getString("server-oauth-consumer-key"), Config.getString("server-oauth-consumer-secret"));
        consumer.setTokenWithSecret(user, "secret");
        return consumer;
    }

    private static <T> T get(String url, String user, Class<T> type) {
        return new OAuthServerRequest<>(url, Http.CacheMode.FORCE_DONT_USE, signedAs(user), new JsonParser<>(type), null).execute();
    }

    private static String game(String path) {
        return Config.getString("server-access-point") + Config.getString("server-api-path") + Config.getString("server-app-slug") + path;
    }

    @Test
    public void eachKindOfRequestReadsTheParsedAnswer() throws Exception {
        // ServerRequest: a news page with its next page, an item's details, the contestants
        NewsItemPageJson page = (NewsItemPageJson) new NewsItemPageRequest(String.format(Config.getString("cms-list-all-v2"), 4),
                Http.CacheMode.FORCE_DONT_USE, new NewsItemPageParser(), null).execute();
        assertEquals(11, page.count);
        assertEquals(4, page.results.length);
        assertNotNull(page.next);
        NewsItemDetails gallery = new ServerRequest<>(page.results[2].detail_url, Http.CacheMode.FORCE_DONT_USE,
                new JsonParser<>(NewsItemDetails.class), null).execute();
        assertEquals(3, gallery.gallery_images.length);
        ContestantJson[] contestants = new ContestantsRequest(Config.getString("contestant-feed-url"), Http.CacheMode.FORCE_DONT_USE,
                new ContestantParser(ContestantJson[].class), null).execute();
        assertEquals("Anna", contestants[0].name);

        // OAuthServerRequest: the play-along event of the server's state
        EventJson event = get(game(Config.getString("server-poll-state")), "t1", EventJson.class);
        assertEquals("poll", event.state);
        assertEquals(3, event.getChoiceCount(0));

        // OkHttp: the remote categories join the local ones
        Categories.makeRemoteCategoriesRequest(Config.getString("cms-feed-path-v2"));
        List<String> categories = new ArrayList<>();
        for (int i = 0; i < 600 && !categories.contains("backstage"); i++) {
            Thread.sleep(50);
            categories.clear();
            for (Categories.Category category : Categories.getAllCategories()) {
                categories.add(category.getId());
            }
        }
        assertTrue(categories.contains("backstage"));

        // Retrofit: the highlights, each detail read as its display type says
        HighlightsService service = new Retrofit.Builder().baseUrl("http://localhost/")
                .addConverterFactory(MoshiConverterFactory.create(new Moshi.Builder()
                        .add(Highlight.class, new JsonHighlightAdapter()).add(new DateAdapter()).build()))
                .build().create(HighlightsService.class);
        List<Highlight> highlights = service.highlightsFeed(Config.getString("highlights-feed")).execute().body();
        assertEquals(6, highlights.size());
        assertTrue(highlights.get(2).detail instanceof HighlightGalleryDetail);
    }

    @Test
    public void aVoteCountsOnlyForARegisteredDeviceWithVotesLeft() {
        String device = "device-1";
        assertNull(postJson("voting-register-to-vote-api", device, "{\"platform\":\"android\",\"receipt\":\"r\",\"signature\":\"s\"}"));
        assertNull(postJson("voting-place-vote-api", device, "{\"contestant_id\":1}"));

        Backend.registerDevice(device);
        TBVoteSendJson sent = postJson("voting-place-vote-api", device, "{\"contestant_id\":1}");
        assertEquals(Integer.valueOf(1), sent.state.device.voted_for[0]);
        assertEquals(Integer.valueOf(0), sent.state.device.contestant_votes.get("1").votes_left);
        assertNull(postJson("voting-place-vote-api", device, "{\"contestant_id\":2}"));
        assertEquals(1, Backend.votes(1));

        assertNotNull(postJson("voting-send-report-api", device, "{\"name\":\"Ann\",\"message\":\"No vote button\"}"));
        assertEquals("No vote button", Backend.reports().get(0).optString("message"));
    }

    private static TBVoteSendJson postJson(String api, String device, String json) {
        String url = Config.getString("voting-host") + String.format(Config.getString(api), Config.getString("voting-service"), device);
        OAuthServerRequest<TBVoteSendJson> request = new OAuthServerRequest<>(url, Http.CacheMode.FORCE_DONT_USE, signedAs(device),
                new JsonParser<>(TBVoteSendJson.class), null);
        request.setPostData(Collections.singletonList(new BasicNameValuePair("json", json)));
        return request.execute();
    }

    @Test
    public void gameVotesScoreTheRightAnswerOnce() {
        Backend.setEventState("trivia");
        EventJson trivia = get(game(Config.getString("server-poll-state")), "t1", EventJson.class);
        assertEquals(10, vote("t1", trivia.getPoll(0).choice_set[0].vote_url).user.score);
        assertEquals(10, vote("t1", trivia.getPoll(0).choice_set[0].vote_url).user.score);
        assertEquals(0, vote("t2", trivia.getPoll(0).choice_set[1].vote_url).user.score);

        UserScoreJson score = get(game("score/t1/"), "t1", UserScoreJson.class);
        assertEquals(Integer.valueOf(10), score.score);
        assertEquals(Integer.valueOf(3), score.rank);
    }

    private static VoteResponseJson vote(String user, String voteUrl) {
        EventPostPendingObject pending = new EventPostPendingObject(voteUrl, -1L);
        pending.incrementPendingVotes();
        return new EventPostRequest(pending.getVoteURL(), Http.CacheMode.FORCE_DONT_USE, pending, signedAs(user),
                new JsonParser<>(VoteResponseJson.class), null).execute();
    }

    @Test
    public void aDeletedAlertIsGoneFromTheNextList() {
        String alerts = Config.getString("server-access-point") + Config.getString("server-api-alerts") + "t1/";
        AlertsJson before = get(alerts, "t1", AlertsJson.class);
        assertEquals(2, before.alerts.length);

        OAuthServerRequest<Object> delete = new OAuthServerRequest<>(Config.getString("server-access-point") + before.alerts[0].data.delete_url,
                Http.CacheMode.FORCE_DONT_USE, signedAs("t1"), new MyRawJSONObjectParser(), null);
        delete.setDeleteRequestMethod(true);
        assertNotNull(delete.execute());

        AlertsJson after = get(alerts, "t1", AlertsJson.class);
        assertEquals(1, after.alerts.length);
        assertEquals(before.alerts[1].data.alertId, after.alerts[0].data.alertId);
    }
}
