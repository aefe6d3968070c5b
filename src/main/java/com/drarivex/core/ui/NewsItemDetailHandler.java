/*
 * Loads one news item from a URL that may lack the CMS domain. The configured domain is prepended
 * when missing. A NewsItemRequest parsed by NewsItemParser then runs on a ServerRequestTask.
 * Results reach the caller only through the two listeners, as in the detail path of
 * AppLinkHandler.
 */
package com.drarivex.core.ui;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.engine.parsers.NewsItemParser;
import com.drarivex.contentbase.engine.requests.NewsItemRequest;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;

public class NewsItemDetailHandler {
    /**
     * Despite the names, taskCb is passed on as the request listener and taskCb2 as the task
     * listener.
     */
    public static void loadNewsItemDetail(String url, ServerRequest.ServerRequestListener<NewsItem> taskCb, ServerRequestTask.ServerRequestTaskListener<NewsItem> taskCb2) {
        Meldelio.evaluateEvent(null, "com.drarivex.core.ui.NewsItemDetailHandler", "loadNewsItemDetail",
                new Object[]{url, taskCb, taskCb2});
        String final_url = getDetailUrl(url);
        if (final_url != null) {
            getNewsItemJson(final_url, taskCb2, taskCb);
        }
    }

    private static String getDetailUrl(String url) {
        Meldelio.evaluateEvent(null, "com.drarivex.core.ui.NewsItemDetailHandler", "getDetailUrl", new Object[]{url});
        String CMS_DOMAIN = Config.getString("cms-domain");

        // prepend the cms-domain if the url does not contain it yet
        if (!url.contains(CMS_DOMAIN)) {
            // The domain check matches anywhere in the string. A domain D and url "/news/1" give D
            // + "/news/1", while a url already containing D is left unchanged.
            url = CMS_DOMAIN + url;
        }

        return url;
    }

    private static void getNewsItemJson(String URL, ServerRequestTask.ServerRequestTaskListener<NewsItem> taskCb, ServerRequest.ServerRequestListener<NewsItem> cb) {
        Meldelio.evaluateEvent(null, "com.drarivex.core.ui.NewsItemDetailHandler", "getNewsItemJson",
                new Object[]{URL, taskCb, cb});
        NewsItemParser newsItemParser = new NewsItemParser();
        NewsItemRequest newsItemRequest = new NewsItemRequest(URL, Http.CacheMode.DEFAULT, newsItemParser, cb);
        new ServerRequestTask<NewsItem>(taskCb).executeInParallel(newsItemRequest);
    }
}
