/*
 * Backs a list of news items with extra rows around them: an optional advert row at position 0 and
 * one trailing row that shows either a loading message or an empty message. When the advert is
 * shown, every row position is shifted by one, so getItemViewType, getItem and getNewsItemView
 * subtract that offset before indexing the item array. The adapter also builds and owns a
 * horizontal strip of category views fed by a CategoriesAdapter. Picking a category asks the host
 * interface for a server refresh, clears the items and turns loading on. A nested holder binds
 * each item's thumbnail, date, type label, title and read state to recycled cell views.
 */
package com.drarivex.contentbase.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.categories.Categories;
import com.drarivex.contentbase.engine.news.NewsItemStateStore;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.utils.BannerAdRequestListener;
import com.drarivex.contentbase.ui.views.CategoriesView;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.utils.DateUtils;

public class LatestListAdapter extends BaseAdapter {
    /**
     * Bundle key under which onSaveInstanceState stores the selected category index.
     */
    private static final String BUNDLE_CURRENT_CATEGORY_INDEX = "CURRENT_CATEGORY_INDEX";
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Never null: it starts empty and setNewsItems swaps a null argument for an empty array, so
     * length checks elsewhere need no null test.
     */
    private NewsItem[] mNewsItems;
    private CategoriesView mCategoriesView;
    private HorizontalScrollView mCategoriesScrollView;
    private boolean mLoading;
    private CategoriesAdapter mCategoriesAdapter;
    private DataSetObserver mCategoryDataSetObserver;
    private Categories.Category mRefreshingCategory;
    /**
     * Chooses the contestant video layouts over the news card layouts for item rows and the empty
     * row.
     */
    private boolean mContestant = false;

    private BannerAdRequestListener mBannerAdRequestListener = null;
    private boolean mShouldShowAdvert = false;
    private boolean mRefreshBannerAd = false;
    private WebView mWebView = null;

    private LatestListInterface mLatestListInterface = null;
    /**
     * A single advert view, inflated once and reused for the advert row; willBeDestroyed clears
     * it.
     */
    private View mBannerAdView = null;

    public LatestListAdapter(Context context, boolean contestant) {
        mContext = context;
        mNewsItems = new NewsItem[0];
        mInflater = LayoutInflater.from(context);
        mContestant = contestant;
    }

    public void setLatestListInterface(LatestListInterface latestFragmentInterface) {
        mLatestListInterface = latestFragmentInterface;
    }

    public Categories.Category getRefreshingCategory() {
        return mRefreshingCategory;
    }

    public void setRefreshingCategory(Categories.Category category) {
        mRefreshingCategory = category;
    }

    public CategoriesAdapter getCategoriesAdapter() {
        return mCategoriesAdapter;
    }

    public void setRefreshBannerAd(boolean refresh) {
        mRefreshBannerAd = refresh;
    }

    public void setShouldShowAdvert(boolean shouldShowAdvert) {
        // On tablets the call is ignored, and since the field starts false and is written nowhere
        // else, the advert row never appears there.
        if (!Utils.isTablet()) {
            mShouldShowAdvert = shouldShowAdvert;
        }
    }

    public interface LatestListInterface {
        void doServerRefresh(Categories.Category category);
        void doScrollToListTop();
        void doRequestLoadWebBannerAd(WebView webView, String hrefUrl);
    }

    private enum ViewTypes {
        LOADING,
        NO_ITEMS,
        NEWS_ITEM,
        ADVERT,
        /**
         * NUM_TYPES is a count, not a row type: its ordinal, 4, is what getViewTypeCount reports.
         */
        NUM_TYPES
    }

    boolean isLoading()
    {
        return mLoading;
    }

    public void setLoading(boolean loading)
    {
        // Only a real change notifies, because the loading flag changes both getCount and the
        // trailing row's type.
        if (loading != mLoading)
        {
            mLoading = loading;

            //loading indicator
            notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount()
    {
        return ViewTypes.NUM_TYPES.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Example with the advert on and 3 items: position 0 is ADVERT, positions 1-3 map to items
        // 0-2, and position 4 maps to index 3, which is past the array, so it is LOADING while
        // loading and NO_ITEMS otherwise.
        return (mShouldShowAdvert && position == 0)
                ? ViewTypes.ADVERT.ordinal()
                : ((position - (mShouldShowAdvert ? 1 : 0)) >= mNewsItems.length)
                ? ((isLoading()) ? ViewTypes.LOADING.ordinal() : ViewTypes.NO_ITEMS.ordinal())
                : ViewTypes.NEWS_ITEM.ordinal();
    }

    @Override
    public int getCount() {
        // One extra row is added while loading or when there are no items, so an empty list still
        // has a status row. With the advert on: 3 items, not loading gives 4 rows; 0 items gives
        // 2.
        return mNewsItems.length + (mShouldShowAdvert ? 1 : 0) + ((isLoading() || 0 == mNewsItems.length) ? 1 : 0);
    }

    @Override
    public Object getItem(int i) {
        // Undoes the advert offset; the advert row and the trailing status row both return null.
        i = (mShouldShowAdvert) ? (i - 1) : i;

        return ((0 <= i) && (i < mNewsItems.length) ? mNewsItems[i] : null);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View res = convertView;

        if (getItemViewType(position) == ViewTypes.ADVERT.ordinal()) {
            // Tablets and phones have separate config flags; when the flag is off, res stays
            // whatever convertView was passed in.
            boolean enableFlag = Utils.isTablet() ? Config.getBoolean("banner-ad-android-tablet-enabled") : Config.getBoolean("banner-ad-android-phone-enabled");
            if (enableFlag) {
                //only inflate banner ad view if app is configured to do so
                if (mBannerAdView == null) {
                    // Inflated only on the first advert bind and then cached; later binds reuse
                    // this view rather than convertView.
                    mBannerAdView = mInflater.inflate(R.layout.li_advert, viewGroup, false);
                }

                if (mRefreshBannerAd && mBannerAdView != null) {
                }

                res = mBannerAdView;
            }
        } else if (getItemViewType(position) == ViewTypes.LOADING.ordinal()) {
            // Status rows are inflated fresh on every call instead of being recycled from
            // convertView.
            res = mInflater.inflate(R.layout.li_news_item_loading, viewGroup, false);

            TextView currentStatusText = (TextView) res.findViewById(R.id.text_loading);

            currentStatusText.setText(Config.getString("general__loading"));

        } else if (getItemViewType(position) == ViewTypes.NO_ITEMS.ordinal()) {
            // Contestant mode uses a video-specific empty layout whose text view carries the
            // text_loading id, like the loading row.
            if(mContestant){
                res = mInflater.inflate(R.layout.li_no_video_items, viewGroup, false);

                TextView currentStatusText = (TextView) res.findViewById(R.id.text_loading);

                currentStatusText.setText(Config.getString("latest__no_video_items"));
            }
            else{
                res = mInflater.inflate(R.layout.li_no_news_items, viewGroup, false);

                TextView currentStatusText = (TextView) res.findViewById(R.id.text_no_items);

                currentStatusText.setText(Config.getString("latest__loading_cell_feed_empty"));
            }
        } else if (getItemViewType(position) == ViewTypes.NEWS_ITEM.ordinal()) {
            // Each mode passes the root id its layout should carry, so getNewsItemView can tell
            // whether convertView can be reused.
            if (mContestant) {
                res = getNewsItemView(position, convertView, viewGroup, R.id.contestantNewsItemContainer, R.layout.li_contestant_video_item);
            } else {
                res = getNewsItemView(position, convertView, viewGroup, R.id.newsItemContainer, R.layout.card_news_item);
            }
        }
        return res;
    }

    public View createCategoriesView(ViewGroup parent) {
        // Built only on the first call; later calls return the cached view, so the observer is
        // registered only once.
        if (mCategoriesView == null) {
            mCategoriesView = (CategoriesView) mInflater.inflate(R.layout.cv_categories, parent, false);

            mCategoriesScrollView = (HorizontalScrollView) mCategoriesView.findViewById(R.id.categoriesScrollContainer);

            mCategoriesAdapter = new CategoriesAdapter(mContext);

            // Fills the strip right away; this must follow the mCategoriesAdapter assignment,
            // because categoryDataSetChanged reads it through getCategoriesAdapter.
            categoryDataSetChanged();

            mCategoryDataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    categoryDataSetChanged();
                }
            };

            mCategoriesAdapter.registerDataSetObserver(mCategoryDataSetObserver);

            // Requests a server refresh for whatever index the new CategoriesAdapter reports as
            // selected.
            selectCategory(getCurrentCategoryIndex());
        }

        return mCategoriesView;
    }

    View getNewsItemView(int position, View convertView, ViewGroup parent, int expectedViewId, int layoutResId) {
        View cellView = convertView;

        // Converts the list position into an index into mNewsItems.
        position = mShouldShowAdvert ? (position - 1) : position;

        // A recycled view is reused only when its id matches the expected root id; a status row or
        // the other mode's layout causes a fresh inflate.
        if ((cellView == null) || (cellView.getId() != expectedViewId)) {
            cellView = mInflater.inflate(layoutResId, parent, false);
        }

        // The holder lives in the view tag, so the findViewById lookups run once per inflated
        // cell.
        ViewHolder viewHolder = (ViewHolder) cellView.getTag();

        if (viewHolder == null) {
            viewHolder = new ViewHolder(cellView, mContext);

            cellView.setTag(viewHolder);
        }

        // For an index past the array, the cell is returned without being rebound.
        if (position < mNewsItems.length) {
            NewsItem newsItem = mNewsItems[position];

            viewHolder.populate(newsItem, position);
        }

        return cellView;
    }

    public void setNewsItems(NewsItem[] newsItems) {
        if (newsItems == null)
            newsItems = new NewsItem[0];

        // The array is replaced and the list notified only when either array is empty or the first
        // ids differ. A new array whose first item has the same id as the current first item is
        // ignored, even if later items differ.
        if ((newsItems.length <= 0) || (mNewsItems.length <= 0) || (newsItems[0].id != mNewsItems[0].id)) {
            mNewsItems = newsItems;

            notifyDataSetChanged();
        }
    }

    public void clearNewsItems()
    {
        if (mLatestListInterface != null) {
            // Asks the host to scroll to the top before emptying; passing an empty array to
            // setNewsItems always replaces the items and notifies.
            mLatestListInterface.doScrollToListTop();
        }
        setNewsItems(new NewsItem[0]);
    }

    public void setBannerAdRequestListener(BannerAdRequestListener bannerAdRequestListener) {
        mBannerAdRequestListener = bannerAdRequestListener;
    }

    public void willBeDestroyed() {
        // Drops the cached advert view and unregisters the observer, so the CategoriesAdapter
        // stops calling categoryDataSetChanged on this adapter.
        mBannerAdView = null;

        if (mCategoriesAdapter != null) {
            mCategoriesAdapter.unregisterDataSetObserver(mCategoryDataSetObserver);

            mCategoriesAdapter = null;
        }
    }

    /**
     * Caches the subviews of one item cell. Card and contestant layouts hold different subsets, so
     * ids that are not found leave null fields, and each setter checks which fields exist.
     */
    private static final class ViewHolder {
        public ImageView mCardThumbnail;
        public TextView mCardDate;
        public TextView mCardNewsType;
        public TextView mCardCaption;
        public TextView mSummaryTextViewContestantPhone;
        public TextView mDateTextContestantPhone;

        /**
         * Thumbnail width in pixels, measured once and reused to request an image of that size.
         */
        public int mMeasuredThumbnailViewWidth;

        /**
         * Set while a layout listener is registered, so repeated binds add no second listener.
         */
        private boolean mAwaitingThumbnailLayout;

        private int mColorNew;

        private int mColorRead;

        private NewsItem mNewsItem;

        public ViewHolder(View newsItemView, Context context) {
            if ((newsItemView != null) && (context != null)) {
                mCardThumbnail = (ImageView) newsItemView.findViewById(R.id.card_thumbnail);

                mCardDate = (TextView) newsItemView.findViewById(R.id.card_date);

                mCardNewsType = (TextView) newsItemView.findViewById(R.id.card_news_item_type);

                mCardCaption = (TextView) newsItemView.findViewById(R.id.card_caption);
                mSummaryTextViewContestantPhone = (TextView) newsItemView.findViewById(R.id.contestantVideoItemTitleText);

                mDateTextContestantPhone = (TextView) newsItemView.findViewById(R.id.newsItemContestantDate);

                mColorNew = context.getResources().getColor(R.color.card_news_type_new);

                mColorRead = context.getResources().getColor(R.color.card_news_type_read);
            }
        }

        public void populate(NewsItem newsItem, int position) {
            mNewsItem = newsItem;

            setThumbnail();

            setDateText(DateUtils.formatRelativeDate(newsItem.pubdateUtc));

            setSummaryText(newsItem.type, newsItem.title);

            // The unread state from the shared store drives the date background and the type label
            // color.
            boolean isNew = NewsItemStateStore.getInstance().isUnread(newsItem);

            setNewFlag(isNew);
        }

        public void setSummaryText(int contentType, String title) {
            if (mCardNewsType != null) {
                String contentTypetext = "";

                // 1 = news, 2 = pictures, 3 = video
                switch (contentType) {
                    case 1:
                        contentTypetext = Config.getString("latest__content_type_news");
                        break;

                    case 2:
                        contentTypetext = Config.getString("latest__content_type_pics");
                        break;

                    case 3:
                        contentTypetext = Config.getString("latest__content_type_video");
                        break;

                    // Unknown types leave the type label blank.
                    default:
                        break;
                }

                mCardNewsType.setText(contentTypetext);
            }

            // Card layouts show the title in the caption; contestant layouts fall back to their
            // own title view.
            if (mCardCaption != null) {
                mCardCaption.setText(title);
            } else if (mSummaryTextViewContestantPhone != null) {
                mSummaryTextViewContestantPhone.setText(title);
            }
        }

        public void setDateText(String dateString) {
            if (mCardDate != null) {
                String dateStampString = dateString;

                // In card layouts, each space-separated word goes on its own line; for example, "2
                // hours ago" becomes three lines. The contestant date shows the string unchanged.
                if (dateStampString.contains(" ")) {
                    dateStampString = dateStampString.replace(" ", "\n");
                }

                mCardDate.setText(dateStampString);
            } else if (mDateTextContestantPhone != null) {
                mDateTextContestantPhone.setText(dateString);
            }
        }

        public void setNewFlag(boolean isNew) {
            if (mCardDate != null) {
                mCardDate.setBackgroundResource(isNew ? R.drawable.datestamp_new : R.drawable.datestamp_read);
            }

            if (mCardNewsType != null) {
                mCardNewsType.setTextColor(isNew ? mColorNew : mColorRead);
            }
        }

        private void setThumbnail() {
            // getMeasuredWidth returns 0 before the first layout pass, so each bind retries until
            // a width is known.
            if (mMeasuredThumbnailViewWidth == 0) {
                mMeasuredThumbnailViewWidth = mCardThumbnail.getMeasuredWidth();
            }

            if (mMeasuredThumbnailViewWidth != 0) {
                if ((mNewsItem != null) && (mNewsItem.param_image != null) && (!mNewsItem.param_image.isEmpty())) {
                    // Builds an image URL sized to the measured width at a 16:9 ratio; the
                    // placeholder shows while the image loads and if it fails.
                    final String thumbnailUrl = ParamStringUtils.createParamUrl(
                            mNewsItem.param_image,
                            mMeasuredThumbnailViewWidth,
                            ParamStringUtils.ImageRatio.RATIO_16BY9);

                    Log.debug(ViewHolder.class, "Picasso fetching:" + thumbnailUrl);

                    Picasso.with(AppContextProvider.getContext()).load(thumbnailUrl).placeholder(R.drawable.placeholder_16x9).error(R.drawable.placeholder_16x9).into(mCardThumbnail);
                }
            } else if (!mAwaitingThumbnailLayout) {
                // The flag is set before registering, so a rebind during the wait skips this
                // branch.
                mAwaitingThumbnailLayout = true;
                // Width not known yet: retry once the view has been laid out
                mCardThumbnail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener runs on every layout pass. While the width is still 0 the
                        // flag stays set, so the nested setThumbnail call only waits. Once the
                        // width is nonzero, the listener removes itself and the thumbnail loads
                        // for whichever item was bound last.
                        if ((mCardThumbnail != null) && (mCardThumbnail.getViewTreeObserver() != null) && (mCardThumbnail.getMeasuredWidth() != 0)) {
                            mCardThumbnail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            mAwaitingThumbnailLayout = false;
                        }

                        setThumbnail();
                    }
                });
            }
        }
    }

    /**
     * Syncs the container's children with the adapter: it trims any extra children, then lets the
     * adapter rebind each slot. For example, 5 children and 3 categories removes the 2 children
     * starting at index 3.
     */
    private void categoryDataSetChanged() {
        LinearLayout categoriesContainer = (LinearLayout) mCategoriesView.findViewById(R.id.categoriesContainer);

        int numViews = getCategoriesAdapter().getCount();

        int childCount = categoriesContainer.getChildCount();

        if (numViews < childCount) {
            categoriesContainer.removeViews(numViews, (childCount - numViews));
        }

        for (int i = 0; i < numViews; i++) {
            View existingView = categoriesContainer.getChildAt(i);

            View view = getCategoriesAdapter().getView(i, existingView, mCategoriesView);

            // Only a newly created view gets a click listener and replaces the slot; a reused view
            // keeps the listener it got for that same position.
            if (view != existingView) {
                final int position = i;

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        categorySelected(v, position);
                    }
                });

                if (existingView != null)
                    categoriesContainer.removeViews(i, 1);

                categoriesContainer.addView(view, i);
            }
        }
    }

    /**
     * Scrolls the strip, marks the selection, requests a refresh, and only then clears the items
     * and shows loading.
     */
    private void categorySelected(View view, int position) {
        scrollToCategory(view);

        getCategoriesAdapter().setSelectedIndex(position);
        Categories.Category category = getCategoriesAdapter().getCategory(position);

        refresh(category);

        clearNewsItems();
        setLoading(true);
        AppAnalytics.getInstance().logCMSFilterChange(category.getTitle().toLowerCase());

    }

    void scrollToCategory(View view) {
        if ((mCategoriesScrollView != null) && (view != null)) {
            // Centres the tapped view in the viewport: a view with left 300 and width 100 in a
            // 400-wide viewport gives scrollX = 300 + (100 - 400) / 2 = 150.
            int scrollX = view.getLeft() + ((view.getWidth() - mCategoriesScrollView.getWidth()) / 2);

            mCategoriesScrollView.smoothScrollTo(scrollX, 0);
        }
    }

    /**
     * Only requests a refresh; the adapter's selected index is not changed.
     */
    public void selectCategory(int index) {
        if (getCategoriesAdapter() != null) {
            refresh(getCategory(index));
        }
    }

    Categories.Category getCategory(int index) {
        return ((getCategoriesAdapter() != null) ? getCategoriesAdapter().getCategory(index) : null);
    }

    public Categories.Category getCurrentCategory() {
        return ((getCategoriesAdapter() != null) ? getCategoriesAdapter().getSelectedCategory() : null);
    }

    int getCurrentCategoryIndex() {
        // Returns 0 until the categories strip has been built.
        return ((getCategoriesAdapter() != null) ? getCategoriesAdapter().getSelectedIndex() : 0);
    }

    /**
     * Returns false if the strip has not been built yet; either way, no refresh is requested.
     */
    public boolean setCurrentCategory(int index) {
        boolean res;

        if (getCategoriesAdapter() != null) {
            getCategoriesAdapter().setSelectedIndex(index);

            res = true;
        } else {
            res = false;
        }
        return res;
    }

    public void refresh(Categories.Category category) {
        // A null category or an unset host makes this a no-op.
        if (category != null && mLatestListInterface != null) {
            mLatestListInterface.doServerRefresh(category);
        }
    }

    public void restoreSelectedCategory(Bundle savedInstanceState) {
        // Restores only when the current index reads Integer.MIN_VALUE and the bundle holds the
        // key; the restored index triggers a refresh but is not written back as the selection.
        if ((getCurrentCategoryIndex() == Integer.MIN_VALUE) && (savedInstanceState != null)) {
            if (savedInstanceState.containsKey(BUNDLE_CURRENT_CATEGORY_INDEX)) {
                int currentCategoryIndex = savedInstanceState.getInt(BUNDLE_CURRENT_CATEGORY_INDEX);

                selectCategory(currentCategoryIndex);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saves 0 if the categories strip was never built.
        outState.putInt(BUNDLE_CURRENT_CATEGORY_INDEX, getCurrentCategoryIndex());
    }
}
