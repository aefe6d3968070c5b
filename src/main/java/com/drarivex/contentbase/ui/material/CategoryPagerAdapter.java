/*
 * Builds the ViewPager pages for the category tabs from Categories.getAllCategories(), one page
 * per category with its title as the tab label. The highlights category gets the main activity's
 * highlights fragment, and each other category gets a new CategoryMaterialFragment bound to it.
 * remoteCategoriesChanged reloads the list and compares it with the previous one by title and feed
 * URL. It raises mCategoriesChanged only for the duration of its own notifyDataSetChanged call, so
 * getItemPosition makes the pager discard and rebuild pages only on a real change.
 */
package com.drarivex.contentbase.ui.material;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.engine.categories.Categories;
import com.drarivex.contentbase.engine.categories.Categories.Category;
import com.drarivex.shared.ui.activities.MainActivityBase;

import java.util.List;

public class CategoryPagerAdapter extends FragmentStatePagerAdapter
{
	private List<Category> mCategoriesList = Categories.getAllCategories();
	/**
	 * True only between the comparison in remoteCategoriesChanged and the reset right after its
	 * notifyDataSetChanged call.
	 */
	private boolean mCategoriesChanged = false;


	public CategoryPagerAdapter(FragmentManager fm)
	{
		super(fm);
		notifyDataSetChanged();
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		Meldelio.evaluateEvent(this, "getPageTitle", new Object[]{position});
		return mCategoriesList.get(position).getTitle();
	}


	@Override
	public Fragment getItem(int position)
	{
		Meldelio.evaluateEvent(this, "getItem", new Object[]{position});
		Fragment fragment = null;
		// A position past the end of the list yields a null fragment rather than an exception.
		if (position < mCategoriesList.size())
		{
			Category cat = mCategoriesList.get(position);

			// The highlights tab uses the view provided by the main activity
			if (cat.getTitle().equalsIgnoreCase("HIGHLIGHTS"))
			{
				fragment = MainActivityBase.sInstance.getHighlightsView();
			}
			else
			{
				fragment = CategoryMaterialFragment.newInstance(false);
				((CategoryMaterialFragment)fragment).setCategory(cat);
			}
		}
		return fragment;
	}


	@Override
	public int getCount()
	{
		Meldelio.evaluateEvent(this, "getCount", null);
		return (mCategoriesList == null || mCategoriesList.isEmpty() ? 0 : mCategoriesList.size());
	}


	@Override
	public int getItemPosition(Object object)
	{
		// Pages are rebuilt only when the category list really changed, not on every notification.
		return mCategoriesChanged ? POSITION_NONE : POSITION_UNCHANGED;
	}


	public void remoteCategoriesChanged()
	{
		Meldelio.evaluateEvent(this, "remoteCategoriesChanged", null);
		List<Category> categories = Categories.getAllCategories();
		// A size difference decides the result at once; for example, 3 old against 4 new
		// categories skips the loop entirely.
		mCategoriesChanged = categories.size() != mCategoriesList.size();
		for (int i = 0; !mCategoriesChanged && i < categories.size(); i++)
		{
			// Entries are compared pairwise by index, so a reorder counts as a change even when
			// the same categories remain.
			mCategoriesChanged = !TextUtils.equals(categories.get(i).getTitle(), mCategoriesList.get(i).getTitle())
					|| !TextUtils.equals(categories.get(i).getDataFeedUrl(), mCategoriesList.get(i).getDataFeedUrl());
		}
		mCategoriesList = categories;
		notifyDataSetChanged();
		// Resetting here keeps notifications from other callers from tearing down existing pages.
		mCategoriesChanged = false;
	}

}
