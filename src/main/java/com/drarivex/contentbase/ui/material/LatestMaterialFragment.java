/*
 * Hosts the latest-content screen, a category ViewPager with a sliding tab strip whose pages come
 * from CategoryPagerAdapter. onViewCreated inflates either a swipe or a no-swipe layout, wires the
 * adapter into the pager and tabs, and restores the last chosen category. Selecting a page stores
 * that category's tag under PREFS_LATEST_FILTER in the activity's private preferences.
 * loadSavedCategory reads the tag back to reselect the matching page, both after view creation and
 * after remoteCategoriesChanged refreshes the adapter. While resumed, the fragment is the
 * NewContentPoller listener and keeps polling running, and the poller's callbacks show or hide the
 * new-content indicator view.
 */
package com.drarivex.contentbase.ui.material;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.categories.Categories;
import com.drarivex.contentbase.engine.categories.Categories.Category;
import com.drarivex.contentbase.engine.utils.NewContentPoller;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.lang.reflect.Field;
import java.util.List;

public class LatestMaterialFragment extends Fragment implements NewContentPoller.NewContentPollerListener
{

	/**
	 * -1 means no background; only onViewCreated applies this id, so setImageBG must run before
	 * the view is created to take effect.
	 */
	private int mImageBGResId = -1;
	private ImageView mImageBG = null;

	private CategoryPagerAdapter mViewAdapter;
	private ViewPager mViewPager;
	private SlidingTabLayout mSlidingTabLayout;
	private OnFragmentInteractionListener mListener;
	private View mNewContentIndicator;


	public static LatestMaterialFragment newInstance()
	{
		Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.material.LatestMaterialFragment", "newInstance", null);
		LatestMaterialFragment fragment = new LatestMaterialFragment();

		return fragment;
	}


	public LatestMaterialFragment()
	{
		// Required empty public constructor
	}


	public void remoteCategoriesChanged()
	{
		Meldelio.evaluateEvent(this, "remoteCategoriesChanged", null);
		// The adapter exists only from onViewCreated until onDestroy, so calls outside that window
		// do nothing.
		if (mViewAdapter != null)
		{
			mViewAdapter.remoteCategoriesChanged();
			// The tabs are re-bound to the pager after the adapter refresh so the strip follows
			// the new list, then the saved category is reselected.
			mSlidingTabLayout.setViewPager(mViewPager);

			loadSavedCategory();
		}
	}


	public RecyclerView getCurrentLatestGrid()
	{
		Meldelio.evaluateEvent(this, "getCurrentLatestGrid", null);
		RecyclerView grid = null;

		// The current item must be within the adapter's count before asking for its page.
		if(mViewPager != null && mViewAdapter != null && mViewAdapter.getCount() > mViewPager.getCurrentItem())
		{
			// FragmentStatePagerAdapter returns the already-created fragment for a live position
			// instead of building a new one; the highlights page is not a
			// CategoryMaterialFragment, so it yields null.
			Object page = mViewAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
			if (page instanceof CategoryMaterialFragment)
			{
				grid = ((CategoryMaterialFragment)page).getNewsGrid();
			}
		}

		return grid;
	}


	@Override
	public void onResume()
	{
		MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
		AppAnalytics.getInstance().startLatestView();

		SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
		// The "all" category takes its new items from the poller's latest page.
		NewContentPoller.getInstance().setNewContentPollerListener(this);
		NewContentPoller.getInstance().startPolling();

		super.onResume();
		Meldelio.processView(this, "onResume");
	}


	@Override
	public void onPause()
	{
		MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
		AppAnalytics.getInstance().endLatestView();
		// Pairs with startPolling in onResume, so polling runs only while the fragment is resumed.
		NewContentPoller.getInstance().stopPolling();

		super.onPause();
		Meldelio.processView(this, "onPause");
	}


	@Override
	public void onDestroy()
	{
		MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
		super.onDestroy();

		//Release ui resources
		mViewAdapter = null;
		// With these null, remoteCategoriesChanged and getCurrentLatestGrid fall through to doing
		// nothing or returning null.
		mViewPager = null;
		mSlidingTabLayout = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{savedInstanceState});
		super.onCreate(savedInstanceState);
		Meldelio.processView(this, "onCreate");
	}


	public void setImageBG(int resId)
	{
		Meldelio.evaluateEvent(this, "setImageBG", new Object[]{resId});
		mImageBGResId = resId;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView", new Object[]{inflater, container, savedInstanceState});
		View v;

		// A boolean resource chooses between the two layouts; both must contain the pager, tab
		// strip and indicator ids used in onViewCreated.
		if (AppContextProvider.getContext().getResources().getBoolean(R.bool.disable_latest_viewpager_swipe)) {
			v = inflater.inflate(R.layout.frag_latest_material_no_swipe, container, false);
		}
		else {
			v = inflater.inflate(R.layout.frag_latest_material, container, false);
		}

		return v;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Meldelio.evaluateEvent(this, "onViewCreated", new Object[]{view, savedInstanceState});
		super.onViewCreated(view, savedInstanceState);

		mImageBG = (ImageView) view.findViewById(R.id.image_latest_bg);
		mNewContentIndicator = view.findViewById(R.id.new_content_indicator);
		// Both a non-negative id and an image view in the inflated layout are required.
		if (mImageBGResId >= 0 && mImageBG != null)
		{
			mImageBG.setImageResource(mImageBGResId);
		}

		// The child fragment manager is used because the category pages are fragments nested
		// inside this one.
		mViewAdapter = new CategoryPagerAdapter(getChildFragmentManager());

		mViewPager = (ViewPager) view.findViewById(R.id.latest_viewpager);

		// Keeps two pages on each side of the current one alive, so nearby tabs are not rebuilt on
		// every swipe.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(mViewAdapter);

		// The same private activity preferences are read back in loadSavedCategory.
		final SharedPreferences prefs = getActivity().getPreferences(Activity.MODE_PRIVATE);
		mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_categories);

		mSlidingTabLayout.setCustomTabView(R.layout.category_tab_custom, R.id.customCategoryTabLabel);
		mSlidingTabLayout.setViewPager(mViewPager);
		mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.latest_filter_highlight));

		mSlidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				Meldelio.evaluateEvent(this, "onPageScrolled", new Object[]{position, positionOffset, positionOffsetPixels});
			}

			@Override
			public void onPageSelected(int position) {
				Meldelio.evaluateEvent(this, "onPageSelected", new Object[]{position});
				// Always expand the toolbar when we navigate
				MainActivityBase.sInstance.expandToolbar();

				List<Category> categoriesList = Categories.getAllCategories();

				try {
					// The pager position indexes the current global category list, not the
					// adapter's own copy.
					Category cat = categoriesList.get(position);

					// A null or empty tag removes the key, so loadSavedCategory later leaves the
					// pager at its current page.
					if (cat.tag != null && !cat.tag.isEmpty()) {
						prefs.edit().putString("PREFS_LATEST_FILTER", cat.tag).apply();
					} else {
						prefs.edit().remove("PREFS_LATEST_FILTER").apply();
					}
					AppAnalytics.getInstance().trackClickedCategory(LatestMaterialFragment.this.getActivity(), cat.getId());
				} catch (ClassCastException e) {
					prefs.edit().remove("PREFS_LATEST_FILTER").apply();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				Meldelio.evaluateEvent(this, "onPageScrollStateChanged", new Object[]{state});
			}
		});

		// Move the category tabs down, except on small phones
		if (!Utils.isSmallPhone()) {
			moveCategoryTabsDown();
		}

		// Runs after the adapter is attached, so the adapter count check inside can succeed.
		loadSavedCategory();

		View nextShowLayout = view.findViewById(R.id.next_show_banner);
		if (nextShowLayout != null) {
			AppUtils.updateNextShowBanner(nextShowLayout);
		}
	}


	private void loadSavedCategory()
	{
		Meldelio.evaluateEvent(this, "loadSavedCategory", null);
		String savedFilter = getActivity().getPreferences(Activity.MODE_PRIVATE).getString("PREFS_LATEST_FILTER", null);

		// With no saved tag, the pager keeps whatever page it already shows.
		if (savedFilter != null && !savedFilter.isEmpty())
		{
			List<Category> categoriesList = Categories.getAllCategories();
			for (int i = 0; i < categoriesList.size(); i++)
			{
				try
				{
					Category cat = categoriesList.get(i);

					// Tags are matched exactly and case-sensitively; for example, saved "sports"
					// against tags [null, "news", "sports"] selects page 2, provided the adapter
					// has at least 3 pages.
					if (mViewPager != null && mViewPager.getAdapter() != null && mViewPager.getAdapter().getCount() > i && cat.tag != null && cat.tag.equals(savedFilter))
					{
						mViewPager.setCurrentItem(i);
						// The first matching category wins.
						return;
					}
				} catch (ClassCastException e)
				{
					// Ignore
				}
			}
		}
	}


	@Override
	public void onAttach(Activity activity)
	{
		MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
		super.onAttach(activity);
		try
		{
			// The host activity must implement OnFragmentInteractionListener, otherwise attachment
			// fails with a message naming the activity.
			mListener = (OnFragmentInteractionListener)activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}


	@Override
	public void onDetach()
	{
		MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
		super.onDetach();
		mListener = null;

		try
		{
			// Clears the support Fragment's private child manager on detach, so a later attach
			// starts with a fresh manager; a renamed field surfaces as a RuntimeException.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e)
		{
			throw new RuntimeException(e);
		} catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}


	public void moveCategoryTabsUp()
	{
		Meldelio.evaluateEvent(this, "moveCategoryTabsUp", null);
		// Both tab animations run only when the "actionbar-expandable" config flag is set; a
		// translation of 0 returns the tabs to their layout position.
		if (mSlidingTabLayout != null && Config.getBoolean("actionbar-expandable")) {
			ObjectAnimator moveUp = ObjectAnimator.ofFloat(mSlidingTabLayout, "translationY", 0);
			moveUp.start();
		}
	}


	public void moveCategoryTabsDown()
	{
		Meldelio.evaluateEvent(this, "moveCategoryTabsDown", null);
		if (mSlidingTabLayout != null && Config.getBoolean("actionbar-expandable")) {
			// The offset is the expanded app bar height minus the action bar size; for example,
			// 200px - 56px shifts the tabs 144px down.
			float translation = getActivity().getResources().getDimension(R.dimen.expanded_appbar_height) - MainActivityBase.sInstance.calculateActionBarSize();

			ObjectAnimator moveDown = ObjectAnimator.ofFloat(mSlidingTabLayout, "translationY", translation);
			moveDown.start();
		}
	}


	@Override
	public void showNewContentIndicator()
	{
		Meldelio.evaluateEvent(this, "showNewContentIndicator", null);
		// Relies on mNewContentIndicator from onViewCreated; the poller registers this listener
		// only in onResume, which comes after view creation.
		mNewContentIndicator.setVisibility(View.VISIBLE);
	}


	@Override
	public void hideNewContentIndicator()
	{
		Meldelio.evaluateEvent(this, "hideNewContentIndicator", null);
		mNewContentIndicator.setVisibility(View.GONE);
	}


	public void videoActivityFinished()
	{
		Meldelio.evaluateEvent(this, "videoActivityFinished", null);
	}


	public void selectFilter(String filter)
	{
		Meldelio.evaluateEvent(this, "selectFilter", new Object[]{filter});
		// Requires the adapter, so it must be called between onViewCreated and onDestroy.
		for (int i = 0; i < mViewAdapter.getCount(); i++)
		{
			// Titles match case-insensitively, and with no break the last matching tab is the one
			// left selected.
			if (mViewAdapter.getPageTitle(i).toString().equalsIgnoreCase(filter))
			{
				mViewPager.setCurrentItem(i);
			}
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{savedInstanceState});
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult", new Object[]{requestCode, resultCode, data});
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onDestroyView()
	{
		MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
		super.onDestroyView();
	}


	@Override
	public void onStart()
	{
		MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
		super.onStart();
		Meldelio.processView(this, "onStart");
	}


	@Override
	public void onStop()
	{
		MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
		super.onStop();
	}


	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{savedInstanceState});
		super.onViewStateRestored(savedInstanceState);
		Meldelio.processView(this, "onViewStateRestored");
	}


	/**
	 * onAttach enforces this contract on the host activity.
	 */
	public interface OnFragmentInteractionListener
	{
		void onFragmentInteraction(Uri uri);
	}


}
