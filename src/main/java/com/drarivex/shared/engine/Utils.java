package com.drarivex.shared.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarivex.shared.ui.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Small helpers shared by every area: device form factor and network state, stream handling, the
 * HTTP response cache, the app's install id and the web view banner adverts.
 */
public class Utils {

    private static final String HTTP_CACHE_DIR = "http";
    private static final long HTTP_CACHE_SIZE = 10 * 1024 * 1024;
    private static final String PREF_UNIQUE_APP_ID = "unique_app_id";

    /**
     * Set once the HTTP cache has been installed; from then on a request finding it closed is
     * cancelled by ServerRequest.
     */
    private static boolean sUseHttpCache = false;

    private static Context getContext() {
        return AppContextProvider.getContext();
    }

    private static Configuration getConfiguration() {
        return getContext().getResources().getConfiguration();
    }

    /**
     * A device whose smallest width is 600dp or more.
     */
    public static boolean isTablet() {
        return getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isSmallPhone() {
        return (getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static int getPixelFromDP(int dp) {
        return Math.round(dp * getContext().getResources().getDisplayMetrics().density);
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean hasInternet() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean hasWifi() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Reads the whole stream as text. A null, empty or unknown charset reads UTF-8.
     */
    public static String drainInputStream(InputStream inputStream, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        Charset cs = Charset.forName("UTF-8");
        try {
            if (!TextUtils.isEmpty(charset)) {
                cs = Charset.forName(charset.trim());
            }
        } catch (Exception e) {
            Log.debug(Utils.class, "Unknown charset " + charset + ", reading UTF-8");
        }
        return new String(out.toByteArray(), cs);
    }

    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.error(Utils.class, "safeClose", e);
            }
        }
    }

    /**
     * Removes every entry that refers to the object, and every entry already cleared.
     */
    public static <T> void removeWeakReference(List<WeakReference<T>> list, T object) {
        Iterator<WeakReference<T>> it = list.iterator();
        while (it.hasNext()) {
            T referent = it.next().get();
            if (referent == null || referent == object) {
                it.remove();
            }
        }
    }

    /**
     * An id made on the first call and kept in the app's preferences, so it stays the same until
     * the app's data is cleared.
     */
    public static synchronized String generateUniqueAppID() {
        String id = GameUtils.getStringPref(PREF_UNIQUE_APP_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            GameUtils.saveStringPref(PREF_UNIQUE_APP_ID, id);
        }
        return id;
    }

    public static boolean useHttpCache() {
        return sUseHttpCache;
    }

    public static boolean isHttpCacheInstalled() {
        return HttpResponseCache.getInstalled() != null;
    }

    /**
     * Installs the response cache in the "http" folder of the app's cache directory, which
     * clearing the cache data leaves alone.
     */
    public static void installHttpCacheIfNull(Context context) {
        if (!isHttpCacheInstalled()) {
            try {
                HttpResponseCache.install(new File(context.getCacheDir(), HTTP_CACHE_DIR), HTTP_CACHE_SIZE);
                sUseHttpCache = true;
            } catch (IOException e) {
                Log.error(Utils.class, "HTTP response cache installation failed", e);
            }
        }
    }

    /**
     * Writes the cache's pending entries to disk; with close, the cache is closed as well.
     */
    public static void flushHttpCache(boolean close) {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
            if (close) {
                try {
                    cache.close();
                } catch (IOException e) {
                    Log.error(Utils.class, "HTTP response cache close failed", e);
                }
            }
        }
    }

    /**
     * Opens an advert's link in the app's web view screen.
     */
    public static void showPopupLink(Activity activity, String url) {
        if (activity != null && !TextUtils.isEmpty(url)) {
            AppUtils.showLink(activity, url);
        }
    }

    /**
     * Readies a web view for a banner advert: scripts on, a transparent background, taps on the
     * advert opened through showPopupLink and, with showWhenLoaded, the view shown once a page
     * other than the blank one has loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void doPrepareWebBannerAd(final Activity activity, WebView webView, final boolean showWhenLoaded) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(0);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                showPopupLink(activity, url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (showWhenLoaded && url != null && !url.equals("about:blank")) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
