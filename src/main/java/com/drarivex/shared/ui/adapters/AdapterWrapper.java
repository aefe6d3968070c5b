/*
 * Presents a list-style Adapter as ViewPager pages. The page count comes from the adapter, and
 * each page is the view returned by its getView, which is given a recycled view when one is free.
 * Destroyed pages are removed from the container and moved to a free list for later
 * instantiateItem calls. The page object is the view itself, so pages are matched by identity.
 */
package com.drarivex.shared.ui.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Wraps any adapter that extends {@link android.widget.Adapter} as a pager adapter,
 * reusing the views of destroyed pages.
 *
 */
public class AdapterWrapper extends PagerAdapter {


    private final Adapter mAdapter;
    /**
     * Views currently attached as pages; read only for its size in the debug logs.
     */
    private final Set<View> mUsedViews = new HashSet<View>();
    /**
     * Views of destroyed pages waiting for reuse, taken from the front; it grows when more pages
     * are destroyed than are created again.
     */
    private final List<View> mFreeViews = new ArrayList<View>();

    public AdapterWrapper(Adapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Meldelio.evaluateEvent(this, "instantiateItem", new Object[]{container, new Integer(position)});
        Log.debug(getClass(), "instantiateItem begin: used views: " + mUsedViews.size() + ", free views: " + mFreeViews.size());
        // Passing null when no view is free makes the adapter build a fresh view. A recycled view
        // may last have shown another position, so getView must rebind every part of it.
        View view = mAdapter.getView(position, getFreeView(), container);
        mUsedViews.add(view);
        container.addView(view);
        Log.debug(getClass(), "instantiateItem end: used views: " + mUsedViews.size() + ", free views: " + mFreeViews.size());
        return view;
    }

    /**
     * Takes the oldest free view off the list, or returns null when the list is empty.
     */
    private View getFreeView() {
        Meldelio.evaluateEvent(this, "getFreeView", null);
        View view = null;
        if (!mFreeViews.isEmpty()) {
            view = mFreeViews.get(0);
            mFreeViews.remove(0);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Meldelio.evaluateEvent(this, "destroyItem", new Object[]{container, new Integer(position), object});
        Log.debug(getClass(), "destroyItem begin: used views: " + mUsedViews.size() + ", free views: " + mFreeViews.size());
        // The object is the view returned by instantiateItem for this page.
        View view = (View) object;
        container.removeView(view);
        mUsedViews.remove(view);
        mFreeViews.add(view);
        Log.debug(getClass(), "destroyItem end: used views: " + mUsedViews.size() + ", free views: " + mFreeViews.size());
    }

    @Override
    public int getCount() {
        Meldelio.evaluateEvent(this, "getCount", null);
        return mAdapter.getCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        Meldelio.evaluateEvent(this, "isViewFromObject", new Object[]{view, object});
        // Identity check, because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

}
