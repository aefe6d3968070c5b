/*
 * Shows a news item's gallery images full screen in a ViewPager, with a caption, previous/next
 * toggle buttons and a share action. setNewsItemDetails stores the item and start index, then
 * calls populateView, which builds the pager only once the fragment's view exists. Each page
 * change goes through onPageSelected, which records the position and updates the caption, the
 * share menu item and the two toggles. A single tap on the pager toggles the button container, and
 * the action bar follows it. The current page and button visibility are saved in
 * onSaveInstanceState and read back in onCreateView.
 */
package com.drarivex.contentbase.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.adapters.GalleryFullScreenAdapter;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.social.ShareHelper;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.adapters.AdapterWrapper;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

public class GalleryNewsItemFullFragment extends Fragment implements
        GalleryFullScreenAdapter.GalleryFullScreenAdapterListener,
        ViewPager.OnPageChangeListener,
        GestureDetector.OnGestureListener
{
    /**
     * Bundle key for the pager's current page, written in onSaveInstanceState and read in
     * onCreateView.
     */
    private static final String BUNDLE_CURRENT_ITEM= "CURRENT_ITEM";
    /**
     * Bundle key for whether the button container was visible.
     */
    private static final String BUNDLE_BUTTONS_SHOWING = "BUTTONS_SHOWING";
    private TextView mTitleView;
    private ToggleButton mGalleryFullPrevButton;
    private ToggleButton mGalleryFullNextButton;
    private ViewPager mViewPager;
    private GalleryFullScreenAdapter mAdapter;
    private View mGalleryFullButtonsContainer;

    /**
     * Holds whether the fragment is currently paused
     */
    private boolean mPaused = false;

    /**
     *Holds the fragment's menu
     */
    private Menu mMenu = null;

    /**
     * The current position of the current image in the gallery
     */
    private int mCurrentPosition = -1;

    /**
     * The news item which the gallery belongs to
     */
    private NewsItemDetails mNewsItemDetails;

    /**
     * The index to use for the initial display of the view pager
     */
    private int mInitialPosition;

    /**
     * Indicates on creation that the side action buttons are showing
     */
    private boolean mAreButtonsInitiallyVisible;


    @Override
    public void onPause() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
        super.onPause();
        mPaused = true;
        Meldelio.processView(this, "onPause");
    }

    @Override
    public void onResume() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
        super.onResume();
        AppAnalytics.getInstance().onLogEvent("Latest:GalleryNewsItemFullFragment:onResume");
        if(mPaused)
            mPaused = false;
        Meldelio.processView(this, "onResume");
    }

    /**
     * Overwrites mInitialPosition with the given index, including any value restored in
     * onCreateView. populateView returns early when getView() is null, so this must be called
     * after onCreateView for anything to display.
     */
    public void setNewsItemDetails(NewsItemDetails newsItemDetails, int initialPosition) {
        Meldelio.evaluateEvent(this, "setNewsItemDetails",
                new Object[]{newsItemDetails, Integer.valueOf(initialPosition)});
        mNewsItemDetails = newsItemDetails;
        mInitialPosition = initialPosition;
        populateView();
    }

    public NewsItemDetails getNewsItemDetails() {
        Meldelio.evaluateEvent(this, "getNewsItemDetails", null);
        return mNewsItemDetails;
    }

    /**
     * Without setHasOptionsMenu, onCreateOptionsMenu would not be called and the share item would
     * never appear.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{savedInstanceState});
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        Meldelio.processView(this, "onCreate");
    }

    /**
     * The menu can be created before or after the first page is selected, so both this method and
     * onPageSelected set the share item's visibility. The item is hidden only for an empty
     * share_url; a null share_url leaves its default visibility.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Meldelio.evaluateEvent(this, "onCreateOptionsMenu", new Object[]{menu, inflater});
        inflater.inflate(R.menu.frag_news_item, menu);
        mMenu = menu;
        if((mMenu!=null) && (mAdapter!=null) && (mCurrentPosition >=0)
                && (mAdapter.getGalleryImage(mCurrentPosition)!=null)
                && (mAdapter.getGalleryImage(mCurrentPosition).share_url != null)
                && (mMenu.findItem(R.id.menu_share)!=null)) {
            mMenu.findItem(R.id.menu_share).setVisible(!mAdapter.getGalleryImage(mCurrentPosition).share_url.isEmpty());
        }
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});
        if(item.getItemId()==R.id.menu_share) {
            share();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Once a page has been selected, the current image is shared along with the item; otherwise
     * only the news item is shared.
     */
    private void share() {
        Meldelio.evaluateEvent(this, "share", null);
        if((mAdapter!=null)&&(mCurrentPosition >= 0)){
            ShareHelper.share(mNewsItemDetails, mAdapter.getGalleryImage(mCurrentPosition), getActivity());

        } else {
            ShareHelper.share(mNewsItemDetails, getActivity());
        }
    }

    /**
     * Only reads back saved state here. The pager itself is built later, in populateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView",
                new Object[]{inflater, container, savedInstanceState});
        View view = inflater.inflate(R.layout.frag_gallery_news_item_full, container, false);
        if(savedInstanceState != null) {
            mInitialPosition = savedInstanceState.getInt(BUNDLE_CURRENT_ITEM);
            mAreButtonsInitiallyVisible = savedInstanceState.getBoolean(BUNDLE_BUTTONS_SHOWING);
        }

        return view;
    }

    /**
     * The page is saved only when the pager exists. Button visibility is always saved, and is
     * false when the container was never built.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Meldelio.evaluateEvent(this, "onSaveInstanceState", new Object[]{outState});
        if(mViewPager != null) {
            outState.putInt(BUNDLE_CURRENT_ITEM, mViewPager.getCurrentItem());
        }
        outState.putBoolean(BUNDLE_BUTTONS_SHOWING, areButtonsShowing());
        super.onSaveInstanceState(outState);
    }

    /**
     * Each call creates a new adapter and listeners for the current item's images. The view
     * lookups that follow assume the gallery layout inflated in onCreateView.
     */
    private void populateView() {
        Meldelio.evaluateEvent(this, "populateView", null);
        final View view = getView();
        if(view == null || mNewsItemDetails == null)
            return;

        mTitleView = (TextView)view.findViewById(R.id.textDescription);

        mAdapter = new GalleryFullScreenAdapter(this, getActivity(), mNewsItemDetails.gallery_images);
        mViewPager = (ViewPager) view.findViewById(R.id.galleryFullViewPager);
        // The adapter is wrapped in AdapterWrapper before the pager receives it, while mAdapter
        // keeps the unwrapped instance for image lookups and counts.
        mViewPager.setAdapter(new AdapterWrapper(mAdapter));
        mViewPager.setOnPageChangeListener(this);


        mGalleryFullButtonsContainer = view.findViewById(R.id.galleryFullButtonsContainer);

        mGalleryFullPrevButton = (ToggleButton)view.findViewById(R.id.galleryFullPrevButton);
        mGalleryFullPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                prev();
            }
        });

        mGalleryFullNextButton = (ToggleButton)view.findViewById(R.id.galleryFullNextButton);
        mGalleryFullNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                next();
            }
        });

        mViewPager.setCurrentItem(mInitialPosition);
        // Staying on page 0 does not fire onPageSelected, so call it directly
        if (mInitialPosition == 0)
            onPageSelected(mInitialPosition);
        // Applies the saved visibility, which defaults to false on a first creation. In that case
        // the buttons start hidden and setActionBarVisibility hides the action bar.
        mGalleryFullButtonsContainer.setVisibility(mAreButtonsInitiallyVisible ? View.VISIBLE : View.GONE);
        setActionBarVisibility();

        // The listener returns false, so the pager still handles swipes itself. The detector only
        // watches the same events to catch single taps.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), this);
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Meldelio.evaluateEvent(this, "onTouch", new Object[]{v, event});
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        // Logged on every populateView call, so each call to setNewsItemDetails with a view
        // present counts as one view.
        AppAnalytics.getInstance().galleryImageViewed(mNewsItemDetails.id, mNewsItemDetails.title);

    }


    /**
     * Change to the previous image in the view pager
     */
    public void prev() {
        Meldelio.evaluateEvent(this, "prev", null);
        int currentPage = mViewPager.getCurrentItem();
        if(currentPage > 0) {
            mViewPager.setCurrentItem(currentPage - 1, true);
        }
    }

    /**
     * Change to the next image in the view pager
     */
    public void next() {
        Meldelio.evaluateEvent(this, "next", null);
        int currentPage = mViewPager.getCurrentItem();
        if(currentPage < mAdapter.getCount() - 1) {
            mViewPager.setCurrentItem(currentPage + 1, true);
        }
    }

    /**
     * Hide or shows the action bar according to whether the action buttons are shown
     */
    void setActionBarVisibility() {
        Meldelio.evaluateEvent(this, "setActionBarVisibility", null);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null) {
            if(areButtonsShowing()) {
                actionBar.show();
                SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Meldelio.evaluateEvent(this, "onPageScrollStateChanged", new Object[]{Integer.valueOf(state)});
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Meldelio.evaluateEvent(this, "onPageScrolled", new Object[]{Integer.valueOf(position),
                Float.valueOf(positionOffset), Integer.valueOf(positionOffsetPixels)});
    }

    @Override
    public void onPageSelected(int position) {
        Meldelio.evaluateEvent(this, "onPageSelected", new Object[]{Integer.valueOf(position)});
        mCurrentPosition = position;
        if(mAdapter.getGalleryImage(position) != null)
            mTitleView.setText(mAdapter.getGalleryImage(position).desc);

        if((mMenu!=null) && (mMenu.findItem(R.id.menu_share)!=null) && (mCurrentPosition >= 0)
                && (mAdapter.getGalleryImage(mCurrentPosition)!=null)
                && (mAdapter.getGalleryImage(mCurrentPosition).share_url != null)) {
            mMenu.findItem(R.id.menu_share).setVisible(!mAdapter.getGalleryImage(mCurrentPosition).share_url.isEmpty());
        }

        mGalleryFullPrevButton.setChecked(position != 0);
        mGalleryFullPrevButton.setEnabled(position != 0);

        mGalleryFullNextButton.setChecked(position < mAdapter.getCount()-1);
        mGalleryFullNextButton.setEnabled(position < mAdapter.getCount()-1);


    }

    @Override
    public boolean onDown(MotionEvent e) {
        Meldelio.evaluateEvent(this, "onDown", new Object[]{e});
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Meldelio.evaluateEvent(this, "onFling",
                new Object[]{e1, e2, Float.valueOf(velocityX), Float.valueOf(velocityY)});
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Meldelio.evaluateEvent(this, "onLongPress", new Object[]{e});
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Meldelio.evaluateEvent(this, "onScroll",
                new Object[]{e1, e2, Float.valueOf(distanceX), Float.valueOf(distanceY)});
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Meldelio.evaluateEvent(this, "onShowPress", new Object[]{e});
    }

    /**
     * Flips the container's visibility: VISIBLE becomes GONE and the action bar hides, and GONE
     * becomes VISIBLE and it shows. Returning false is fine because the touch listener ignores the
     * detector's result.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Meldelio.evaluateEvent(this, "onSingleTapUp", new Object[]{e});
        mGalleryFullButtonsContainer.setVisibility(areButtonsShowing() ? View.GONE : View.VISIBLE);
        setActionBarVisibility();
        return false;
    }


    /**
     * Returns false before populateView has found the container, which is also the value
     * onSaveInstanceState stores in that case.
     */
    boolean areButtonsShowing() {
        Meldelio.evaluateEvent(this, "areButtonsShowing", null);
        return mGalleryFullButtonsContainer != null && mGalleryFullButtonsContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the pager directly, so it is only usable after populateView has built it.
     */
    public int getSelectedIndex() {
        Meldelio.evaluateEvent(this, "getSelectedIndex", null);
        return mViewPager.getCurrentItem();
    }

    /**
     * The remaining lifecycle overrides pass through to the superclass after the same lifecycle
     * call used in onPause and onResume.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
                new Object[]{Integer.valueOf(requestCode), Integer.valueOf(resultCode), intent});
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
