/*
 * Turns an incoming app link into one of two outcomes: an asynchronous load of a detail news item,
 * or a callback asking the caller to open a view for the link's command. handleAppLink parses the
 * Uri with AppLink. For a latest link with an id and a supported type, it builds a detail URL from
 * configured values and starts the request. Otherwise it falls back to AppLinkUpdateCompleted. The
 * public constants are read from Config when the class is first initialised, which AppLink also
 * triggers, so they reflect whatever Config holds at that moment.
 */
package com.drarivex.core.ui;

import android.net.Uri;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.engine.parsers.NewsItemParser;
import com.drarivex.contentbase.engine.requests.NewsItemRequest;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;

public class AppLinkHandler {

    public static final String SCHEME_EXTERNAL = Config.getString("applink-scheme-external");
    public static final String SCHEME_HTTP = Config.getString("applink-scheme-http");

    public static final String CMD_LATEST = Config.getString("applink-cmd-latest");
    public static final String CMD_PLAYALONG = Config.getString("applink-cmd-playalong");
    public static final String CMD_CONTESTANT = Config.getString("applink-cmd-contestant");

    public static final String TYPE_ARTICLE = Config.getString("applink-type-article");
    public static final String TYPE_GALLERY = Config.getString("applink-type-gallery");
    public static final String TYPE_VIDEO = Config.getString("applink-type-video");

    public static final String ID_SEPARATOR = Config.getString("applink-id-separator");

    public static final String LATEST_URL = Config.getString("applink-content");

    private static final String UID_PARAM_EXT = "id";

    /**
     * Receives the command of any link that did not lead to a detail request.
     */
    public interface AppLinkUpdateCompleted {
        void openAppLinkView(String cmd);
    }

    /**
     * cb2 becomes the request's listener and taskCb2 the task's listener. Each call takes one
     * path: a null command only logs, a detail URL starts a request and returns, and everything
     * else calls cb.openAppLinkView.
     */
    public static void handleAppLink(Uri uri, AppLinkUpdateCompleted cb, ServerRequest.ServerRequestListener<NewsItem> cb2, ServerRequestTask.ServerRequestTaskListener<NewsItem> taskCb2) {
        Meldelio.evaluateEvent(null, "com.drarivex.core.ui.AppLinkHandler", "handleAppLink",
                new Object[]{uri, cb, cb2, taskCb2});
        Log.debug(AppLinkHandler.class, "#$# handleAppLink()");

        AppLink appLink = new AppLink(uri);
        if (appLink.getCommand() == null) {
            Log.debug(AppLinkHandler.class, "#$# handleAppLink() command is null!");
        } else {
            // only "latest" links with an id load a detail item
            if (appLink.getCommand().equalsIgnoreCase(CMD_LATEST) && appLink.getId() != null) {
                // find appropriate detail url
                String appropriate_url = getAppropriateDetailUrl(appLink);
                Log.debug(AppLinkHandler.class, "#$# appropriate url == " + appropriate_url);
                // A latest link with an id but an unsupported or missing type gets a null URL here
                // and falls through to openAppLinkView.
                if (appropriate_url != null) {
                    getNewsItemJson(appropriate_url, taskCb2, cb2);
                    return;
                }
            }

            // fall back (can be any route taken)
            cb.openAppLinkView(appLink.getCommand());
        }
    }

    /**
     * Concatenates cms-domain, cms-detail-path-v2, the type, "/" and the id without adding
     * separators. For example, domain D, path P, type article and id 42 give D + P + "article/42".
     * The type keeps the link's casing, since matching ignores case. A null or unknown type
     * returns null.
     */
    private static String getAppropriateDetailUrl(AppLink appLink) {
        String appropriate_url = null;
        Meldelio.evaluateEvent(null, "com.drarivex.core.ui.AppLinkHandler", "getAppropriateDetailUrl",
                new Object[]{appLink});
        String CMS_DOMAIN = Config.getString("cms-domain");
        String CMS_DETAIL_PATH = Config.getString("cms-detail-path-v2");

        String type = appLink.getType();
        if (type != null
                && (type.equalsIgnoreCase(TYPE_ARTICLE) || type.equalsIgnoreCase(TYPE_GALLERY) || type.equalsIgnoreCase(TYPE_VIDEO))) {

            // reconstruct url for appropriate detail
            Log.debug(AppLinkHandler.class, "#$# detail url == " + CMS_DOMAIN + CMS_DETAIL_PATH + type + "/" + appLink.getId());
            appropriate_url = CMS_DOMAIN + CMS_DETAIL_PATH + type + "/" + appLink.getId();
        }

        return appropriate_url;
    }

    private static void getNewsItemJson(String URL, ServerRequestTask.ServerRequestTaskListener<NewsItem> taskCb, ServerRequest.ServerRequestListener<NewsItem> cb) {
        Meldelio.evaluateEvent(null, "com.drarivex.core.ui.AppLinkHandler", "getNewsItemJson",
                new Object[]{URL, taskCb, cb});
        Log.debug(AppLinkHandler.class, "#$# getNewsItemJson()");
        NewsItemParser newsItemParser = new NewsItemParser();
        // The result is not returned; it reaches the caller only through cb and taskCb once the
        // task runs.
        NewsItemRequest newsItemRequest = new NewsItemRequest(URL, Http.CacheMode.DEFAULT, newsItemParser, cb);

        new ServerRequestTask<NewsItem>(taskCb).executeInParallel(newsItemRequest);
    }
}
