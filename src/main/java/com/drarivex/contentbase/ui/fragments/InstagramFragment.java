/*
 * Shows a tab with a grid of Instagram feed items loaded from a configurable URL, plus optional
 * filter tabs, a follow button for the current contestant and a banner advert. The feed URL can
 * come from setFeedUrl, from setContestantJson, which formats the configured "instagram-feed"
 * pattern with the contestant's display path, or from a clicked filter. Each of these ends in
 * refreshFeedData, which starts an asynchronous Retrofit call and fills the adapter on success.
 * Responses are compared with mFeedCall, so only the latest call updates the grid. State set
 * before the view exists (feed URL, contestant, advert flags) is applied in onCreateView, and
 * mViewCreated decides whether setFeedUrl refreshes at once.
 */
package com.drarivex.contentbase.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.rest.InstagramService;
import com.drarivex.contentbase.engine.types.instagram.InstagramFeedItem;
import com.drarivex.contentbase.engine.types.instagram.JsonInstagram;
import com.drarivex.contentbase.ui.activities.InstagramDetailActivity;
import com.drarivex.contentbase.ui.adapters.InstagramAdapter;
import com.drarivex.contentbase.ui.utils.BannerAdRequestListener;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.fragments.TabFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class InstagramFragment extends TabFragment {

    /**
     * One filter tab, parsed from a config string of the form name|tag|url.
     */
    public static class InstagramFilter implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String tag;
        public String url;

        /**
         * Splits on a literal pipe, which is escaped because split takes a regex. For
         * "Latest|new|feedA", name is Latest, tag is new and url is feedA. With null or empty
         * input, or fewer than three parts, all three fields stay null. Parts beyond the third are
         * ignored.
         */
        public InstagramFilter(String raw_data){
            if(raw_data == null || raw_data.isEmpty())
                return;
            String[] parts = raw_data.split("\\|");
            if(parts.length >= 3)
            {
                this.name = parts[0];
                this.tag = parts[1];
                this.url = parts[2];
            }
        }
    }

    private HorizontalScrollView mFilterScrollView;
    private LinearLayout mFiltersContainer;
    private List<View> mFilterViews;
    /**
     * Last feed loaded successfully. Item clicks index into its data list, the same list handed to
     * the adapter, so grid positions line up with it.
     */
    private JsonInstagram mInstagramFeed;

    private GridView mGridView = null;
    private LinearLayout mLoadingLayout = null;
    private InstagramAdapter mAdapter = null;
    private FrameLayout mTopPadding = null;
    /**
     * Empty means no feed is known yet. It is never null, because setFeedUrl maps null to empty.
     */
    private String mBaseFeedUrl = "";
    private ContestantJson mCurrentContestant = null;
    /**
     * Most recent request. Callbacks from any older call are dropped by comparing against it.
     */
    private Call<JsonInstagram> mFeedCall = null;

    private View mBannerAdView = null;

    /**
     * Pending request for a new ad. It is kept until an ad view and a banner config exist, then
     * cleared.
     */
    private boolean mRefreshBannerAd = false;
    private boolean mShouldShowAdvert = false;
    private BannerAdRequestListener mBannerAdRequestListener = null;

    /**
     * Set at the end of onCreateView, so setFeedUrl refreshes immediately only once the views
     * exist.
     */
    private boolean mViewCreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // The base TabFragment inflates getLayoutId(). A null view means there is nothing to wire
        // up.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if(v == null)
            return null;

        mLoadingLayout = (LinearLayout) v.findViewById(R.id.loading);

        TextView instagramLoginText = (TextView) v.findViewById(R.id.instagram_login_label);
        instagramLoginText.setText(Config.getString("instagram__follow_on_instagram"));

        mAdapter = new InstagramAdapter(getActivity());

        mTopPadding = (FrameLayout) v.findViewById(R.id.layout_top_padding);
        // Applies a contestant that was set before the view was created.
        checkToHideTopPadding();

        mFilterScrollView = (HorizontalScrollView) v.findViewById(R.id.filters_scrollview);
        mFiltersContainer = (LinearLayout) v.findViewById(R.id.filters_container);

        mGridView = (GridView)v.findViewById(R.id.instagram_grid);

        if(mGridView != null)
        {
            mGridView.setAdapter(mAdapter);

            // The column count comes from resources, so it can differ by screen configuration.
            int numColumns = v.getResources().getInteger(R.integer.instagram_columns);
            mGridView.setNumColumns(numColumns);

            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
                {
                    // The bounds check ignores positions outside the currently loaded feed's data
                    // list.
                    if(mInstagramFeed != null && mInstagramFeed.getData() != null && position > -1 && position < mInstagramFeed.getData().size())
                    {
                        InstagramFeedItem item = (InstagramFeedItem)mInstagramFeed.getData().get(position);
                        AppAnalytics.getInstance().instagramDetailViewed(item.getId(), item.getLink(), getActivity());
                        InstagramDetailActivity.launch(getActivity(), item);
                    }
                }
            });
        }

        LinearLayout instagramFollowButton = (LinearLayout) v.findViewById(R.id.instagram_button);
        if(instagramFollowButton != null)
        {
            instagramFollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing unless the contestant has a non-empty follow username.
                    if(mCurrentContestant != null && mCurrentContestant.data != null && mCurrentContestant.data.instagram_follow_username != null && !mCurrentContestant.data.instagram_follow_username.isEmpty())
                        openInstagramProfile(mCurrentContestant.data.instagram_follow_username);
                }
            });
        }

        // Loads a URL that was set before the view existed. setupFilters below may start another
        // request, which then supersedes this one.
        if(!mBaseFeedUrl.isEmpty())
        {
            refreshFeedData();
        }

        if(mFiltersContainer != null && mFilterScrollView != null)
        {
            setupFilters();
        }

        FrameLayout banner_ad_container = (FrameLayout)v.findViewById(R.id.layout_banner_ad_container);

        // The ad view is inflated each time the view is created, and only when the layout has a
        // container for it.
        if (banner_ad_container != null)
        {
            // Inflate our ad view as it can add itself to our container
            this.mBannerAdView = inflater.inflate(R.layout.li_advert, banner_ad_container, false);

            // Add our ad view to our container
            banner_ad_container.addView(mBannerAdView);

            // Re-applies flags that may have been set before the ad view existed. Visibility goes
            // first, so the refresh check sees the current show flag.
            setShouldShowAdvert(mShouldShowAdvert);
            setRefreshBannerAd(mRefreshBannerAd);
        }
        mViewCreated = true;
        return v;
    }

    public void setBannerAdRequestListener(BannerAdRequestListener listener)
    {
        mBannerAdRequestListener = listener;
    }

    /**
     * Requests an ad only when showing is enabled, the ad view exists and a refresh is flagged.
     * Otherwise the flag is stored for onCreateView to replay. The "banner-ad-urls" config chooses
     * a webview or an image slot, and the listener fills that slot.
     */
    public void setRefreshBannerAd(boolean refresh)
    {
        this.mRefreshBannerAd = refresh;

        // Request a new banner ad if we have been flagged to refresh it
        if (mRefreshBannerAd && mShouldShowAdvert && mBannerAdView != null) {
            // Get our banner ad configuration
            final Config.BannerAdUrls bannerAdUrls = Config.getConfigurationObject("banner-ad-urls",
                    Config.BannerAdUrls.class);

            if(bannerAdUrls != null)
            {
                String bannerAdType = bannerAdUrls.bannerAdSocialView.type;

                // Trigger ad creation/request via our banner ad request listener if we have been supplied a valid listener
                if (mBannerAdView != null && mBannerAdRequestListener != null)
                {
                    // The type is matched case-insensitively. Any other type requests nothing.
                    if(bannerAdType.equalsIgnoreCase("webview"))
                    {
                        WebView banner_container = (WebView) mBannerAdView.findViewById(R.id.banner_webview);
                        if (banner_container != null)
                        {
                            mBannerAdRequestListener.bannerAdWebViewRequested(banner_container);
                            mRefreshBannerAd = false;
                            if(getActivity() != null)
                                banner_container.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
                        }
                    }
                    else if(bannerAdType.equalsIgnoreCase("image"))
                    {
                        ImageView banner_container = (ImageView) mBannerAdView.findViewById(R.id.banner_image);
                        if (banner_container != null)
                        {
                            mBannerAdRequestListener.bannerAdRequested(banner_container);
                            mRefreshBannerAd = false;

                            banner_container.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v)
                                {
                                    // The click opens the ad link from the config object read in
                                    // this call.
                                    Utils.showPopupLink(getActivity(), bannerAdUrls.bannerAdSocialView.adlink);
                                }
                            });
                        }
                    }
                }
                // We have executed our call to refresh our ad, reset appropriate flag
                mRefreshBannerAd = false;
            }
        }
    }


    public void setShouldShowAdvert(boolean shouldShowAdvert)
    {
        final String s = shouldShowAdvert ? "Advert banner visible" : "Advert banner hidden";
        Log.debug(InstagramFragment.class, s);

        // Stored so that onCreateView can apply it if the ad view does not exist yet.
        this.mShouldShowAdvert = shouldShowAdvert;

        // Toggle visibility based on if we have been set to show an advert or not
        if (mBannerAdView != null)
        {
            if (mShouldShowAdvert) {
                mBannerAdView.setVisibility(View.VISIBLE);
            } else {
                mBannerAdView.setVisibility(View.GONE);
            }
        }
    }

    private void setupFilters()
    {
        // Each "instagram-filters" entry becomes one tab. Without entries the filter views are
        // left as laid out and nothing is fetched here.
        String[] filterStrings = Config.getStringArray("instagram-filters");
        if (filterStrings == null || filterStrings.length <= 0)
            return;

        InstagramFilter[] filters = new InstagramFilter[filterStrings.length];
        for(int i = 0; i<filterStrings.length; i++)
        {
            filters[i] = new InstagramFilter(filterStrings[i]);
        }

        // filters is never null or empty at this point. The activity check hides the filter strip
        // when there is no live activity to build tabs for.
        if (filters == null || filters.length <= 0 ||
                getActivity() == null || getActivity().isFinishing()) {
            if (mFiltersContainer != null) mFiltersContainer.setVisibility(View.GONE);
            if (mFilterScrollView != null) mFilterScrollView.setVisibility(View.GONE);
        } else {
            mFilterViews = new ArrayList<View>();

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Build our tabs dynamically
            boolean tabSelected = false;

            // The last chosen tag is kept in the activity's private preferences, so the same tab
            // is reselected when the view is rebuilt.
            final SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

            for (int i = 0; i < filters.length; ++i) {
                View inflatedLayout = inflater.inflate(R.layout.category_tab_custom, mFiltersContainer, false);
                mFilterViews.add(inflatedLayout);

                TextView tv = (TextView) inflatedLayout.findViewById(R.id.customCategoryTabLabel);
                if (tv != null) {
                    tv.setText(filters[i].name);
                }

                mFiltersContainer.addView(inflatedLayout);

                final InstagramFilter filter = filters[i];

                // onFilterClicked clears every selection first, so selecting this view afterwards
                // leaves exactly one tab selected.
                inflatedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFilterClicked(filter);
                        v.setSelected(true);
                        prefs.edit().putString("PREFS_LATEST_FILTER", filter.tag).apply();
                    }
                });

                // Restores the saved tab: the first filter whose tag equals the stored tag is
                // loaded and selected, and later matches are skipped.
                if (!tabSelected) {
                    final String oldFilter = prefs.getString("PREFS_LATEST_FILTER", null);
                    if (oldFilter != null && oldFilter.equals(filter.tag)) {
                        onFilterClicked(filter);
                        inflatedLayout.setSelected(true);
                        tabSelected = true;
                    }
                }
            }

            // With no saved match, the first filter is loaded, selected and stored as the choice.
            if (!tabSelected && filters[0] != null) {
                onFilterClicked(filters[0]);
                View v = mFilterViews.get(0);
                if (v != null) {
                    v.setSelected(true);
                }
                prefs.edit().putString("PREFS_LATEST_FILTER", filters[0].tag).apply();
            }
        }
    }

    /**
     * Clears every tab, switches the feed URL and reloads. While the view is still being created,
     * setFeedUrl does not refresh, so only the explicit call here runs. Afterwards both calls run,
     * and the second request supersedes the first.
     */
    private void onFilterClicked(InstagramFilter filter)
    {
        // set each unselected
        deselectFilters();

        setFeedUrl(filter.url);
        refreshFeedData();
    }

    private void deselectFilters()
    {
        for(View view : mFilterViews)
        {
            view.setSelected(false);
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.tab_instagram;
    }

    /**
     * Targets the Instagram app with the _u/ profile path. If no activity handles that, it falls
     * back to a plain web profile view.
     */
    private void openInstagramProfile(String userName)
    {
        Uri uri = Uri.parse("http://instagram.com/_u/" + userName);
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

        likeIng.setPackage("com.instagram.android");

        // If instagram_follow is not a decimal number, the analytics event is skipped and the
        // profile still opens.
        try {
            // mCurrentContestant is non-null here, because the follow button calls this only after
            // checking for a contestant.
            AppAnalytics.getInstance().contestantsTappedInstagramFollow(mCurrentContestant.id, Long.parseLong(mCurrentContestant.data.instagram_follow), mCurrentContestant.name);
        } catch (NumberFormatException e) {
            Log.debug(InstagramFragment.class, "instagram_follow is not a number");
        }

        try {
            startActivity(likeIng);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/" + userName)));
        }
    }

    // Hide the top padding for a contestant feed with a valid data element
    private void checkToHideTopPadding()
    {
        // Only a contestant with data hides the padding. Setting a null contestant later does not
        // show it again.
        if(mCurrentContestant != null && mCurrentContestant.data != null && mTopPadding != null)
            mTopPadding.setVisibility(View.GONE);
    }

    public void setFeedUrl(String url)
    {
        // Null becomes empty, so later isEmpty checks need no null test.
        mBaseFeedUrl = url != null ? url : "";
        if(mViewCreated && !mBaseFeedUrl.isEmpty())
            refreshFeedData();
    }

    public void refreshFeedData()
    {
        String actualUrl = mBaseFeedUrl;

        // A new Retrofit client with a Moshi converter is built on every refresh. Retrofit needs a
        // base URL to build, and the feed address itself is passed to instagramFeed.
        Retrofit instagram_retrofit = new Retrofit.Builder()
                .baseUrl("http://www.canBeAnything.whyDoWeNeedThisRetrofit.com/")
                .addConverterFactory(MoshiConverterFactory.create())
                .build();
        InstagramService instagramService = instagram_retrofit.create(InstagramService.class);

        final Call<JsonInstagram> feed = instagramService.instagramFeed(actualUrl);
        // Recorded before enqueueing, so the callbacks can tell whether they belong to the latest
        // request.
        mFeedCall = feed;

        // The loading layout is hidden again by whichever callback handles the current call.
        if(mLoadingLayout != null)
            mLoadingLayout.setVisibility(View.VISIBLE);

        feed.enqueue(new Callback<JsonInstagram>() {
            @Override
            public void onResponse(Call<JsonInstagram> call, Response<JsonInstagram> response) {
                Log.debug(InstagramFragment.class, "refreshFeedData RetroFit onResponse()");
                // A newer refresh has started, so this stale result must not overwrite the grid.
                if (call != mFeedCall)
                    return;
                final boolean isSuccessful = response.isSuccessful();
                if (!isSuccessful) {
                    Log.debug(InstagramFragment.class, "response unsuccessful");
                    // A non-successful HTTP response takes the same path as a network failure: the
                    // spinner is hidden and the reason is logged.
                    onFailure(call, new Throwable("response unsuccessful, reason == " + response.errorBody()));
                    return;
                }
                // The feed is replaced before the adapter is updated, so click positions map to
                // the new items.
                mInstagramFeed = response.body();

                mAdapter.setItems(mInstagramFeed.getData());

                if(mLoadingLayout != null)
                    mLoadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<JsonInstagram> call, Throwable t) {
                Log.debug(InstagramFragment.class, "refreshFeedData RetroFit onFailure()");
                if (call != mFeedCall)
                    return;

                if(mLoadingLayout != null)
                    mLoadingLayout.setVisibility(View.GONE);

                Log.debug(InstagramFragment.class, "onFailure message == " + t.getMessage());
                Log.debug(InstagramFragment.class, "onFailure cause == " + t.getCause());
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Logged on every resume, not only on first display.
        AppAnalytics.getInstance().instagramViewShown(getActivity());
    }

    public void setContestantJson(ContestantJson selectedContestant)
    {
        mCurrentContestant = selectedContestant;
        checkToHideTopPadding();

        // A contestant with a display path builds the feed URL by substituting that path into the
        // configured "instagram-feed" format. If the view exists, setFeedUrl already refreshes,
        // and the call below then starts a newer request that supersedes it. Without a path, the
        // current URL is simply reloaded.
        if(mCurrentContestant != null && mCurrentContestant.data != null && mCurrentContestant.data.instagram_display != null && !mCurrentContestant.data.instagram_display.isEmpty() )
        {
            String newPath = mCurrentContestant.data.instagram_display;
            setFeedUrl(String.format(Config.getString("instagram-feed"), newPath));
        }
        refreshFeedData();
    }
}
