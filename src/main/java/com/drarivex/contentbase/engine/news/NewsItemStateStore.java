package com.drarivex.contentbase.engine.news;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivex.contentbase.engine.categories.Categories;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.types.NewsItemBase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Which news items the user has opened (kept across runs), and how many items each category has
 * received since it was last shown.
 */
public class NewsItemStateStore
{
    /**
     * Items asked for per page of a category feed.
     */
    private static final int ITEM_REQUEST_COUNT = 20;
    private static final String PREFS = "news_item_state_store";
    private static final String KEY_READ = "read_ids";

    private static NewsItemStateStore sInstance;

    private final SharedPreferences mPrefs;
    private final Set<String> mReadIds;
    private final Map<String, Set<Long>> mSeenIds = new HashMap<>();
    private final Map<String, Integer> mNewItemCounts = new HashMap<>();

    private NewsItemStateStore()
    {
        mPrefs = AppContextProvider.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mReadIds = new HashSet<>(mPrefs.getStringSet(KEY_READ, new HashSet<String>()));
    }

    public static synchronized NewsItemStateStore getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new NewsItemStateStore();
        }
        return sInstance;
    }

    public static int getItemRequestCount()
    {
        return ITEM_REQUEST_COUNT;
    }

    public synchronized boolean isUnread(NewsItemBase newsItem)
    {
        return !mReadIds.contains(String.valueOf(newsItem.id));
    }

    public synchronized void setRead(NewsItem newsItem)
    {
        mReadIds.add(String.valueOf(newsItem.id));
        mPrefs.edit().putStringSet(KEY_READ, new HashSet<>(mReadIds)).apply();
    }

    /**
     * Counts the items the category has not held before. The first page a category receives only
     * sets what it holds.
     */
    public synchronized void categoryUpdated(Categories.Category category, NewsItem[] newsItems)
    {
        if (category == null || newsItems == null)
        {
            return;
        }
        String key = category.getId();
        Set<Long> seen = mSeenIds.get(key);
        int added = 0;
        if (seen == null)
        {
            seen = new HashSet<>();
            mSeenIds.put(key, seen);
            for (NewsItem item : newsItems)
            {
                seen.add(item.id);
            }
        }
        else
        {
            for (NewsItem item : newsItems)
            {
                if (seen.add(item.id))
                {
                    added++;
                }
            }
        }
        mNewItemCounts.put(key, getNewItemCount(category) + added);
    }

    public synchronized void resetNewItemCount(Categories.Category category)
    {
        if (category != null)
        {
            mNewItemCounts.put(category.getId(), 0);
        }
    }

    public synchronized int getNewItemCount(Categories.Category category)
    {
        Integer count = category == null ? null : mNewItemCounts.get(category.getId());
        return count == null ? 0 : count;
    }
}
