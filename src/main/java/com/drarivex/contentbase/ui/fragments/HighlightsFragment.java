/*
 * Shows a pager of highlight items loaded from a remote JSON feed and turns its pages on its own
 * every five seconds while the fragment is resumed. onViewCreated wires the pager, its adapter and
 * the page indicator, and refreshFeedData fetches the feed through Retrofit with Moshi adapters,
 * then hands the list to the pager adapter and switches the loading and empty views. onResume
 * starts the page-turn Handler and onPause stops it. A drag or swipe by the user, reported through
 * the indicator's listener, also stops the timer until the next resume.
 */
package com.drarivex.contentbase.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.moshi.Moshi;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.jsonadapters.DateAdapter;
import com.drarivex.contentbase.engine.jsonadapters.JsonHighlightAdapter;
import com.drarivex.contentbase.engine.rest.HighlightsService;
import com.drarivex.contentbase.engine.types.highlights.Highlight;
import com.drarivex.contentbase.ui.adapters.HighlightsPagerAdapter;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.utils.SponsorshipTracking;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class HighlightsFragment extends Fragment
{

    private ViewPager mHighlightsPager;
    private View mLoadingLayout = null;
    private View mNoItemsView;
    private TextView mNoItemsTextView;
    private CirclePageIndicator mIndicator;
    private HighlightsPagerAdapter mHighlightsAdapter;
    @Nullable
    private Handler mPageTurnTimer;
    /**
     * Holds the last response body, which is null when a response carried no body.
     */
    private List<Highlight> mHighlightsFeed;


    public HighlightsFragment()
    {
        // Required empty public constructor
    }

    public static HighlightsFragment newInstance()
    {
        HighlightsFragment fragment = new HighlightsFragment();
        return fragment;
    }

    @Override
    public void onResume()
    {
        // Paired with endLatestView in onPause, so each resumed period is recorded once.
        AppAnalytics.getInstance().startLatestView();
        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
        // Schedules the first automatic page turn five seconds after the fragment resumes.
        startTimer();
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Removes pending page turns before pausing, so no callback moves the pager while the
        // fragment is hidden.
        stopTimer();
        AppAnalytics.getInstance().endLatestView();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mHighlightsPager = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onStart()
    {
        super.onStart();
        // Runs on every start, so coming back to the fragment reloads the feed.
        refreshFeedData();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_highlights,
                container,
                false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mNoItemsView = view.findViewById(R.id.no_items_view);
        mNoItemsTextView = (TextView) view.findViewById(R.id.text_no_items);
        if (mNoItemsTextView != null)
        {
            mNoItemsTextView.setText(Config.getString("latest__loading_cell_feed_empty"));
        }
        mHighlightsAdapter = new HighlightsPagerAdapter(getChildFragmentManager());
        mHighlightsPager = (ViewPager) view.findViewById(R.id.highlights_pager);
        // Keeps two pages on each side of the current one alive, so nearby highlights are not
        // rebuilt on every swipe.
        mHighlightsPager.setOffscreenPageLimit(2);
        mHighlightsPager.setAdapter(mHighlightsAdapter);
        // On a restore the feed is requested here as well as from onStart.
        if (savedInstanceState != null)
        {
            refreshFeedData();
        }
        // Bound after the pager has its adapter, so the indicator can read the page count.
        bindIndicator(view);
    }

    private void bindIndicator(View view)
    {
        mIndicator = (CirclePageIndicator)view.findViewById(R.id.highlights_indicator);
        mIndicator.setViewPager(mHighlightsPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // Starts at -1, which matches no ViewPager scroll state, so the first change can never
            // be taken as a drag followed by settling.
            int previousState = -1;
            boolean userScrollChange = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                // A user swipe goes dragging then settling, while setCurrentItem from the timer
                // goes idle then settling, so only the user's swipe sets the flag. For example,
                // dragging to settling sets it and settling to idle clears it.
                if(previousState == ViewPager.SCROLL_STATE_DRAGGING && // last state was dragging
                        state == ViewPager.SCROLL_STATE_SETTLING) // new state is settling
                {
                    // this is an user initiated swipe
                    userScrollChange = true;
                }
                else if(previousState == ViewPager.SCROLL_STATE_SETTLING && state == ViewPager.SCROLL_STATE_IDLE)
                {
                    // scroll stopped
                    userScrollChange = false;
                }
                // Any drag, or settling after a drag, cancels the automatic turns; they restart
                // only at the next onResume.
                if (userScrollChange || state == ViewPager.SCROLL_STATE_DRAGGING)
                {
                    stopTimer();
                }
                previousState = state;
            }
        });
    }

    private void refreshFeedData()
    {
        Log.debug(HighlightsFragment.class, "refreshFeedData() called");
        String actualUrl = Config.getString("highlights-feed");
        // Highlights are parsed with JsonHighlightAdapter and dates with DateAdapter.
        MoshiConverterFactory converterFactory = MoshiConverterFactory.create(new Moshi.Builder()
                .add(Highlight.class, new JsonHighlightAdapter())
                .add(new DateAdapter())
                .build());
        // Retrofit requires a base URL; the feed itself is requested by its full URL
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.canBeAnything.whyDoWeNeedThisRetrofit.com/")
                .addConverterFactory(converterFactory)
                .build();
        HighlightsService service = retrofit.create(HighlightsService.class);
        Call<List<Highlight>> feed = service.highlightsFeed(actualUrl);
        // Shows the loading view and hides the empty view before the request goes out, so stale
        // empty text is not left on screen.
        if (mLoadingLayout != null)
        {
            mLoadingLayout.setVisibility(View.VISIBLE);
        }
        if (mNoItemsView != null)
        {
            mNoItemsView.setVisibility(View.GONE);
        }
        // Runs the request in the background; on Android, Retrofit delivers both callbacks on the
        // main thread, where the views may be touched.
        feed.enqueue(new Callback<List<Highlight>>()
        {
            @Override
            public void onResponse(Call<List<Highlight>> call, Response<List<Highlight>> response)
            {
                Log.debug(HighlightsFragment.class, "refreshFeedData RetroFit onResponse()");
                // A non-2xx response calls onFailure directly to show the empty view, then carries
                // on; its body is null, so the code below stores null and leaves the empty view
                // shown.
                if (!response.isSuccessful())
                {
                    Log.debug(HighlightsFragment.class, "response unsuccessful");
                    onFailure(call, new Throwable("response unsuccessful, reason == "
                            + response.errorBody()));
                }
                mHighlightsFeed = response.body();
                // The adapter is updated only while the fragment is attached to an activity.
                if (getActivity() != null)
                {
                    mHighlightsAdapter.updateItems(mHighlightsFeed);
                }

                if (mLoadingLayout != null)
                {
                    mLoadingLayout.setVisibility(View.GONE);
                }
                if (mNoItemsView != null)
                {
                    // Shows the empty view for a null or empty list; when items arrive it stays
                    // hidden from before the request.
                    if (mHighlightsFeed == null ||
                            mHighlightsFeed.size() <= 0)
                    {
                        mNoItemsView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Highlight>> call, Throwable t)
            {
                Log.debug(HighlightsFragment.class, "refreshFeedData RetroFit onFailure()");
                // The no-network dialog appears only when the device has no connection, so other
                // failures just show the empty view.
                if (!Utils.hasInternet())
                    MainActivityBase.sInstance
                            .showNoNetworkConnectionDialog();
                if (mLoadingLayout != null)
                {
                    mLoadingLayout.setVisibility(View.GONE);
                }
                if (mNoItemsView != null)
                {
                    mNoItemsView.setVisibility(View.VISIBLE);
                }
                Log.debug(HighlightsFragment.class, "onFailure message == " + t.getMessage());
                Log.debug(HighlightsFragment.class, "onFailure cause == " + t.getCause());

            }
        });
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Clear the support library's child fragment manager so it is not reused after detach
        try
        {
            // Reaches the private child-manager field of the support Fragment by reflection; if
            // the field is missing or cannot be set, the error is rethrown unchecked.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        }
        catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized with startTimer; removeCallbacksAndMessages(null) drops every pending runnable
     * on this Handler.
     */
    private synchronized void stopTimer()
    {
        if(mPageTurnTimer != null)
        {
            mPageTurnTimer.removeCallbacksAndMessages(null);
            mPageTurnTimer = null;
        }
    }

    private synchronized void startTimer()
    {
        // Clears any earlier Handler first, so at most one page turn is pending at a time.
        stopTimer();
        // The Handler is bound to the looper of the calling thread, which is the main thread in
        // these lifecycle calls.
        mPageTurnTimer = new Handler();
        mPageTurnTimer.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Wraps from the last page to the first. With 4 items, page 1 goes to 2 and page 3
                // goes to 0. With 0 items, 0 < -1 is false, so the target is 0.
                int nextItem = (mHighlightsPager.getCurrentItem() < mHighlightsAdapter.getCount() - 1) ? mHighlightsPager.getCurrentItem() + 1 : 0;
                mHighlightsPager.setCurrentItem(nextItem);
                // Schedules the next turn, so pages keep advancing every five seconds until
                // stopTimer is called.
                startTimer();
            }
        }, 5000L);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle bundle)
    {
        super.onViewStateRestored(bundle);
    }
}
