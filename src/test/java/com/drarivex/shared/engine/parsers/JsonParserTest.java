package com.drarivex.shared.engine.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;



import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.types.NewsItemDetails;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.TimeZone;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    private final ServerRequest.ServerRequestListener.ErrorType[] mError = new ServerRequest.ServerRequestListener.ErrorType[1];
    private final ServerRequest.ServerRequestListener<NewsItemDetails> mListener = new ServerRequest.ServerRequestListener<NewsItemDetails>() {
        public void onRequestStarted(ServerRequest<NewsItemDetails> request) { }
        public void onError(ServerRequest<NewsItemDetails> request, ErrorType errorType, Exception e) { mError[0] = errorType; }
        public void onCancelled(ServerRequest<NewsItemDetails> request) { }
        public void onRequestFinished(ServerRequest<NewsItemDetails> request, NewsItemDetails result, boolean success) { }
    };

    @Before
    public void setUp() throws Exception {
        AppContextProvider.setContext(RuntimeEnvironment.getApplication());
        Backend.start(0);
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    private NewsItemDetails fetch(String path) {
        return new ServerRequest<NewsItemDetails>(Backend.baseUrl() + path, Http.CacheMode.FORCE_DONT_USE,
                new JsonParser<NewsItemDetails>(NewsItemDetails.class), mListener).execute();
    }

    /** A news item's detail page, fetched and parsed as the article screen does. */
    @Test
    public void detailPageFillsTheItemAndItsBase() {
        NewsItemDetails item = fetch("/cms/show/detail/article/1");

        assertEquals(1, item.id);
        assertEquals(1, item.type);
        assertEquals("article", item.display_type);
        assertEquals("The final line-up is set", item.title);
        assertTrue(item.param_image.endsWith("/img/news_1.png"));
        assertEquals("<p>Three acts go through to Saturday's final.</p>", item.body_html);
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTime(item.pubdateUtc);
        assertEquals(2024, date.get(Calendar.YEAR));
        assertEquals(18, date.get(Calendar.HOUR_OF_DAY));
        assertNull(mError[0]);
    }

    /** A page that is not JSON reaches the listener as a parse error, with no result. */
    @Test
    public void pageThatIsNotJsonIsAParseError() {
        assertNull(fetch("/pages/terms"));
        assertEquals(ServerRequest.ServerRequestListener.ErrorType.PARSE, mError[0]);
    }

    /** The raw parser keeps an object as it is and wraps a top-level array under "array". */
    @Test
    public void rawParserWrapsATopLevelArray() throws Exception {
        MyRawJSONObjectParser parser = new MyRawJSONObjectParser();
        JSONObject object = parser.parseResult(new ByteArrayInputStream("{\"a\":1}".getBytes("UTF-8")), null, false);
        JSONObject array = parser.parseResult(new ByteArrayInputStream("[1,2]".getBytes("UTF-8")), null, false);
        assertEquals(1, object.getInt("a"));
        assertEquals(2, array.getJSONArray("array").length());
    }
}
