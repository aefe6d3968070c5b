package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.ContestantParser;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.ContestantsRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.squareup.moshi.Moshi;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

/** The stand-in backend answers the app's own request classes with what their parsers read. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    @Rule
    public final StandInBackend backend = new StandInBackend();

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
        assertEquals(12, page.count);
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
}
