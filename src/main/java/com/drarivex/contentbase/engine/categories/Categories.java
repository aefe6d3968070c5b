/*
 * Builds the list of content categories from two sources. Local ones are parsed from the config
 * string latest__cms_manual_additions and mapped to feed URLs taken from config. Remote ones are
 * fetched over HTTP as a JSON array: makeRemoteCategoriesRequest runs asynchronously, and a
 * successful response goes to onRemoteCategoriesResponse, which refills the shared static
 * sRemoteCategories list and broadcasts a Config-Event. getAllCategories returns a fresh list of
 * local categories followed by the stored remote ones, so callers need to query again after the
 * broadcast to see new remote entries. Both methods touching the shared list are synchronized on
 * the class.
 */
package com.drarivex.contentbase.engine.categories;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.meldelio.Meldelio;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.NewsItemBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides Category feeds for the app. 'Local' categories are built from a config string, with their feed URLs
 * taken from the config too.
 * <p>
 * In addition to these 'local' categories, other categories MAY be loaded from a remote server.
 * So capabilities/logic is provided for dealing with remote categories.
 */
public class Categories
{
    /**
     * Sent as the Config-Event-Message extra of the Config-Event broadcast once a remote response
     * has been processed.
     */
    public static final String EVENT_SUCCESS = "Category-Event-Success";
    public static final String EVENT_FAILURE = "Category-Event-Failure";

    /**
     * Remote categories from the last non-empty server response; null until the first one arrives,
     * and read or refilled only inside synchronized static methods.
     */
    private static List<Category> sRemoteCategories;

    /**
     * Holds both local categories built by the constructor and remote ones created by Moshi from
     * JSON, so the public field names must match the server's JSON keys; remote instances keep
     * isLocal false unless the JSON sets it.
     */
    public static class Category
    {
        public String name; // Displayed title (remote categories obtain this name from - their name field)
        public String dataFeedUrl; // url to a feed that provides the category's data (remote categories don't have this)
        public String image; // Only used by remote categories.
        public String tag; // Only used by remote categories.
        public String id; // Only used by local categories (remote categories use their tag as an identifier).
        public boolean isLocal; // Whether the category originates from this app (or was loaded remotely).

        public int sort_order;

        public Category(String name, String dataFeedUrl, String id, boolean isLocal)
        {
            this.name = name;
            this.dataFeedUrl = dataFeedUrl;
            this.id = id;

            this.isLocal = isLocal;
        }

        /**
         * Local categories are identified by the key part of their config entry (for example
         * 'Videos' from 'Clips|Videos'), remote ones by their tag.
         */
        public String getId()
        {
            Meldelio.evaluateEvent(this, "getId", null);
            return isLocal() ? id : tag;
        }

        public String getTitle()
        {
            Meldelio.evaluateEvent(this, "getTitle", null);
            return this.name;
        }

        public boolean isLocal()
        {
            Meldelio.evaluateEvent(this, "isLocal", null);
            return this.isLocal;
        }

        public String getDataFeedUrl()
        {
            Meldelio.evaluateEvent(this, "getDataFeedUrl", null);
            if (isLocal())
            {
                return this.dataFeedUrl;
            }
            else
            {
                // Remote feeds are the CMS domain plus the list path plus a query; the %d
                // placeholder is left for the caller to fill with a limit, e.g. tag 'f1' gives
                // '...?limit=%d&tags=f1'.
                return Config.getString("cms-domain") + Config.getString("cms-list-path-v2") + "?limit=%d&tags=" + this.tag;
            }
        }

        /**
         * Returns 0 for every category, so no bundled image resource is supplied here.
         */
        public int getLocalThumbnailResId()
        {
            Meldelio.evaluateEvent(this, "getLocalThumbnailResId", null);
            return 0;
        }

        public String getThumbnailUrl()
        {
            Meldelio.evaluateEvent(this, "getThumbnailUrl", null);
            return this.image;
        }
    }

    /**
     * Returns immediately; a new OkHttp client is created per call and the response is handled on
     * an OkHttp worker thread, so onRemoteCategoriesResponse synchronizes on the class.
     */
    public static void makeRemoteCategoriesRequest(String url)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.categories.Categories", "makeRemoteCategoriesRequest", new Object[]{url});
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder().url(url).build();

        client.newCall(request).enqueue(new Callback()
        {

            @Override
            public void onFailure(Call call, IOException e)
            {
                Meldelio.evaluateEvent(this, "onFailure", new Object[]{call, e});
                // Failures are only reported to analytics; no Config-Event broadcast is sent on
                // this path, so listeners hear nothing.
                AppAnalytics.getInstance().configFileLoadFromServerFailed(new Exception("Config request for categories failed: " + request.url()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                Meldelio.evaluateEvent(this, "onResponse", new Object[]{call, response});
                if (response.isSuccessful())
                {
                    // string() reads the whole body and closes it; non-2xx responses close the
                    // body explicitly below so the connection is released.
                    String jsonData = response.body().string();
                    onRemoteCategoriesResponse(jsonData);
                }
                else
                {
                    response.body().close();
                }
            }
        });
    }

    /**
     * Returns a new list on each call, empty when the config string is missing or empty; entries
     * whose key has no known feed URL are dropped.
     */
    private static List<Category> getLocalCategories()
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.categories.Categories", "getLocalCategories", null);
        List<Category> localCategories = new ArrayList<>();

        if (!TextUtils.isEmpty(Config.getString("latest__cms_manual_additions")))
        {
            // Parse the local categories contained in the config string - which are in the format:
            // Name|Var1,Name|var2,Name|var3 etc...
            String string = Config.getString("latest__cms_manual_additions");
            // Example: 'Latest|All,Clips|Videos' splits into two entries, giving categories named
            // Latest and Clips with ids All and Videos.
            String[] manualCategoriesRaw = string.split(",");
            for (String s : manualCategoriesRaw)
            {
                String[] nameAndUrl = s.split("\\|");
                // Entries without exactly one '|' are skipped silently, e.g. 'Latest', 'A|B|C', or
                // 'Latest|', whose trailing empty part is dropped by split.
                if (nameAndUrl.length == 2)
                {
                    // Determine the actual dataFeedUrl for the category URL name.
                    String dataFeedUrl = getDataFeedUrlForLocalCategory(nameAndUrl[1]);
                    if (dataFeedUrl != null)
                    {
                        Category category = new Category(nameAndUrl[0], dataFeedUrl, nameAndUrl[1], true);
                        localCategories.add(category);
                    }
                }
            }
        }

        return localCategories;
    }

    /**
     * The result is a new list: local categories in config order, then the stored remote Category
     * objects in JSON array order. Adding to it leaves the shared list unchanged, but the remote
     * objects themselves are shared.
     */
    public static synchronized List<Category> getAllCategories()
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.categories.Categories", "getAllCategories", null);
        List<Category> categories = getLocalCategories();

        if (sRemoteCategories != null && sRemoteCategories.size() > 0)
        {
            categories.addAll(sRemoteCategories);
        }
        return categories;
    }

    private static synchronized void onRemoteCategoriesResponse(String jsonData)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.categories.Categories", "onRemoteCategoriesResponse", new Object[]{jsonData});
        // An empty body leaves any previously stored remote categories untouched, yet the success
        // broadcast below still goes out.
        if (!TextUtils.isEmpty(jsonData))
        {
            if (sRemoteCategories == null)
            {
                sRemoteCategories = new ArrayList<>();
            }
            else
            {
                // The existing list is cleared in place rather than replaced, so a JSON parse
                // error midway leaves only the categories read before it.
                sRemoteCategories.clear();
            }

            try
            {
                JSONArray jsonArray = new JSONArray(jsonData);
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    // Each element is converted through Moshi; a conversion failure is logged and
                    // yields null, which is still added to the list.
                    sRemoteCategories.add(getCategoryFromJsonData(jsonArray.optJSONObject(i)));
                }
            }
            catch (JSONException e)
            {
                Log.error(Categories.class, "ERROR while parsing remote categories! " + e.getMessage());
            }
        }

        // Broadcast completion and success of retrieving remote categories.
        Intent completionIntent = new Intent("Config-Event");
        completionIntent.putExtra("Config-Event-Message", Categories.EVENT_SUCCESS);
        LocalBroadcastManager.getInstance(AppContextProvider.getContext()).sendBroadcast(completionIntent);
    }

    /**
     * Builds a new Moshi instance per element and maps JSON keys onto Category's public fields by
     * name; Moshi IO or type-mismatch errors are logged and give null.
     */
    private static Category getCategoryFromJsonData(JSONObject jsonObj)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.categories.Categories", "getCategoryFromJsonData", new Object[]{jsonObj});
        Category category = null;
        try
        {
            Moshi moshi = new Moshi.Builder().build();
            JsonAdapter<Category> jsonAdapter = moshi.adapter(Category.class);
            category = jsonAdapter.fromJson(jsonObj.toString());
        }
        catch (IOException | JsonDataException e)
        {
            Log.error(Categories.class, "ERROR while converting json data to Category class! " + e.getMessage());
        }
        return category;
    }

    /**
     * Maps display_type to a heading: article to ARTICLES, video to VIDEOS, photogallery to
     * PHOTOS, and any other value to null. A null display_type makes the string switch throw
     * NullPointerException.
     */
    public static String getLocalCategoryTitleForNewsItemType(NewsItemBase newsItem)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.categories.Categories", "getLocalCategoryTitleForNewsItemType", new Object[]{newsItem});
        String display_type = newsItem.display_type;

        String categoryName = null;
        switch (display_type)
        {
            case "article":
                categoryName = "ARTICLES";
                break;
            case "video":
                categoryName = "VIDEOS";
                break;
            case "photogallery":
                categoryName = "PHOTOS";
                break;
        }
        return categoryName;
    }

    /**
     * Compares the config key case-insensitively with localized string resources, so 'videos'
     * matches a 'Videos' resource. The first match wins, in the order highlights, all, videos,
     * photos, articles. No match returns null, which makes getLocalCategories drop the entry.
     */
    private static String getDataFeedUrlForLocalCategory(String localUrlPath)
    {
        String url = null;
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.engine.categories.Categories", "getDataFeedUrlForLocalCategory", new Object[]{localUrlPath});

        String CATEGORY_HIGHLIGHTS = AppContextProvider.getContext().getResources().getString(R.string.category_highlights);
        String CATEGORY_ALL = AppContextProvider.getContext().getResources().getString(R.string.category_all);
        String CATEGORY_PHOTOS = AppContextProvider.getContext().getResources().getString(R.string.category_photos);
        String CATEGORY_VIDEOS = AppContextProvider.getContext().getResources().getString(R.string.category_videos);
        String CATEGORY_ARTICLES = AppContextProvider.getContext().getResources().getString(R.string.category_articles);

        if (localUrlPath.equalsIgnoreCase(CATEGORY_HIGHLIGHTS))
        {
            url = Config.getString("cms-list-highlights");
        }
        else if (localUrlPath.equalsIgnoreCase(CATEGORY_ALL))
        {
            url = Config.getString("cms-list-all-v2");
        }
        else if (localUrlPath.equalsIgnoreCase(CATEGORY_VIDEOS))
        {
            url = Config.getString("cms-list-videos-v2");
        }
        else if (localUrlPath.equalsIgnoreCase(CATEGORY_PHOTOS))
        {
            url = Config.getString("cms-list-photos-v2");
        }
        else if (localUrlPath.equalsIgnoreCase(CATEGORY_ARTICLES))
        {
            url = Config.getString("cms-list-articles-v2");
        }
        return url;
    }
}
