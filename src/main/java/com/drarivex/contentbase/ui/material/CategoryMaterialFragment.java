/*
 * Shows one news category as a paged RecyclerView grid, with pull-to-refresh, load-more-on-scroll
 * and periodic polling, and can switch to a contestant video mode. doFullServerRefresh builds the
 * first-page URL from the category's feed format and sends it, and NewsItemMainRefreshListener
 * replaces the adapter contents. The scroll listener then calls getNextNewsItemPage, and
 * NewsItemNewPageListener appends each page and follows result.next. Timed refreshes prepend new
 * items, either through NewsItemTimedRefreshListener or, for the "all" category, from the page
 * cached by NewContentPoller. All of these paths share mNextUrl, the read/feed counters,
 * mRefreshing and mPageRequestInFlight, and onStart depends on the views that onViewCreated finds.
 */
package com.drarivex.contentbase.ui.material;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.categories.Categories;
import com.drarivex.contentbase.engine.news.NewsItemStateStore;
import com.drarivex.contentbase.engine.parsers.NewsItemPageParser;
import com.drarivex.contentbase.engine.requests.NewsItemPageRequest;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.engine.types.NewsItemPageJson;
import com.drarivex.contentbase.engine.utils.NewContentPoller;
import com.drarivex.contentbase.ui.activities.ArticleNewsItemActivity;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemNewActivity;
import com.drarivex.contentbase.ui.activities.VideoNewsItemNewActivity;
import com.drarivex.contentbase.ui.activities.WebviewNewsItemActivity;
import com.drarivex.contentbase.ui.material.ViewHolders.AdvertCardHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.NewsCardHolder;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.DebugSettings;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.activities.MainActivityBase;

import java.util.Date;
import java.util.List;

public class CategoryMaterialFragment extends Fragment
                                      implements NewsCardHolder.OnNewsItemClickListener, NewContentPoller.NewContentListener {

    /**
     * Argument key written by newInstance and read in onCreate, which falls back to false when it
     * is absent.
     */
    public static final String EXTRA_ENABLE_CONTESTANT_MODE = "EXTRA_CONTESTANT_MODE";

    /**
     * Host activity, cast in onAttach and dropped in onDetach so the fragment does not hold it
     * after detaching.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * When true, the fragment shows contestant videos: a single column, no toolbar collapse, no
     * timed refresh, and contestant analytics events instead of category ones.
     */
    private boolean mContestantVideoMode = false;
    /**
     * Supplies the video tag that doFullServerRefresh appends to the feed URL; without a tag,
     * contestant mode shows nothing and sends no request.
     */
    private ContestantJson mSelectedContestant = null;
    /**
     * Provides the feed URL format string and is the key under which NewsItemStateStore records
     * updates.
     */
    private Categories.Category mCategory;

    /**
     * Number of items in the adapter after the last page or prepend; the scroll listener compares
     * it with the last visible position to decide when to load more.
     */
    private int mTotalNewsItemsRead;
    /**
     * Total item count reported by the server; paging stops once mTotalNewsItemsRead reaches it.
     */
    private int mTotalNewsItemsInFeed;

    /**
     * True from onRequestStarted to onRequestFinished of the main or timed listener, so a swipe
     * does not start a second full refresh while one is running.
     */
    private Boolean mRefreshing = false;
    /**
     * Starts true and is cleared in onResume; outside contestant mode onPause sets it again. It
     * decides whether listeners reset the new-item count and show error dialogs.
     */
    private Boolean mPaused = true;

    private RecyclerView mNewsGrid = null;
    private GridLayoutManager mLayoutManager = null;
    private NewsAdapter mNewsAdapter = null;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mNewPageProgress;

    /**
     * Set by the scroll listener before a next-page request so that further scroll events do not
     * queue more requests; it is cleared in NewsItemMainRefreshListener.onRequestFinished.
     */
    private boolean mPageRequestInFlight = false;
    /**
     * Last value given to setUserVisibleHint; it is handed to the adapter and decides whether
     * onStart refreshes the advert.
     */
    private boolean mIsVisibleToUser;

    /**
     * Accumulated downward scroll, in pixels, beyond which the toolbar collapses; computed in
     * onCreate.
     */
    private int mMinScrollY;

    /**
     * Bound to the main looper so the refresh runnable runs on the UI thread, where it can touch
     * the adapter.
     */
    private Handler mTimedRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the single pending refresh runnable so stopNewsRefreshTimer can remove it.
     */
    private Runnable mTimedRefreshRunnable = null;

    /**
     * Set by setCategory for the local "all" category; it routes refreshes through
     * NewContentPoller and turns on saving of the top item id.
     */
    private boolean mIsCategoryAll = false;
    /**
     * Slug captured at construction; checkIfNeedRefresh forces a full refresh when the configured
     * slug no longer matches it.
     */
    private String mCurrentSlug;

    /**
     * URL of the next page to request: the first-page URL after doFullServerRefresh, then
     * result.next after each page.
     */
    private String mNextUrl;
    private NewsItemMainRefreshListener mNewsItemMainRefreshListener;
    private NewsItemTimedRefreshListener mNewsItemTimedRefreshListener;
    private NewsItemNewPageListener mNewsItemNewPageListener;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; the current
     * slug is read here for later comparison.
     */
    public CategoryMaterialFragment(){
        mCurrentSlug = Config.getString("server-app-slug");
    }

    /**
     * Stores the mode flag in the arguments bundle so it survives the system recreating the
     * fragment.
     */
    public static CategoryMaterialFragment newInstance(Boolean isContestantView){
        CategoryMaterialFragment fragment = new CategoryMaterialFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_ENABLE_CONTESTANT_MODE, isContestantView);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the bare constructor, leaving
        // contestant mode off.
        if (getArguments() != null) {
            mContestantVideoMode = getArguments().getBoolean(EXTRA_ENABLE_CONTESTANT_MODE, false);
        }

        // Calculate pixels min scrolled before toolbar retracts
        Resources res = AppContextProvider.getContext().getResources();
        int actionBarHeight;
        // Resolves the theme's action bar height; getDimension(0, 0) yields 0 if the attribute is
        // missing, and recycle returns the TypedArray to the pool.
        TypedArray styledAttributes = AppContextProvider.getContext().getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        // Example: a 200px header, a 48px tab bar and a 56px action bar give mMinScrollY = 96, so
        // the toolbar collapses after 96px of net downward scroll.
        mMinScrollY = res.getDimensionPixelSize(R.dimen.padding_header_height)
                    - res.getDimensionPixelSize(R.dimen.tab_bar_height)
                    - actionBarHeight;

        // Listeners are built once here and reused by every request, so they must exist before
        // onViewCreated wires up swipe and scroll.
        mNewsItemMainRefreshListener = new NewsItemMainRefreshListener();
        mNewsItemTimedRefreshListener = new NewsItemTimedRefreshListener();
        mNewsItemNewPageListener = new NewsItemNewPageListener();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNewPageProgress = (ProgressBar) view.findViewById(R.id.new_page_progress);
        // The progress bar is optional in the layout; when present its spinner is tinted with the
        // highlight colour using SRC_IN.
        if(mNewPageProgress != null){
            mNewPageProgress.getIndeterminateDrawable().setColorFilter(
                    AppContextProvider.getContext().getResources().getColor(R.color.highlight_text)
                    ,PorterDuff.Mode.SRC_IN);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh_category_view);
        if(mSwipeRefreshLayout != null){
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A swipe during a running main or timed request is ignored; otherwise it
                    // reloads the first page and asks the visible advert for a new ad.
                    if (!isRefreshing()) {
                        // start refresh
                        doFullServerRefresh();
                        refreshAdvert();
                    }
                }
            });
            mSwipeRefreshLayout.setColorSchemeResources(R.color.highlight_text, R.color.highlight_text_inactive);

            // Outside contestant mode the spinner is moved down to clear the header; its end
            // offset is the start offset plus swipe_end_offset.
            if (!mContestantVideoMode) {
                mSwipeRefreshLayout.setProgressViewOffset(false,
                        getResources().getDimensionPixelSize(R.dimen.swipe_start_offset),
                        getResources().getDimensionPixelSize(R.dimen.swipe_start_offset) + getResources().getDimensionPixelSize(R.dimen.swipe_end_offset));
            }
        }

        mNewsGrid = (RecyclerView) view.findViewById(R.id.category_recycler_view);
        if (mNewsGrid != null) {
            // Tablets use the configured column count except in contestant mode; phones always get
            // one column.
            if (Utils.isTablet() && !mContestantVideoMode) {
                mLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.latest_grid_number_of_columns));
            } else {
                mLayoutManager = new GridLayoutManager(getActivity(), 1);
            }
            mNewsGrid.setLayoutManager(mLayoutManager);
            mNewsAdapter = new NewsAdapter(this, this, mContestantVideoMode);
            // The visibility hint can arrive before the view exists, so the stored value is copied
            // into the new adapter.
            mNewsAdapter.setIsVisible(mIsVisibleToUser);
            mNewsGrid.setAdapter(mNewsAdapter);
            // Advert, header, loading, empty and next-show rows span the full width on
            // multi-column tablets; news cards take one column. With one column every row returns
            // 1.
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int result = 1;
                    NewsAdapter.NewsViewType type = mNewsAdapter.getNewsViewType(position);
                    switch (type) {
                        case ADVERT:
                        case PADDING_HEADER:
                        case LOADING:
                        case NO_ITEMS:
                        case NEXT_SHOW:
                        {
                            if (Utils.isTablet() && !mContestantVideoMode) {
                                result = getResources().getInteger(R.integer.latest_grid_number_of_columns);
                            }
                        }
                        break;
                    }
                    return result;
                }
            });
            mNewsGrid.setOnScrollListener(new RecyclerView.OnScrollListener() {
                // Net vertical scroll since this listener was attached; it is never reset, so
                // collapsing depends on total distance scrolled.
                private int totalYScroll = 0;
                // Toolbar state as this listener last set it, so expand and collapse are each sent
                // only once per change.
                boolean expanded = true;

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalYScroll += dy;
                    if (!mPageRequestInFlight) {
                        int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                        // Example: with 20 items read, a feed count of 45 and position 20 visible,
                        // the next page is requested; once read equals the count, no request is
                        // made.
                        if (lastVisibleItem >= mTotalNewsItemsRead &&
                            mTotalNewsItemsRead < mTotalNewsItemsInFeed) {
                            mPageRequestInFlight = true;
                            if(mNewPageProgress != null){
                                mNewPageProgress.setVisibility(View.VISIBLE);
                            }
                            getNextNewsItemPage();
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // NO_POSITION means no row is fully visible, so nothing is done near the top
                    // in that case.
                    int firstVisiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                    if (firstVisiblePosition < 2 && firstVisiblePosition != RecyclerView.NO_POSITION) {
                        if (!expanded && !mContestantVideoMode) {
                            Log.debug(CategoryMaterialFragment.class, "Expanding toolbar due to first visible position ="+firstVisiblePosition);
                            MainActivityBase.sInstance.expandToolbar();
                            expanded = true;
                        }
                        // Reaching the top of the "all" category records its newest item id so the
                        // new-content indicator can be hidden.
                        if (mIsCategoryAll) {
                            if (mNewsAdapter != null && mNewsAdapter.getNewsItems() != null && !mNewsAdapter.getNewsItems().isEmpty()) {
                                saveTopNewsItemId();
                            }
                        }
                    }
                    else if (totalYScroll > mMinScrollY && expanded && !mContestantVideoMode) {
                        Log.debug(CategoryMaterialFragment.class, "Collapsing toolbar due to totalYScroll ="+totalYScroll);
                        MainActivityBase.sInstance.collapseToolbar();
                        expanded = false;
                    }
                }
            });

        }


    }

    /**
     * Null until onViewCreated finds the recycler view.
     */
    public RecyclerView getNewsGrid() {
        return mNewsGrid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * Overridable hook for the layout; a replacement must keep the ids looked up in onViewCreated,
     * although each lookup tolerates a missing view.
     */
    public int getLayoutId() {
        return R.layout.frag_category_material;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onItemClick(NewsItem newsItem) {
        // Type codes pick the screen: 1 article, 2 gallery starting at image 0, 3 video, 6
        // webview; any other type does nothing.
        switch (newsItem.type) {
            case 1:
                ArticleNewsItemActivity.launch(getActivity(), newsItem);
                break;
            case 2:
                // Show image list
                GalleryNewsItemNewActivity.launch(getActivity(), newsItem, 0);
                break;
            case 3:
                // Show video
                if(Utils.isTablet()){
                    VideoNewsItemNewActivity.launch(getActivity(), newsItem);
                }
                else{
                    VideoNewsItemNewActivity.launchForResult(getActivity(), newsItem, MainActivityBase.LATEST_VIDEO_ENDED_REQUEST_CODE);
                }
                break;
            case 6:
                WebviewNewsItemActivity.launch(getActivity(), newsItem);
                break;
        }
    }

    public boolean isFragmentVisibleInPager() {
        return this.mIsVisibleToUser;
    }

    /**
     * Marks the fragment as the "all" category when the category is local and its id matches
     * category_all, ignoring case; nothing in this method resets the flag to false.
     */
    public void setCategory(Categories.Category category) {
        this.mCategory = category;

        if (mCategory != null) {
            try {
                Resources res = AppContextProvider.getContext().getResources();
                if (mCategory.isLocal() && mCategory.getId().equalsIgnoreCase(res.getString(R.string.category_all))) {
                    this.mIsCategoryAll = true;
                }
            }
            catch (ClassCastException ex) {

            }
        }
    }

    /**
     * Removes the pending refresh runnable and forgets it; it is synchronized with
     * startNewsRefreshTimer so the two never interleave.
     */
    public synchronized void stopNewsRefreshTimer() {
        if (mTimedRefreshHandler != null) {
            mTimedRefreshHandler.removeCallbacks(mTimedRefreshRunnable);
        }
        mTimedRefreshRunnable = null;
    }

    /**
     * Timed polling applies only to categories other than "all", whose updates come from
     * NewContentPoller. Example: an interval of 60 gives 60000 ms. The runnable refreshes and then
     * reschedules itself, and the earlier stop keeps exactly one runnable pending.
     */
    public synchronized void startNewsRefreshTimer() {
        if (!mIsCategoryAll) {
            long duration = (long) (((int) Config.getInteger("cms-poll-interval").intValue()) * 1000);
            if (debug()) {
                Log.debug(CategoryMaterialFragment.class, "REFRESH startNewsRefreshTimer(), duration == " + duration);
            }
            stopNewsRefreshTimer();
            mTimedRefreshRunnable = new Runnable() {
                @Override
                public void run() {
                    if (debug()) {
                        Log.debug(CategoryMaterialFragment.class, "REFRESH run() in refresh Runnable");
                    }
                    refreshNewsItemPage();
                    startNewsRefreshTimer();
                }
            };

            mTimedRefreshHandler.postDelayed(mTimedRefreshRunnable, duration);
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // Contestant mode only records analytics; normal mode records the category title (empty if
        // none), starts polling and, for "all", registers for poller callbacks.
        if(mContestantVideoMode){
            AppAnalytics.getInstance().startContestantsVideoView();
        }
        else{
            String graCat = "";
            if(mCategory != null && mCategory.getTitle() != null && !mCategory.getTitle().isEmpty()){
                graCat = mCategory.getTitle();
            }
            AppAnalytics.getInstance().startLatestCategory(graCat);
            startNewsRefreshTimer();
            if (mIsCategoryAll) NewContentPoller.getInstance().setNewContentListener(this);
        }

        mPaused = false;
    }

    @Override
    public void onPause() {
        // Ends the analytics session that onResume opened, using the same title fallback, and
        // stops polling.
        if(mContestantVideoMode){
            AppAnalytics.getInstance().endContestantsVideoView();
        }
        else{
            String graCat = "";
            if(mCategory != null && mCategory.getTitle() != null && !mCategory.getTitle().isEmpty()){
                graCat = mCategory.getTitle();
            }
            AppAnalytics.getInstance().endLatestCategory(graCat);
            mPaused = true;
        }

        super.onPause();
        stopNewsRefreshTimer();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Needs the layout manager from onViewCreated. Visible rows are rebound so they reflect
        // state that changed while stopped; example: first 3 and last 7 rebind 5 rows.
        int firstVisPos = mLayoutManager.findFirstVisibleItemPosition();
        int lastVisPos = mLayoutManager.findLastVisibleItemPosition();
        if (firstVisPos != RecyclerView.NO_POSITION) {
            mNewsAdapter.notifyItemRangeChanged(firstVisPos, lastVisPos - firstVisPos + 1);
        }
        // An empty adapter triggers a full reload; otherwise normal mode refreshes only if the
        // data is stale.
        if (mNewsAdapter != null && mNewsAdapter.getNewsItemCount() == 0) {
            doFullServerRefresh();
        }
        else if(!mContestantVideoMode){
            checkIfNeedRefresh();
        }

        if (mIsVisibleToUser) {
            refreshAdvert();
        }
    }

    /**
     * A changed slug forces a full reload. Otherwise the time since the last saved refresh is
     * compared with the poll interval; example: 100000 ms elapsed against 60000 ms refreshes and
     * restarts the timer. A missing preference defaults to -9999999, which makes the gap large
     * enough to refresh.
     */
    private void checkIfNeedRefresh() {

        String newSlug = Config.getString("server-app-slug");
        if(!newSlug.equalsIgnoreCase(mCurrentSlug)){
            doFullServerRefresh();
        }
        else{
            long ms_of_last_refresh = GameUtils.getLongPref("ms_of_last_latest_refresh", -9999999L);
            Date date = new Date();
            long ms_of_now = date.getTime();
            long diff = ms_of_now - ms_of_last_refresh;
            long timeBetweenInMS = (long) (((int) Config.getInteger("cms-poll-interval").intValue()) * 1000);
            if (diff > timeBetweenInMS) {
                refreshNewsItemPage();
                startNewsRefreshTimer();
            }
        }
    }

    private void doFullServerRefresh() {
        String content_type_video = Config.getString("latest__content_type_video");
        // Contestant mode must show the video category. It first looks for a category whose title
        // equals the configured video title, then builds a local one from the list-all path.
        if (mContestantVideoMode && (mCategory == null || !mCategory.getTitle().contentEquals(content_type_video))) {

            List<Categories.Category> mCategoriesList = Categories.getAllCategories();
            for (Categories.Category cat : mCategoriesList) {
                if(cat.getTitle().contentEquals(content_type_video)){
                    setCategory(cat);
                    break;
                }
            }

            if(mCategory == null){
                String slug;
                String path = Config.getString("cms-list-all-v2");
                // While debugging, a non-empty debug slug overrides the configured one when
                // filling the [slug] placeholder.
                if(DebugSettings.getInstance().getDebugging()){
                    slug = DebugSettings.getInstance().getSlug();
                    if(slug == null || slug.isEmpty()){
                        slug = Config.getString("server-app-slug");
                    }
                }
                else{
                    slug = Config.getString("server-app-slug");
                }

                path = path.replace("[slug]",slug);
                Log.debug(Categories.Category.class, "url == "+path);

                Categories.Category category = new Categories.Category(
                        content_type_video,
                        path,
                        getResources().getString(R.string.category_videos),
                        true
                );
                setCategory(category);
            }
        }

        if (mCategory != null) {
            // The feed URL is a format string filled with the per-request item count, and this
            // first-page URL becomes mNextUrl.
            this.mNextUrl = String.format(mCategory.getDataFeedUrl(), NewsItemStateStore.getItemRequestCount());
            if (mContestantVideoMode) {
                // The contestant's nested data tag is preferred over its top-level tag; with
                // neither, loading stops and the method returns without sending a request or
                // updating the refresh time.
                if ((mSelectedContestant != null) && (mSelectedContestant.data != null) && (mSelectedContestant.data.video_tag != null) && (!mSelectedContestant.data.video_tag.isEmpty())) {
                    this.mNextUrl = this.mNextUrl + String.format("&tags=%s", mSelectedContestant.data.video_tag);
                }
                else if ((mSelectedContestant != null) && (mSelectedContestant.video_tag != null) && (!mSelectedContestant.video_tag.isEmpty())) {
                    this.mNextUrl = this.mNextUrl + String.format("&tags=%s", mSelectedContestant.video_tag);
                }
                else{
                    // No videos to display
                    if(mNewsAdapter != null) mNewsAdapter.displayLoading(false);
                    if(mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }
            }
            // The refresh time is saved when the request is sent, not when it succeeds, and
            // checkIfNeedRefresh measures staleness from it.
            getFirstNewsItemPage();

            Date date = new Date();
            long ms_of_now = date.getTime();
            GameUtils.saveLongPref("ms_of_last_latest_refresh", ms_of_now);


        }
        else{
            if(mNewsAdapter != null){
                mNewsAdapter.displayLoading(false);
            }
            if(mSwipeRefreshLayout != null){
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * For "all", the poller's cached latest page is applied directly with no network call, and the
     * fragment re-registers as its listener. Other categories send an asynchronous request handled
     * by the timed listener.
     */
    private void refreshNewsItemPage() {
        if (mIsCategoryAll) {
            NewContentPoller.getInstance().setNewContentListener(this);
            NewsItemPageJson page = NewContentPoller.getInstance().getLatestNewsItemPage();
            if (debug()) {
                Log.debug(CategoryMaterialFragment.class, "REFRESH refreshNewsItemPage category all");
            }
            if (getActivity() != null && page != null) {
                NewsItemStateStore newsItemStateStore = NewsItemStateStore.getInstance();
                newsItemStateStore.categoryUpdated(mCategory, page.results);
                if (!mPaused) {
                    newsItemStateStore.resetNewItemCount(mCategory);
                }
                mNewsAdapter.displayLoading(false);
                // Only the prepended additions are added to the read count. Example: 20 read plus
                // 3 new gives 23, and the feed count comes from the page.
                int additions = mNewsAdapter.prependNewsItems(page.results);
                mTotalNewsItemsRead = mTotalNewsItemsRead + additions;
                mTotalNewsItemsInFeed = page.count;

                if(mSwipeRefreshLayout != null){
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                int firstVisPos = mLayoutManager.findFirstVisibleItemPosition();
                int lastVisPos = mLayoutManager.findLastVisibleItemPosition();
                if (firstVisPos != RecyclerView.NO_POSITION) {
                    mNewsAdapter.notifyItemRangeChanged(firstVisPos, lastVisPos - firstVisPos + 1);
                }

                Date date = new Date();
                long ms_of_now = date.getTime();
                GameUtils.saveLongPref("ms_of_last_latest_refresh", ms_of_now);

            }
        } else {
            if (mCategory != null) {
                String refreshUrl = String.format(mCategory.getDataFeedUrl(), NewsItemStateStore.getItemRequestCount());
                new ServerRequestTask(mNewsItemTimedRefreshListener).executeInParallel(new NewsItemPageRequest(refreshUrl, Http.CacheMode.DEFAULT, new NewsItemPageParser(), mNewsItemTimedRefreshListener));

                Date date = new Date();
                long ms_of_now = date.getTime();
                GameUtils.saveLongPref("ms_of_last_latest_refresh", ms_of_now);
            }
            else{
                if(mNewsAdapter != null){
                    mNewsAdapter.displayLoading(false);
                }
                if(mSwipeRefreshLayout != null){
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

        }
    }

    /**
     * Handles the first-page request: it shows loading when the request starts and replaces the
     * whole list with the result.
     */
    class NewsItemMainRefreshListener implements ServerRequest.ServerRequestListener<NewsItemPageJson>, ServerRequestTask.ServerRequestTaskListener<NewsItemPageJson> {

        @Override
        public void onRequestStarted(ServerRequest serverRequest) {
            mRefreshing = true;
            mNewsAdapter.displayLoading(true);
        }

        @Override
        public void onError(ServerRequest serverRequest, ErrorType type, Exception e) {
            // Errors are ignored while paused. Without internet, a dialog appears and loading is
            // hidden; in every unpaused case the swipe spinner stops.
            if (!isPaused()) {

                if (!Utils.hasInternet()) {
                    MainActivityBase.sInstance.showNoNetworkConnectionDialog();
                    if(mNewsAdapter != null){
                        mNewsAdapter.displayLoading(false);
                    }
                }
                if(mSwipeRefreshLayout != null){
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }

        @Override
        public void onCancelled(ServerRequest serverRequest) {
            if(mSwipeRefreshLayout != null){
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onRequestFinished(ServerRequest<NewsItemPageJson> serverRequest, NewsItemPageJson newsItemPageJson, boolean success) {
            // Clears both busy flags and hides the page progress bar whatever the outcome; the
            // swipe spinner is stopped here only on failure, because onResult stops it on success.
            mRefreshing = false;
            if(!success && mSwipeRefreshLayout != null){
                mSwipeRefreshLayout.setRefreshing(false);
            }
            mPageRequestInFlight = false;
            if(mNewPageProgress != null){
                mNewPageProgress.setVisibility(View.GONE);
            }
        }

        @Override
        public void onResult(ServerRequest<NewsItemPageJson> serverRequest, NewsItemPageJson result) {
            // Results arriving after the fragment is detached are dropped so no UI is touched
            // without an activity.
            if (getActivity() != null) {
                NewsItemStateStore newsItemStateStore = NewsItemStateStore.getInstance();
                newsItemStateStore.categoryUpdated(mCategory, result.results);
                // The category's new-item count is reset only while the fragment is resumed, that
                // is, when the user can see the items.
                if (!mPaused) {
                    newsItemStateStore.resetNewItemCount(mCategory);
                }
                // Example: a result with 20 items and a count of 45 leaves 20 read, 45 in the
                // feed, and mNextUrl set to result.next.
                mNewsAdapter.emptyAllNewsItems();
                mTotalNewsItemsInFeed = 0;
                mTotalNewsItemsRead = 0;
                mNewsAdapter.displayLoading(false);
                mNewsAdapter.appendNewsItems(result.results);
                mNextUrl = result.next;
                mTotalNewsItemsRead = mNewsAdapter.getNewsItemCount();
                mTotalNewsItemsInFeed = result.count;

                if(mSwipeRefreshLayout != null){
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                if(mIsCategoryAll){
                    // Save latest id
                    if(mNewsAdapter.getNewsItems() != null && !mNewsAdapter.getNewsItems().isEmpty()){
                        saveTopNewsItemId();
                    }
                }

            }
        }
    }

    /**
     * Handles timed refreshes: it prepends newer items without showing loading and never touches
     * mPageRequestInFlight or mNextUrl.
     */
    class NewsItemTimedRefreshListener implements ServerRequest.ServerRequestListener<NewsItemPageJson>, ServerRequestTask.ServerRequestTaskListener<NewsItemPageJson> {

        @Override
        public void onRequestStarted(ServerRequest serverRequest) {
            mRefreshing = true;
        }

        @Override
        public void onError(ServerRequest serverRequest, ErrorType type, Exception e) {
            if (!isPaused()) {
                if (!Utils.hasInternet()) {
                    MainActivityBase.sInstance.showNoNetworkConnectionDialog();
                    if(mNewsAdapter != null){
                        mNewsAdapter.displayLoading(false);
                    }
                }
                if(mSwipeRefreshLayout != null){
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }

        @Override
        public void onCancelled(ServerRequest serverRequest) {
            if(mSwipeRefreshLayout != null){
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onRequestFinished(ServerRequest<NewsItemPageJson> serverRequest, NewsItemPageJson newsItemPageJson, boolean success) {
            mRefreshing = false;
            if(!success && mSwipeRefreshLayout != null){
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onResult(ServerRequest<NewsItemPageJson> serverRequest, NewsItemPageJson result) {
            if (getActivity() != null) {
                NewsItemStateStore newsItemStateStore = NewsItemStateStore.getInstance();
                newsItemStateStore.categoryUpdated(mCategory, result.results);
                if (!mPaused) {
                    newsItemStateStore.resetNewItemCount(mCategory);
                }
                mNewsAdapter.displayLoading(false);

                // Prepending shifts positions, so the visible rows are rebound afterwards; the
                // read count grows by the number actually added.
                int additions = mNewsAdapter.prependNewsItems(result.results);
                mTotalNewsItemsRead = mTotalNewsItemsRead + additions;
                mTotalNewsItemsInFeed = result.count;

                if(mSwipeRefreshLayout != null){
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                int firstVisPos = mLayoutManager.findFirstVisibleItemPosition();
                int lastVisPos = mLayoutManager.findLastVisibleItemPosition();
                if (firstVisPos != RecyclerView.NO_POSITION) {
                    mNewsAdapter.notifyItemRangeChanged(firstVisPos, lastVisPos - firstVisPos + 1);
                }

            }
        }
    }

    /**
     * Sends mNextUrl, which doFullServerRefresh must have set to the first-page URL beforehand.
     */
    private void getFirstNewsItemPage() {
        new ServerRequestTask(mNewsItemMainRefreshListener).executeInParallel(new NewsItemPageRequest(mNextUrl, Http.CacheMode.DEFAULT, new NewsItemPageParser(), mNewsItemMainRefreshListener));
    }

    private void getNextNewsItemPage() {
        // The result goes to NewsItemNewPageListener, while the request carries the main refresh
        // listener, whose onRequestFinished is the only code that clears mPageRequestInFlight and
        // hides the page progress bar.
        new ServerRequestTask(mNewsItemNewPageListener).executeInParallel(new NewsItemPageRequest(mNextUrl, Http.CacheMode.DEFAULT, new NewsItemPageParser(), mNewsItemMainRefreshListener));
    }

    private Boolean isPaused() {
        return mPaused;
    }

    private Boolean isRefreshing() {
        return mRefreshing;
    }


    private boolean allPagesRetrieved() {
        return (this.mNextUrl == null);
    }

    /**
     * A null contestant is ignored; otherwise the list reloads filtered by the new contestant's
     * tag.
     */
    public void updateContestantView(ContestantJson selectedContestant) {
        if (selectedContestant != null) {
            mSelectedContestant = selectedContestant;
            doFullServerRefresh();
        }
    }

    /**
     * Appends each further page, advances mNextUrl to result.next and recounts read items from the
     * adapter; example: 20 plus 20 gives 40.
     */
    class NewsItemNewPageListener implements ServerRequestTask.ServerRequestTaskListener<NewsItemPageJson> {

        @Override
        public void onResult(ServerRequest<NewsItemPageJson> serverRequest, NewsItemPageJson result) {
            if (getActivity() != null) {
                NewsItemStateStore newsItemStateStore = NewsItemStateStore.getInstance();
                newsItemStateStore.categoryUpdated(mCategory, result.results);
                if (!mPaused) {
                    newsItemStateStore.resetNewItemCount(mCategory);
                }
                mNewsAdapter.displayLoading(false);
                mNewsAdapter.appendNewsItems(result.results);
                mNextUrl = result.next;
                mTotalNewsItemsRead = mNewsAdapter.getNewsItemCount();
                mTotalNewsItemsInFeed = result.count;

                if(mSwipeRefreshLayout != null){
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.debug(CategoryMaterialFragment.class, "setUserVisibleHint()");
        mIsVisibleToUser = isVisibleToUser;
        AdvertCardHolder advertCardHolder = findAdvert();
        if(advertCardHolder != null){
            if(mIsVisibleToUser){
                advertCardHolder.requestNewAdvert();
            }
        }

        if(!mIsVisibleToUser && mNewsGrid != null){
            mNewsGrid.scrollToPosition(0);
        }

        if(mNewsAdapter != null){
            mNewsAdapter.setIsVisible(isVisibleToUser);
        }

        // The toolbar expands only when row 0 is first visible with its top exactly at 0; a
        // NO_POSITION lookup returns no view and skips this.
        if(mLayoutManager != null && mLayoutManager.findViewByPosition(mLayoutManager.findFirstVisibleItemPosition()) != null
                && mLayoutManager.findViewByPosition(mLayoutManager.findFirstVisibleItemPosition()).getTop() == 0
                && mLayoutManager.findFirstVisibleItemPosition() == 0){
            MainActivityBase.sInstance.expandToolbar();
        }
    }

    private void refreshAdvert() {
        AdvertCardHolder advertCardHolder = findAdvert();
        if(advertCardHolder != null){
            advertCardHolder.requestNewAdvert();
        }
    }

    /**
     * Returns null when adverts are disabled or the views are not ready; otherwise it scans the
     * visible positions and returns the first advert holder found.
     */
    private AdvertCardHolder findAdvert() {
        if(mNewsAdapter == null || !mNewsAdapter.isAdvertEnabled() || mLayoutManager == null || mNewsGrid == null){
            return null;
        }
        AdvertCardHolder advertCardHolder = null;
        View child;
        int firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();

        for (int position = firstVisiblePosition; position <= lastVisiblePosition; position++) {
            child = mLayoutManager.findViewByPosition(position);
            if (child != null) {
                RecyclerView.ViewHolder vh = mNewsGrid.getChildViewHolder(child);
                if(vh instanceof AdvertCardHolder) {
                    advertCardHolder = (AdvertCardHolder) vh;
                    return advertCardHolder;
                }
            }
        }
        return null;
    }

    public void setContestant(ContestantJson contestant) {
        mSelectedContestant = contestant;
    }

    /**
     * Stores the first adapter item's id in the poller preferences, written asynchronously by
     * apply, and asks the poller to hide its indicator; callers must ensure the list is non-empty,
     * since get(0) needs an item.
     */
    private void saveTopNewsItemId(){
        if(debug()){
            Log.debug(NewContentPoller.class, "CONTENT POLL - saveTopNewsItemId(), id == "+mNewsAdapter.getNewsItems().get(0).id);
        }
        SharedPreferences prefs = AppContextProvider.getContext().getSharedPreferences("new_content_poller_prefs", Context.MODE_PRIVATE);
        prefs.edit().putLong("id",mNewsAdapter.getNewsItems().get(0).id).apply();
        NewContentPoller.getInstance().requestHideNewContentIndicator();
    }

    /**
     * Returns a constant true, so every debug-guarded log call runs.
     */
    private boolean debug(){
        return true;
    }

    /**
     * Poller callback for the "all" category: it applies the cached latest page like
     * refreshNewsItemPage, but only when the page has at least one result, and it saves the
     * refresh time afterwards.
     */
    @Override
    public void newContent() {
        if (mIsCategoryAll) {
            NewsItemPageJson page = NewContentPoller.getInstance().getLatestNewsItemPage();
            if (debug()) {
                Log.debug(CategoryMaterialFragment.class, "REFRESH refreshNewsItemPage category all");
            }
            if (getActivity() != null && page != null && page.results != null && page.results.length > 0) {
                NewsItemStateStore newsItemStateStore = NewsItemStateStore.getInstance();
                newsItemStateStore.categoryUpdated(mCategory, page.results);
                if (!mPaused) {
                    newsItemStateStore.resetNewItemCount(mCategory);
                }
                mNewsAdapter.displayLoading(false);
                int additions = mNewsAdapter.prependNewsItems(page.results);
                mTotalNewsItemsRead = mTotalNewsItemsRead + additions;
                mTotalNewsItemsInFeed = page.count;

                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                int firstVisPos = mLayoutManager.findFirstVisibleItemPosition();
                int lastVisPos = mLayoutManager.findLastVisibleItemPosition();
                if (firstVisPos != RecyclerView.NO_POSITION) {
                    mNewsAdapter.notifyItemRangeChanged(firstVisPos, lastVisPos - firstVisPos + 1);
                }

                Date date = new Date();
                long ms_of_now = date.getTime();
                GameUtils.saveLongPref("ms_of_last_latest_refresh", ms_of_now);

            }
        }
    }
}
