/*
 * Sends one GET request to the first given URL on a background thread, carrying the app's
 * persisted cookies and the configured user-agent header, and reports any failure to analytics.
 */
package com.drarivex.shared.ui.utils;

import android.os.AsyncTask;

import com.loopj.android.http.PersistentCookieStore;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;

import java.net.URL;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SendTrackingTask extends AsyncTask<URL, Void, Void> {
    @Override
    protected Void doInBackground(URL... urls) {
        // Send a GET request to the tracking URL, using the persisted cookies.
        PersistentCookieStore mCookieStore = new PersistentCookieStore(AppContextProvider.getContext());

        DefaultHttpClient client = new DefaultHttpClient();
        client.setCookieStore(mCookieStore);

        // Stays as the placeholder if reading the first URL throws before its host is taken, so
        // the failure report still names a host.
        String host = "unknown";
        try {
            host = urls[0].getHost();
            HttpGet url = new HttpGet(urls[0].toURI());
            url.setHeader("User-Agent", Config.getString("server-user-agent-android"));

            client.execute(url);
        }
        catch (java.lang.Exception e) {
            AppAnalytics.getInstance().onHandledException(e);
            AppAnalytics.getInstance().sendTrackingTaskFailed(e.getLocalizedMessage(), host);
        }
        finally {
            // Shuts down the client's connections whether or not the request succeeded; the
            // response is never read.
            client.getConnectionManager().shutdown();
        }

        return null;
    }
}
