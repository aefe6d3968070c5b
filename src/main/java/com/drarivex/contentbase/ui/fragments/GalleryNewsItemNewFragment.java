/*
 * Shows a news gallery as two horizontal pagers: a full-width image pager and a thumbnail strip
 * whose scrolling is joined to it, plus a caption and share controls for the current image. The
 * details arrive either directly through setNewsItemDetails, or from a request for the summary's
 * detail_url that setNewsItemSummary starts and whose result onResult passes into the same path.
 * populateView then builds the main adapter and posts setupThumbnailPager, which sizes the
 * thumbnails from the strip's measured width, scrolls both pagers to the selected image and joins
 * them. mInitialPosition holds the selected image across all of this: -1 means unset, it is
 * updated whenever the main pager stops scrolling, and it is saved along with the details and
 * overlay state. In landscape a single tap toggles the button overlay, the action bar and the
 * status bar together.
 */
package com.drarivex.contentbase.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.views.snappyAlignedRecycler.AligningRecyclerView;
import com.drarivex.contentbase.ui.views.snappyAlignedRecycler.AlignmentManager;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.social.ShareHelper;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

public class GalleryNewsItemNewFragment extends Fragment
        implements GestureDetector.OnGestureListener,
        ServerRequest.ServerRequestListener<NewsItemDetails>,
        ServerRequestTask.ServerRequestTaskListener<NewsItemDetails> {

    /**
     * Keys for the saved-state Bundle; the details object is saved under the separate literal key
     * "NEWS_ITEM" in onSaveInstanceState and read back under it in onCreateView.
     */
    private static final String BUNDLE_BUTTONS_HIDDEN = "BUTTONS_HIDDEN";
    private static final String BUNDLE_CURRENT_ITEM = "CURRENT_ITEM";

    private NewsItemDetails mNewsItemDetails;
    private NewsItem mNewsItem;
    private MainAdapter mAdapter;
    private ThumbnailAdapter mThumbnailAdapter;
    private AligningRecyclerView mPager;
    private AligningRecyclerView mThumbnailPager;
    private View mGalleryFullButtonsContainer;
    private TextView mCaption;
    /**
     * Read from the saved Bundle and applied to the overlay in populateView, so a recreated
     * fragment keeps the overlay hidden if it was hidden when saved.
     */
    private boolean mAreButtonsInitiallyInvisible;
    /**
     * Index of the selected image, -1 while unknown. setNewsItemSummary and setNewsItemDetails
     * only assign it while it is still -1, so a restored or scrolled-to position wins over the
     * caller's value; onScrollEnded overwrites it on every stop.
     */
    private int mInitialPosition = -1;
    private View mOutline;
    /**
     * Number of thumbnails that fit across the strip; onCreate replaces the default with a
     * resource integer. It is a float so width divided by it is not truncated to an int.
     */
    private float mVisibleThumbCount = 5;
    /**
     * Set in onPause and cleared in onResume; no other code in this class reads it.
     */
    private boolean mPaused = false;

    private View shareButton;

    private Menu mMenu = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{savedInstanceState});
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked, so the share menu item would never appear or act.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        mVisibleThumbCount = getResources().getInteger(R.integer.gallery_thumbnail_pager_visible_item_count);
        Meldelio.processView(this, "onCreate");
    }

    @Override
    public void onResume() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
        super.onResume();
        AppAnalytics.getInstance().onLogEvent("Latest:GalleryNewsItemNewFragment:onResume");
        if(mPaused)
            mPaused = false;

        Meldelio.processView(this, "onResume");
    }



    @Override
    public void onPause() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
        super.onPause();
        mPaused = true;

        Meldelio.processView(this, "onPause");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Meldelio.evaluateEvent(this, "onCreateOptionsMenu", new Object[]{menu, inflater});
        inflater.inflate(R.menu.frag_news_item, menu);


        mMenu = menu;
        // The share item's visibility is only changed once details with a share_url are loaded,
        // and then it is shown only in landscape; otherwise it keeps the visibility given by the
        // menu resource.
        if(mMenu != null &&
                mNewsItemDetails != null &&
                mNewsItemDetails.share_url != null) {
            {
                if(mMenu.findItem(R.id.menu_share) != null)
                    mMenu.findItem(R.id.menu_share).setVisible(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            }
        }




        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});
        boolean handled = false;
        if(item.getItemId() == R.id.menu_share) {
            share();
            handled = true;

        }



        if(!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    private void share() {
        Meldelio.evaluateEvent(this, "share", null);
        // getCurrentPagerPosition returns -1 when no item is laid out, because the search loop
        // never runs; that case, or a missing adapter, falls back to sharing the details without a
        // specific image.
        if(mAdapter != null && getCurrentPagerPosition() >= 0)
            ShareHelper.share(mNewsItemDetails, mAdapter.getGalleryImage(getCurrentPagerPosition()), getActivity());
        else
            ShareHelper.share(mNewsItemDetails, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView", new Object[]{inflater, container, savedInstanceState});
        View view = inflater.inflate(R.layout.frag_gallery_news_item_new, container, false);


        mPager = (AligningRecyclerView) view.findViewById(R.id.gallery_recycler_pager);
        mThumbnailPager = (AligningRecyclerView) view.findViewById(R.id.gallery_thumbnail_recycler_pager);
        // Two separate layout managers are needed because each RecyclerView owns its own; they are
        // linked later through synchroniseListScrolling.
        LinearLayoutManager mainLayoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        LinearLayoutManager thumbnailLayoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        mPager.setLayoutManager(mainLayoutManager);
        mThumbnailPager.setLayoutManager(thumbnailLayoutManager);
        mGalleryFullButtonsContainer = view.findViewById(R.id.galleryFullButtonsContainer);
        mCaption = (TextView) view.findViewById(R.id.textDescription);
        mOutline = view.findViewById(R.id.gallery_outline);

        shareButton = view.findViewById(R.id.share_button);
        // findViewById may return null here, so the button listener is only attached when the view
        // exists; the menu item offers the same share action.
        if (shareButton != null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                    share();
                }
            });
        }


        // On recreation the overlay state, position and details come back from the Bundle.
        // Thumbnail setup is posted to the main pager rather than run now, so it runs later once
        // the views have had a chance to be measured, since setupThumbnailPager sizes everything
        // from the strip's measured width.
        if (savedInstanceState != null) {
            mAreButtonsInitiallyInvisible = savedInstanceState.getBoolean(BUNDLE_BUTTONS_HIDDEN);
            mInitialPosition = savedInstanceState.getInt(BUNDLE_CURRENT_ITEM, -1);
            Log.debug(GalleryNewsItemNewFragment.class, "*** saved item == " + mInitialPosition);
            mNewsItemDetails = (NewsItemDetails) savedInstanceState.getSerializable("NEWS_ITEM");



            if (mNewsItemDetails != null && mPager != null) {
                mPager.post(new Runnable() {
                    @Override
                    public void run() {
                        Meldelio.evaluateEvent(this, "run", null);
                        setupThumbnailPager();
                    }
                });
            }
        }


        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Meldelio.evaluateEvent(this, "onSaveInstanceState", new Object[]{outState});
        // The position is written only when a pager exists. Without one, a restore reads -1
        // ("not set yet") for this key.
        if (mPager != null) {
            Log.debug(GalleryNewsItemNewFragment.class, "*** saving item == " + mInitialPosition);



            outState.putInt(BUNDLE_CURRENT_ITEM, mInitialPosition);
        }
        // areButtonsHidden reports false when there is no overlay container, so such a fragment
        // restores with the overlay visible.
        outState.putBoolean(BUNDLE_BUTTONS_HIDDEN, areButtonsHidden());
        outState.putSerializable("NEWS_ITEM", mNewsItemDetails);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stores the summary and, only if no details are loaded yet (for example none came back from
     * the Bundle), requests its detail_url with default caching, parsed as JSON into
     * NewsItemDetails and run in parallel. This fragment listens to both the request and the task;
     * onResult then forwards the parsed details to setNewsItemDetails.
     */
    public void setNewsItemSummary(NewsItem newsItemSummary, int initialPosition) {
        Meldelio.evaluateEvent(this, "setNewsItemSummary", new Object[]{newsItemSummary, initialPosition});
        Log.debug(GalleryNewsItemNewFragment.class, "*** setNewsItemSummary()");
        if (mInitialPosition == -1)
            mInitialPosition = initialPosition;
        mNewsItem = newsItemSummary;
        if (mNewsItemDetails == null) {
            ServerRequest<NewsItemDetails> sr =
                    new ServerRequest<NewsItemDetails>(newsItemSummary.detail_url, Http.CacheMode.DEFAULT, new JsonParser<NewsItemDetails>(NewsItemDetails.class), this);
            new ServerRequestTask<NewsItemDetails>(this).executeInParallel(sr);
        }
    }

    /**
     * It doesn't matter if this is set AFTER the view is created (we check for that below)
     */
    public void setNewsItemDetails(NewsItemDetails newsItemDetails, int initialPosition) {

        Meldelio.evaluateEvent(this, "setNewsItemDetails", new Object[]{newsItemDetails, initialPosition});
        Log.debug(GalleryNewsItemNewFragment.class, "*** setNewsItemDetails()");
        mNewsItemDetails = newsItemDetails;
        if (mInitialPosition == -1)
            mInitialPosition = initialPosition;


        // populateView is only attempted when the app-wide context exists, and populateView itself
        // returns early until the fragment has a view.
        if (AppContextProvider.getContext() != null)
            populateView();
    }

    public NewsItemDetails getNewsItemDetails() {
        Meldelio.evaluateEvent(this, "getNewsItemDetails", null);
        return mNewsItemDetails;
    }

    /**
     * Returns the laid-out item of the main pager whose left edge plus left padding is closest to
     * 0, i.e. nearest the pager's left edge. Example: items 3 and 4 visible with lefts -300 and
     * 420 and no padding give gaps -300 and 420, so 3 is returned. The 999999 start makes the
     * first item win the first comparison, and the strict comparison keeps the earlier item on a
     * tie.
     */
    private int getCurrentPagerPosition() {
        Meldelio.evaluateEvent(this, "getCurrentPagerPosition", null);
        LinearLayoutManager linearLayoutManager =
                ((LinearLayoutManager) mPager.getLayoutManager());

        int firstItem = linearLayoutManager.findFirstVisibleItemPosition();
        int lastItem = linearLayoutManager.findLastVisibleItemPosition();
        int foundPos = firstItem;
        int smallestDiff = 999999;
        for (int i = firstItem; i <= lastItem; i++) {
            View rowView = linearLayoutManager.findViewByPosition(i);
            int gap = rowView.getLeft() + rowView.getPaddingLeft();
            if (Math.abs(smallestDiff) > Math.abs(gap)) {
                smallestDiff = gap;
                foundPos = i;
            }
        }
        return foundPos;
    }

    /**
     * Needs both a view and loaded details. Builds the main adapter, posts setupThumbnailPager so
     * the strip is measured first, restores the overlay and caption for mInitialPosition, and
     * registers the scroll-end listener and, in landscape only, the tap detector.
     */
    private void populateView() {
        Meldelio.evaluateEvent(this, "populateView", null);
        View view = getView();
        if (view == null || mNewsItemDetails == null)
            return;



        mAdapter = new MainAdapter(getActivity(), mNewsItemDetails);
        mPager.setAdapter(mAdapter);
        mThumbnailPager.post(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                setupThumbnailPager();
            }
        });

        if (mGalleryFullButtonsContainer != null)
            mGalleryFullButtonsContainer.setVisibility(mAreButtonsInitiallyInvisible ? View.INVISIBLE : View.VISIBLE);

        // In landscape the action bar and status bar follow the overlay state read back from the
        // Bundle; in portrait they are left as they are.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setActionBarVisibility();

        // The caption indexes gallery_images directly by mInitialPosition, so that field must hold
        // a valid index of the array by the time this runs.
        if (mCaption != null)
            mCaption.setText(mNewsItemDetails.gallery_images[mInitialPosition].desc);

        // Each time the main pager settles, the image nearest its left edge becomes the selected
        // position, so onSaveInstanceState saves the image the user stopped on, and the caption is
        // switched to that image.
        mPager.setOnScrollEndedListener(new AligningRecyclerView.OnScrollEndedListener() {
            @Override
            public void onScrollEnded() {
                Meldelio.evaluateEvent(this, "onScrollEnded", null);
                if (mPager != null) {
                    mInitialPosition = getCurrentPagerPosition();
                    Log.debug(GalleryNewsItemNewFragment.class, "*** onScrollEnded() initial pos == " + mInitialPosition);
                }
                if (mCaption != null)
                    mCaption.setText(mAdapter.getGalleryImage(getCurrentPagerPosition()).desc);

            }



        });

        // The touch listener feeds every event to the detector and returns false, so the
        // RecyclerView still receives the events and scrolls normally; of the gesture callbacks
        // only onSingleTapUp changes anything.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final GestureDetector gestureDetector = new GestureDetector(getActivity(), GalleryNewsItemNewFragment.this);
            mPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Meldelio.evaluateEvent(this, "onTouch", new Object[]{v, event});
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });
        }

        // Reported on every populateView call, so each time the details are set again the view is
        // counted again.
        AppAnalytics.getInstance().galleryViewed(mNewsItemDetails.id, mNewsItemDetails.title, getActivity());
    }

    /**
     * Sizes the strip from its measured width. With width 1000 and 5 visible thumbnails, itemWidth
     * is round(200f) = 200 and height is round(1000 / 16 * 9 / 5) = round(112.5) = 113, a 16:9
     * thumbnail; the outline gets the same 200 x 113 so it frames exactly one thumbnail. A width
     * of 0 makes every size 0.
     */
    private void setupThumbnailPager() {
        Meldelio.evaluateEvent(this, "setupThumbnailPager", null);
        if (mThumbnailPager != null) {

            final int width = mThumbnailPager.getMeasuredWidth();
            final int itemWidth = Math.round(width / mVisibleThumbCount);
            int height = Math.round((float) width / 16f * 9f / mVisibleThumbCount);

            mThumbnailPager.getLayoutParams().height = height;
            mOutline.getLayoutParams().width = itemWidth;
            mOutline.getLayoutParams().height = height;

            // Without a context for the fragment the adapter setup waits for one more post on the
            // strip; otherwise it runs now. Both branches then do the same steps and build the
            // adapter from AppContextProvider's context.
            if (getContext() == null)
                mThumbnailPager.post(new Runnable() {
                    @Override
                    public void run() {
                        Meldelio.evaluateEvent(this, "run", null);
                        mThumbnailAdapter = new ThumbnailAdapter(AppContextProvider.getContext(), mNewsItemDetails.gallery_images, width, itemWidth);
                        mThumbnailPager.setAdapter(mThumbnailAdapter);

                        Log.debug(GalleryNewsItemNewFragment.class, "*** 1 initial pos == " + mInitialPosition);


                        // The main pager jumps to the selected image, and the strip scrolls the
                        // same index to an offset of half the strip minus half a thumbnail, which
                        // centres it: 500 - 100 = 400 in the example above.
                        mPager.scrollToPosition(mInitialPosition);
                        int diff = (mThumbnailPager.getMeasuredWidth() / 2) - (itemWidth / 2);
                        ((LinearLayoutManager) mThumbnailPager.getLayoutManager()).scrollToPositionWithOffset(mInitialPosition, diff);

                        // Main-pager items are given the full strip width and thumbnails width
                        // divided by the count as a float (200 in the example) before the two
                        // pagers are joined.
                        synchroniseListScrolling(width, width / mVisibleThumbCount);

                    }
                });
            else {
                mThumbnailAdapter = new ThumbnailAdapter(AppContextProvider.getContext(), mNewsItemDetails.gallery_images, width, itemWidth);
                mThumbnailPager.setAdapter(mThumbnailAdapter);

                Log.debug(GalleryNewsItemNewFragment.class, "*** 2 initial pos == " + mInitialPosition);
                // Same positioning as in the posted branch: main pager to the index, thumbnail
                // centred at half the strip minus half an item.
                mPager.scrollToPosition(mInitialPosition);

                int diff = (mThumbnailPager.getMeasuredWidth() / 2) - (itemWidth / 2);
                ((LinearLayoutManager) mThumbnailPager.getLayoutManager()).scrollToPositionWithOffset(mInitialPosition, diff);
                synchroniseListScrolling(width, width / mVisibleThumbCount);

            }

        }
    }

    /**
     * Callers that use this overload get one retry if the view has not been measured yet.
     */
    private static void setImage(final Context context, final String url, final ImageView imageView) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.fragments.GalleryNewsItemNewFragment", "setImage", new Object[]{context, url, imageView});
        setImage(context, url, imageView, true);
    }

    /**
     * Loads url with Picasso at the view's size: the request URL carries the measured width and a
     * 16:9 height, e.g. width 640 gives round(0.5625 * 640) = 360, and the image is fitted inside
     * the view with the 16:9 placeholder shown while loading and on error. An unmeasured view gets
     * one posted retry with post=false; if it is still unmeasured then, nothing is loaded. A null
     * or empty url loads nothing.
     */
    private static void setImage(final Context context, final String url, final ImageView imageView, boolean post) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.fragments.GalleryNewsItemNewFragment", "setImage", new Object[]{context, url, imageView, new Boolean(post)});
        if (imageView.getMeasuredWidth() != 0) {
            if (url == null || url.isEmpty())
                return;
            int h = Math.round((9f / 16f) * imageView.getMeasuredWidth());
            final String imageUrl = ParamStringUtils.createParamUrl(url, imageView.getMeasuredWidth(), h);
            Picasso.with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.placeholder_16x9)
                    .error(R.drawable.placeholder_16x9)
                    .fit()
                    .centerInside()
                    .into(imageView);

        } else if(post)
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    Meldelio.evaluateEvent(this, "run", null);
                    setImage(context, url, imageView, false);
                }
            });
    }

    /**
     * Requires the host activity to be an AppCompatActivity. A hidden overlay hides the action bar
     * and status bar in any orientation; a visible one shows them again only in landscape, and
     * every such show sends a sponsor-logo tracking event.
     */
    void setActionBarVisibility() {
        Meldelio.evaluateEvent(this, "setActionBarVisibility", null);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
            if (areButtonsHidden()) {
                actionBar.hide();
                hideStatusBar();
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    showStatusBar();
                    actionBar.show();
                    SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
                }
            }
    }

    /**
     * These gesture callbacks take no action and return false; the tap detector's effect comes
     * only from onSingleTapUp.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        Meldelio.evaluateEvent(this, "onDown", new Object[]{e});
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Meldelio.evaluateEvent(this, "onFling", new Object[]{e1, e2, velocityX, velocityY});
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Meldelio.evaluateEvent(this, "onLongPress", new Object[]{e});

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Meldelio.evaluateEvent(this, "onScroll", new Object[]{e1, e2, distanceX, distanceY});
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Meldelio.evaluateEvent(this, "onShowPress", new Object[]{e});

    }

    /**
     * Flips the overlay between VISIBLE and INVISIBLE before setActionBarVisibility reads the new
     * state, so the bars follow the overlay; reversing the two steps would leave the bars one tap
     * behind.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Meldelio.evaluateEvent(this, "onSingleTapUp", new Object[]{e});
        if (mGalleryFullButtonsContainer != null)
            mGalleryFullButtonsContainer.setVisibility(areButtonsHidden() ? View.VISIBLE : View.INVISIBLE);
        setActionBarVisibility();
        return false;
    }

    /**
     * Only INVISIBLE counts as hidden; GONE or a missing container report false.
     */
    boolean areButtonsHidden() {
        Meldelio.evaluateEvent(this, "areButtonsHidden", null);
        return (mGalleryFullButtonsContainer != null && mGalleryFullButtonsContainer.getVisibility() == View.INVISIBLE);
    }

    /**
     * Each pager's item width is set in a runnable posted to that pager, while the
     * AlignmentManager join happens at once, so the join is in place before either width is
     * applied.
     */
    private void synchroniseListScrolling(final float firstPagerItemWidthwidth, final float secondPagerItemWidth) {
        Meldelio.evaluateEvent(this, "synchroniseListScrolling", new Object[]{firstPagerItemWidthwidth, secondPagerItemWidth});
        mPager.post(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                mPager.setItemWidth(firstPagerItemWidthwidth);
            }
        });
        mThumbnailPager.post(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                mThumbnailPager.setItemWidth(secondPagerItemWidth);
            }
        });
        AlignmentManager.join(2, mPager, mThumbnailPager);
    }

    @Override
    public void onRequestStarted(ServerRequest serverRequest) {
        Meldelio.evaluateEvent(this, "onRequestStarted", new Object[]{serverRequest});

    }

    /**
     * Request errors, cancellations and the finished callback leave the fragment as it was; only
     * onResult stores details, so after a failed fetch no details are loaded.
     */
    @Override
    public void onError(ServerRequest serverRequest, ServerRequest.ServerRequestListener.ErrorType errorType, Exception error) {
        Meldelio.evaluateEvent(this, "onError", new Object[]{serverRequest, errorType, error});
        onError(errorType, error);
    }

    void onError(ServerRequest.ServerRequestListener.ErrorType errorType, Exception error) {
        Meldelio.evaluateEvent(this, "onError", new Object[]{errorType, error});

    }

    @Override
    public void onCancelled(ServerRequest serverRequest) {
        Meldelio.evaluateEvent(this, "onCancelled", new Object[]{serverRequest});

    }

    @Override
    public void onRequestFinished(ServerRequest<NewsItemDetails> serverRequest, NewsItemDetails o, boolean success) {
        Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{serverRequest, o, new Boolean(success)});

    }

    @Override
    public void onResult(ServerRequest<NewsItemDetails> serverRequest, NewsItemDetails o) {
        Meldelio.evaluateEvent(this, "onResult", new Object[]{serverRequest, o});
        // Passing the current mInitialPosition means an index that is already set stays unchanged
        // when the fetched details arrive.
        setNewsItemDetails(o, mInitialPosition);

    }

    /**
     * Binds one full-size image per gallery entry, with its caption and a share button; the photo
     * array reference is taken from the details once, in the constructor.
     */
    public static class MainAdapter extends RecyclerView.Adapter<MainAdapter.ViewHolder> {
        private NewsItemDetails.GalleryImage[] mPhotos;
        private NewsItemDetails mNewsItemDetails;
        private Activity mActivity;

        public MainAdapter(Activity activity, NewsItemDetails newsItemDetails) {
            mNewsItemDetails = newsItemDetails;
            mPhotos = newsItemDetails.gallery_images;
            mActivity = activity;

        }

        @Override
        public MainAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Meldelio.evaluateEvent(this, "onCreateViewHolder", new Object[]{parent, viewType});
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.li_gallery_image, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final MainAdapter.ViewHolder holder, int position) {
            Meldelio.evaluateEvent(this, "onBindViewHolder", new Object[]{holder, position});

            setImage(mActivity, mPhotos[position].param_image, holder.mImageView);
            holder.mCaption.setText(mPhotos[position].desc);
            holder.mShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                    // The position is read from the holder at click time, so a recycled holder
                    // shares the image it currently shows rather than the one it was first bound
                    // to.
                    share(holder.getAdapterPosition());
                }
            });


        }

        @Override
        public int getItemCount() {
            Meldelio.evaluateEvent(this, "getItemCount", null);
            return mPhotos.length;
        }

        public NewsItemDetails.GalleryImage getGalleryImage(int pos) {
            Meldelio.evaluateEvent(this, "getGalleryImage", new Object[]{pos});
            return mPhotos[pos];
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView mImageView;
            public TextView mCaption;
            public View mShare;

            public ViewHolder(View v) {
                super(v);
                mImageView = (ImageView) v.findViewById(R.id.gallery_image);
                mCaption = (TextView) v.findViewById(R.id.gallery_caption);
                mShare = v.findViewById(R.id.gallery_share_button);
            }
        }

        private void share(int position) {
            Meldelio.evaluateEvent(this, "share", new Object[]{position});
            ShareHelper.share(mNewsItemDetails, mPhotos[position], mActivity);
        }


    }

    /**
     * Builds equally sized 16:9 thumbnails. mPadding is the inset that lets the first and last
     * thumbnails reach the centre of the strip: with container 1000 and item 200 it is 500 - 100 =
     * 400.
     */
    public static class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ViewHolder> {
        private NewsItemDetails.GalleryImage[] mPhotos;
        private Context mContext;
        private float mVisibleThumbCount = 5;
        private int mContainerWidth;
        private int mPadding;

        public ThumbnailAdapter(Context context, NewsItemDetails.GalleryImage[] photos, int containerWidth, int itemWidth) {
            mPhotos = photos;
            mContext = context;
            // Re-read from the same resource the fragment uses, so thumbnail sizes here agree with
            // the strip height and outline set in setupThumbnailPager.
            mVisibleThumbCount = context.getResources().getInteger(R.integer.gallery_thumbnail_pager_visible_item_count);
            mContainerWidth = containerWidth;
            mPadding = (mContainerWidth / 2) - (itemWidth / 2);
        }

        @Override
        public ThumbnailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Meldelio.evaluateEvent(this, "onCreateViewHolder", new Object[]{parent, viewType});
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.li_gallery_thumbnail, parent, false);
            ImageView iv = (ImageView) v.findViewById(R.id.gallery_thumbnail);
            // Same sizing as the strip: container 1000 with 5 visible gives a 200 x 113 image
            // view.
            iv.getLayoutParams().width = Math.round(mContainerWidth / mVisibleThumbCount);
            iv.getLayoutParams().height = Math.round(((float)mContainerWidth / mVisibleThumbCount) / 16f * 9f);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ThumbnailAdapter.ViewHolder holder, int position) {
            Meldelio.evaluateEvent(this, "onBindViewHolder", new Object[]{holder, position});
            // Holders are recycled, so padding is cleared before the first or last item gets its
            // inset. With a single photo only the position 0 branch runs, so it gets left padding
            // alone.
            holder.mContainer.setPadding(0, 0, 0, 0);
            if (position == 0)
                holder.mContainer.setPadding(mPadding, 0, 0, 0);
            else if (position == mPhotos.length - 1)
                holder.mContainer.setPadding(0, 0, mPadding, 0);

            setImage(mContext, mPhotos[position].param_image, holder.mImageView);
        }

        @Override
        public int getItemCount() {
            Meldelio.evaluateEvent(this, "getItemCount", null);
            return mPhotos.length;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView mImageView;
            public View mContainer;

            public ViewHolder(View v) {
                super(v);
                mContainer = v;
                mImageView = (ImageView) v.findViewById(R.id.gallery_thumbnail);
            }
        }


    }

    /**
     * Replaces the decor view's flags with LAYOUT_STABLE alone, which drops the FULLSCREEN flag
     * set by hideStatusBar; both methods do nothing when the fragment has no activity.
     */
    public void showStatusBar() {
        Meldelio.evaluateEvent(this, "showStatusBar", null);
        if(getActivity() != null) {
            View decorView = getActivity().getWindow().getDecorView();

            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public void hideStatusBar() {
        Meldelio.evaluateEvent(this, "hideStatusBar", null);

        if(getActivity() != null) {
            View decorView = getActivity().getWindow().getDecorView();

            // LAYOUT_STABLE keeps the content layout the same whether or not the status bar shows,
            // so toggling it does not shift the gallery.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * The remaining lifecycle overrides only report the call to Meldelio and defer to the
     * superclass; they add no gallery behaviour.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult", new Object[]{requestCode, resultCode, intent});
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Activity activity) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
        super.onDetach();
    }

    @Override
    public void onStart() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
        super.onStart();
        Meldelio.processView(this, "onStart");
    }

    @Override
    public void onStop() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{bundle});
        super.onViewStateRestored(bundle);
        Meldelio.processView(this, "onViewStateRestored");
    }

}
