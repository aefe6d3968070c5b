/*
 * Fetches a JSON array of tweets from a proxy URL with Apache HttpClient, parses it into TweetJson
 * records, and turns each record's raw JSON into a twitter4j Status through TwitterObjectFactory.
 * The resulting list goes to the listener's onReceivedStatuses, and onFailed(-1) is called when an
 * exception escapes the request, the parsing or that callback. The task's result is the number of
 * records parsed from the response.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.parsers.TwitProxyParser;
import com.drarivex.shared.engine.social.twitter.listeners.OnTwitProxyReceivedStatus;
import com.drarivex.shared.engine.types.TweetJson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

public class GetTwitProxyTimeline extends ParallelAsyncTask<String, Object, Long> {

    private final OnTwitProxyReceivedStatus mListener;

    /**
     * Constructor
     *
     * @param listener the listener to signal when results are ready
     */
    public GetTwitProxyTimeline(
            OnTwitProxyReceivedStatus listener) {
        this.mListener = listener;
    }

    /*
     * Parser for the json encoded tweets returned by the twitter proxy.
     * Each TweetJson keeps the raw json, which is passed into twitter4j to create the Status object.
     */
    Parser<TweetJson[]> getParser() {
        return new TwitProxyParser(TweetJson[].class);
    }

    @Override
    protected Long doInBackground(String... params) {
        // Only params[0] is used as the URL; with no URL, neither listener method is called and
        // the result is null instead of a count.
        if (params == null || params.length == 0) {

            Log.debug(GetTwitProxyTimeline.class, "Fetch from TwitProxy failed: no url provided");
            return null;
        }

        Log.debug(GetTwitProxyTimeline.class, "Fetching from TwitProxy: " + params[0]);

        // Get the json
        HttpClient httpClient = new DefaultHttpClient();
        HttpUriRequest httpGet;
        httpGet = new HttpGet(params[0]);

        // set up the request for gzip
        httpGet.addHeader("Accept-Encoding", "gzip");

        // set the User-Agent
        httpGet.addHeader("User-Agent", Config.getString("server-user-agent-android"));
        HttpResponse response;
        InputStream inputStream = null;
        TweetJson[] twitterObjects = null;
        long tweetCount = 0;
        ArrayList<twitter4j.Status> statuses = new ArrayList<twitter4j.Status>();

        try {
            // using http client to do http get
            response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Any other status code skips parsing: twitterObjects stays null, the listener still
            // gets onReceivedStatuses with an empty list, and the task returns 0.
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();

                Header contentEncoding;
                contentEncoding = response.getEntity().getContentEncoding();

                // gzip is only requested, so the body is unpacked only when the response's
                // Content-Encoding contains it. A value of "gzip" wraps the stream in
                // GZIPInputStream, and a missing header reads it raw.
                boolean isZipContentZipped = contentEncoding != null &&
                        contentEncoding.getValue() != null &&
                        contentEncoding.getValue().contains("gzip");

                if (isZipContentZipped) {
                    inputStream = new GZIPInputStream(entity.getContent());
                } else {
                    inputStream = entity.getContent();
                }

                twitterObjects = getParser().parse(inputStream, HTTP.UTF_8, true);
                // The count comes from the parsed records and is taken before any of them is
                // converted, so records that later fail to convert are still counted.
                tweetCount = twitterObjects.length;
            }

            if (twitterObjects != null) {
                for (TweetJson tweet : twitterObjects) {
                    twitter4j.Status newStatus = null;
                    try {
                        newStatus = TwitterObjectFactory.createStatus(tweet.rawjson);
                    } catch (TwitterException e) {
                        // the status stays null if it can't be created
                        Log.debug(GetTwitProxyTimeline.class, "errorCode=" + e.getErrorCode() + " errorMessage" + e.getErrorMessage());
                    }
                    // A record that fails to convert is still added as null, so the list length
                    // equals tweetCount and listeners receive null entries. For example, 3 records
                    // with one bad record give a list of size 3 holding one null.
                    statuses.add(newStatus);
                }
            }

            // fire off the listener callback with the result
            mListener.onReceivedStatuses(statuses);
        } catch (Exception e) {
            // This catch also receives an exception thrown by onReceivedStatuses, so that listener
            // can get onFailed(-1) after its success callback. The returned count is 0 or the
            // parsed count, depending on where the failure happened.
            AppAnalytics.getInstance().onHandledException(e);
            Log.error(getClass(), "TwitProxy read failure: " + e.getLocalizedMessage());
            mListener.onFailed(-1);
        } finally {
            // Runs on both success and failure; inputStream is still null when the status was not
            // 200 or the request failed before the body was opened.
            Utils.safeClose(inputStream);
        }

        return tweetCount;
    }
}
